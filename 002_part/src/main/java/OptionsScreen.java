import javax.microedition.lcdui.Graphics;

// "options": sound on/off and the ghost piece (Settings.showShadow)
public final class OptionsScreen extends BaseScreen
{
    public Menu menu;
    
    public final void onEnter(final Object o) {
        this.menu = new Menu("basic", Texts.strings[Texts.MENU_OPTIONS], 1);
        if (Sound.isAvailable()) {
            final MenuItem menuItem = new MenuItem(0, Texts.strings[Texts.SOUND]);
            menuItem.setStyle(3);
            menuItem.value = (Sound.isEnabled() ? 0 : 1);
            this.menu.addItem(menuItem);
        }
        final MenuItem menuItem2 = new MenuItem(1, Texts.strings[Texts.GHOST]);
        menuItem2.setStyle(3);
        menuItem2.value = (Settings.showShadow ? 0 : 1);
        this.menu.addItem(menuItem2);
        this.menu.layout();
    }
    
    public final void onExit() {
        this.menu = null;
    }
    
    public final void paint(final Graphics graphics, final boolean b) {
        graphics.drawImage(bluelava.backBuffer, 0, 0, 20);
        this.menu.paint(graphics);
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.BACK], 2, 208, 0);
    }
    
    public final boolean onKey(final int n) {
        if (this.menu.handleKey(n)) {
            if (Sound.isAvailable()) {
                Sound.setEnabled(this.menu.getValue(0) == 0);
            }
            Settings.showShadow = (this.menu.getValue(1) == 0);
            bluelava.repaint();
            return true;
        }
        if (n == 23 || n == 24) {
            bluelava.dismiss();
        }
        return true;
    }
}
