/*
 * Pairs a proportional-face font with a colour. drawString sets both on the Graphics before each
 * draw and anchors the text by its bottom edge.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GfxFont
{
    public Font font;
    public int color;
    
    public GfxFont(final int style, final int size, final int color) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        this.color = color;
    }
    
    // align 0 left, 1 centre, 2 right; y is the bottom of the text
    public final void drawString(final Graphics graphics, final String text, final int x, final int y, final int align) {
        graphics.setFont(this.font);
        graphics.setColor(this.color);
        // Any align other than 0 or 1 anchors right, so x is then the text's right end.
        graphics.drawString(text, x, y, Graphics.BOTTOM | ((align == 0) ? Graphics.LEFT : ((align == 1) ? Graphics.HCENTER : Graphics.RIGHT)));
    }
}
