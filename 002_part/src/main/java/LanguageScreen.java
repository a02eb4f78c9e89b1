/*
 * Shows a one-item language menu on a white page. Up and down go to the menu, and confirming loads
 * the texts, then moves on to the logo screen.
 */
import javax.microedition.lcdui.Graphics;

// "languageselect": the language the texts load in (English only), then the logo
public final class LanguageScreen extends BaseScreen
{
    public Menu menu;
    
    public final void onEnter(final Object param) {
        // The title and label are literal, since Texts loads only when this screen is confirmed.
        this.menu = new Menu("basic", "Language", 1);
        this.menu.addItem(new MenuItem(0, "English"));
        this.menu.layout();
    }
    
    public final void onExit() {
        this.menu = null;
    }
    
    public final void paint(final Graphics graphics, final boolean full) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, bluelava.screenWidth(), bluelava.screenHeight());
        this.menu.paint(graphics);
    }
    
    public final boolean onKey(final int key) {
        if (this.menu.handleKey(key)) {
            bluelava.repaint();
            return true;
        }
        // Keys 5, 22 and 24 (fire, select, right soft key) confirm, and showScreen clears the
        // whole stack first. Every other key is swallowed.
        if (key == 5 || key == 22 || key == 24) {
            Texts.load();
            bluelava.showScreen("logo", null);
        }
        return true;
    }
}
