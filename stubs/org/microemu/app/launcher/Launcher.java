/*
 * Stand-in for MicroEmulator 2.0.4's org.microemu.app.launcher.Launcher, the MIDlet whose List shows a
 * suite's MIDlets and starts the one chosen. On Start, MicroEmulator's Common.initMIDlet(true) opens the
 * suite's JAD or JAR again (which removes and adds the entries again and makes a new Launcher) and then
 * starts that new launcher's selected entry; MicroEmulator's new list was at its first entry, so the suite's
 * first MIDlet started whichever was chosen. Here the chosen entry's name is kept across that call, and a
 * launcher made meanwhile selects the entry of that name.
 * Members: those MicroEmulator's Common calls (the constructor, setSuiteName, addMIDletEntry,
 * removeMIDletEntries, getSelectedMidletEntry, setCurrentMIDlet), getSuiteName, which its record store
 * managers call, and the MIDlet's and CommandListener's.
 */
package org.microemu.app.launcher;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletEntry;
import org.microemu.app.CommonInterface;

public class Launcher extends MIDlet implements CommandListener {

    private static final Command START = new Command("Start", Command.ITEM, 0);

    private static String suiteName;

    private static Vector entries = new Vector();

    /** The name of the entry being started, while Common opens the suite again. */
    private static String chosenName;

    private CommonInterface common;

    private List list;

    public Launcher(CommonInterface common) {
        this.common = common;
    }

    public String getSuiteName() {
        return suiteName;
    }

    public static void setSuiteName(String name) {
        suiteName = name;
    }

    public static void addMIDletEntry(MIDletEntry entry) {
        entries.addElement(entry);
    }

    public static void removeMIDletEntries() {
        entries.removeAllElements();
    }

    public MIDletEntry getSelectedMidletEntry() {
        int index = list == null ? -1 : list.getSelectedIndex();
        return index >= 0 && index < entries.size() ? (MIDletEntry) entries.elementAt(index) : null;
    }

    /** Common names the MIDlet it started from the launcher; nothing here reads it. */
    public void setCurrentMIDlet(MIDlet midlet) {
    }

    public void startApp() {
        list = new List("Launcher", List.IMPLICIT);
        list.addCommand(START);
        list.setCommandListener(this);
        if (entries.isEmpty()) {
            list.append("[no MIDlets]", null);
        }
        for (int i = 0; i < entries.size(); i++) {
            String name = ((MIDletEntry) entries.elementAt(i)).getName();
            list.append(name, null);
            if (name.equals(chosenName)) {
                list.setSelectedIndex(i, true);
            }
        }
        Display.getDisplay(this).setCurrent(list);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        MIDletEntry entry = getSelectedMidletEntry();
        if (d == list && (c == List.SELECT_COMMAND || c == START) && entry != null) {
            chosenName = entry.getName();
            common.initMIDlet(true);
            chosenName = null;
        }
    }
}
