package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game's bitmap font: frame i of its glyph bitmap is the character (32 + i). Built from a
 * bundle without that bitmap, it measures and draws with the host's system font instead, in
 * white with a black shadow so it reads on any background.
 */
public final class Font
{
    /** Extra pixels between characters (glyph bitmap only; the system font keeps its own). */
    public int spacing;
    /** Pixels added after the text's width and under its height. */
    public int paddingX = 1;
    public int paddingY = 1;
    /** The glyph bitmap, or null for the system font. */
    private final Bitmap glyphs;
    private final javax.microedition.lcdui.Font system;

    public Font(ImageBundle bundle, String name)
    {
        glyphs = bundle.getSprite(name);
        // Exactly one of glyphs and system is non-null: the system font is fetched only when the
        // bundle has no bitmap of this name.
        system = glyphs == null ? javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL) : null;
    }

    /** A copy sharing src's glyphs and metrics, with its own spacing and padding. */
    public Font(Font src)
    {
        glyphs = src.glyphs;
        system = src.system;
        spacing = src.spacing;
        paddingX = src.paddingX;
        paddingY = src.paddingY;
    }

    /** Line height in pixels. */
    public short height()
    {
        // Frame 0 gives the height of every glyph.
        return (short) ((glyphs == null ? system.getHeight() : glyphs.frameHeight(0)) + paddingY);
    }

    /** Width of s in pixels. */
    public short stringWidth(String s)
    {
        if (glyphs == null)
        {
            return (short) (system.stringWidth(s) + paddingX);
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++)
        {
            // Frame index is the character minus 32; 'A' (65) is frame 33. Characters below space
            // or past the last frame add no width.
            int f = s.charAt(i) - 32;
            if (f >= 0 && f < glyphs.frameCount)
            {
                w += glyphs.frameWidth(f) + spacing;
            }
        }
        // spacing follows every glyph, the last one too; paddingX is added once per string.
        return (short) (w + paddingX);
    }

    /** Draws s with its top-left at (x, y), clipped to r. */
    public void drawString(Graphics g, String s, int x, int y, Rect r)
    {
        g.setClip(r.x, r.y, r.width, r.height);
        // Flags that the clip was changed here.
        Bitmap.clipDirty = true;
        if (glyphs == null)
        {
            // The caller's colour is saved and put back before returning.
            int c = g.getColor();
            g.setFont(system);
            g.setColor(0);
            // Shadow first, one pixel down and right, so the white text drawn next sits on top of
            // it.
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(c);
            return;
        }
        for (int i = 0; i < s.length(); i++)
        {
            // Same frame rule as stringWidth, so drawn and measured widths agree.
            int f = s.charAt(i) - 32;
            if (f >= 0 && f < glyphs.frameCount)
            {
                glyphs.drawFrame(g, f, x, y);
                x += glyphs.frameWidth(f) + spacing;
            }
        }
    }
}
