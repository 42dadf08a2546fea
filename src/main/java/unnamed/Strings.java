package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's texts in every language. /ml.bin (DataInput): byte language count, short string
 * count, then per language a UTF display name, a UTF locale code and its strings as UTF.
 */
public final class Strings
{
    public static int languageCount;
    public static String[] languageNames;
    private static String[] codes;
    private static String[][] table;
    private static int current;
    /** Locale code saved by readLocale, chosen by load. */
    private static String savedCode;

    /** Reads every language and selects the saved one, else the phone's, else the first. */
    public static void load(String path)
    {
        try
        {
            DataInputStream in = new DataInputStream(Strings.class.getResourceAsStream(path));
            // readByte is signed, so the count must be 0..127.
            languageCount = in.readByte();
            int count = in.readShort();
            languageNames = new String[languageCount];
            codes = new String[languageCount];
            table = new String[languageCount][count];
            for (int l = 0; l < languageCount; l++)
            {
                languageNames[l] = in.readUTF();
                codes[l] = in.readUTF();
                for (int i = 0; i < count; i++)
                {
                    table[l][i] = in.readUTF();
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            // A read failure is only printed; the language pick below still runs.
            e.printStackTrace();
        }
        String phone = System.getProperty("microedition.locale");
        current = 0;
        // Counting down means the lowest matching index is assigned last and wins. The phone's
        // locale counts only when no code was saved, and a saved code matching nothing leaves
        // language 0. A prefix match lets a locale such as en-US pick en.
        for (int l = languageCount - 1; l >= 0; l--)
        {
            if (codes[l].equals(savedCode) || savedCode == null && phone != null && phone.startsWith(codes[l]))
            {
                current = l;
            }
        }
    }

    /** String id in the current language. */
    public static String text(int id)
    {
        // id must be below the string count read from the file.
        return table[current][id];
    }

    public static void setLanguage(int i)
    {
        current = i;
        // Remembered so writeLocale and a later load keep this choice.
        savedCode = codes[i];
    }

    /** Code of the current language, such as "en". */
    public static String localeCode()
    {
        return codes[current];
    }

    /** Reads the saved language code; load selects it. */
    public static void readLocale(DataInputStream in) throws IOException
    {
        // Must run before load, which applies the code.
        savedCode = in.readUTF();
    }

    public static void writeLocale(DataOutputStream out) throws IOException
    {
        out.writeUTF(localeCode());
    }
}
