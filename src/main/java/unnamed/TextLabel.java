package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One line of text in one font, sized to the text.
 */
public class TextLabel extends Widget
{
    public Font font;
    public String text;

    public TextLabel(Font font, String text)
    {
        this.font = font;
        // Height is set once from the constructor's font. Assigning font later changes neither
        // height nor width until setText.
        bounds.height = font.height();
        setText(text);
    }

    /** Changes the text and its width. */
    public void setText(String text)
    {
        this.text = text;
        bounds.width = font.stringWidth(text);
    }

    public void paint(Graphics g)
    {
        font.drawString(g, text, bounds.x, bounds.y, MathUtil.viewRect);
    }
}
