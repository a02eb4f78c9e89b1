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
    
    public final void onEnter(final Object param) {
    }
    
    public final void paint(final Graphics graphics, final boolean full) {
        final int centerX = bluelava.screenWidth() / 2;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, bluelava.screenWidth(), bluelava.screenHeight());
        Gfx.headingFont.drawString(graphics, Texts.strings[this.title], centerX, 22, 1);
        final String body = Texts.strings[this.text];
        int y = 44;
        int start = 0;
        // The <= draws the segment after the last newline and still draws one line for an empty
        // body. With no newline left, end becomes the length and start passes it: "a", newline,
        // "b" draws a then b.
        while (start <= body.length()) {
            int end = body.indexOf('\n', start);
            if (end < 0) {
                end = body.length();
            }
            Gfx.plainFont.drawString(graphics, body.substring(start, end), centerX, y, 1);
            y += 13;
            start = end + 1;
        }
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.BACK], 2, 208, 0);
    }
    
    public final boolean onKey(final int key) {
        if (key == 5 || key == 22 || key == 23 || key == 24) {
            bluelava.dismiss();
        }
        return true;
    }
}
