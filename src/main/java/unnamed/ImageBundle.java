package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * A set of named framed bitmaps read from a .is file. Format (DataInput): UTF path of the PNG
 * sheet, short bitmap count, then per bitmap a UTF name, a short frame count and per frame
 * short x, y, width, height inside the sheet. Frame sizes are known before the pixels load.
 */
public final class ImageBundle
{
    private final Hashtable bitmaps = new Hashtable();
    private String sheetPath;

    /**
     * Reads the bundle's table; a missing or bad file gives an empty bundle. loadNow loads the
     * pixels at once; the other two flags are not needed by this format.
     */
    public ImageBundle(String path, boolean mutable, boolean loadNow, boolean font)
    {
        try
        {
            // A missing resource fails at the first read and is caught, leaving an empty bundle.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            sheetPath = in.readUTF();
            for (int n = in.readShort(); n > 0; n--)
            {
                String name = in.readUTF();
                // Each frame is a rectangle inside the sheet; sizes are known before any pixels
                // load.
                Rect[] frames = new Rect[in.readShort()];
                for (int f = 0; f < frames.length; f++)
                {
                    frames[f] = new Rect(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                }
                // Every bitmap shares the one sheet path. Bitmaps read before a failure stay in
                // the bundle.
                bitmaps.put(name, new Bitmap(sheetPath, frames));
            }
            in.close();
        }
        catch (Exception e)
        {
        }
        if (loadNow)
        {
            load();
        }
    }

    /** The named bitmap, or null if the bundle has none. */
    public Bitmap getSprite(String name)
    {
        return (Bitmap) bitmaps.get(name);
    }

    /** Loads the sheet pixels into every bitmap. */
    public void load()
    {
        // An empty bundle may never have read a sheet path, so there is nothing to load.
        if (bitmaps.isEmpty())
        {
            return;
        }
        // One image is shared by all the bitmaps. If the sheet can't be read, each bitmap gets
        // null.
        Image img = loadImage(sheetPath);
        for (Enumeration e = bitmaps.elements(); e.hasMoreElements();)
        {
            ((Bitmap) e.nextElement()).image = img;
        }
    }

    /** Frees the pixels; the bitmaps keep their frame sizes. */
    public void unload()
    {
        for (Enumeration e = bitmaps.elements(); e.hasMoreElements();)
        {
            ((Bitmap) e.nextElement()).unload();
        }
    }

    /** The image at path, or null when it can't be read. */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
