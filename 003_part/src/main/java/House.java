/*
 * Static helpers for a loading bar and a paged message box. setProgress draws the bar into
 * GameMIDlet.screen, forces a repaint and returns false once the MIDlet is destroyed. showMessage
 * wraps text into lines, scrollMessage moves between pages of four lines and closes the box, and
 * drawMessage draws the current page into a given Graphics. drawMessage reads the font field
 * directly, so getFont, which showMessage calls, must have run first. The message state lives in
 * static fields shared by these three methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class House
{

    private House()
    {
    }

    public static final FontRenderer getFont()
    {
        if(font == null)
        {
            font = new FontRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        return font;
    }

    // splits text into lines at spaces so that each line fits maxWidth pixels
    public static final String[] wrapText(String text, FontRenderer font, int maxWidth)
    {
        Vector lines = new Vector();
        String line = "";
        int index = 0;
        // A word wider than maxWidth is never split and gets a line of its own. If "one two" fits
        // but "one two three" does not, the result is "one two" and "three".
        while(index < text.length())
        {
            int space = text.indexOf(' ', index);
            if(space < 0)
            {
                space = text.length();
            }
            String word = text.substring(index, space);
            if(line.length() == 0)
            {
                line = word;
            } else
            if(font.stringWidth(line + " " + word) > maxWidth)
            {
                lines.addElement(line);
                line = word;
            } else
            {
                line = line + " " + word;
            }
            index = space + 1;
        }
        if(line.length() > 0)
        {
            lines.addElement(line);
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void reset()
    {
        progress = 0;
    }

    // draws the loading screen; false when loading is to stop
    public static final boolean setProgress(int percent)
    {
        loadingBar.progress = percent;
        Graphics graphics = GameMIDlet.screen.getGraphics();
        // With a screen 176 pixels wide, the outline starts at x 20 and is 135 wide, and 50
        // percent fills (176 - 44) * 50 / 100 = 66 pixels.
        int barY = GameMIDlet.screenHeight >> 1;
        graphics.setColor(-15463412);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(-1318431);
        graphics.drawRect(20, barY - 5, GameMIDlet.screenWidth - 41, 10);
        graphics.setColor(-130816);
        graphics.fillRect(22, barY - 3, (GameMIDlet.screenWidth - 44) * loadingBar.progress / 100, 7);
        GameMIDlet.canvas.repaint();
        GameMIDlet.canvas.serviceRepaints();
        return !GameMIDlet.destroyed;
    }

    // opens the message box; options are not shown
    public static final void showMessage(String text, String options[], Image icon)
    {
        messageLines = wrapText(text, getFont(), GameMIDlet.screenWidth - 32);
        messageIcon = icon;
        messagePage = 0;
    }

    // -1 previous page, 1 or 0 (fire) next page; true when the last page was left and the box closed
    public static final boolean scrollMessage(int direction)
    {
        // Direction 0 counts as forward, since only negative values go back; going back on the
        // first page does nothing.
        if(direction < 0)
        {
            if(messagePage > 0)
            {
                messagePage--;
            }
            return false;
        }
        messagePage++;
        // With 10 lines, pages 0 to 2 are shown. A forward step from page 2 reaches 3 * 4 = 12 >=
        // 10, which clears the box and returns true.
        if(messagePage * MESSAGE_LINES >= messageLines.length)
        {
            messageLines = null;
            messageIcon = null;
            return true;
        }
        return false;
    }

    public static final void drawMessage(Graphics graphics)
    {
        int lineHeight = font.getHeight();
        int lines = messageLines.length;
        // When there is more than one page, an extra fifth line of height is reserved for the page
        // counter.
        if(lines > MESSAGE_LINES)
        {
            lines = MESSAGE_LINES + 1;
        }
        int iconHeight = 0;
        if(messageIcon != null)
        {
            iconHeight = messageIcon.getHeight() + 4;
        }
        int boxHeight = 12 + iconHeight + lines * lineHeight;
        // The subtraction binds before the shift, so this is (screenHeight - boxHeight) / 2, which
        // centres the box vertically.
        int boxY = GameMIDlet.screenHeight - boxHeight >> 1;
        // The clip is set to the full screen so that the box is drawn whatever clip the Graphics
        // had before.
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(-15463412);
        graphics.fillRect(8, boxY, GameMIDlet.screenWidth - 16, boxHeight);
        graphics.setColor(-8556946);
        graphics.fillRect(10, boxY + 2, GameMIDlet.screenWidth - 20, boxHeight - 4);
        graphics.setColor(-1);
        graphics.fillRect(12, boxY + 4, GameMIDlet.screenWidth - 24, boxHeight - 8);
        int lineTop = boxY + 6;
        if(messageIcon != null)
        {
            graphics.drawImage(messageIcon, GameMIDlet.screenWidth >> 1, lineTop, 17);
            lineTop += iconHeight;
        }
        graphics.setColor(-16777216);
        for(int line = messagePage * MESSAGE_LINES; line < (messagePage + 1) * MESSAGE_LINES && line < messageLines.length; line++)
        {
            font.drawString(graphics, messageLines[line], 16, lineTop, 20);
            lineTop += lineHeight;
        }

        if(messageLines.length > MESSAGE_LINES)
        {
            graphics.setColor(-8556946);
            // For 10 lines on page 1 this draws "2/3", right-aligned (anchor 24) at the y of the
            // fifth line.
            font.drawString(graphics, (messagePage + 1) + "/" + ((messageLines.length + MESSAGE_LINES - 1) / MESSAGE_LINES), GameMIDlet.screenWidth - 16, boxY + 6 + iconHeight + MESSAGE_LINES * lineHeight, 24);
        }
    }

    // extra population of the bonus variant of each type
    public static final int bonusPoints[] = {
        25, 75, 200, 500
    };
    /**
     * The single instance; only its progress field is used, by setProgress.
     */
    public static final House loadingBar = new House();
    private int progress;
    private static FontRenderer font;
    static String messageLines[];
    static Image messageIcon;
    static int messagePage;
    // lines on one page of the message box
    private static final int MESSAGE_LINES = 4;
}
