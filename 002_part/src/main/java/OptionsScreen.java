/*
 * Builds a menu of on/off items on entry: a sound item (id 0) when Sound reports it available, and
 * a ghost item (id 1) always. Every toggle is written straight to Sound and Settings.showShadow,
 * and the soft keys close the screen.
 */
import javax.microedition.lcdui.Graphics;

// "options": sound on/off and the ghost piece (Settings.showShadow)
public final class OptionsScreen extends BaseScreen
{
    public Menu menu;
    
    public final void onEnter(final Object param) {
        this.menu = new Menu("basic", Texts.strings[Texts.MENU_OPTIONS], 1);
        if (Sound.isAvailable()) {
            final MenuItem soundItem = new MenuItem(0, Texts.strings[Texts.SOUND]);
            soundItem.setStyle(3);
            // Menu items use 0 for on, so the enabled flag is inverted here.
            soundItem.value = (Sound.isEnabled() ? 0 : 1);
            this.menu.addItem(soundItem);
        }
        final MenuItem ghostItem = new MenuItem(1, Texts.strings[Texts.GHOST]);
        ghostItem.setStyle(3);
        ghostItem.value = (Settings.showShadow ? 0 : 1);
        this.menu.addItem(ghostItem);
        this.menu.layout();
    }
    
    public final void onExit() {
        this.menu = null;
    }
    
    public final void paint(final Graphics graphics, final boolean full) {
        // Draws whatever load last drew into the back buffer, with the menu on top.
        graphics.drawImage(bluelava.backBuffer, 0, 0, 20);
        this.menu.paint(graphics);
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.BACK], 2, 208, 0);
    }
    
    public final boolean onKey(final int key) {
        if (this.menu.handleKey(key)) {
            if (Sound.isAvailable()) {
                // getValue(0) gives 0 when no sound item exists, so this check keeps that default
                // from switching sound on.
                Sound.setEnabled(this.menu.getValue(0) == 0);
            }
            Settings.showShadow = (this.menu.getValue(1) == 0);
            bluelava.repaint();
            return true;
        }
        // Either soft key pops this screen and reveals the one beneath.
        if (key == 23 || key == 24) {
            bluelava.dismiss();
        }
        return true;
    }
}
