package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image split into frames (rectangles of one sheet), as loaded from an image bundle or a PNG.
 */
public final class Bitmap
{
    /** Set when a draw narrowed the Graphics clip; readers reset it to the full screen. */
    public static boolean clipDirty;

    public int frameCount;
    /** Frame rectangles inside the sheet. */
    Rect[] frames;
    /** The sheet pixels, null while unloaded. */
    Image image;
    /** PNG the sheet reloads from (null for a bitmap made by create). */
    String path;
    /** Whether beginEdit loaded the sheet, so endEdit drops it again. */
    private boolean editLoaded;

    Bitmap(String path, Rect[] frames)
    {
        this.path = path;
        this.frames = frames;
        frameCount = frames.length;
    }

    /** Single-frame bitmap of a PNG, or null when it can't be read. */
    public static Bitmap load(String path)
    {
        Image img = ImageBundle.loadImage(path);
        if (img == null)
        {
            return null;
        }
        Bitmap b = new Bitmap(path, new Rect[] { new Rect(0, 0, img.getWidth(), img.getHeight()) });
        b.image = img;
        return b;
    }

    /** Blank mutable bitmap of w by h, split across into equal frames. */
    public static Bitmap create(int w, int h, int frameCount)
    {
        Rect[] r = new Rect[frameCount];
        for (int i = 0; i < frameCount; i++)
        {
            // Frames are w / frameCount wide, and the remainder columns go unused: 100 by 3 gives
            // three 33 px frames. frameCount must be above 0.
            r[i] = new Rect(i * (w / frameCount), 0, w / frameCount, h);
        }
        Bitmap b = new Bitmap(null, r);
        // This makes a mutable image, which copyFrame can draw into. Only such images give a
        // Graphics.
        b.image = Image.createImage(w, h);
        return b;
    }

    /** Draws frame srcFrame of src into this bitmap's frame dstFrame (nothing while src is unloaded). */
    public void copyFrame(Bitmap src, int srcFrame, int dstFrame)
    {
        Rect s = src.frames[srcFrame];
        Rect d = frames[dstFrame];
        if (src.image == null || image == null)
        {
            return;
        }
        Graphics g = image.getGraphics();
        // Clipping to the destination frame keeps a larger source frame from spilling into its
        // neighbours.
        g.setClip(d.x, d.y, d.width, d.height);
        g.drawRegion(src.image, s.x, s.y, s.width, s.height, 0, d.x, d.y, Graphics.TOP | Graphics.LEFT);
    }

    /** Makes sure the pixels are loaded for copying; endEdit drops them if this loaded them. */
    public void beginEdit()
    {
        // Only a sheet loaded by this call is dropped by endEdit; a sheet already loaded stays.
        editLoaded = image == null;
        if (editLoaded)
        {
            reload();
        }
    }

    public void endEdit()
    {
        if (editLoaded)
        {
            unload();
            editLoaded = false;
        }
    }

    /** Drops the pixels, keeping the frame sizes. */
    public void unload()
    {
        // A bitmap made by create has no PNG to reload from, so its pixels are never dropped.
        if (path != null)
        {
            image = null;
        }
    }

    /** Reads the pixels again from the PNG. */
    public void reload()
    {
        if (path != null && image == null)
        {
            // If the read fails, the image stays null and the bitmap draws nothing.
            image = ImageBundle.loadImage(path);
        }
    }

    public short frameWidth(int f)
    {
        return frames[f].width;
    }

    public short frameHeight(int f)
    {
        return frames[f].height;
    }

    /** Draws frame f with its top-left at (x, y); nothing while unloaded. */
    public void drawFrame(Graphics g, int f, int x, int y)
    {
        if (image != null)
        {
            Rect r = frames[f];
            g.drawRegion(image, r.x, r.y, r.width, r.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws frame f clipped to clip {x, y, w, h}. */
    public void drawFrame(Graphics g, int f, int x, int y, int[] clip)
    {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        // Readers of clipDirty must reset the clip before drawing unclipped.
        clipDirty = true;
        drawFrame(g, f, x, y);
    }
}
