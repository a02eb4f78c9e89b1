/*
 * Holds the shared fonts the screens draw with (each a style, a size and an RGB colour) and a
 * helper that paints a whole mutable image in one colour. The fonts are static and created when
 * the class loads.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx
{
    public static GfxFont titleFont = new GfxFont(Font.STYLE_BOLD, Font.SIZE_LARGE, 0x102080);
    public static GfxFont headingFont = new GfxFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0x102080);
    public static GfxFont plainFont = new GfxFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x000000);
    public static GfxFont softkeyFont = new GfxFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0x000000);
    public static GfxFont textFont = new GfxFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0x000000);
    public static GfxFont highlightFont = new GfxFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xD02000);
    
    // Fills a mutable image with one colour (0xAARRGGBB, alpha ignored)
    public static final void fill(final Image image, final int argb) {
        final Graphics graphics = image.getGraphics();
        // setColor takes 0xRRGGBB, so the alpha byte is masked off. The image must be mutable, or
        // getGraphics throws.
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    }
}
