/*
 * Shows a fixed information page over a background picture: the word TETRIS, three headings and
 * four body lines, all centred, plus two softkey labels at the bottom. The image and centre column
 * are set in onLoad, which the base screen runs because onEnter sets needsLoad. Key 23 closes the
 * screen. Key 24 opens the address stored in the "Buy-URI" application property.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends BaseScreen
{
    private Image waterImage;
    private int centerX;
    private int textY;
    private int startY;
    
    public IntroScreen() {
        this.startY = 80;
    }
    
    public final void onEnter(final Object param) {
        super.needsLoad = true;
    }
    
    public final void onLoad(final Graphics graphics, final int width, final int height) {
        try {
            // If the image cannot be read, onLoad stops here and centerX and textY keep their
            // earlier values.
            this.waterImage = Image.createImage("/voda.png");
        }
        catch (IOException ex) {
            return;
        }
        this.centerX = bluelava.screenWidth() / 2;
        this.textY = this.startY;
    }
    
    public final void paint(final Graphics graphics, final boolean full) {
        // Restarting from startY each time keeps repeated paints from drifting down the screen.
        this.textY = this.startY;
        final int textX = (bluelava.screenWidth() >> 1) + 0;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the background fills from the top-left
        // corner.
        graphics.drawImage(this.waterImage, 0, 0, 20);
        Gfx.titleFont.drawString(graphics, "TETRIS", this.centerX, this.textY, 1);
        // Lines are spaced by hand: 30 pixels under the title, 10 between lines.
        this.textY += 30;
        Gfx.headingFont.drawString(graphics, Texts.strings[Texts.INTRO_HEADING_1], textX, this.textY, 1);
        this.textY += 10;
        Gfx.headingFont.drawString(graphics, Texts.strings[Texts.INTRO_HEADING_2], textX, this.textY, 1);
        this.textY += 10;
        Gfx.headingFont.drawString(graphics, Texts.strings[Texts.INTRO_HEADING_3], textX, this.textY, 1);
        this.textY += 10;
        // Adds 15 more pixels, 25 in all, between the headings and the body text.
        this.textY += 15;
        Gfx.plainFont.drawString(graphics, Texts.strings[Texts.INTRO_LINE_1], textX, this.textY, 1);
        this.textY += 10;
        Gfx.plainFont.drawString(graphics, Texts.strings[Texts.INTRO_LINE_2], textX, this.textY, 1);
        this.textY += 10;
        Gfx.plainFont.drawString(graphics, Texts.strings[Texts.INTRO_LINE_3], textX, this.textY, 1);
        this.textY += 10;
        Gfx.plainFont.drawString(graphics, Texts.strings[Texts.INTRO_LINE_4], textX, this.textY, 1);
        // Softkey labels sit at fixed pixel positions, left at x 2 and right at x 174, on row 208.
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.INTRO_LEFT_KEY], 2, 208, 0);
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.INTRO_RIGHT_KEY], 174, 208, 2);
    }
    
    public final boolean onKey(final int key) {
        if (key == 23) {
            bluelava.dismiss();
        }
        else if (key == 24) {
            final String appProperty;
            // Whatever the property returns is handed straight to openUrl.
            bluelava.openUrl(appProperty = bluelava.instance.getAppProperty("Buy-URI"));
        }
        return true;
    }
}
