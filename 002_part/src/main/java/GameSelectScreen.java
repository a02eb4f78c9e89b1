/*
 * Lets the player choose one of three game modes from a menu and stores the choice in
 * Settings.gameMode. onEnter builds the menu with ids 0 to 2 and preselects the current mode;
 * onExit drops it, so paint and onKey work only between the two. The menu handles navigation keys
 * first. Of the keys it leaves, 5, 22 and 24 confirm the choice and 23 cancels; both close the
 * screen.
 */
import javax.microedition.lcdui.Graphics;

// "gameselect": the game mode, Settings.gameMode 0..2
public final class GameSelectScreen extends BaseScreen
{
    public Menu menu;
    
    public final void onEnter(final Object param) {
        this.menu = new Menu("basic", Texts.strings[Texts.MENU_GAME_SELECT], 1);
        this.menu.addItem(new MenuItem(0, Texts.strings[Texts.MODE_NAME_0]));
        this.menu.addItem(new MenuItem(1, Texts.strings[Texts.MODE_NAME_1]));
        this.menu.addItem(new MenuItem(2, Texts.strings[Texts.MODE_NAME_2]));
        this.menu.layout();
        // Set after layout. Since the ids were added in order 0, 1, 2, the stored mode serves as
        // the item index.
        this.menu.selected = Settings.gameMode;
    }
    
    public final void onExit() {
        this.menu = null;
    }
    
    public final void paint(final Graphics graphics, final boolean full) {
        // The anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
        graphics.drawImage(bluelava.backBuffer, 0, 0, 20);
        this.menu.paint(graphics);
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.BACK], 2, 208, 0);
    }
    
    public final boolean onKey(final int key) {
        if (this.menu.handleKey(key)) {
            bluelava.repaint();
            return true;
        }
        if (key == 5 || key == 22 || key == 24) {
            // Only a confirm key saves the selected id; 23 leaves the mode unchanged.
            Settings.gameMode = this.menu.selectedId();
            bluelava.dismiss();
        }
        else if (key == 23) {
            bluelava.dismiss();
        }
        // Returns true for every key, so no key reaches any other handler while this screen is
        // open.
        return true;
    }
}
