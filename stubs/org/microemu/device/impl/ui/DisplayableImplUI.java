/*
 * Stand-in for MicroEmulator 2.0.4's org.microemu.device.impl.ui.DisplayableImplUI, the base of its
 * displayables' UI peers (J2SECanvasUI, J2SEFormUI, J2SEListUI, J2SEAlertUI, J2SETextBoxUI): it keeps a
 * displayable's commands and, when the displayable is shown or its commands change while it is shown,
 * hands them to the CommandManager stand-in together with the displayable (MicroEmulator's handed the
 * commands alone, so a Form's items' commands never reached the soft keys).
 * Members: those of the DisplayableUI interface, which Displayable calls, and the constructor the peers call.
 */
package org.microemu.device.impl.ui;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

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
        CommandManager.getInstance().updateCommands(displayable, commands);
    }
}
