import javax.microedition.lcdui.Graphics;

// A page of text: "help", "about", "unavail"; any soft key or fire goes back
public final class TextScreen extends BaseScreen
{
    public int title;
    public int text;
    
    public TextScreen(final int title, final int text) {
        this.title = title;
        this.text = text;
    }
    
    public final void onEnter(final Object o) {
    }
    
    public final void paint(final Graphics graphics, final boolean b) {
        final int n = bluelava.screenWidth() / 2;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, bluelava.screenWidth(), bluelava.screenHeight());
        Gfx.headingFont.drawString(graphics, Texts.strings[this.title], n, 22, 1);
        final String s = Texts.strings[this.text];
        int n2 = 44;
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            Gfx.plainFont.drawString(graphics, s.substring(start, end), n, n2, 1);
            n2 += 13;
            start = end + 1;
        }
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.BACK], 2, 208, 0);
    }
    
    public final boolean onKey(final int n) {
        if (n == 5 || n == 22 || n == 23 || n == 24) {
            bluelava.dismiss();
        }
        return true;
    }
}
