package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text in several fonts that scrolls vertically inside its bounds.
 */
public class Panel extends Event
{
    /** 1 centres each line, 2 centres the text block vertically. */
    public int alignment;
    /** Extra pixels between lines. */
    public int spacing;
    /** Scroll offset in pixels (0 or less). */
    public int scrollY;
    /** Size of the wrapped text. */
    public Rect textBounds = new Rect(0, 0, 0, 0);
    /** Scroll offset in 16.16 pixels. */
    private int scrollPos;
    /** Added texts: Font, String pairs, one paragraph each. */
    private Vector texts = new Vector();
    /** Wrapped lines: Font, String pairs. */
    private Vector lines = new Vector();

    /** Removes all text and scrolls back to the top. */
    public void clear()
    {
        texts.removeAllElements();
        lines.removeAllElements();
        scrollPos = scrollY = 0;
        textBounds.width = textBounds.height = 0;
    }

    /** Appends a paragraph; '\n' breaks lines. */
    public void addText(Font font, String text)
    {
        texts.addElement(font);
        texts.addElement(text);
    }

    /** Wraps the text to the width. */
    public void refresh()
    {
        lines.removeAllElements();
        int maxW = 0;
        int height = 0;
        for (int i = 0; i < texts.size(); i += 2)
        {
            Font f = (Font) texts.elementAt(i);
            String text = (String) texts.elementAt(i + 1);
            int start = 0;
            // <= lets a trailing '\n' add an empty last line, and gives empty text one empty line.
            while (start <= text.length())
            {
                int end = text.indexOf('\n', start);
                if (end < 0)
                {
                    end = text.length();
                }
                String line = "";
                int pos = start;
                while (pos < end)
                {
                    int space = text.indexOf(' ', pos);
                    // A space beyond end belongs to a later line, so the word stops at the break.
                    if (space < 0 || space > end)
                    {
                        space = end;
                    }
                    String word = text.substring(pos, space);
                    // Repeated spaces give empty words, which keep their spaces in the line.
                    String next = line.length() == 0 ? word : line + " " + word;
                    // A line breaks only before a word that no longer fits. A single word wider
                    // than the panel still gets a line of its own.
                    if (line.length() > 0 && f.stringWidth(next) > bounds.width)
                    {
                        height += addLine(f, line);
                        maxW = Math.max(maxW, f.stringWidth(line));
                        next = word;
                    }
                    line = next;
                    pos = space + 1;
                }
                height += addLine(f, line);
                maxW = Math.max(maxW, f.stringWidth(line));
                start = end + 1;
            }
        }
        textBounds.x = bounds.x;
        textBounds.y = bounds.y;
        textBounds.width = (short) maxW;
        textBounds.height = (short) height;
        // scrollBy(0) clamps the scroll again to the new text height.
        scrollBy(0);
    }

    private int addLine(Font f, String line)
    {
        lines.addElement(f);
        lines.addElement(line);
        return f.height() + spacing;
    }

    /** Scrolls by delta 16.16 pixels; false when a limit stopped it. */
    public boolean scrollBy(int delta)
    {
        // min is negative only when the text is taller than the panel. Bounds 100 with text 250
        // gives -150 << 16; text that fits cannot scroll.
        int min = bounds.height - textBounds.height < 0 ? (bounds.height - textBounds.height) << 16 : 0;
        scrollPos += delta;
        // Measured before clamping, so the result says whether a limit stopped the move.
        boolean free = scrollPos >= min && scrollPos <= 0;
        scrollPos = scrollPos < min ? min : (scrollPos > 0 ? 0 : scrollPos);
        // The arithmetic shift rounds down: -0.5 px becomes -1.
        scrollY = scrollPos >> 16;
        return free;
    }

    public void paint(Graphics g)
    {
        int y = bounds.y + scrollY;
        if ((alignment & 2) != 0 && textBounds.height < bounds.height)
        {
            y += (bounds.height - textBounds.height) / 2;
        }
        for (int i = 0; i < lines.size(); i += 2)
        {
            Font f = (Font) lines.elementAt(i);
            String s = (String) lines.elementAt(i + 1);
            int h = f.height();
            // Lines wholly outside the bounds, or empty, are not drawn but still move y.
            if (y + h > bounds.y && y < bounds.y + bounds.height && s.length() > 0)
            {
                int x = (alignment & 1) != 0 ? bounds.x + (bounds.width - f.stringWidth(s)) / 2 : bounds.x;
                f.drawString(g, s, x, y, bounds);
            }
            y += h + spacing;
        }
    }
}
