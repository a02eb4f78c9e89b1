/*
 * Shows a two-entry menu for the demo, built fresh in onEnter and dropped in onExit. Each key goes
 * to the Menu first. When the menu does not use it, keys 5 and 22 act on the selected entry: entry
 * 0 replaces this screen with "demosplash" and entry 1 opens "demooverpaused" on top of it.
 */
import javax.microedition.lcdui.Graphics;

public final class DemoScreen extends BaseScreen
{
    public Menu menu;
    
    public final void onEnter(final Object param) {
        this.menu = new Menu("basic", Texts.strings[Texts.DEMO_MENU_TITLE], 1);
        final MenuItem menuItem = new MenuItem(0, Texts.strings[Texts.LEFT_KEY_LABEL]);
        this.menu.addItem(menuItem);
        final MenuItem menuItem2 = new MenuItem(1, Texts.strings[Texts.RIGHT_KEY_LABEL]);
        this.menu.addItem(menuItem2);
        this.menu.layout();
        // The new menu needs the whole canvas redrawn, not just changed areas.
        bluelava.canvas.fullRepaint = true;
    }
    
    public final void onLeave() {
    }
    
    public final void onExit() {
        this.menu = null;
    }
    
    public final void onInterrupt() {
        // Called on interruption so the menu comes back in its first state.
        this.menu.reset();
        bluelava.repaintAll();
    }
    
    public final void paint(final Graphics graphics, final boolean full) {
        this.menu.paint(graphics);
        // A partial paint still asks for a full repaint on the next frame.
        if (!full) {
            bluelava.repaintAll();
        }
    }
    
    public final boolean onKey(final int key) {
        if (this.menu.handleKey(key)) {
            bluelava.repaint();
            return true;
        }
        // Keys 5 and 22 are the two select keys; other keys the menu ignores have no effect.
        if (key == 5 || key == 22) {
            switch (this.menu.selectedId()) {
                case 0: {
                    bluelava.replaceScreen("demosplash", null);
                    break;
                }
                case 1: {
                    bluelava.openScreen("demooverpaused", null);
                    break;
                }
            }
        }
        // Every key counts as used, so none passes to other handlers.
        return true;
    }
    
    public final boolean tick() {
        return true;
    }
}
