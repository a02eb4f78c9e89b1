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
    public final void drawString(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        graphics.setFont(this.font);
        graphics.setColor(this.color);
        graphics.drawString(s, n, n2, Graphics.BOTTOM | ((n3 == 0) ? Graphics.LEFT : ((n3 == 1) ? Graphics.HCENTER : Graphics.RIGHT)));
    }
}
