/*
 * Wraps one lcdui Font: it measures with that font, and drawString sets the font on the Graphics
 * before drawing, leaving it selected afterwards.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontRenderer
{

    public FontRenderer(Font font)
    {
        this.font = font;
    }

    public int getHeight()
    {
        return font.getHeight();
    }

    public int stringWidth(String text)
    {
        return font.stringWidth(text);
    }

    public void drawString(Graphics graphics, String text, int x, int y, int anchor)
    {
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
    }

    private Font font;
}
