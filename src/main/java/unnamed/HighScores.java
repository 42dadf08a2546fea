package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Score tables of five named entries each, saved in the "hiscore" record store. Table 2 holds the
 * best breaks, entry i matching replay slot 5 + i, so entries are replaced in place, not sorted.
 */
public final class HighScores
{
    /** Set when a score or name changes, so the store is rewritten. */
    public static boolean changed;
    private final String[][] names;
    private final int[][] scores;

    public HighScores(int tables)
    {
        // Every table always has five entries, so size(t) is always 5.
        names = new String[tables][5];
        scores = new int[tables][5];
        // Tables start empty until setDefaults or load fills them.
        setDefaults(0, null, null);
    }

    /** Tables 0..n-1 take the given names and scores; the others are emptied. */
    public void setDefaults(int n, String[] defaultNames, int[][] defaultScores)
    {
        for (int t = 0; t < names.length; t++)
        {
            for (int i = 0; i < 5; i++)
            {
                // Every default table shares the same names, taken by entry index, while scores
                // come per table. With n > 0 both arrays must be given.
                names[t][i] = t < n ? defaultNames[i] : "";
                scores[t][i] = t < n ? defaultScores[t][i] : 0;
            }
        }
    }

    public void load(DataInputStream in) throws IOException
    {
        // Reads exactly what save writes, in the same order, so the table count must match the one
        // saved. A failed read leaves the tables partly loaded.
        for (int t = 0; t < names.length; t++)
        {
            for (int i = 0; i < 5; i++)
            {
                names[t][i] = in.readUTF();
                scores[t][i] = in.readInt();
            }
        }
    }

    public void save(DataOutputStream out) throws IOException
    {
        for (int t = 0; t < names.length; t++)
        {
            for (int i = 0; i < 5; i++)
            {
                out.writeUTF(names[t][i]);
                out.writeInt(scores[t][i]);
            }
        }
    }

    public int size(int t)
    {
        return scores[t].length;
    }

    public int score(int t, int i)
    {
        return scores[t][i];
    }

    public String playerName(int t, int i)
    {
        return names[t][i];
    }

    /** Index of the lowest entry of table t, the one a better score replaces. */
    public int lowestEntry(int t)
    {
        int low = 0;
        for (int i = 1; i < 5; i++)
        {
            // Strict < makes the earliest of equal lowest scores the one replaced.
            if (scores[t][i] < scores[t][low])
            {
                low = i;
            }
        }
        return low;
    }

    /** The score to beat in table t: its lowest. */
    public int getThreshold(int t)
    {
        return scores[t][lowestEntry(t)];
    }

    public void setScore(int t, int i, int score)
    {
        scores[t][i] = score;
        changed = true;
    }

    public void setName(int t, int i, String name)
    {
        names[t][i] = name;
        changed = true;
    }
}
