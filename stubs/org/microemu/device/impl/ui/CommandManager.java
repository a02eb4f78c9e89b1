/*
 * Stand-in for MicroEmulator 2.0.4's org.microemu.device.impl.ui.CommandManager, which puts the shown
 * displayable's commands on the soft keys. Where there are more commands than soft keys, MicroEmulator's
 * "Menu" made a List of its own current, which a view that re-shows itself every tick closed at once;
 * here the current displayable stays: one soft key is "Menu", and each press of it puts the next command
 * on the other soft key, where it is chosen. The commands are read from one copy of the displayable's
 * command vector (taken under its lock), so a change from the app's thread leaves no hole in the table.
 * A Form also offers its items' commands, one entry per command, wrapped for its item by MicroEmulator's
 * Command.getItemCommand (the focused item's where it has the command; "Menu" reads the focus again), so
 * that MicroEmulator's Display sends them to the item's ItemCommandListener. MicroEmulator gives no hook
 * on a focus move, so an item's command shows while another item has the focus.
 * Members: CMD_MENU, getInstance() and commandAction(Command), which MicroEmulator's key and mouse
 * handlers call for "Menu"; updateCommands, which the DisplayableImplUI stand-in calls.
 */
package org.microemu.device.impl.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.ui.CommandUI;

public class CommandManager {

    public static final Command CMD_MENU = new Command("Menu", Command.STOP, 0);

    private static final CommandManager instance = new CommandManager();

    private Displayable displayable;

    private Vector commands;

    /** The command on the other soft key while "Menu" steps. */
    private Command shown;

    public static CommandManager getInstance() {
        return instance;
    }

    /** "Menu": the next command goes to the other soft key. */
    public void commandAction(Command cmd) {
        if (displayable != null) {
            place(1);
        }
    }

    void updateCommands(Displayable displayable, Vector commands) {
        synchronized (this) {
            this.displayable = displayable;
            this.commands = commands;
        }
        place(0);
    }

    private void place(int step) {
        synchronized (this) {
            Vector list = new Vector();
            Object[] own = commands.toArray();
            for (int i = 0; i < own.length; i++) {
                add(list, ((CommandUI) own[i]).getCommand());
            }
            if (displayable instanceof Form) {
                addItemCommands(list, (Form) displayable);
            }
            Vector buttons = DeviceFactory.getDevice().getSoftButtons();
            int keys = 0;
            for (Enumeration e = buttons.elements(); e.hasMoreElements();) {
                SoftButton button = (SoftButton) e.nextElement();
                if (button.getType() == SoftButton.TYPE_COMMAND) {
                    button.setCommand(null);
                    keys++;
                }
            }
            if (list.size() > keys) {
                int first = (Math.max(list.indexOf(shown), 0) + step * (keys - 1)) % list.size();
                shown = (Command) list.elementAt(first);
                Vector menu = new Vector();
                menu.addElement(CMD_MENU);
                for (int i = 0; i < keys - 1; i++) {
                    menu.addElement(list.elementAt((first + i) % list.size()));
                }
                list = menu;
            }
            // each command to a free soft key that prefers its type, then the rest to any free one
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < list.size(); i++) {
                    Command cmd = (Command) list.elementAt(i);
                    for (Enumeration e = buttons.elements(); cmd != null && e.hasMoreElements();) {
                        SoftButton button = (SoftButton) e.nextElement();
                        if (button.getType() == SoftButton.TYPE_COMMAND && button.getCommand() == null
                                && (pass == 1 || button.preferredCommandType(cmd))) {
                            button.setCommand(cmd);
                            list.setElementAt(null, i);
                            cmd = null;
                        }
                    }
                }
            }
        }
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null && access.getDisplayAccess() != null) {
            access.getDisplayAccess().repaint();
        }
    }

    /** Every item's commands, the focused item's last, so that a command it shares is wrapped for it. */
    private static void addItemCommands(Vector list, Form form) {
        try {
            Method hasFocus = Item.class.getDeclaredMethod("hasFocus", new Class[0]);
            hasFocus.setAccessible(true);
            Item focused = null;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (((Boolean) hasFocus.invoke(item, new Object[0])).booleanValue()) {
                    focused = item;
                } else {
                    addCommands(list, item);
                }
            }
            if (focused != null) {
                addCommands(list, focused);
            }
        } catch (Exception e) {
            // the form changed under the copy: the commands read so far stay
        }
    }

    private static void addCommands(Vector list, Item item) throws Exception {
        Field commands = Item.class.getDeclaredField("commands");
        Method wrap = Command.class.getDeclaredMethod("getItemCommand", new Class[] {Item.class});
        commands.setAccessible(true);
        wrap.setAccessible(true);
        Object[] cmds = ((Vector) commands.get(item)).toArray();
        for (int i = 0; i < cmds.length; i++) {
            add(list, (Command) wrap.invoke(cmds[i], new Object[] {item}));
        }
    }

    /** Adds a command once, after those of the same or a higher priority (a lower number). */
    private static void add(Vector list, Command cmd) {
        if (list.contains(cmd)) {
            return;
        }
        int i = list.size();
        while (i > 0 && ((Command) list.elementAt(i - 1)).getPriority() > cmd.getPriority()) {
            i--;
        }
        list.insertElementAt(cmd, i);
    }
}
