import javax.microedition.lcdui.Graphics;

// "languageselect": the language the texts load in (English only), then the logo
public final class LanguageScreen extends BaseScreen
{
    public Menu menu;
    
    public final void onEnter(final Object o) {
        this.menu = new Menu("basic", "Language", 1);
        this.menu.addItem(new MenuItem(0, "English"));
        this.menu.layout();
    }
    
    public final void onExit() {
        this.menu = null;
    }
    
    public final void paint(final Graphics graphics, final boolean b) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, bluelava.screenWidth(), bluelava.screenHeight());
        this.menu.paint(graphics);
    }
    
    public final boolean onKey(final int n) {
        if (this.menu.handleKey(n)) {
            bluelava.repaint();
            return true;
        }
        if (n == 5 || n == 22 || n == 24) {
            Texts.load();
            bluelava.showScreen("logo", null);
        }
        return true;
    }
}
