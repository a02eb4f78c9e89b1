/*
 * Stand-in for MicroEmulator 2.0.4's org.microemu.device.impl.ui.DisplayableImplUI, the base of its
 * displayables' UI peers (J2SECanvasUI, J2SEFormUI, J2SEListUI, J2SEAlertUI, J2SETextBoxUI): it keeps a
 * displayable's commands and, when the displayable is shown or its commands change while it is shown,
 * hands them to the CommandManager stand-in together with the displayable (MicroEmulator's handed the
 * commands alone, so a Form's items' commands never reached the soft keys). A Form shown or given other
 * commands with no item holding the focus, or hidden by a setCurrent on it while it is shown, gives the
 * focus to its first focusable item, as Display.setCurrentItem (empty in MicroEmulator) asks: a refilled
 * form kept the focus index of its former items.
 * Members: those of the DisplayableUI interface, which Displayable calls, and the constructor the peers call.
 */
package org.microemu.device.impl.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

public class DisplayableImplUI implements DisplayableUI {

    protected Displayable displayable;

    private Vector commands = new Vector();

    protected DisplayableImplUI(Displayable displayable) {
        this.displayable = displayable;
    }

    public void addCommandUI(CommandUI cmd) {
        if (!commands.contains(cmd)) {
            commands.addElement(cmd);
        }
        if (displayable.isShown()) {
            updateCommands();
        }
    }

    public void removeCommandUI(CommandUI cmd) {
        commands.removeElement(cmd);
        if (displayable.isShown()) {
            updateCommands();
        }
    }

    public void setCommandListener(CommandListener l) {
    }

    public void hideNotify() {
        if (displayable instanceof Form && displayable.isShown()) {
            // a hide that setCurrent on the shown form queued after its show: Form.hideNotify, next, drops
            // the focus and leaves its index at -2, where a key fails; the focus is given again after it
            MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
                public void run() {
                    if (displayable.isShown()) {
                        updateCommands();
                    }
                }
            });
        }
    }

    public void showNotify() {
        updateCommands();
    }

    public void invalidate() {
    }

    public Vector getCommandsUI() {
        return commands;
    }

    private void updateCommands() {
        if (displayable instanceof Form) {
            focusFirstItem((Form) displayable);
        }
        CommandManager.getInstance().updateCommands(displayable, commands);
    }

    /** The first focusable item gets the focus, as Form.showNotify gives it, unless an item has it. */
    private static void focusFirstItem(Form form) {
        try {
            Method hasFocus = Item.class.getDeclaredMethod("hasFocus", new Class[0]);
            Method isFocusable = Item.class.getDeclaredMethod("isFocusable", new Class[0]);
            Method setFocus = Item.class.getDeclaredMethod("setFocus", new Class[] {boolean.class});
            Field index = Form.class.getDeclaredField("focusItemIndex");
            hasFocus.setAccessible(true);
            isFocusable.setAccessible(true);
            setFocus.setAccessible(true);
            index.setAccessible(true);
            int first = -1;
            for (int i = form.size() - 1; i >= 0; i--) {
                if (((Boolean) hasFocus.invoke(form.get(i), new Object[0])).booleanValue()) {
                    return;
                }
                if (((Boolean) isFocusable.invoke(form.get(i), new Object[0])).booleanValue()) {
                    first = i;
                }
            }
            if (first >= 0) {
                setFocus.invoke(form.get(first), new Object[] {Boolean.TRUE});
                index.setInt(form, first);
            }
        } catch (Exception e) {
            // the form changed under the loop: its focus stays
        }
    }
}
