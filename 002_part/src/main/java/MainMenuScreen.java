/*
 * Main menu with seven entries, indexed 0 to 6: buy, play, game select, records, help, options and
 * about. Entry 0 is drawn and reachable only in the demo. onLoad draws the unchanging logo and
 * mode title once into the graphics it is given and picks a centred or right-aligned layout. paint
 * copies the back buffer and redraws the entries on each frame, highlighting selectedIndex. onKey
 * moves the selection and opens the chosen screen. menuTitle is static and is also read by
 * TitleScreen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen
{
    /**
     * Lower limit of the list: the first entry is drawn 94 pixels above it and the entries step
     * down 14 pixels.
     */
    public int menuBottom;
    /**
     * x of every entry, used with anchor: the screen centre with anchor 1, or 4 pixels from the
     * right edge with anchor 2.
     */
    public int itemX;
    public int selectedIndex;
    public int anchor;
    /**
     * Controls the softkey labels; it is cleared before opening game select or options and set
     * again in onShow.
     */
    public boolean showHints;
    /**
     * True only while the play action's showScreen call runs, so paint shows the launch message
     * instead of the list.
     */
    public boolean launching;
    /**
     * Set on every load from the game mode, or to the demo label in the demo.
     */
    public static String menuTitle;
    
    public MainMenuScreen() {
        this.showHints = false;
        this.launching = false;
    }
    
    public final void onEnter(final Object param) {
        super.needsLoad = true;
        if (bluelava.isDemo) {
            // Starts on the first entry that can be chosen: 0 in the demo, 1 otherwise.
            this.selectedIndex = 0;
        }
        else {
            this.selectedIndex = 1;
        }
    }
    
    public final void showHints() {
        this.showHints = true;
    }
    
    // shown, and shown again when the screen over it closes
    public final void onShow() {
        this.showHints();
    }
    
    public final void onLoad(final Graphics graphics, final int width, final int height) {
        Image logo;
        Image modeStrip;
        try {
            logo = Image.createImage("/tlogo.png");
            modeStrip = Image.createImage("/game.png");
        }
        catch (IOException ex) {
            return;
        }
        // The mode labels in game.png are 10-pixel bands, so mode 2 shifts the image up 20 pixels
        // to show its band in the clip.
        final int stripOffset = 10 * Settings.gameMode;
        MainMenuScreen.menuTitle = Texts.strings[Texts.MODE_NAME_0];
        if (Settings.gameMode == 1) {
            MainMenuScreen.menuTitle = Texts.strings[Texts.MODE_NAME_1];
        }
        if (Settings.gameMode == 2) {
            MainMenuScreen.menuTitle = Texts.strings[Texts.MODE_NAME_2];
        }
        if (bluelava.isDemo) {
            MainMenuScreen.menuTitle = Texts.strings[Texts.DEMO_LABEL];
        }
        Gfx.fill(bluelava.backBuffer, -1);
        final int logoY;
        // Splits the spare height into thirds: height 208 and a 60-pixel logo give
        // (208-10-60-63)/3 = 25, so the centred layout is used and menuBottom becomes 183.
        if ((logoY = (height - 10 - logo.getHeight() - 63) / 3) > 2) {
            this.itemX = width / 2;
            this.anchor = 1;
            graphics.drawImage(logo, 1 + (width - logo.getWidth()) / 2 + 4, logoY, 20);
            Gfx.highlightFont.drawString(graphics, MainMenuScreen.menuTitle, this.itemX, logoY + logo.getHeight() * 2 / 3 - 5, 1);
            this.menuBottom = height - logoY;
        }
        else {
            // Too little room: right-align the menu and show the mode's strip from game.png
            this.itemX = width - 4;
            this.anchor = 2;
            graphics.drawImage(logo, 4, 11, 20);
            // The clip lets only one 10-pixel band of the strip show under the logo.
            graphics.setClip(12, 4 + logo.getHeight() * 2 / 3, modeStrip.getWidth(), 10);
            graphics.drawImage(modeStrip, 12, 4 + logo.getHeight() * 2 / 3 - stripOffset, 20);
            this.menuBottom = height - 4;
        }
    }
    
    public final void paint(final Graphics graphics, final boolean full) {
        graphics.drawImage(bluelava.backBuffer, 0, 0, 20);
        if (!this.launching) {
            // Seven entries 14 pixels apart end at menuBottom - 10; with menuBottom 183 the first
            // is at 89.
            int y = this.menuBottom - 74 - 20;
            if (this.selectedIndex == 0) {
                if (bluelava.isDemo) {
                    Gfx.highlightFont.drawString(graphics, Texts.strings[Texts.MENU_BUY], this.itemX, y, this.anchor);
                }
                y += 14;
            }
            else {
                if (bluelava.isDemo) {
                    Gfx.plainFont.drawString(graphics, Texts.strings[Texts.MENU_BUY], this.itemX, y, this.anchor);
                }
                // The row is skipped even when buy is not drawn, so every later entry keeps the
                // same place in both builds.
                y += 14;
            }
            if (this.selectedIndex == 1) {
                if (!bluelava.isDemo) {
                    Gfx.highlightFont.drawString(graphics, Texts.strings[Texts.MENU_PLAY], this.itemX, y, this.anchor);
                }
                else {
                    Gfx.highlightFont.drawString(graphics, Texts.strings[Texts.MENU_PLAY_DEMO], this.itemX, y, this.anchor);
                }
                y += 14;
            }
            else {
                if (!bluelava.isDemo) {
                    Gfx.plainFont.drawString(graphics, Texts.strings[Texts.MENU_PLAY], this.itemX, y, this.anchor);
                }
                else {
                    Gfx.plainFont.drawString(graphics, Texts.strings[Texts.MENU_PLAY_DEMO], this.itemX, y, this.anchor);
                }
                y += 14;
            }
            if (this.selectedIndex == 2) {
                Gfx.highlightFont.drawString(graphics, Texts.strings[Texts.MENU_GAME_SELECT], this.itemX, y, this.anchor);
                y += 14;
            }
            else {
                Gfx.plainFont.drawString(graphics, Texts.strings[Texts.MENU_GAME_SELECT], this.itemX, y, this.anchor);
                y += 14;
            }
            if (this.selectedIndex == 3) {
                Gfx.highlightFont.drawString(graphics, Texts.strings[Texts.MENU_RECORDS], this.itemX, y, this.anchor);
                y += 14;
            }
            else {
                Gfx.plainFont.drawString(graphics, Texts.strings[Texts.MENU_RECORDS], this.itemX, y, this.anchor);
                y += 14;
            }
            if (this.selectedIndex == 4) {
                Gfx.highlightFont.drawString(graphics, Texts.strings[Texts.MENU_HELP], this.itemX, y, this.anchor);
                y += 14;
            }
            else {
                Gfx.plainFont.drawString(graphics, Texts.strings[Texts.MENU_HELP], this.itemX, y, this.anchor);
                y += 14;
            }
            if (this.selectedIndex == 5) {
                Gfx.highlightFont.drawString(graphics, Texts.strings[Texts.MENU_OPTIONS], this.itemX, y, this.anchor);
                y += 14;
            }
            else {
                Gfx.plainFont.drawString(graphics, Texts.strings[Texts.MENU_OPTIONS], this.itemX, y, this.anchor);
                y += 14;
            }
            if (this.selectedIndex == 6) {
                Gfx.highlightFont.drawString(graphics, Texts.strings[Texts.MENU_ABOUT], this.itemX, y, this.anchor);
            }
            else {
                Gfx.plainFont.drawString(graphics, Texts.strings[Texts.MENU_ABOUT], this.itemX, y, this.anchor);
            }
            if (this.showHints) {
                Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.MENU_LEFT_KEY], 2, 208, 0);
                Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.RIGHT_KEY_LABEL], 174, 208, 2);
            }
        }
        else {
            // The message is drawn both to the screen and to the back buffer; paint copies that
            // buffer first, so the text stays on later paints. Then the screen is flushed.
            Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.LAUNCH_MESSAGE], bluelava.screenWidth() / 2, bluelava.screenHeight() - 19, 1);
            Gfx.softkeyFont.drawString(bluelava.backBuffer.getGraphics(), Texts.strings[Texts.LAUNCH_MESSAGE], bluelava.screenWidth() / 2, bluelava.screenHeight() - 19, 1);
            bluelava.flush();
        }
    }
    
    public final boolean onKey(final int key) {
        // Lowest selectable index, the same as the starting choice in onEnter.
        int firstIndex;
        if (bluelava.isDemo) {
            firstIndex = 0;
        }
        else {
            firstIndex = 1;
        }
        // While busy, keys are used up without any effect.
        if (bluelava.busy) {
            return true;
        }
        switch (key) {
            case 1: {
                // Key 1 moves up and key 2 moves down; the selection stops at firstIndex and 6 and
                // does not wrap.
                if (this.selectedIndex > firstIndex) {
                    --this.selectedIndex;
                    bluelava.repaint();
                    break;
                }
                break;
            }
            case 2: {
                if (this.selectedIndex < 6) {
                    ++this.selectedIndex;
                    bluelava.repaint();
                    break;
                }
                break;
            }
            // Three key codes all choose the current entry.
            case 5:
            case 22:
            case 24: {
                switch (this.selectedIndex) {
                    case 0: {
                        final String appProperty;
                        bluelava.openUrl(appProperty = bluelava.instance.getAppProperty("Buy-URI"));
                        break;
                    }
                    case 1: {
                        // The launch message is painted before the next screen is shown, and the
                        // flag is cleared after showScreen returns.
                        this.launching = true;
                        bluelava.repaint();
                        if (bluelava.isDemo) {
                            bluelava.showScreen("demosplash", null);
                        }
                        else {
                            bluelava.showScreen("tetris", null);
                        }
                        this.launching = false;
                        break;
                    }
                    case 2: {
                        // Hints are hidden and the whole screen redrawn before opening game select
                        // and options on top.
                        this.showHints = false;
                        bluelava.repaintAll();
                        bluelava.openScreen("gameselect", null);
                        break;
                    }
                    case 3: {
                        // In the demo the records entry opens the "unavail" screen instead.
                        if (bluelava.isDemo) {
                            bluelava.openScreen("unavail", null);
                            break;
                        }
                        bluelava.openScreen("records", null);
                        break;
                    }
                    case 4: {
                        bluelava.openScreen("help", null);
                        break;
                    }
                    case 5: {
                        this.showHints = false;
                        bluelava.repaintAll();
                        bluelava.openScreen("options", null);
                        break;
                    }
                    case 6: {
                        bluelava.openScreen("about", null);
                        break;
                    }
                }
                break;
            }
            case 23: {
                // Key 23 quits from the menu, whatever entry is selected.
                bluelava.quit();
                break;
            }
        }
        return true;
    }
}
