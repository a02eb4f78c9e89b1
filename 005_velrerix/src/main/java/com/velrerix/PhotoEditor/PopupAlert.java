/*
 * An Alert that serves both as a two-second notice and as an OK/Cancel prompt for the editor. Its
 * commands react by reading EditorApp.currentState and calling changeState with a target state and
 * the prompt's own state. The command labels come from TextLoader at construction, so the texts
 * must be loaded before this object is built. showTimed spins for two seconds, and the dismiss,
 * skip and back commands cut that wait short by moving startTime 2000 ms into the past. The image
 * fields stay null until their load methods run.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Alert screen used for timed messages and confirmation prompts
 */
public class PopupAlert extends Alert implements CommandListener {
	/**
	* the reference to the application controller
	*/	
	private EditorApp owner;
	
	/**
	 * The various commands supported in the alert screen
	 */
	private Command cancelCommand;
	private Command backCommand;
	Command confirmCommand;
	Command dismissCommand;
	Command skipCommand;
	/**
	 * The time the current timed alert was shown
	 */
	private long startTime = 0;
	/**
	 * The MIDlet display
	 */
	private Display display;
	
	/**
	 * The MIDlet image resources
	 */
	public Image bluebox1;
	public Image bluebox2;
	public Image bluebox3;
	public Image morph1;
	public Image morph2;
	public Image morph3;
	public Image collage1;
	public Image collage2;
	
	boolean pending = false;
	
	public PopupAlert (EditorApp app) {
			// No title; with a FOREVER timeout the alert stays until a command handler or another
			// setCurrent replaces it.
			super(null);
			setTimeout(Alert.FOREVER);
			owner = app;
			display = owner.getDisplay();
			// Registering itself means every command added later is routed to commandAction below.
			this.setCommandListener(this);
			
			createCommands();
			
	}
	
	/**
	 * Creates various navigation commands used throughout the application
	 */
	public void createCommands() {
		// An exception here is swallowed, so any command not created before the failure stays
		// null.
		try {
			confirmCommand = new Command(TextLoader.getText(90), Command.OK, 1);
			dismissCommand = new Command(TextLoader.getText(179), Command.OK, 1);
			skipCommand = new Command(TextLoader.getText(251), Command.OK, 1);
			cancelCommand = new Command(TextLoader.getText(91), Command.CANCEL, 2);
			backCommand = new Command(TextLoader.getText(245), null, Command.BACK, 0);
		} 
		catch (Exception ex) {

		}
	}
	
	/**
	 * Loads the bluebox images
	 */
	void loadBlueboxes() {
		// One failed image stops the loads after it, leaving those fields at their previous value.
		try {
			bluebox1 = Image.createImage("/res/bb1.png");
			bluebox2 = Image.createImage("/res/bb2.png");
			bluebox3 = Image.createImage("/res/bb3.png");
		}
		catch (Exception e) {}
	}
	
	/**
	 * Loads the morph icons data
	 */
	void loadMorphs() {
		try {
			morph1 = Image.createImage("/res/morph1.png");
			morph2 = Image.createImage("/res/morph2.png");
			morph3 = Image.createImage("/res/morph3.png");
		}
		catch (Exception e) {}
	}
	
	/**
	 * Loads the collage icons data
	 */
	void loadCollages() {
		try {
			collage1 = Image.createImage("/res/collage1.png");
			collage2 = Image.createImage("/res/collage2.png");
		}
		catch (Exception e) {}
	}
	
	/**
	 * Shows the alert for two seconds, then switches to the next displayable
	 */
	public void showTimed(String title, String msg, Displayable nextDisplayable, AlertType type, Image img) {
		try {
			startTime = System.currentTimeMillis();
			this.setTitle(title);
			this.setImage(img);
			this.setType(type);
			this.setString(msg);
			clearCommands();
			this.addCommand(dismissCommand);
			display.setCurrent(this);
			
			// Busy-waits until 2000 ms have passed since startTime. For example, a dismiss at 500
			// ms sets startTime to now minus 2000, so the difference reaches 2000 and the loop
			// ends early.
			while (System.currentTimeMillis() - startTime < 2000L) {
				
			}
			display.setCurrent(nextDisplayable);
		} catch (Exception e) {}
	}
	
