/*
 * Shows a title page over a background picture: the word TETRIS, the demo label and two text
 * lines, with softkey labels. Key 24 starts the game screen and key 23 quits. onLoad also clears
 * the back buffer and draws the logo and MainMenuScreen.menuTitle into the graphics it is given.
 * That title is a static set by MainMenuScreen's onLoad, so it shows whatever mode or demo label
 * that load last chose.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends BaseScreen
{
    private Image backgroundImage;
    private Image logoImage;
    private int centerX;
    private int textY;
    private int startY;
    private int logoY;
    private boolean starting;
    
    public TitleScreen() {
        this.startY = 80;
        this.starting = false;
    }
    
    public final void onEnter(final Object param) {
        super.needsLoad = true;
    }
    
    public final void onLoad(final Graphics graphics, final int width, final int height) {
        try {
            this.logoImage = Image.createImage("/tlogo.png");
            this.backgroundImage = Image.createImage("/voda.png");
        }
        catch (IOException ex) {
            // If either image fails to load, the rest of the setup is skipped.
            return;
        }
        this.centerX = bluelava.screenWidth() / 2;
        this.textY = this.startY;
        // Same spacing formula as the main menu, so the logo appears in the same place on both
        // screens.
        this.logoY = (height - 10 - this.logoImage.getHeight() - 63) / 3;
        Gfx.fill(bluelava.backBuffer, -1);
        graphics.drawImage(this.logoImage, 5 + (bluelava.screenWidth() - this.logoImage.getWidth()) / 2, this.logoY, 20);
        Gfx.highlightFont.drawString(graphics, MainMenuScreen.menuTitle, this.centerX, this.logoY + this.logoImage.getHeight() * 2 / 3 - 5, 1);
    }
    
    public final void paint(final Graphics graphics, final boolean full) {
        // While the game is starting, the launch message is drawn to the screen and the back
        // buffer, the screen is flushed, and nothing else is painted.
        if (this.starting) {
            Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.LAUNCH_MESSAGE], bluelava.screenWidth() / 2, bluelava.screenHeight() - 19, 1);
            Gfx.softkeyFont.drawString(bluelava.backBuffer.getGraphics(), Texts.strings[Texts.LAUNCH_MESSAGE], bluelava.screenWidth() / 2, bluelava.screenHeight() - 19, 1);
            bluelava.flush();
            return;
        }
        // Restarting from startY each time keeps repeated paints in place.
        this.textY = this.startY;
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        Gfx.titleFont.drawString(graphics, "TETRIS", this.centerX, this.textY, 1);
        // Fixed gaps of 30, 30 and 20 pixels set the layout, with no measuring of the fonts.
        this.textY += 30;
        Gfx.textFont.drawString(graphics, Texts.strings[Texts.DEMO_LABEL], this.centerX, this.textY, 1);
        this.textY += 30;
        Gfx.textFont.drawString(graphics, Texts.strings[Texts.TITLE_LINE_1], this.centerX, this.textY, 1);
        this.textY += 20;
        Gfx.textFont.drawString(graphics, Texts.strings[Texts.TITLE_LINE_2], this.centerX, this.textY, 1);
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.LEFT_KEY_LABEL], 2, 208, 0);
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.RIGHT_KEY_LABEL], 174, 208, 2);
    }
    
    public final boolean onKey(final int key) {
        if (key == 24) {
            // The flag is set and a repaint asked for before the game screen is shown, so the
            // launch message can appear; it is cleared once showScreen returns.
            this.starting = true;
            bluelava.repaint();
            bluelava.showScreen("tetris", null);
            this.starting = false;
        }
        else if (key == 23) {
            bluelava.quit();
        }
        return true;
    }
}
