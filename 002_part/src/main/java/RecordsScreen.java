/*
 * Shows the best results for a game mode. Entered with a Record, it saves it, loads that mode's
 * table and shows the game's summary above. Entered with null, it loads the table for
 * Settings.gameMode. Fire, select or a soft key leave: to the main menu as a new stack after a
 * game, otherwise back to the screen beneath.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// "records": the result of the game just ended (saved to the table) and the best five of the game mode
public final class RecordsScreen extends BaseScreen
{
    public Record record;
    public Vector table;
    
    public final void onEnter(final Object param) {
        this.record = (Record) param;
        if (this.record != null) {
            // Saving before loading lets the new result compete for a place in the table.
            this.record.save();
            this.table = Record.load(this.record.mode);
        }
        else {
            this.table = Record.load(Settings.gameMode);
        }
    }
    
    /**
     * Formats milliseconds as minutes:seconds with two-digit seconds: 125400 ms is 125 s, giving
     * 2:05.
     */
    public static final String time(final long millis) {
        final long seconds = millis / 1000L;
        return seconds / 60L + ((seconds % 60L < 10L) ? ":0" : ":") + seconds % 60L;
    }
    
    public final void paint(final Graphics graphics, final boolean full) {
        final int centerX = bluelava.screenWidth() / 2;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, bluelava.screenWidth(), bluelava.screenHeight());
        int y = 22;
        if (this.record != null) {
            Gfx.headingFont.drawString(graphics, Texts.strings[Texts.GAME_OVER], centerX, y, 1);
            y += 16;
            Gfx.plainFont.drawString(graphics, Texts.strings[Texts.SCORE] + " " + this.record.points + "  " + Texts.strings[Texts.LINES] + " " + this.record.lines, centerX, y, 1);
            y += 13;
            Gfx.plainFont.drawString(graphics, Texts.strings[Texts.LEVEL] + " " + this.record.level + "  " + Texts.strings[Texts.TIME] + " " + time(this.record.time), centerX, y, 1);
            y += 22;
        }
        final int mode = (this.record != null) ? this.record.mode : Settings.gameMode;
        // The mode's name is read at MODE_NAME_0 plus the mode.
        Gfx.headingFont.drawString(graphics, Texts.strings[Texts.MENU_RECORDS] + ": " + Texts.strings[Texts.MODE_NAME_0 + mode], centerX, y, 1);
        y += 16;
        if (this.table.size() == 0) {
            Gfx.plainFont.drawString(graphics, Texts.strings[Texts.NO_RECORDS], centerX, y, 1);
        }
        for (int i = 0; i < this.table.size(); ++i) {
            final Record r = (Record) this.table.elementAt(i);
            // Record.load builds new objects, so the game just saved is matched by points and
            // time. Any stored game with the same pair is highlighted too.
            final GfxFont font = (this.record != null && r.points == this.record.points && r.time == this.record.time) ? Gfx.highlightFont : Gfx.plainFont;
            // Columns: rank left at 20, points right-aligned at 90, lines left at 100, time
            // right-aligned at 170.
            font.drawString(graphics, (i + 1) + ".", 20, y, 0);
            font.drawString(graphics, String.valueOf(r.points), 90, y, 2);
            font.drawString(graphics, r.lines + " " + Texts.strings[Texts.LINES], 100, y, 0);
            font.drawString(graphics, time(r.time), 170, y, 2);
            y += 13;
        }
        Gfx.softkeyFont.drawString(graphics, Texts.strings[Texts.RIGHT_KEY_LABEL], 174, 208, 2);
    }
    
    public final boolean onKey(final int key) {
        if (key == 5 || key == 22 || key == 23 || key == 24) {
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
