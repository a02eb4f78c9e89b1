import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// "records": the result of the game just ended (saved to the table) and the best five of the game mode
public final class RecordsScreen extends BaseScreen
{
    public Record record;
    public Vector table;
    
    public final void onEnter(final Object o) {
        this.record = (Record) o;
        if (this.record != null) {
            this.record.save();
            this.table = Record.load(this.record.mode);
        }
        else {
            this.table = Record.load(Settings.gameMode);
        }
    }
    
    public static final String time(final long n) {
        final long n2 = n / 1000L;
        return n2 / 60L + ((n2 % 60L < 10L) ? ":0" : ":") + n2 % 60L;
    }
    
    public final void paint(final Graphics graphics, final boolean b) {
        final int n = bluelava.screenWidth() / 2;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, bluelava.screenWidth(), bluelava.screenHeight());
        int n2 = 22;
        if (this.record != null) {
            Gfx.headingFont.drawString(graphics, Texts.strings[Texts.GAME_OVER], n, n2, 1);
            n2 += 16;
            Gfx.plainFont.drawString(graphics, Texts.strings[Texts.SCORE] + " " + this.record.points + "  " + Texts.strings[Texts.LINES] + " " + this.record.lines, n, n2, 1);
            n2 += 13;
            Gfx.plainFont.drawString(graphics, Texts.strings[Texts.LEVEL] + " " + this.record.level + "  " + Texts.strings[Texts.TIME] + " " + time(this.record.time), n, n2, 1);
            n2 += 22;
        }
        final int mode = (this.record != null) ? this.record.mode : Settings.gameMode;
        Gfx.headingFont.drawString(graphics, Texts.strings[Texts.MENU_RECORDS] + ": " + Texts.strings[Texts.MODE_NAME_0 + mode], n, n2, 1);
        n2 += 16;
        if (this.table.size() == 0) {
            Gfx.plainFont.drawString(graphics, Texts.strings[Texts.NO_RECORDS], n, n2, 1);
        }
        for (int i = 0; i < this.table.size(); ++i) {
            final Record r = (Record) this.table.elementAt(i);
            final GfxFont font = (this.record != null && r.points == this.record.points && r.time == this.record.time) ? Gfx.highlightFont : Gfx.plainFont;
            font.drawString(graphics, (i + 1) + ".", 20, n2, 0);
            font.drawString(graphics, String.valueOf(r.points), 90, n2, 2);
            font.drawString(graphics, r.lines + " " + Texts.strings[Texts.LINES], 100, n2, 0);
            font.drawString(graphics, time(r.time), 170, n2, 2);
            n2 += 13;
        }
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.RIGHT_KEY_LABEL], 174, 208, 2);
    }
    
    public final boolean onKey(final int n) {
        if (n == 5 || n == 22 || n == 23 || n == 24) {
            if (this.record != null) {
                bluelava.showScreen("mainmenu", null);
            }
            else {
                bluelava.dismiss();
            }
        }
        return true;
    }
}
