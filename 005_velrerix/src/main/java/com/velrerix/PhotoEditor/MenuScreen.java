/*
 * Builds each list-style menu of the photo editor on one reusable MIDP List and turns the user's
 * choices into state changes on EditorApp. The constructor picks one of two command and label sets
 * by list style: IMPLICIT lists get the navigation commands and menu label arrays, and EXCLUSIVE
 * lists get the select and ok commands and the level arrays. Each show method clears the items and
 * commands, appends labels from TextLoader and attaches commands again; showList leaves the choice
 * of commands to updateCommands, which reads EditorApp.currentState. commandAction first matches a
 * picked item by its displayed text, in a fixed order where the first equal label wins, and then
 * handles the soft commands by reference. Most actions end in EditorApp.changeState with a target
 * state and a previous state, and every exception inside these methods is swallowed.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MenuScreen extends List implements CommandListener
{

    /**
     * The owning application; it supplies the display and the editing flags and widgets that
     * commandAction reads and writes.
     */
    private EditorApp controller = null;
    /**
     * Taken from the controller in the constructor; only showMainMenu uses it, to make this list
     * current.
     */
    Display display = null;
    /**
     * These label arrays are filled by initStringArrays, which runs only when the list style is
     * IMPLICIT, so they stay null on an EXCLUSIVE list. commandAction compares the selected item's
     * text with their entries, so each entry's position decides which branch that item reaches.
     */
    String[] keyColorOptions;
    String[] photoSourceOptions;
    String[] startMenuItems;
    String[] selectionItems;
    String[] filterItems;
    String[] effectItems;
    String[] toolItems;
    String[] memoItems;
    int selectedStartItem = 0;                            // index of the last chosen menu item
    /**
     * The item that showFontSizes preselects. It starts at 1, the middle of three sizes, and is
     * overwritten when selectCommand is pressed.
     */
    int fontSizeIndex = 1;
    /**
     * Filled by initLevelArrays, which runs only when the list style is EXCLUSIVE.
     */
    String[] fontSizeItems;
    String[] viewModeItems;
    /**
     * Each command is created either by initCommands for IMPLICIT lists or by initLevelCommands
     * for EXCLUSIVE lists, and the commands made only by the other method stay null on this
     * instance. back and help are made by both methods, as separate objects for each instance.
     */
    public Command backCommand;
    public Command helpCommand;
    public Command saveToCommand;
    public Command openCommand;
    public Command thumbnailsCommand;
    public Command useCommand;
    public Command startOverCommand;
    public Command resetCommand;
    public Command openPictureCommand;
    public Command exitCommand;
    public Command selectCommand;
    public Command okCommand;
    public Command editCommand;



    /**
     * listStyle decides which commands and labels exist; a style other than IMPLICIT or EXCLUSIVE
     * gets neither set, only the command listener.
     */
    public MenuScreen (EditorApp app, int listStyle)
    {
        // The list starts with no title; each show method sets its own.
        super (null, listStyle);
        // Any failure here, such as a missing text, is swallowed. Later fields are then left null,
        // and later calls fail inside their own catch blocks.
        try
        {
            this.controller = app;
            this.display = app.getDisplay();
            if (listStyle == List.IMPLICIT )
            {
                initCommands ();
                initStringArrays ();
            }
            if (listStyle == List.EXCLUSIVE)
            {
                initLevelCommands ();
                initLevelArrays ();
            }
            // Sends both the soft commands and the IMPLICIT list's SELECT_COMMAND to
            // commandAction.
            this.setCommandListener (this);

        }
        catch (Exception e)
        {
        }

    }

    /**
     * In MIDP a lower priority value marks a more important command, so back and exit at 0 rank
     * first and help at 16 and reset at 17 rank last. exitCommand and resetCommand share text 238,
     * but commandAction tells them apart by reference, not by label.
     */
    void initCommands ()
    {
        this.backCommand = new Command (TextLoader.getText (245), null, Command.BACK, 0);
        this.helpCommand = new Command (TextLoader.getText (6), Command.SCREEN, 16);
        this.openCommand = new Command (TextLoader.getText (73), null, Command.SCREEN, 1);
        this.saveToCommand = new Command (TextLoader.getText (87), null, Command.SCREEN, 1);
        this.thumbnailsCommand = new Command (TextLoader.getText (5), Command.SCREEN, 2);
        this.useCommand = new Command (TextLoader.getText (114), null, Command.SCREEN, 2);
        this.resetCommand = new Command (TextLoader.getText (238), Command.CANCEL, 17);
        this.startOverCommand = new Command (TextLoader.getText (115), null, Command.SCREEN, 6);
        this.openPictureCommand = new Command (TextLoader.getText (2), Command.SCREEN, 3);
        this.exitCommand = new Command (TextLoader.getText (238), null, Command.BACK, 0);
        this.editCommand = new Command (TextLoader.getText (179), Command.SCREEN, 1);

    }

    /**
     * Commands for EXCLUSIVE lists. Picking an item there sends no command, so selectCommand and
     * okCommand confirm the choice.
     */
    void initLevelCommands ()
    {
        this.selectCommand = new Command (TextLoader.getText (85), Command.SCREEN, 1);
        this.okCommand = new Command (TextLoader.getText (179), Command.SCREEN, 3);
        this.helpCommand = new Command (TextLoader.getText (6), Command.SCREEN, 2);
        this.backCommand = new Command (TextLoader.getText (245), null, Command.BACK, 0);
    }

    /**
     * Leaves selectCommand, okCommand and editCommand attached; removeExtraCommands removes those.
     * MIDP ignores a remove for a command that is not attached, so this has no effect on commands
     * never added.
     */
    void removeAllCommands ()
    {
        this.removeCommand (backCommand);
        this.removeCommand (helpCommand);
        this.removeCommand (openCommand);
        this.removeCommand (saveToCommand);
        this.removeCommand (thumbnailsCommand);
        this.removeCommand (useCommand);
        this.removeCommand (resetCommand);
        this.removeCommand (startOverCommand);
        this.removeCommand (openPictureCommand);
        this.removeCommand (exitCommand);
    }

    /**
     * One text id can appear in more than one array: startMenuItems[4] and photoSourceOptions[1]
     * both use 113. commandAction settles such clashes by the order of its branches and by its
     * guards.
     */
    void initStringArrays ()
    {
        this.keyColorOptions = new String[]
        {
            TextLoader.getText (120),
            TextLoader.getText (272)
        };

        this.photoSourceOptions = new String[]
        {
            TextLoader.getText (96),
            TextLoader.getText (113)
        };

        this.startMenuItems = new String[]
        {
            TextLoader.getText (2),
            TextLoader.getText (108),
            TextLoader.getText (130),
            TextLoader.getText (232),
            TextLoader.getText (113),
            TextLoader.getText (139),
            TextLoader.getText (6),
            TextLoader.getText (187),
            TextLoader.getText (238)
        };
        this.selectionItems = new String[]
        {
            TextLoader.getText (39),
            TextLoader.getText (40),
            TextLoader.getText (41),
            TextLoader.getText (42)
        };
        this.filterItems = new String[]
        {
            TextLoader.getText (53),
            TextLoader.getText (60),
            TextLoader.getText (63),
            TextLoader.getText (64),
            TextLoader.getText (65),
            TextLoader.getText (66),
            TextLoader.getText (67)
        };
        this.effectItems = new String[]
        {
            TextLoader.getText (9),
            TextLoader.getText (10),
            TextLoader.getText (11),
            TextLoader.getText (12),
            TextLoader.getText (13)
        };

        this.toolItems = new String[]
        {
            TextLoader.getText (20),
            TextLoader.getText (21),
            TextLoader.getText (22),
            TextLoader.getText (23),
            TextLoader.getText (24),
            TextLoader.getText (248),
        };
        this.memoItems = new String[]
        {
            TextLoader.getText (222),
            TextLoader.getText (73)
        };
    }

    /**
     * Labels for the EXCLUSIVE level menus. viewModeItems has two entries and fontSizeItems has
     * three, matching the indices that the show methods preselect.
     */
    void initLevelArrays ()
    {
        this.fontSizeItems = new String[]
        {
            TextLoader.getText (31),
            TextLoader.getText (32),
            TextLoader.getText (33)};
        this.viewModeItems = new String[]
        {
            TextLoader.getText (16),
            TextLoader.getText (17)
        };

    }

    /**
     * Replaces all items with the given labels, then lets updateCommands attach the commands for
     * the current state. A null array throws after the list is already emptied and retitled, and
     * the catch leaves the list empty with no commands.
     */
    public void showList (String title, String[] items)
    {
        try
        {
            removeAllCommands();
            this.deleteAll ();
            this.setTitle (title);
            for (int i = 0; i < items.length; i++)
            {
                this.append (items[i], null);
            }
            updateCommands ();

        }
        catch (Exception e)
        {
        }

    }

    /**
     * Works like showList but may drop the last label. With nine labels and the current file at
     * the camera URL, only the first eight are shown. A null fileName does not count as empty
     * here, because "".equals(null) is false.
     */
    public void showListWithoutCamera (String title, String[] items)
    {
        try
        {
            removeAllCommands();
            this.deleteAll ();
            this.setTitle (title);
            int length = items.length;
            // the last item is left out for the camera capture or an untitled photo
            if (controller.fileBrowser.getCurrentUrl().equals ("file:///fs/camera.jpg") || "".equals(controller.fileName))
            {
                length--;
            }
            for (int i = 0; i < length; i++)
            {
                this.append (items[i], null);
            }
            updateCommands ();

        }
        catch (Exception e)
        {
        }

    }

    /**
     * Rebuilds the start menu and puts the cursor back on the last chosen item. Like showList, it
     * does not make the list current; the caller does that.
     */
    public void showStartMenu ()
    {

        try
        {
            removeAllCommands();
            this.deleteAll ();
            this.setTitle (TextLoader.getText (1));
            for (int i = 0; i < startMenuItems.length; i++)
            {
                this.append (startMenuItems[i], null);
            }
            // selectedStartItem is only ever set to a value from 0 to 8, and startMenuItems has
            // nine entries, so this index is in range.
            this.setSelectedIndex (selectedStartItem, true);
            // Back is offered only when an image is loaded; otherwise exitCommand is the only way
            // out.
            if (controller.imageLoaded != false)
            {
                this.addCommand (this.backCommand);

            }
            else
            {
                this.addCommand (this.exitCommand);
            }

        }
        catch (Exception e)
        {
        }

    }

    /**
     * Has no try block, so a failure here reaches the caller. The third label, text 238, equals
     * startMenuItems[8], so choosing it runs that start-menu branch in commandAction.
     */
    public void showMainMenu ()
    {

        this.deleteAll ();
        removeAllCommands ();
        this.setTitle (TextLoader.getText (190));

        this.append (TextLoader.getText (19), null);
        this.append (TextLoader.getText (82), null);
        this.append (TextLoader.getText (238), null);

        this.addCommand (this.backCommand);

        // The only show method that switches the display to this list.
        display.setCurrent (this);

    }

    /**
     * Returns this list so the caller can show it directly. Each label added here has a branch in
     * commandAction that records state 6 as the previous state.
     */
    public List showOptions (String title)
    {
        try
        {
            removeAllCommands();
            this.deleteAll ();
            this.setTitle (title);
            this.append (TextLoader.getText (38), null);
            this.append (TextLoader.getText (39), null);
            this.append (TextLoader.getText (40), null);
            this.append (TextLoader.getText (41), null);
            this.append (TextLoader.getText (42), null);
            this.append (TextLoader.getText (207), null);
            this.append (TextLoader.getText (43), null);
            this.addCommand (this.backCommand);
            this.addCommand (this.helpCommand);
        }
        catch (Exception e)
        {
        }
        return this;
    }

    /**
     * The item order 135, 137, 136 matches the levels that commandAction assigns to those texts:
     * 25, 50 and 75.
     */
    public void showMorphLevelMenu ()
    {
        try
        {
            removeAllCommands();
            this.deleteAll();
            this.setTitle(TextLoader.getText(134));
            this.append(TextLoader.getText(135),null);
            this.append(TextLoader.getText(137),null);
            this.append(TextLoader.getText(136),null);
            // The commands are added before the selection, so they stay attached even when the
            // index below is out of range. A morphLevel of 0 gives index -1, which throws, and the
            // exception is swallowed.
            this.addCommand(this.helpCommand);
            this.addCommand(this.backCommand);
            // morph levels 25, 50 and 75 map to items 0, 1 and 2
            this.setSelectedIndex(((controller.morphLevel / 25) - 1), true);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Uses removeExtraCommands, so commands left by the previous menu, such as help, stay
     * attached. Adding backCommand again has no effect when it is already present.
     */
    public void showFontSizes ()
    {
        try
        {
            removeExtraCommands ();
            this.deleteAll ();
            this.setTitle (TextLoader.getText (28));
            this.append (this.fontSizeItems[0], null);
            this.append (this.fontSizeItems[1], null);
            this.append (this.fontSizeItems[2], null);
            // fontSizeIndex must be from 0 to 2; otherwise this call throws before selectCommand
            // and backCommand are added.
            this.setSelectedIndex (this.fontSizeIndex, true);
            this.addCommand (this.selectCommand);
            this.addCommand (this.backCommand);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The counterpart of removeAllCommands for the EXCLUSIVE commands. On an IMPLICIT instance
     * okCommand and selectCommand are null, and removing them does nothing.
     */
    void removeExtraCommands ()
    {
        try
        {
            this.removeCommand (okCommand);
            this.removeCommand (selectCommand);
            this.removeCommand (editCommand);

        }
        catch (Exception e)
        {
        }
    }

    /**
     * Preselects the item that matches the canvas mode: mode 1 selects the second item, and any
     * other mode selects the first.
     */
    public void showViewModeMenu ()
    {
        try
        {
            removeExtraCommands ();
            this.deleteAll ();
            this.setTitle (TextLoader.getText (15));
            this.append (this.viewModeItems[0], null);
            this.append (this.viewModeItems[1], null);
            if (controller.editorCanvas.getMode () == 1)
            {
                this.setSelectedIndex (1, true);
            }
            else
            {
                this.setSelectedIndex (0, true);
            }
            this.addCommand (this.okCommand);
            this.addCommand (this.helpCommand);
            this.addCommand (this.backCommand);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * controller.brushIndex must be from 0 to 2. Otherwise setSelectedIndex throws, the catch
     * skips the three addCommand calls, and the list is left without ok, help or back.
     */
    public void showBrushSizeMenu ()
    {
        try
        {
            removeExtraCommands ();
            this.deleteAll ();
            this.setTitle (TextLoader.getText (51));
            this.append (TextLoader.getText (31), null);
            this.append (TextLoader.getText (32), null);
            this.append (TextLoader.getText (33), null);
            this.setSelectedIndex (controller.brushIndex, true);
            this.addCommand (this.okCommand);
            this.addCommand (this.helpCommand);
            this.addCommand (this.backCommand);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Adds the commands for the current EditorApp.currentState. States 51 and 312 clear all
     * commands first, the other listed states only add, and unlisted states add nothing. Adding a
     * command that is already attached has no effect, so repeated calls do not create duplicates.
     */
    public void updateCommands()
    {

        switch (EditorApp.currentState)
        {
            case 51:
            {
                removeAllCommands();
                this.addCommand(this.backCommand);
                this.addCommand(this.thumbnailsCommand);
                break;
            }
            case 105:
            {
                this.addCommand(this.helpCommand);
                this.addCommand(this.backCommand);
                break;
            }
            case 312:
            {
                removeAllCommands();
                this.addCommand(this.backCommand);
                // State 312 offers save when the previous state was 247 and open otherwise. For
                // example, state 312 after 247 ends with back, saveTo and thumbnails attached.
                if (EditorApp.previousState == 247)
                {
                    this.addCommand(this.saveToCommand);
                }
                else
                {
                    this.addCommand(this.openCommand);
                }
                this.addCommand(this.thumbnailsCommand);
                break;
            }
            case 620:
            {
                // State 620 detaches only openPictureCommand, without clearing the rest, and then
                // adds help and back.
                this.removeCommand(this.openPictureCommand);
                this.addCommand(this.helpCommand);
                this.addCommand(this.backCommand);
                break;
            }
            case 646:
            {
                this.addCommand(this.helpCommand);
                this.addCommand(this.backCommand);
                this.addCommand(this.useCommand);
                break;
            }
            case 658:
            {
                this.addCommand(this.helpCommand);
                this.addCommand(this.backCommand);
                break;
            }
            case 695:
            {
                this.addCommand(this.helpCommand);
                this.addCommand(this.backCommand);
                break;
            }
            case 758:
            {
                this.addCommand(this.backCommand);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Works in two independent stages: a chain that maps the picked item's text to an action when
     * SELECT_COMMAND arrives, then a chain keyed on the command object itself. Any exception ends
     * the handling silently, for example getString(-1) on an empty list, or a null label array on
     * an EXCLUSIVE instance.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        try
        {
            // MIDP sends SELECT_COMMAND only for IMPLICIT lists, so this chain serves the IMPLICIT
            // instance. EXCLUSIVE menus are confirmed through selectCommand and okCommand further
            // down.
            if (command.equals(List.SELECT_COMMAND))
            {

                // The branches compare the displayed text, not the index, so one handler serves
                // whichever menu currently shows that text. When labels are equal, the first match
                // in this order wins.
                if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(19)))
                {
                    EditorApp.changeState((short) 355, (short) 37);
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(82)))
                {
                    EditorApp.changeState((short) 349, (short) 37);
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(134)))
                {
                    EditorApp.changeState((short) 715, (short) 37);
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(135)))
                {
                    // Choosing a different level saves the old one in previousMorphLevel and moves
                    // to state 717. Choosing the current level goes to state 631 and leaves
                    // previousMorphLevel untouched. The 50 and 75 branches below follow the same
                    // rule.
                    if (controller.morphLevel != 25)
                    {
                        controller.previousMorphLevel = controller.morphLevel; // Save Old Level
                        controller.morphLevel = 25;
                        EditorApp.changeState((short) 717, EditorApp.currentState);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                    }
                    else
                    {
                        EditorApp.changeState((short) 631, EditorApp.currentState);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(137)))
                {
                    if (controller.morphLevel != 50)
                    {
                        controller.previousMorphLevel = controller.morphLevel; // Save Old Level
                        controller.morphLevel = 50;
                        EditorApp.changeState((short) 717, EditorApp.currentState);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                    }
                    else
                    {
                        EditorApp.changeState((short) 631, EditorApp.currentState);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(136)))
                {
                    if (controller.morphLevel != 75)
                    {
                        controller.previousMorphLevel = controller.morphLevel; // Save Old Level
                        controller.morphLevel = 75;
                        EditorApp.changeState((short) 717, EditorApp.currentState);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                    }
                    else
                    {
                        EditorApp.changeState((short) 631, EditorApp.currentState);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.startMenuItems[0]))
                {
                    // Each start menu entry records its position, so showStartMenu can put the
                    // cursor back on it.
                    selectedStartItem = 0;
                    controller.getCanvas().setTitle(TextLoader.getText(1));
                    EditorApp.changeState((short) 3, (short) 18);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.startMenuItems[1]))
                {
                    selectedStartItem = 1;
                    EditorApp.changeState((short) 3, EditorApp.currentState);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.startMenuItems[2]))
                {
                    selectedStartItem = 2;
                    EditorApp.changeState((short) 3, EditorApp.currentState);
                }                
                else if (controller.blueboxMode == false && this.getString(this.getSelectedIndex()).equals(this.startMenuItems[4]))
                {
                    // This branch is checked before startMenuItems[3] and is guarded by
                    // blueboxMode. Text 113 is also photoSourceOptions[1], so in bluebox mode this
                    // branch is skipped and the later photo-source branch handles the same text.
                    selectedStartItem = 4;
                    EditorApp.changeState((short) 3, EditorApp.currentState);

                }                
                else if (this.getString(this.getSelectedIndex()).equals(this.startMenuItems[3]))
                {
                    selectedStartItem = 3;
                    EditorApp.changeState((short) 3, EditorApp.currentState);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.startMenuItems[5]))
                {
                    selectedStartItem = 5;
                    EditorApp.changeState((short) 3, EditorApp.currentState);

                }
                else if (this.getString(this.getSelectedIndex()).equals(this.startMenuItems[6]))
                {
                    // The help entry opens the options form for the current state and makes no
                    // state change.
                    selectedStartItem = 6;
                    controller.optionsForm.showScreen(EditorApp.currentState);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.startMenuItems[7]))
                {
                    selectedStartItem = 7;
                    // loadVersion runs before the state change.
                    controller.loadVersion();
                    EditorApp.changeState((short) 3, EditorApp.currentState);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.startMenuItems[8]))
                {
                    // Uses the boolean result of changeState. When it is true, the exit entry is
                    // remembered; when it is false, paletteMode becomes 2 and state 751 follows.
                    if (EditorApp.changeState((short) 3, (short) 18))
                    {
                        selectedStartItem = 8;
                    }
                    else
                    {
                        EditorApp.paletteMode = 2;
                        EditorApp.changeState((short) 751, (short) 37);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.photoSourceOptions[1]))
                {
                    // photoSourceOptions[1] sets viewMode 0 and goes to state 649, and
                    // photoSourceOptions[0] sets viewMode 1 and goes to state 828. useCommand
                    // applies the same mapping by index.
                    controller.viewMode = 0;
                    EditorApp.changeState((short) 649, (short) 647);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.photoSourceOptions[0]))
                {
                    controller.viewMode = 1;
                    EditorApp.changeState((short) 828, (short) 647);
                    if (!controller.isStarted())
                    {
                        controller.setStarted(true);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.keyColorOptions[1]))
                {
                    System.out.println("Entered choice 1");
                    if (!controller.isStarted())
                    {
                        controller.setStarted(true);
                    }
                    // selectedPhoto is reset to -1 before the move to state 663.
                    controller.selectedPhoto = -1;
                    EditorApp.changeState((short) 663, (short) 659);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.keyColorOptions[0]))
                {

                    if (!controller.isStarted())
                    {
                        controller.setStarted(true);
                    }
                    // Shows the canvas and attaches the controller's own resetCommand to it before
                    // the move to state 660, then refreshes the canvas view after the change.
                    controller.showCanvas();
                    controller.getCanvas().addCommand(controller.resetCommand);
                    EditorApp.changeState((short) 660, (short) 659);
                    controller.editorCanvas.refreshView();


                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(43)))
                {
                    // These are the labels added by showOptions; each branch records state 6 as
                    // the previous state.
                    controller.cropRequested = true;
                    EditorApp.changeState((short) 359, (short) 6);
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(207)))
                {
                    EditorApp.changeState((short) 398, (short) 6);
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(42)))
                {
                    // The entries for texts 42, 41, 39 and 40 go ahead only when canResize() is
                    // true; otherwise they all go to state 628. Text 38 checks hasImage() instead
                    // and falls back to state 627.
                    if (controller.editorCanvas.canResize())
                    {
                        EditorApp.changeState((short) 91, (short) 6);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                    }
                    else
                    {
                        EditorApp.changeState((short) 628, (short) 6);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(41)))
                {
                    if (controller.editorCanvas.canResize())
                    {
                        EditorApp.changeState((short) 93, (short) 6);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                    }
                    else
                    {
                        EditorApp.changeState((short) 628, (short) 6);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(38)))
                {
                    if (controller.editorCanvas.hasImage())
                    {
                        EditorApp.changeState((short) 357, (short) 6);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                    }
                    else
                    {
                        EditorApp.changeState((short) 627, (short) 6);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(39)))
                {
                    if (controller.editorCanvas.canResize())
                    {
                        EditorApp.changeState((short) 790, (short) 6);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                    }
                    else
                    {
                        EditorApp.changeState((short) 628, (short) 6);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(40)))
                {
                    if (controller.editorCanvas.canResize())
                    {
                        EditorApp.changeState((short) 791, (short) 6);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                    }
                    else
                    {
                        EditorApp.changeState((short) 628, (short) 6);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.filterItems[0]))
                {
                    // Filter entries record state 8 as the previous state. Entries 2 to 6 all go
                    // to state 629, so this handler does not record which of them was picked.
                    EditorApp.changeState((short) 106, (short) 8);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.filterItems[1]))
                {
                    // Sets the options form gauge to 7 before the move to state 353.
                    controller.optionsForm.levelGauge.setValue(7);
                    EditorApp.changeState((short) 353, (short) 8);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.filterItems[2]))
                {
                    EditorApp.changeState((short) 629, (short) 8);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.filterItems[3]))
                {
                    EditorApp.changeState((short) 629, (short) 8);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.filterItems[4]))
                {
                    EditorApp.changeState((short) 629, (short) 8);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.filterItems[5]))
                {
                    EditorApp.changeState((short) 629, (short) 8);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.filterItems[6]))
                {
                    EditorApp.changeState((short) 629, (short) 8);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.effectItems[0]))
                {
                    // changeState runs before the rotation flag is set, and refreshAfterEffect
                    // runs last. Effect 0 sets rotateClockwise, effect 2 sets
                    // rotateCounterClockwise, and effect 1 sets neither.
                    EditorApp.changeState((short) 621, EditorApp.currentState);
                    controller.rotateClockwise = true;
                    controller.refreshAfterEffect();
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.effectItems[1]))
                {
                    EditorApp.changeState((short) 621, EditorApp.currentState);
                    controller.refreshAfterEffect();
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.effectItems[2]))
                { 
                    EditorApp.changeState((short) 621, EditorApp.currentState);
                    controller.rotateCounterClockwise = true;
                    controller.refreshAfterEffect();
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.effectItems[3]))
                { 
                    // Effects 3 and 4 only change state, to 440 and 441.
                    EditorApp.changeState((short) 440, EditorApp.currentState);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.effectItems[4]))
                {
                   EditorApp.changeState((short) 441, EditorApp.currentState);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.toolItems[0]))
                {
                    // The first tool sets frameMode and cropPending, then goes to state 926 when
                    // framesDir equals efsPicturesDir and to state 828 otherwise. The second tool
                    // does the same with iconMode and iconsDir.
                    controller.frameMode = true;
                    controller.cropPending = true;
                    if (controller.fileBrowser.framesDir.equals(controller.fileBrowser.efsPicturesDir))
                    {
                        EditorApp.changeState((short) 926, (short) 696);
                    }
                    else
                    {
                        EditorApp.changeState((short) 828, (short) 696);
                    }

                }
                else if (this.getString(this.getSelectedIndex()).equals(this.toolItems[1]))
                {
                    controller.iconMode = true;
                    if (controller.fileBrowser.iconsDir.equals(controller.fileBrowser.efsPicturesDir))
                    {
                        EditorApp.changeState((short) 926, (short) 696);
                    }
                    else
                    {
                        EditorApp.changeState((short) 828, (short) 696);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.toolItems[2]))
                {
                    // useDefault is cleared only in morph or bluebox mode. The text box title is
                    // chosen by priority: bluebox first, then morph, then collage, else the file
                    // name. toolItems[3] uses the same order.
                    controller.wallpaperPending = true;
                    if (controller.morphMode || controller.blueboxMode)
                    {
                        controller.editorCanvas.useDefault = false;
                    }
                    if (controller.blueboxMode)
                    {
                        controller.textBox.setTitle(TextLoader.getText(108));
                    }
                    else if (controller.morphMode)
                    {
                        controller.textBox.setTitle(TextLoader.getText(130));
                    }
                    else if (controller.collageMode)
                    {
                        controller.textBox.setTitle(TextLoader.getText(232));
                    }
                    else
                    {
                        controller.textBox.setTitle(controller.fileName);
                    }
                    EditorApp.changeState((short) 279, (short) 696);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.toolItems[3]))
                {
                    if (controller.blueboxMode)
                    {
                        controller.textBox.setTitle(TextLoader.getText(108));
                    }
                    else if (controller.morphMode)
                    {
                        controller.textBox.setTitle(TextLoader.getText(130));
                    }
                    else if (controller.collageMode)
                    {
                        controller.textBox.setTitle(TextLoader.getText(232));
                    }
                    else
                    {
                        controller.textBox.setTitle(controller.fileName);
                    }
                    EditorApp.changeState((short) 78, (short) 696);
                    // restore() runs after the change to state 78.
                    controller.editorCanvas.restore();
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.toolItems[4]))
                {
                    controller.clipArtMode = true;
                    EditorApp.changeState((short) 828, (short) 696);
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.toolItems[5]))
                {
                    // The last tool goes to state 902 when a memo exists and to state 900
                    // otherwise.
                    if (controller.fileBrowser.hasMemo())
                    {
                        EditorApp.changeState((short) 902, (short) 696);
                    }
                    else
                    {
                        EditorApp.changeState((short) 900, (short) 696);
                    }
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.memoItems[0]))
                {
                    // memoItems[0] sets memoMode after its state change, and memoItems[1] sets it
                    // before. Both record 901 as the previous state.
                    EditorApp.changeState((short) 762, (short) 901);
                    controller.memoMode = true;
                }
                else if (this.getString(this.getSelectedIndex()).equals(this.memoItems[1]))
                {
                    controller.memoMode = true;
                    EditorApp.changeState((short) 828, (short) 901);
                }

            }
            // This chain is separate from the SELECT_COMMAND one. SELECT_COMMAND equals none of
            // these fields, so at most one of the two chains acts on a given command.
            if (command == this.thumbnailsCommand)
            {
                controller.setThumbnailView(true);
                // Moves the browser view choice to its second entry, together with
                // setThumbnailView(true) above.
                controller.optionsForm.browserViewChoice.setSelectedIndex(0, false);
                controller.optionsForm.browserViewChoice.setSelectedIndex(1, true);
                EditorApp.changeState((short) 830, (short) 832);

            }
            else if (command == this.selectCommand)
            {
                // Stored so that the next showFontSizes preselects the same size.
                this.fontSizeIndex = this.getSelectedIndex();                
                EditorApp.changeState((short) 104, (short) 33);
                if (!controller.isStarted())
                {
                    controller.setStarted(true);
                }
            }
            else if (command == this.okCommand)
            {
                // OK acts only in states 626 and 743 to 745. Each goes to its own target with the
                // current state recorded as the previous state, and other states ignore OK.
                switch (EditorApp.currentState)
                {
                    case 626:
                    {
                        EditorApp.changeState((short) 625, (short) 626);
                        break;
                    }
                    case 743:
                    {
                        EditorApp.changeState((short) 746, (short) 743);
                        break;
                    }
                    case 744:
                    {
                        EditorApp.changeState((short) 747, (short) 744);
                        break;
                    }
                    case 745:
                    {
                        EditorApp.changeState((short) 748, (short) 745);
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (command == this.backCommand)
            {
                // Back maps the current state to a target and records the current state as the
                // previous state; unlisted states ignore Back.
                switch (EditorApp.currentState)
                {
                    case 6:
                    {
                        EditorApp.changeState((short) 38, (short) 6);
                        break;
                    }
                    case 8:
                    {
                        EditorApp.changeState((short) 38, (short) 8);
                        break;
                    }
                    case 18:
                    {
                        // In state 18 with an image loaded, the canvas title is set to the file
                        // name before the move to state 288. Without an image, the move is to
                        // state 634, the same target as exitCommand.
                        if (controller.imageLoaded)
                        {
                            controller.getCanvas().setTitle(controller.fileName);
                            EditorApp.changeState((short) 288, (short) 18);
                            if (!controller.isStarted())
                            {
                                controller.setStarted(true);
                            }
                        }
                        else
                        {
                            EditorApp.changeState((short) 634, (short) 18);
                        }
                        break;
                    }
                    case 33:
                    {
                        EditorApp.changeState((short) 5, (short) 33);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                        break;
                    }
                    case 37:
                    {
                        EditorApp.changeState((short) 38, (short) 37);
                        break;
                    }
                    case 624:
                    {
                        // Reads currentState after changeState, so the started check depends on
                        // the state that call left in place.
                        EditorApp.changeState(controller.blueboxMode ? (short) 681 : (short) 38, (short) 624);
                        if (EditorApp.currentState != 38 && !controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                        break;
                    }
                    case 626:
                    {
                        EditorApp.changeState((short) 38, (short) 626);
                        break;
                    }
                    case 647:
                    {
                        // Takes the same steps as resetCommand in state 647: show the canvas,
                        // clear blueboxMode, then go to state 158.
                        controller.showCanvas();
                        controller.blueboxMode = false;
                        EditorApp.changeState((short) 158, (short) 647);
                        break;
                    }
                    case 659:
                    {
                        EditorApp.changeState((short) 602, (short) 659);
                        break;
                    }
                    case 696:
                    {
                        EditorApp.changeState((short) 38, (short) 696);
                        break;
                    }
                    case 716:
                    {
                        EditorApp.changeState((short) 631, (short) 716);
                        break;
                    }
                    case 743:
                    {
                        EditorApp.changeState((short) 736, (short) 743);
                        break;
                    }
                    case 744:
                    {
                        EditorApp.changeState((short) 610, (short) 744);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                        break;
                    }
                    case 745:
                    {
                        EditorApp.changeState((short) 609, (short) 745);
                        break;
                    }
                    case 759:
                    {
                        EditorApp.changeState((short) 760, (short) 759);
                        if (!controller.isStarted())
                        {
                            controller.setStarted(true);
                        }
                        break;
                    }
                    case 832:
                    {
                        EditorApp.changeState((short) 835, (short) 832);
                        break;
                    }
                    case 901:
                    {
                        EditorApp.changeState((short) 695, (short) 901);
                        break;
                    }
                    default:
                        break;
                }


            }

            else if (command == this.useCommand)
            {
                switch (EditorApp.currentState)
                {
                    case 647:
                    {
                        // Shows the canvas first, then inverts the picked index: index 0 gives
                        // viewMode 1 and state 828, and index 1 gives viewMode 0 and state 649.
                        // This matches picking the corresponding photoSourceOptions text.
                        controller.showCanvas();
                        controller.viewMode = this.getSelectedIndex();                        
                        if (controller.viewMode == 1)
                        {
                            controller.viewMode = 0;
                            EditorApp.changeState((short) 649, (short) 647);
                        }
                        else
                        {
                            controller.viewMode = 1;
                            EditorApp.changeState((short) 828, (short) 647);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Runs in every state, even when the switch above did nothing.
                if (!controller.isStarted())
                {
                    controller.setStarted(true);
                }
            }
            else if (command == this.resetCommand)
            {
                // Reset acts only in state 647.
                switch (EditorApp.currentState)
                {
                    case 647:
                    {
                        controller.showCanvas();
                        controller.blueboxMode = false;
                        EditorApp.changeState((short) 158, (short) 647);
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (command == this.startOverCommand)
            {
                EditorApp.doneReturnState = EditorApp.currentState; // state to return to after help
                EditorApp.changeState((short) 749, EditorApp.currentState);
            }
            else if (command == this.exitCommand)
            {
                // Exit always goes to state 634 with 18 as the previous state, whatever the
                // current state is.
                EditorApp.changeState((short) 634, (short) 18);
            }
            else if (command == this.helpCommand)
            {
                // Help opens the options form for the current state, as the start menu's help
                // entry does.
                controller.optionsForm.showScreen(EditorApp.currentState);

            }
        }
        catch (Exception e)
        {
        }

    }

}
