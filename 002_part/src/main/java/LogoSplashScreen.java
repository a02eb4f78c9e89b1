/*
 * Shows the logo centred on a blank screen for a fixed number of ticks, then moves on to the main
 * menu. onShow resets the countdown and starts the animation timer that drives tick, and onLeave
 * stops it. In the demo a label is drawn under the logo.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoSplashScreen extends BaseScreen
{
    private int countdown;
    private Image logoImage;
    private int textY;
    private int logoX;
    private int logoY;
    
    public final void onShow() {
        // Thirteen ticks pass before the main menu is shown.
        this.countdown = 13;
        bluelava.startAnimation();
    }
    
    public final void onLeave() {
        bluelava.stopAnimation();
    }
    
    public final void onEnter(final Object param) {
        super.needsLoad = true;
    }
    
    public final void onLoad(final Graphics graphics, final int width, final int height) {
        try {
            this.logoImage = Image.createImage("/tlogo.png");
        }
        catch (IOException ex) {
            return;
        }
        this.logoX = bluelava.screenWidth() / 2;
        // Centres the image vertically: a 208-pixel screen and a 60-pixel logo give logoY 74 and
        // textY 139.
        this.logoY = bluelava.screenHeight() / 2 - this.logoImage.getHeight() / 2;
        this.textY = this.logoY + this.logoImage.getHeight() + 5;
        // The back buffer is cleared here and copied whole at the start of every paint.
        Gfx.fill(bluelava.backBuffer, -1);
    }
    
    public final void paint(final Graphics graphics, final boolean full) {
        graphics.drawImage(bluelava.backBuffer, 0, 0, 20);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so logoX is the logo's centre.
        graphics.drawImage(this.logoImage, this.logoX, this.logoY, 17);
        if (bluelava.isDemo) {
            Gfx.textFont.drawString(graphics, Texts.strings[Texts.DEMO_LABEL], this.logoX, this.textY, 1);
        }
    }
    
    public final boolean onKey(final int key) {
        // All keys are taken and ignored, so the splash cannot be skipped.
        return true;
    }
    
    public final boolean tick() {
        // The screen changes on the tick that brings the count to zero or below.
        if (--this.countdown <= 0) {
            bluelava.showScreen("mainmenu", null);
        }
        return true;
    }
}