	public boolean showChoice(String title, String msg, Image img) {
		this.setTitle(title);
		this.setImage(img);
		//Clear the contents of the alert
		this.setString(null);
		this.setString(msg);
		clearCommands();
		this.addCommand(confirmCommand); 
		this.addCommand(cancelCommand);
		display.setCurrent(this);
		// Always returns true; the user's answer arrives later through commandAction, keyed on
		// EditorApp.currentState.
		return true;
	}
	
	/**
	 * Removing a command that is not on the alert changes nothing, so this is safe to call
	 * whatever was shown before; backCommand is left in place.
	 */
	void clearCommands() {
		this.removeCommand(dismissCommand);
		this.removeCommand(confirmCommand);
		this.removeCommand(cancelCommand);
		this.removeCommand(skipCommand);
	}
	
	/**
	 * Supports the dismiss, skip, confirm, cancel and back commands
	 * 
	 * @param c
	 * @param d
	 */
	public void commandAction (Command c, Displayable d) {
		
		try {
			// A negative application state makes the alert ignore every command.
			if (EditorApp.currentState <= -1) return;
			if (c == dismissCommand) {
					startTime = System.currentTimeMillis()-2000L;
					if (!owner.isCanvasCurrent())
						owner.showCanvas();
			}
			// Skip does the same as dismiss and also asks EditorApp.stateMachine to abort its job.
			if (c == skipCommand) {
				startTime = System.currentTimeMillis()-2000L;
				if (!owner.isCanvasCurrent())
					owner.showCanvas();
				EditorApp.stateMachine.requestAbort();
			}
			if (c == confirmCommand) {
				// On confirm, each prompt state maps to a target state and passes itself as the
				// second argument; for example, 793 moves to 354 and shows the canvas.
				switch (EditorApp.currentState) {
				case 793:
					EditorApp.changeState ((short) 354, (short) 793);
					owner.showCanvas();
					break;
				case 794:
					EditorApp.changeState ((short) 360, (short) 794);
					owner.showCanvas();
					break;
				case 795:
					EditorApp.changeState ((short) 399, (short) 795);
					owner.showCanvas();
					break;
				case 796:
					EditorApp.changeState ((short) 358, (short) 796);
					owner.showCanvas();
					break;
				case 797:
					// Only 797 schedules a transition instead of changing state at once, and then
					// refreshes before showing the canvas.
					EditorApp.scheduleTransition ((short) 756, (short) 797);
					owner.refresh();
					owner.showCanvas();
					break;
				case 799:
					EditorApp.changeState ((short) 752, (short) 799);
					owner.showCanvas();
					break;
				case 800:
					EditorApp.changeState ((short) 750, (short) 800);
					owner.showCanvas();
					break;
				case 801:
					EditorApp.changeState ((short) 690, (short) 801);
					owner.showCanvas();
					break;
				case 803:
					EditorApp.changeState ((short) 349, (short) 803);
					owner.showCanvas();
					break;
				case 804:
					EditorApp.changeState ((short) 349, (short) 804);
					owner.showCanvas();
					break;
				case 805:
					EditorApp.changeState ((short) 349, (short) 805);
					owner.showCanvas();
					break;
				case 806:
					EditorApp.changeState ((short) 344, (short) 806);
					break;
				case 807:
					// The reset flag is set before the change, and currentState (807 here) is
					// passed as the second argument.
					owner.pendingReset = true;
					EditorApp.changeState ((short) 349, EditorApp.currentState);
					owner.showCanvas();
					break;
				case 808:
					EditorApp.changeState ((short) 63, (short) 808);
					break;
				case 809:
					EditorApp.changeState ((short) 350, (short) 809);
					break;
				case 811:
					EditorApp.changeState ((short) 356, (short) 811);
					break;
				case 812:
					EditorApp.changeState ((short) 451, (short) 812);
					break;
				case 813:
					EditorApp.changeState ((short) 453, (short) 813);
					break;
				case 814:
					owner.resetFlags();
					EditorApp.changeState ((short) 695, (short) 814);
					break;
				case 903:
					EditorApp.changeState ((short) 904, (short) 903);
					break;
				// Exit the program prompt
				default: 
					// Any confirmed state not listed above, such as the exit prompt, ends the
					// MIDlet.
					EditorApp.midlet.exitApp();	
				}
				
			} else if (c == cancelCommand) {
				// Confirm and cancel are removed before the switch, so a second press cannot
				// repeat the transition.
				this.removeCommand(confirmCommand);
				this.removeCommand(cancelCommand);
				switch (EditorApp.currentState) {
				case 793:
					EditorApp.changeState ((short) 96, (short) 793);
					owner.recorder.setActive(false);
					owner.showCanvas();
					break;
				case 794:
					owner.showCanvas();
					owner.recorder.setActive(false);
					EditorApp.changeState ((short) 729, (short) 794);
					break;
				case 795:
					owner.showCanvas();
					owner.recorder.setActive(false);
					EditorApp.changeState ((short) 728, (short) 795);
					break;
				case 796:
					owner.showCanvas();
					owner.recorder.setActive(false);
					EditorApp.changeState ((short) 92, (short) 796);
					break;
				case 797:
					owner.showCanvas();
					EditorApp.changeState ((short) 5, (short) 797);
					break;
				case 799:
					owner.showCanvas();
					// For 799 and 800, the target is whatever return state EditorApp has stored.
					EditorApp.changeState (EditorApp.retryReturnState, (short) 799);
					break;
				case 800:
					owner.showCanvas();
					EditorApp.changeState (EditorApp.doneReturnState, (short) 800);
					break;
				case 801:
					owner.showCanvas();
					EditorApp.changeState ((short) 681, (short) 801);
					break;
				case 803:
					// If the editor is busy with a pending save, busy is cleared, so the check
					// below then picks 828; only a busy editor with no pending save goes to 648.
					if (owner.isBusy() && owner.pendingSave) { //If in busy mode cancel the save pending request
						owner.setBusy(false);
					}
					if (owner.isBusy()) {
						EditorApp.changeState ((short) 648, (short) 803);
					}
					else
						EditorApp.changeState ((short) 828, (short) 803);
					
					owner.showCanvas();
					break;
				case 804:
					owner.removeEditCommands();
					// Cancel on 804 leaves bluebox or morph mode and its commands, clears preview,
					// then goes to 752 with modified cleared if notifyPending is set, otherwise to
					// 158.
					if (owner.blueboxMode) {
						owner.removeBlueboxCommands();
						owner.blueboxMode = false;
						owner.rotateCounterClockwise = false;
						owner.multiSelect = false;
					}
					else if (owner.morphMode) {
						owner.removeMorphCommands();
						owner.morphMode = false;
						owner.saveExisting = false;
					}
					owner.preview = false;
					
					if (owner.notifyPending) {
						owner.modified = false;
						EditorApp.changeState ((short) 752, (short) 804);
					}
					else
						EditorApp.changeState ((short) 158, (short) 804);
					break;
				case 805:
					EditorApp.changeState ((short) 158, (short) 805);
					break;
				case 806:
					EditorApp.changeState ((short) 158, (short) 806);
					break;
				case 807:
					EditorApp.changeState ((short) 635, (short) 807);
					break;
				case 808:
					EditorApp.changeState ((short) 247, (short) 808);
					break;
				case 809:
					EditorApp.changeState ((short) 56, (short) 809);
					owner.recorder.setActive(false);
					break;
				case 811:
					owner.showCanvas();
					owner.recorder.setActive(false);
					EditorApp.changeState ((short) 695, (short) 811);
					break;
				case 812:
					owner.showCanvas();
					owner.recorder.setActive(false);
					EditorApp.changeState ((short) 212, (short) 812);
					break;
				case 813:
					owner.showCanvas();
					owner.recorder.setActive(false);
					EditorApp.changeState ((short) 641, (short) 813);
					break;
				case 814:
					EditorApp.changeState ((short) 38, (short) 814);
					break;
				case 815:
					EditorApp.changeState ((short) 158, (short) 815);
					break;
				case 816:
					EditorApp.changeState ((short) 38, (short) 816);
					break;
				case 903:
					EditorApp.changeState ((short) 38, (short) 903);
					break;
				default:
					// Only acts when a dismiss is pending; clearing the flag makes a second cancel
					// do nothing.
					if (owner.pendingDismiss) {
						EditorApp.changeState ((short) 38, EditorApp.currentState);
						owner.pendingDismiss = false;
					}
					break;
				}
				
			} else if (c == backCommand) {
				this.removeCommand(confirmCommand);
				this.removeCommand(cancelCommand);
				this.removeCommand(dismissCommand);
				// Expires any running showTimed wait, as dismiss does.
				startTime = System.currentTimeMillis()-2000L;
				
				// Most cases return right away; 797 and 801 break instead, so they continue to the
				// changeState(681, 801) and showCanvas after the switch. 797 therefore first moves
				// to 5, shows the canvas, then moves to 681.
				switch (EditorApp.currentState) {
				case 793:
					EditorApp.changeState ((short) 38, (short) 793);
					return;
				case 794:
					EditorApp.changeState ((short) 38, (short) 794);
					return;
				case 795:
					EditorApp.changeState ((short) 38, (short) 795);
					return;
				case 796:
					EditorApp.changeState ((short) 38, (short) 796);
					return;
				case 797:
					EditorApp.changeState ((short) 5, (short) 797);
					owner.showCanvas();
					break;
				case 799:
					EditorApp.changeState (EditorApp.retryReturnState, (short) 799);
					owner.showCanvas();
					return;
				case 800:
					EditorApp.changeState (EditorApp.doneReturnState, (short) 800);
					owner.showCanvas();
					return;
				case 801:
					break;
				case 803:
					EditorApp.changeState ((short) 38, (short) 803);
					return;
				case 804:
					EditorApp.changeState ((short) 38, (short) 804);
					return;
				case 805:
					EditorApp.changeState ((short) 38, (short) 805);
					return;
				case 807:
					EditorApp.changeState ((short) 38, (short) 807);
					return;
				case 808:
					// Back from 808 goes to 417 and back from 815 goes to 158; most other listed
					// states return to 38.
					EditorApp.changeState ((short) 417, (short) 808);
					return;
				case 809:
					EditorApp.changeState ((short) 38, (short) 809);
					return;
				case 811:
					EditorApp.changeState ((short) 38, (short) 811);
					return;
				case 812:
					EditorApp.changeState ((short) 38, (short) 812);
					return;
				case 813:
					EditorApp.changeState ((short) 38, (short) 813);
					return;
				case 814:
					EditorApp.changeState ((short) 38, (short) 814);
					return;
				case 815:
					EditorApp.changeState ((short) 158, (short) 815);
					return;
				case 816:
					EditorApp.changeState ((short) 38, (short) 816);
					return;
				case 903:
					EditorApp.changeState ((short) 38, (short) 903);
					return;
				default: 
					// States not listed are left unchanged by back.
					return;
				}
				EditorApp.changeState ((short) 681, (short) 801);
				owner.showCanvas();
			}
			
		} catch (Exception e) {

		}

	}	

}
