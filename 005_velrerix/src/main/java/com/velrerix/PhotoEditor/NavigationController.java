/*
 * Runs the editor's screen flow as a state machine. Each call to handleState reads
 * EditorApp.currentState and does that state's work on the shared EditorApp object: commands,
 * screens, buffers, recorder, camera and file browser. It then asks EditorApp to move on through
 * changeState, scheduleTransition or setAppState. Many states set up a screen and advance at once;
 * waiting states re-show their screen on each call and advance only when a condition holds, such
 * as consumeRepaint, isReady, pollDialog or a pending canvas action. getInstance must run before
 * handleState, because the cases reach the application through the static app reference it stores.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Holds one shared instance in a static field. The EditorApp reference is static too, while the
 * Display handle belongs to the instance and is fetched in the constructor.
 */
public class NavigationController {
    /**
     * Set by the first getInstance call and never reset in this class, so isCreated stays true
     * once it has returned true.
     */
    private static NavigationController instance = null;

    /*
     Class to handle the state machine for the application
     */
    private static EditorApp app;           // reference to the main application object
    /**
     * Fetched once in the constructor. The cases compare display.getCurrent() with the screen they
     * need before calling setCurrent, so an already visible screen is not set again on every call.
     */
    Display display = null;                 // reference to display

    /**
     Get a handle on the singleton controller object
     */
    public static synchronized NavigationController getInstance(EditorApp editor) {
        // Synchronized so two threads cannot both see null and build two controllers. The editor
        // argument is stored only on this first call; later calls return the existing instance and
        // ignore the argument they pass.
        if (instance == null){
            instance = new NavigationController();
            app = editor;
        }

        return instance;
    }

    // returns false if we haven't yet instantiated ourselves
    public static boolean isCreated() {

        // Only tests the instance field; it does not check whether a non-null editor was stored
        // with it.
        if(instance == null)
            return false;

        return true;
    }

    public NavigationController() {
        // EditorApp.midlet must already be set when the controller is built, because the Display
        // used by every screen switch below comes from it here.
        display = Display.getDisplay(EditorApp.midlet);
    }

    // handle application states; returns the delay before the next step
    public short handleState(short state, int duration) throws Exception {

        // The switch is on EditorApp.currentState, not on the state parameter, which is read only
        // in the failure path of case 876. duration is returned unchanged unless a case overwrites
        // it. Unlisted states fall to the default branch and do nothing.
        switch (EditorApp.currentState) {// handle the next state

            case 602:

                // Clears multi-select and auto-open before 679, so a later pass through 822 takes
                // neither of its multi-select branches.
                app.removeBlueboxCommands();
                app.multiSelect = false;
                app.autoOpen = false;
                EditorApp.changeState((short) 679, (short) 602);
                break;

            case 609:

                // Swaps the edit commands for the drawing set before 668, the state whose key
                // handling records path points.
                app.removeEditCommands();
                app.canvas.addCommand(app.skipCommand);
                app.canvas.addCommand(app.confirmCommand);
                app.canvas.addCommand(app.applyCommand);
                app.canvas.addCommand(app.stopCommand);
                app.canvas.addCommand(app.backCommand);
                EditorApp.changeState((short) 668, (short) 609);
                break;

            case 610:

                // Same commands as 616, but the bluebox commands are stripped first and the canvas
                // is brought to the front before drawing continues in 669.
                app.removeBlueboxCommands();
                app.canvas.addCommand(app.dismissCommand);
                app.canvas.addCommand(app.applyCommand);

                if (display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState((short) 669, (short) 610);
                break;

            // start a new path for the drawing tool
            case 611:

                // Resets all path bookkeeping. The count and full flag go back to 0 and false, and
                // both point arrays are replaced with 2 by 50 grids: row 0 holds x and row 1 holds
                // y, as written by 668 and 669.
                app.pathPointCount = 0;
                app.pathFull = false;
                app.editorCanvas.clearSelection();
                app.editorCanvas.changed = false;
                app.pathPoints = new int[2][50];
                app.redoPoints = new int[2][50];
                app.editorCanvas.setPaintColor(0xffffff);
                app.pathReady = true;
                EditorApp.changeState((short) 610, (short) 611);
                break;

            case 612:
            case 613:

                // Shared by 612 and 613. Passing EditorApp.currentState as the first argument lets
                // one setAppState call serve either source state, with 250 returned as the delay.
                duration = 250;
                EditorApp.setAppState(EditorApp.currentState, (short) 924, (short) 580, (short) 579);
                app.canvas.requestRepaint();
                break;

            case 614:

                // Removes every main command and returns to state 2. State 924 routes here when
                // bluebox mode is off.
                app.clearMainCommandsAll();
                EditorApp.changeState((short) 2, (short) 614);
                break;

            case 615:

                // 669 schedules 615 when action 8 arrives with no path points. This case hands 616
                // and 669 to setAppState with a 250 delay.
                duration = 250;
                EditorApp.setAppState((short) 615, (short) 616, (short) 669, (short) 669);
                app.canvas.requestRepaint();
                break;

            case 616:

                // Restores dismiss and apply, which 669 removed before scheduling 615, and then
                // resumes drawing in 669.
                app.canvas.addCommand(app.dismissCommand);
                app.canvas.addCommand(app.applyCommand);
                EditorApp.changeState((short) 669, (short) 616);
                break;

            // Show the top menu
            case 620:

                app.mainMenu.showList(TextLoader.getText(8), app.mainMenu.effectItems);
                // Both rotation flags are cleared here. State 622 reads them to choose between
                // 177, 178 and 179.
                app.rotateCounterClockwise = app.rotateClockwise = false;
                display.setCurrent(app.mainMenu);
                EditorApp.changeState((short) 624, (short) 620);
                break;

            case 621:

                app.canvas.requestRepaint();

                // Which command set is removed depends on bluebox mode. Apply is also removed when
                // the text layout reports a cached result.
                if(!app.blueboxMode) app.removeEditCommands();
                else app.removeBlueboxCommands();

                if(app.editorCanvas.textLayout.cached) app.canvas.removeCommand(app.applyCommand);
                if (display.getCurrent() != app.canvas) display.setCurrent(app.canvas);

                EditorApp.changeState((short) 622, (short) 621);
                break;

            case 622:

                app.canvas.requestRepaint();

                // The state stays at 622 until app.isReady() is true. Example: with
                // rotateClockwise set and rotateCounterClockwise clear, the next state is 178;
                // with neither flag set it is 179.
                if(app.isReady()) {

                    short next;
                    if(app.rotateCounterClockwise)
                        next = 177;
                    else if(app.rotateClockwise)
                        next = 178;
                    else
                        next = 179;

                    EditorApp.changeState(next, (short) 622);
                }
                break;

            case 623:

                // Fills the second menu with the view mode choices. 626 then keeps that menu on
                // screen while the choice is pending.
                app.secondMenu.showViewModeMenu();
                display.setCurrent(app.secondMenu);
                EditorApp.changeState((short) 626, (short) 623);
                break;

            case 624:

                // Waiting state: it only keeps the main menu in front; nothing in this case moves
                // the state on.
                if (display.getCurrent() != app.mainMenu)
                    display.setCurrent(app.mainMenu);
                break;

            case 625:

                app.canvas.requestRepaint();

                // Index 0 is compared with getMode() 0 and index 1 with getMode() 1. On a match
                // the flow returns to 38; otherwise index 0 goes to 71 and index 1 to 72. Any
                // other index leaves the state at 625.
                switch (app.secondMenu.getSelectedIndex()) {

                    case 0:

                        if(app.editorCanvas.getMode() != 0)
                            EditorApp.changeState((short) 71, (short) 625);
                        else
                            EditorApp.changeState((short) 38, (short) 625);
                        break;

                    case 1:

                        if(app.editorCanvas.getMode() != 1)
                            EditorApp.changeState((short) 72, (short) 625);
                        else
                            EditorApp.changeState((short) 38, (short) 625);
                        break;

                    default:
                        break;
                }
                break;

            case 626:

                if (display.getCurrent() != app.secondMenu)
                    display.setCurrent(app.secondMenu);
                break;

            case 627:
            case 628:

                // The two states differ only in the message text shown, text 46 for 627 and text
                // 47 for 628.
                if(EditorApp.currentState == 627)
                    app.showAlert(TextLoader.getText(218), TextLoader.getText(46), null, AlertType.WARNING, null);
                else
                    app.showAlert(TextLoader.getText(218), TextLoader.getText(47), null, AlertType.WARNING, null);

                // In bluebox mode both go to state 2 with the canvas shown; otherwise both go to
                // 38. Each pair of calls tries 628 as the source first and repeats the call with
                // 627 when changeState returns false.
                if(app.blueboxMode) {

                    if(!EditorApp.changeState((short) 2, (short) 628))
                        EditorApp.changeState((short) 2, (short) 627);

                    if (display.getCurrent() != app.canvas)
                        display.setCurrent(app.canvas);
                    break;
                }

                if(!EditorApp.changeState((short) 38, (short) 628))
                    EditorApp.changeState((short) 38, (short) 627);
                break;

            case 629:

                // Stops the memo player before 630, which waits for isReady and then dispatches on
                // the main menu selection.
                app.removeEditCommands();
                if (display.getCurrent() != app.canvas) display.setCurrent(app.canvas);

                app.stopMemoPlayer();
                EditorApp.changeState((short) 630, (short) 629);
                break;

            case 630:

                app.canvas.requestRepaint();

                if(app.isReady()) {

                    // Selections 2 to 6 map to states 110 to 118 in steps of two; for example,
                    // index 4 goes to 114. Any other index, or an app that is not ready, leaves
                    // the state at 630 to be checked on the next call.
                    switch(app.mainMenu.getSelectedIndex()) {

                        case 2:

                            EditorApp.changeState((short) 110, (short) 630);
                            break;

                        case 3:

                            EditorApp.changeState((short) 112, (short) 630);
                            break;

                        case 4:

                            EditorApp.changeState((short) 114, (short) 630);
                            break;

                        case 5:

                            EditorApp.changeState((short) 116, (short) 630);
                            break;

                        case 6:

                            EditorApp.changeState((short) 118, (short) 630);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 631:

                // Drops cancel and returns to 38. State 724 leads here after finishing a morph.
                app.canvas.removeCommand(app.cancelCommand);
                EditorApp.changeState((short) 38, (short) 631);
                break;

            case 634:

                // 634 and 635 ask the same question and clear notifyPending. They differ only in
                // the follow-up, 815 or 816, both of which keep the alert screen up while the
                // answer is pending.
                app.notifyPending = false;
                app.askChoice(TextLoader.getText(238), TextLoader.getText(188), null);
                EditorApp.changeState((short) 815, (short) 634);
                break;

            case 635:

                app.notifyPending = false;
                app.askChoice(TextLoader.getText(238), TextLoader.getText(188), null);
                EditorApp.changeState((short) 816, (short) 635);
                break;

            case 636:

                // Reached from the failure path of 876. It shows an error over the canvas and
                // returns to 38.
                app.showAlert(TextLoader.getText(213), TextLoader.getText(214), app.canvas, AlertType.ERROR, null);
                EditorApp.changeState((short) 38, (short) 636);
                break;

            case 637:

                // The follow-up 808 belongs to the alert waiting group, which keeps the question
                // on screen.
                app.askChoice(TextLoader.getText(45), TextLoader.getText(89), null);
                EditorApp.changeState((short) 808, (short) 637);
                break;

            // load the skin images that match the selected skin
            case 639:

                // The browsed relative path is compared with the two known frame paths. A match
                // loads the matching edge and bar images and goes to 180; any other path goes to
                // 181. Image.createImage throws IOException if a resource is missing, and that
                // exception leaves handleState.
                if(app.fileBrowser.getRelativePath().equals(app.frame0Path)) {
                    app.edgeImage = Image.createImage("/res/edge1.png");
                    app.barImage = Image.createImage("/res/bar1.png");
                    EditorApp.changeState((short) 180, (short) 639);
                } else if(app.fileBrowser.getRelativePath().equals(app.frame1Path)) {
                    app.edgeImage = Image.createImage("/res/edge2.png");
                    app.barImage = Image.createImage("/res/bar2.png");
                    EditorApp.changeState((short) 180, (short) 639);
                } else EditorApp.changeState((short) 181, (short) 639);
                break;

            case 640:

                // Unsaved changes lead to a question and state 807. With no changes the flow goes
                // straight to 635.
                if(app.modified) {
                    app.askChoice(TextLoader.getText(34), TextLoader.getText(128), null);
                    EditorApp.changeState((short) 807, (short) 640);
                } else EditorApp.changeState((short) 635, (short) 640);
                break;

            case 641:

                // Same check as 640. With no changes the edit commands are removed before the flow
                // leaves for 158.
                if(app.modified) {
                    app.askChoice(TextLoader.getText(34), TextLoader.getText(128), null);
                    EditorApp.changeState((short) 805, (short) 641);
                } else{

                    app.removeEditCommands();
                    EditorApp.changeState((short) 158, (short) 641);
                }
                break;

            case 642:

                // Requests a refresh before handing over to the file browser in 828.
                app.setRefresh(true);
                EditorApp.changeState((short) 828, (short) 642);
                break;

            /* CAMERA STATES */

            case 643:

                try {

                    // The flag is raised before 905, which reads blueboxMode to pick its title,
                    // images and text. An exception before the changeState call is swallowed and
                    // leaves the state at 643.
                    app.canvas.setTitle(TextLoader.getText(108));
                    app.titleFlag = false;

                    app.removeEditCommands();
                    app.canvas.removeCommand(app.backCommand);
                    app.removeBlueboxCommands();

                    app.blueboxMode = true;

                    EditorApp.changeState((short) 905, (short) 643);

                    System.gc();
                } catch(Exception e) {
                }
                break;

            case 644:

                // Builds the message from three texts separated by blank lines. It passes 646 as
                // the follow-up state and makes no changeState call itself.
                app.optionsForm.showMessage(
                        TextLoader.getText(108),
                                    new StringBuffer().append(TextLoader.getText(109)).append("\n\n")
                                        .append(TextLoader.getText(110)).append("\n\n")
                                        .append(TextLoader.getText(111)).toString(),
                                (short) 646);
                break;

            case 645:

                // Waiting state that keeps the options form in front.
                if(display.getCurrent() != app.optionsForm)
                    display.setCurrent(app.optionsForm);
                break;

            case 646:

                // Shows the photo source list, which 647 then keeps on screen.
                app.mainMenu.showList(TextLoader.getText(108), app.mainMenu.photoSourceOptions);
                display.setCurrent(app.mainMenu);
                EditorApp.changeState((short) 647, (short) 646);
                break;

            case 647:

                if(display.getCurrent() != app.mainMenu)
                    display.setCurrent(app.mainMenu);
                break;

            // start the camera viewfinder
            case 648:
            case 649:
            case 650:

                // Shared entry for three camera starts. Nothing beyond showing the canvas happens
                // until consumeRepaint reports true. A CameraCapture is created only when none
                // exists, so re-entering reuses the current one.
                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.consumeRepaint()){

                    if(app.camera == null)
                        app.camera = new CameraCapture(app);

                    // The return state decides where 656, 792 and 916 go after the camera. 649
                    // returns to 646, 648 returns to 158 and 650 returns to 828.
                    if(EditorApp.currentState == 649) {

                        app.removeBlueboxCommands();
                        app.camera.showCommands();
                        app.camera.setReturnState((short) 646);
                    }

                    else {

                        if(EditorApp.currentState == 648)
                            app.camera.setReturnState((short) 158);
                        else
                            app.camera.setReturnState((short) 828);

                        app.removeEditCommands();
                        app.canvas.removeCommand(app.skipCommand);
                        app.canvas.setTitle(TextLoader.getText(1));
                        app.camera.showCommands();
                    }

                    // Passes the current state as the source, so the schedule is tied to whichever
                    // of 648, 649 or 650 ran.
                    EditorApp.scheduleTransition((short) 651, EditorApp.currentState);
                }
                break;

            case 651:

                // Returns a 250 delay and hands 652 and 916 to setAppState.
                duration = 250;

                app.canvas.requestRepaint();
                EditorApp.setAppState((short) 651, (short) 652, (short) 916, (short) 916);
                break;

            case 652:

                // Unlike the other waiting states, this one loops inside the call, requesting
                // repaints until consumeRepaint returns true, so handleState does not return
                // before then.
                app.stopMemoPlayer();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                while(!app.consumeRepaint())
                    app.canvas.requestRepaint();

                EditorApp.changeState((short) 653, (short) 652);
                break;

            // wait for the capture key
            case 653:

                // Any pending action is consumed. Only action 8 with a key code other than -1
                // moves on to the capture in 654; all other input is dropped.
                if(app.canvas.action != -1) {

                    if(app.canvas.action == 8 && app.canvas.keyCode != -1) {

                        if(app.blueboxMode) app.removeBlueboxCommands();
                        EditorApp.changeState((short) 654, (short) 653);
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 654:

                // A false result from takeSnapshot leads to 792, which alerts and returns to the
                // camera's return state. Success goes to 919 to store the picture.
                if(!app.takeSnapshot("camera.jpg")) {
                    EditorApp.changeState((short) 792, (short) 654);
                }

                else EditorApp.changeState((short) 919, (short) 654);
                break;

            // open the captured picture
            case 655:

                // After the connection to the captured file is opened, the frame, icon and clip
                // art flags are checked in that order, and the first one set ends the case. The
                // file name and file info are recorded only when none of the bluebox, morph or
                // collage flags is set.
                app.editorCanvas.reset();

                app.setBusy(true);
                app.fileBrowser.openConnection("file:///fs/camera.jpg");

                if(app.frameMode) {

                    EditorApp.changeState((short) 639, (short) 655);
                    if(display.getCurrent() != app.canvas)
                        display.setCurrent(app.canvas);
                    break;
                }

                if(app.iconMode) {

                    EditorApp.changeState((short) 185, (short) 655);
                    if(display.getCurrent() != app.canvas)
                        display.setCurrent(app.canvas);
                    break;
                }

                if(app.clipArtMode) {

                    EditorApp.changeState((short) 184, (short) 655);
                    if(display.getCurrent() != app.canvas)
                        display.setCurrent(app.canvas);
                    break;
                }

                if(!app.blueboxMode && !app.morphMode && !app.collageMode) {

                    app.fileName = "camera.jpg";
                    app.recorder.setDisplayName(new StringBuffer().append("file:///").append(app.imagePath).toString());
                    app.readFileInfo("file:///fs/camera.jpg");
                }

                app.clearImage();

                // In multi-select the image is not loaded here and 685 takes over. Otherwise the
                // image at imagePath is loaded at the target size.
                if(app.multiSelect) {
                    EditorApp.scheduleTransition((short) 685, (short) 655);
                    break;
                }

                app.loadSelectedImage(app.imagePath, app.targetWidth, app.targetHeight);
                break;

            case 656:

                // Reads the return state before dropping the camera reference, because
                // getReturnState is called on that object. 792 and 916 use the same order.
                EditorApp.changeState(app.camera.getReturnState(), (short) 656);
                app.camera = null;
                break;

            case 657:

                // Passes 658 as the follow-up of the message.
                app.optionsForm.showMessage(TextLoader.getText(112), TextLoader.getText(117), (short) 658);
                break;

            case 658:

                // Sets orientation to 1, which makes 679 call addSaveCommands(true).
                app.orientation = 1;
                app.mainMenu.showList(TextLoader.getText(118), app.mainMenu.keyColorOptions);
                display.setCurrent(app.mainMenu);
                EditorApp.changeState((short) 659, (short) 658);
                break;

            case 659:

                if(display.getCurrent() != app.mainMenu)
                    display.setCurrent(app.mainMenu);
                break;

            case 660:

                // Clears any selection and adds back before key handling starts in 661.
                app.editorCanvas.clearSelection();
                app.canvas.addCommand(app.backCommand);
                EditorApp.changeState((short) 661, (short) 660);
                break;

            case 661:

                // Movement handled by processKey comes first; a pending action is examined only
                // when processKey returns false. Action 8 with no selection moves to 662, and the
                // break skips the reset below, so action and key code stay set. Any other action
                // is cleared.
                app.canvas.requestRepaint();

                if(!app.canvas.processKey() && app.canvas.action != -1) {

                    if(app.canvas.action == 8 && !app.editorCanvas.hasSelection()) {
                        EditorApp.changeState((short) 662, (short) 661);
                        break;
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            // pick the color under the cursor
            case 662:

                // Reads the pixel under the cursor from the editing buffer before the commands
                // change. loadStage is reset to 0 before 664 is scheduled.
                app.pickedColor = app.editorCanvas.buffer.getPixel(app.editorCanvas.cursorX, app.editorCanvas.cursorY);
                app.canvas.removeCommand(app.resetCommand);
                app.canvas.removeCommand(app.backCommand);
                app.canvas.addCommand(app.cancelCommand);
                EditorApp.loadStage = 0;
                EditorApp.scheduleTransition((short) 664, (short) 662);
                break;

            case 663:

                // Replaces bluebox, dismiss and apply with cancel and resets loadStage before 907
                // is scheduled.
                app.removeBlueboxCommands();
                app.canvas.removeCommand(app.dismissCommand);
                app.canvas.removeCommand(app.applyCommand);
                app.canvas.addCommand(app.cancelCommand);
                EditorApp.loadStage = 0;
                EditorApp.scheduleTransition((short) 907, (short) 663);
                break;

            case 664:

                // Names 666 as the next state and 270 as another state value; 666 also sets
                // menuState to 270.
                EditorApp.setAppState((short) 664, (short) 666, (short) -1, (short) 270);
                app.canvas.requestRepaint();
                break;

            case 665:

                // Sets orientation to -1, which 679 treats like 1 when choosing save commands. A
                // path that still holds points is drawn with the true flag here, because 672 then
                // discards the point arrays.
                app.modified = false;
                app.orientation = -1;
                app.editorCanvas.clearSelection();
                app.removeBlueboxCommands();

                if(app.pathPointCount != 0) {
                    app.editorCanvas.drawPoints(app.pathPoints, app.editorCanvas.buffer.getGraphics(), true);
                    app.editorCanvas.refreshView();
                }

                EditorApp.changeState((short) 672, (short) 665);
                break;

            case 666:

                // Adds the full editing command set and sets menuState to 270, the value 682 tests
                // before clearing editorCanvas.changed.
                app.modified = false;
                app.orientation = -1;
                app.editorCanvas.clearSelection();
                app.removeBlueboxCommands();
                app.canvas.addCommand(app.previousCommand);
                app.canvas.addCommand(app.drawCommand);
                app.canvas.addCommand(app.closeCommand);
                app.canvas.addCommand(app.effectsListCommand);
                app.canvas.addCommand(app.insertCommand);
                app.canvas.addCommand(app.saveCommand);
                app.canvas.addCommand(app.leaveModeCommand);
                app.canvas.addCommand(app.backCommand);
                EditorApp.menuState = 270;
                EditorApp.changeState((short) 2, (short) 666);
                break;

            // select an area with the cursor
            case 667:

                // Two presses of action 8 define the area. The first, with no selection, starts
                // one and copies its anchor into startX and startY. The second records the cursor
                // as endX and endY and schedules 670 if a selection exists. Every pending action
                // is cleared afterwards, whether or not it was 8.
                app.canvas.requestRepaint();

                if(!app.canvas.processKey() && app.canvas.action != -1) {

                    if(app.canvas.action == 8) {

                        if(!app.editorCanvas.hasSelection()) {

                            app.editorCanvas.beginSelection(true);
                            app.startX = app.editorCanvas.anchorX;
                            app.startY = app.editorCanvas.anchorY;
                        } else {

                            app.endX = app.editorCanvas.cursorX;
                            app.endY = app.editorCanvas.cursorY;

                            if(app.editorCanvas.hasSelection())
                                EditorApp.scheduleTransition((short) 670, (short) 667);
                        }
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            // freehand path drawing
            case 668:
            case 669:

                // 668 and 669 share the key handling and differ in the flag given to drawPoints:
                // false for 668, true for 669. Skip is shown only while isChanged reports true.
                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                app.canvas.requestRepaint();

                if(app.editorCanvas.isChanged())
                    app.canvas.addCommand(app.skipCommand);
                else
                    app.canvas.removeCommand(app.skipCommand);

                // When processKey handles the key and a path is open (count above 0), the cursor
                // is stored at index pathPointCount. Example: after the start press sets the count
                // to 1, the next move writes index 1 and makes the count 2. The write that brings
                // it to 50 sets pathFull and draws the path. At 50 the next write falls past index
                // 49 and throws, and the empty catch drops that point.
                if(app.canvas.processKey()) {

                    if(app.pathPointCount > 0) {

                        try {

                            app.pathPoints[0][app.pathPointCount] = app.editorCanvas.cursorX;
                            app.pathPoints[1][app.pathPointCount] = app.editorCanvas.cursorY;
                            app.pathPointCount++;

                            if(app.pathPointCount >= 50) {

                                app.pathFull = true;

                                // In 669 this break leaves the whole switch, so only the true-flag
                                // draw runs. In 668 the code goes on to the false-flag draw.
                                if(EditorApp.currentState == 669) {
                                    app.editorCanvas.drawPoints(app.pathPoints, app.editorCanvas.buffer.getGraphics(), true);
                                    break;
                                }

                                app.editorCanvas.drawPoints(app.pathPoints, app.editorCanvas.buffer.getGraphics(), false);
                            }
                        } catch(Exception e) {}
                    }
                    break;
                }

                // With no key movement and no pending action, this call has nothing more to do.
                if(app.canvas.action == -1)
                    break;

                // Action 8 on an empty path either ends drawing in 669, scheduling 615 and
                // removing dismiss, apply and skip, or in 668 begins a selection and opens the
                // path with a count of 1. With points present it draws and refreshes, then resets
                // the count so the next press starts a new path.
                if(app.canvas.action == 8) {

                    if(app.pathPointCount == 0) {

                        if(EditorApp.currentState == 669) {

                            EditorApp.scheduleTransition((short) 615, (short) 669);
                            app.canvas.removeCommand(app.dismissCommand);
                            app.canvas.removeCommand(app.applyCommand);
                            app.canvas.removeCommand(app.skipCommand);
                        } else {

                            app.editorCanvas.beginSelection(true);
                            app.pathPointCount = 1;
                        }
                    } else {

                        if(EditorApp.currentState == 669)
                            app.editorCanvas.drawPoints(app.pathPoints, app.editorCanvas.buffer.getGraphics(), true);
                        else
                            app.editorCanvas.drawPoints(app.pathPoints, app.editorCanvas.buffer.getGraphics(), false);

                        app.editorCanvas.refreshView();
                        app.pathPointCount = 0;
                        app.pathFull = false;
                    }
                }

                // Cleared after any action, not only 8, so each action is handled once.
                app.canvas.action = app.canvas.keyCode = -1;
                break;

            case 670:

                // Returns to 667 after a 250 delay. 670 is scheduled by the second press in 667.
                duration = 250;
                app.canvas.requestRepaint();
                EditorApp.setAppState((short) 670, (short) 667, (short) 667, (short) 667);
                break;

            case 671:

                // Commits the path with the false flag, then drops both point arrays and disables
                // undo. 611 or 737 must allocate new arrays before 668 or 669 write points again.
                app.canvas.requestRepaint();
                app.editorCanvas.drawPoints(app.pathPoints, app.editorCanvas.buffer.getGraphics(), false);
                app.editorCanvas.refreshView();
                app.pathPoints = null;
                app.redoPoints = null;
                app.undoAvailable = false;

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                app.clearMainCommandsAll();
                EditorApp.changeState((short) 2, (short) 671);
                break;

            case 672:

                // Discards the path without drawing it. Skip is added only when the canvas change
                // flag is set.
                app.canvas.requestRepaint();
                app.pathPointCount = 0;
                app.pathPoints = null;
                app.redoPoints = null;

                if(app.editorCanvas.changed)
                    app.canvas.addCommand(app.skipCommand);

                app.canvas.addCommand(app.drawCommand);
                app.canvas.addCommand(app.closeCommand);
                app.canvas.addCommand(app.effectsListCommand);
                app.canvas.addCommand(app.insertCommand);
                app.canvas.addCommand(app.saveCommand);
                app.canvas.addCommand(app.leaveModeCommand);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState((short) 2, (short) 672);
                break;

            case 673:

                // Draws the current path with the true flag before the brush size menu in 741.
                app.canvas.requestRepaint();
                app.editorCanvas.drawPoints(app.pathPoints, app.editorCanvas.buffer.getGraphics(), true);
                EditorApp.changeState((short) 741, (short) 673);
                break;

            case 674:
            case 675:

                // Both draw with the false flag. 674 continues to 731 and 675 to 742; 674 is tried
                // as the source first.
                app.canvas.requestRepaint();
                app.editorCanvas.drawPoints(app.pathPoints, app.editorCanvas.buffer.getGraphics(), false);

                if(!EditorApp.changeState((short) 731, (short) 674))
                    EditorApp.changeState((short) 742, (short) 675);
                break;

            case 676:
            case 677:

                // 676 goes to 738 and 677 to 728, with the selection cleared in both.
                app.editorCanvas.clearSelection();

                if(!EditorApp.changeState((short) 738, (short) 676))
                    EditorApp.changeState((short) 728, (short) 677);
                break;

            case 679:

                // An orientation of 1 or -1 gives addSaveCommands(true); any other value gives
                // false. Example: after 658 sets 1, true is passed, while an orientation of 0
                // would pass false.
                app.canvas.setTitle(TextLoader.getText(108));

                if(app.orientation != 1 && app.orientation != -1)
                    app.addSaveCommands(false);
                else
                    app.addSaveCommands(true);

                app.canvas.addCommand(app.backCommand);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState((short) 681, (short) 679);
                break;

            case 680:

                // A pending modification is carried onto editorCanvas.changed before modified is
                // cleared, so the change is still recorded after the flag resets.
                if(app.modified) app.editorCanvas.changed = true;
                app.canvas.removeCommand(app.cancelCommand);
                app.modified = false;
                EditorApp.changeState((short) 689, (short) 680);
                break;

            case 681:

                app.canvas.requestRepaint();

                // For action 8 the checks run in order. An active layer leads to the question in
                // 687. Otherwise bluebox mode goes to 683 in multi-select or to 657. Otherwise a
                // selection is begun if none exists. Any other action clears the selection, and
                // all actions are then reset.
                if(!app.canvas.processKey() && app.canvas.action != -1) {

                    if(app.canvas.action == 8) {

                        if(app.editorCanvas.layer.isActive())
                            EditorApp.changeState((short) 687, (short) 681);

                        else if(app.blueboxMode)
                            EditorApp.changeState(app.multiSelect ? (short) 683 : (short) 657, (short) 681);

                        else if(!app.editorCanvas.hasSelection())
                            app.editorCanvas.beginSelection(false);
                    } else app.editorCanvas.clearSelection();

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 682:

                // Turns multi-select on. When menuState is 270, as set by 666, the canvas change
                // flag is cleared first. The message passes 727 as its follow-up.
                app.multiSelect = true;
                if(EditorApp.menuState == 270) app.editorCanvas.changed = false;

                app.removeBlueboxCommands();

                app.optionsForm.showMessage(TextLoader.getText(112), TextLoader.getText(122), (short) 727);
                break;

            case 683:

                // Waits for a consumed repaint before scheduling 684, which moves on to 689.
                if(app.consumeRepaint())
                    EditorApp.scheduleTransition((short) 684, (short) 683);
                break;

            case 684:

                app.canvas.requestRepaint();
                EditorApp.setAppState((short) 684, (short) 689, (short) -1, (short) -1);
                break;

            case 685:

                // Reached from 655 in multi-select. It returns a 250 delay, and 686 then resets
                // the layer and goes to 679.
                duration = 250;
                app.canvas.requestRepaint();
                EditorApp.setAppState((short) 685, (short) 686, (short) -1, (short) 679);
                break;

            case 686:

                // The layer is reset before the layer-free command set of 679 is built.
                app.editorCanvas.layer.reset();
                EditorApp.changeState((short) 679, (short) 686);
                break;

            case 687:

                // The question is answered while 801 keeps the alert screen up.
                app.askChoice(TextLoader.getText(126), TextLoader.getText(127), null);
                EditorApp.changeState((short) 801, (short) 687);
                break;

            case 688:

                // Waiting state that keeps the popup alert in front.
                if(display.getCurrent() != app.popupAlert)
                    display.setCurrent(app.popupAlert);
                break;

            case 689:

                // Builds the layer command set, with skip only when the layer reports a change,
                // and ends in 681 for key handling.
                app.removeBlueboxCommands();

                if(app.editorCanvas.layer.changed)
                    app.canvas.addCommand(app.skipCommand);

                app.canvas.addCommand(app.resizeCommand);
                app.canvas.addCommand(app.rotateCommand);
                app.canvas.addCommand(app.mergeCommand);
                app.canvas.addCommand(app.optionsCommand);
                app.canvas.addCommand(app.saveCommand);
                app.canvas.addCommand(app.leaveModeCommand);
                app.canvas.addCommand(app.backCommand);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState((short) 681, (short) 689);
                break;

            case 690:

                // Waits for a consumed repaint, then finishes the stroke and blanks the file name
                // before 913 marks the image as modified.
                if(app.consumeRepaint()) {
                    app.editorCanvas.finishStroke();
                    app.fileName = "";
                    EditorApp.changeState((short) 913, (short) 690);
                }
                break;

            case 692:

                // Reached from 752 when there are unsaved changes. 804 then keeps the alert on
                // screen.
                app.askChoice(TextLoader.getText(34), TextLoader.getText(128), null);
                EditorApp.changeState((short) 804, (short) 692);
                break;

            case 693:

                // Leaves full-screen mode and reads the MIDlet-Version application property;
                // getAppProperty returns null when the descriptor does not define it.
                app.canvas.setTitle(TextLoader.getText(187));
                app.canvas.setFullScreenMode(false);
                app.removeEditCommands();
                app.canvas.removeCommand(app.skipCommand);
                app.canvas.addCommand(app.backCommand);
                app.version = EditorApp.midlet.getAppProperty("MIDlet-Version");
                display.setCurrent(app.canvas);
                EditorApp.changeState((short) 348, (short) 693);
                break;

            case 694:

                // Unsaved changes lead to a question and 814; otherwise the menu is shown in 695.
                if(app.modified) {
                    app.askChoice(TextLoader.getText(35), TextLoader.getText(211), null);
                    EditorApp.changeState((short) 814, (short) 694);
                } else EditorApp.changeState((short) 695, (short) 694);
                break;

            case 695:

                // Shows the tool list without the camera entry and waits in 696.
                app.removeMorphCommands();
                app.mainMenu.showListWithoutCamera(TextLoader.getText(19), app.mainMenu.toolItems);
                display.setCurrent(app.mainMenu);
                EditorApp.changeState((short) 696, (short) 695);
                break;

            case 696:

                if(display.getCurrent() != app.mainMenu)
                    display.setCurrent(app.mainMenu);
                break;

            case 697:

                // Enters morph mode with both pick flags cleared, so the first pass through 699
                // and 700 treats the picked file as the first image. 905 then shows the morph
                // introduction.
                app.canvas.setTitle(TextLoader.getText(130));
                app.titleFlag = false;
                app.firstPicked = false;
                app.saveSelected = false;
                app.removeEditCommands();
                app.canvas.removeCommand(app.backCommand);
                app.removeMorphCommands();
                app.morphMode = true;
                EditorApp.changeState((short) 905, (short) 697);
                System.gc();
                break;

            case 698:

                // Resets the morph data and passes 828 as the follow-up, so the file browser opens
                // after the message.
                app.resetMorph();
                app.optionsForm.showMessage(TextLoader.getText(130), TextLoader.getText(131), (short) 828);
                break;

            case 699:

                // Until 700 has set both flags, the picked file becomes sourcePath. After that,
                // the next pick becomes targetPath.
                if(app.firstPicked && app.saveSelected)
                    app.targetPath = app.fileBrowser.getRelativePath();
                else
                    app.sourcePath = app.fileBrowser.getRelativePath();

                EditorApp.changeState((short) 700, (short) 699);
                break;

            case 700:

                // The first visit sets firstPicked and saveSelected. A later visit with both set
                // marks saveExisting instead, which makes 701 go to 704 rather than 702.
                if(app.firstPicked && app.saveSelected)
                    app.saveExisting = true;
                else {
                    app.firstPicked = true;
                    app.saveSelected = true;
                }

                app.canvas.setTitle(TextLoader.getText(130));
                app.removeMorphCommands();
                app.canvas.addCommand(app.skipCommand);
                app.canvas.addCommand(app.drawCommand);
                app.canvas.addCommand(app.saveCommand);
                app.canvas.addCommand(app.leaveModeCommand);
                app.canvas.addCommand(app.backCommand);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState((short) 701, (short) 700);
                break;

            case 701:

                // Action 8 chooses between building the overlay (704) and storing the first image
                // (702). Any action is then cleared.
                app.canvas.requestRepaint();

                if(!app.canvas.processKey() && app.canvas.action != -1) {

                    if(app.canvas.action == 8)
                        EditorApp.changeState(app.saveExisting ? (short) 704 : (short) 702, (short) 701);

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            // keep a copy of the first collage image
            case 702:

                // Keeps the first image. Its size goes into thumbWidth and thumbHeight and its
                // pixels into the shared EditorApp.bitmap, which 704, 707, 713 and 915 later copy
                // back into the buffer.
                app.thumbWidth = app.editorCanvas.width;
                app.thumbHeight = app.editorCanvas.height;
                EditorApp.bitmap.resize(app.editorCanvas.width, app.editorCanvas.height);
                EditorApp.bitmap.getGraphics().copyFrom(app.editorCanvas.buffer, app.editorCanvas.width, app.editorCanvas.height);
                app.optionsForm.showMessage(TextLoader.getText(130), TextLoader.getText(132), (short) 703);
                break;

            case 703:

                // Removes the morph commands and returns to the file browser for the second pick.
                app.removeMorphCommands();
                EditorApp.changeState((short) 828, (short) 703);
                break;

            // move the second image into the overlay and show the first one again
            case 704:

                // The buffer, which holds the second image, is copied into the layer before the
                // buffer is cleared and refilled from EditorApp.bitmap. In the reverse order the
                // first image would end up in both places.
                app.removeMorphCommands();
                app.canvas.addCommand(app.morphNowCommand);
                app.canvas.addCommand(app.optionsCommand);
                app.canvas.addCommand(app.saveCommand);
                app.canvas.addCommand(app.leaveModeCommand);
                app.canvas.addCommand(app.backCommand);
                app.editorCanvas.layer.resizeBuffer(app.editorCanvas.width, app.editorCanvas.height);
                app.editorCanvas.layer.buffer.getGraphics().copyFrom(app.editorCanvas.buffer, app.editorCanvas.width, app.editorCanvas.height);
                app.editorCanvas.layer.visible = true;
                EditorApp.bitmap.resize(app.editorCanvas.width, app.editorCanvas.height);
                app.editorCanvas.buffer.clear(-1);
                app.editorCanvas.buffer.getGraphics().copyFrom(EditorApp.bitmap, EditorApp.bitmap.getWidth(), EditorApp.bitmap.getHeight());
                app.editorCanvas.layer.reset();
                app.editorCanvas.refreshView();
                EditorApp.changeState((short) 705, (short) 704);
                break;

            case 705:

                // Passes 707 as the follow-up, where pair placement begins.
                app.optionsForm.showMessage(TextLoader.getText(130), TextLoader.getText(174), (short) 707);
                break;

            case 706:

                // Runs after the source point is stored. It shows the layer image in the buffer
                // and begins a selection; 707 reads hasSelection to tell the first press of a pair
                // from the second.
                app.editorCanvas.resizeBufferOnly(app.editorCanvas.layer.width, app.editorCanvas.layer.height, true);
                app.editorCanvas.buffer.getGraphics().copyFrom(app.editorCanvas.layer.buffer, app.editorCanvas.layer.width, app.editorCanvas.layer.height);
                app.editorCanvas.refreshView();
                app.editorCanvas.beginSelection(true);
                EditorApp.changeState((short) 707, (short) 706);
                break;

            // place a morph pair: first key press sets the source point, second the target
            case 707:

                app.canvas.requestRepaint();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(!app.canvas.processKey()) {

                    if(app.canvas.action == 8) {

                        if(!app.editorCanvas.hasSelection()) {

                            // Columns 0 and 1 of row morphPairCount hold the source x and y. 710
                            // sends the flow to 707 only while the count is below 5.
                            app.morphPairs[app.morphPairCount][0] = app.editorCanvas.cursorX;
                            app.morphPairs[app.morphPairCount][1] = app.editorCanvas.cursorY;
                            EditorApp.changeState((short) 706, (short) 707);
                        } else {

                            // The target point and column 4 are written, and the count raised,
                            // only when the change from 707 to 708 succeeds. The buffer is
                            // refilled from EditorApp.bitmap either way.
                            if(EditorApp.changeState((short) 708, (short) 707)) {

                                app.morphPairs[app.morphPairCount][2] = app.editorCanvas.cursorX;
                                app.morphPairs[app.morphPairCount][3] = app.editorCanvas.cursorY;
                                app.morphPairs[app.morphPairCount][4] = 4;
                                app.morphPairCount++;
                            }

                            app.editorCanvas.resizeBufferOnly((short) EditorApp.bitmap.getWidth(), (short) EditorApp.bitmap.getHeight(), true);
                            app.editorCanvas.buffer.getGraphics().copyFrom(EditorApp.bitmap, EditorApp.bitmap.getWidth(), EditorApp.bitmap.getHeight());
                            app.editorCanvas.refreshView();
                        }
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 708:

                // Removes morphNow while the confirmation form is shown, and waits in 709.
                app.canvas.removeCommand(app.morphNowCommand);
                app.optionsForm.showPointPairAdded();
                EditorApp.changeState((short) 709, (short) 708);
                break;

            case 709:

                // Waiting state that keeps the options form in front.
                if(display.getCurrent() != app.optionsForm)
                    display.setCurrent(app.optionsForm);
                break;

            // at most five pairs can be placed
            case 710:

                // Below 5 pairs, drawing resumes in 707 with the commands rebuilt; remove and skip
                // are added only once at least one pair exists. At 5 pairs, 714 shows a notice and
                // returns to 708. Example: with 2 pairs, 707 is entered with removePoints and skip
                // present.
                if(app.morphPairCount < 5) {

                    if(EditorApp.changeState((short) 707, (short) 710)) {

                        app.canvas.addCommand(app.optionsCommand);

                        if(app.morphPairCount > 0) {
                            app.canvas.addCommand(app.removePointsCommand);
                            app.canvas.addCommand(app.skipCommand);
                        }

                        app.canvas.addCommand(app.saveCommand);
                        app.canvas.addCommand(app.leaveModeCommand);
                    }
                } else EditorApp.changeState((short) 714, (short) 710);

                app.editorCanvas.clearSelection();
                break;

            case 711:

                // Drops all pairs by zeroing the count. The array rows are left as they are and
                // are overwritten as new pairs are placed.
                app.morphPairCount = 0;
                app.canvas.removeCommand(app.removePointsCommand);
                app.canvas.removeCommand(app.skipCommand);
                app.canvas.addCommand(app.morphNowCommand);
                EditorApp.changeState((short) 713, (short) 711);
                break;

            case 712:

                // Removes only the last pair. When the count falls below 1, remove and skip go and
                // morphNow comes back, the same set 711 leaves.
                app.morphPairCount--;

                if(app.morphPairCount < 1) {
                    app.canvas.removeCommand(app.removePointsCommand);
                    app.canvas.removeCommand(app.skipCommand);
                    app.canvas.addCommand(app.morphNowCommand);
                }

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState((short) 713, (short) 712);
                break;

            case 713:

                // Restores the first image from EditorApp.bitmap at its own size and clears the
                // selection, so the next press in 707 starts a new pair.
                app.editorCanvas.resizeBufferOnly((short) EditorApp.bitmap.getWidth(), (short) EditorApp.bitmap.getHeight(), true);
                app.editorCanvas.buffer.getGraphics().copyFrom(EditorApp.bitmap, EditorApp.bitmap.getWidth(), EditorApp.bitmap.getHeight());
                app.editorCanvas.refreshView();
                app.editorCanvas.clearSelection();
                EditorApp.changeState((short) 707, (short) 713);
                break;

            case 714:

                // Shown when the pair limit is reached. The flow then goes back through 708.
                app.showAlert(TextLoader.getText(45), TextLoader.getText(215), app.canvas, AlertType.INFO, null);
                EditorApp.changeState((short) 708, (short) 714);
                break;

            case 715:

                // Shows the morph level menu and waits in 716.
                app.mainMenu.showMorphLevelMenu();

                if(display.getCurrent() != app.mainMenu)
                    display.setCurrent(app.mainMenu);

                EditorApp.changeState((short) 716, (short) 715);
                break;

            case 716:

                if(display.getCurrent() != app.mainMenu)
                    display.setCurrent(app.mainMenu);
                break;

            case 717:
            case 718:

                // Waits for isReady, then replaces the morph commands with cancel. 717 schedules
                // 721. 718 blanks the file name and goes to 719 through a schedule when pairs
                // exist, or straight to 720 when there are none.
                app.canvas.requestRepaint();

                if(app.isReady()) {

                    app.removeMorphCommands();
                    app.canvas.addCommand(app.cancelCommand);

                    if(EditorApp.currentState == 718) {

                        app.fileName = "";

                        if(app.morphPairCount > 0) {
                            EditorApp.loadStage = 0;
                            EditorApp.scheduleTransition((short) 719, (short) 718);
                            break;
                        }

                        EditorApp.changeState((short) 720, (short) 718);
                        break;
                    }

                    EditorApp.scheduleTransition((short) 721, (short) 717);
                }
                break;

            case 719:

                // Names 720 as the next state and 725 as another state value, after loadStage was
                // reset in 718.
                EditorApp.setAppState((short) 719, (short) 720, (short) -1, (short) 725);
                app.canvas.requestRepaint();
                break;

            case 720:

                EditorApp.scheduleTransition((short) 722, (short) 720);
                break;

            case 721:
            case 722:

                // One call serves both states: the last argument is 725 for 722 and 724 for 721.
                EditorApp.setAppState(EditorApp.currentState, (short) 913, (short) -1, EditorApp.currentState == 722 ? (short) 725 : (short) 724);
                app.canvas.requestRepaint();
                break;

            case 724:

                app.canvas.requestRepaint();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                // Points savedBuffer at the active buffer, then clears the change flags on the
                // canvas and layer while marking the image as modified.
                app.savedBuffer = app.activeBuffer;
                app.canvas.removeCommand(app.cancelCommand);
                app.editorCanvas.finishStroke();
                app.modified = true;
                app.editorCanvas.changed = false;
                app.editorCanvas.layer.changed = false;
                app.editorCanvas.refreshView();
                EditorApp.changeState((short) 631, (short) 724);
                break;

            case 725:

                // Schedules 726, which leads back to 704.
                EditorApp.scheduleTransition((short) 726, (short) 725);
                break;

            case 726:

                // 704 rebuilds the overlay from the buffer and EditorApp.bitmap.
                EditorApp.setAppState((short) 726, (short) 704, (short) -1, (short) -1);
                app.canvas.requestRepaint();
                break;

            case 727:

                // Hides the layer and goes to 642. 682 passes 727 as its message follow-up.
                app.editorCanvas.layer.visible = false;
                EditorApp.changeState((short) 642, (short) 727);
                break;

            // scale the color palette to fit the image or the screen
            case 728:
            case 729:

                try {

                    // The palette is rescaled to 8 pixels high. In fit-to-screen mode its width is
                    // the image width divided by scale when that is under the screen width,
                    // otherwise the canvas width; outside that mode the image height and canvas
                    // height are used. Example: width 300 and scale 2 give 150, so a 240-wide
                    // screen gets a 150-pixel palette. An exception keeps the previous palette
                    // image.
                    if(app.fitToScreen) {

                        if(app.editorCanvas.width / app.editorCanvas.scale < EditorApp.screenWidth)
                            app.paletteImage = app.editorCanvas.scaleImage(app.paletteImage, (int) (app.editorCanvas.width / app.editorCanvas.scale), 8);
                        else
                            app.paletteImage = app.editorCanvas.scaleImage(app.paletteImage, app.canvas.getWidth(), 8);

                    } else if(app.editorCanvas.height / app.editorCanvas.scale < EditorApp.screenWidth)
                        app.paletteImage = app.editorCanvas.scaleImage(app.paletteImage, (int) (app.editorCanvas.height / app.editorCanvas.scale), 8);
                    else
                        app.paletteImage = app.editorCanvas.scaleImage(app.paletteImage, app.canvas.getHeight(), 8);

                } catch(Exception e) {}

                // 728 goes to 730 and 729 to 731; 728 is tried as the source first.
                if(!EditorApp.changeState((short) 730, (short) 728))
                    EditorApp.changeState((short) 731, (short) 729);
                break;

            // put the cursor onto the palette
            case 730:
            case 731:

                app.editorCanvas.clearSelection();

                // The cursor is placed 2 pixels into the palette strip. Example in fit-to-screen
                // mode with height divided by scale under the screen height: width 200, height 300
                // and an 8-pixel palette give (100, 294). Larger images add the view offsets.
                // Outside fit-to-screen the same is done along the other axis.
                if(app.fitToScreen) {

                    if(app.editorCanvas.height / app.editorCanvas.scale < EditorApp.screenHeight)
                        app.editorCanvas.setCursor((short) (app.editorCanvas.width / 2), (short) (app.editorCanvas.height - app.paletteImage.getHeight() + 2));
                    else
                        app.editorCanvas.setCursor((short) (app.editorCanvas.offsetX + app.canvas.getWidth() / 2),
                                (short) (app.editorCanvas.offsetY + EditorApp.screenHeight - app.paletteImage.getHeight() + 2));

                } else if(app.editorCanvas.width / app.editorCanvas.scale < EditorApp.screenHeight)
                    app.editorCanvas.setCursor((short) (app.editorCanvas.width - app.paletteImage.getHeight() + 2), (short) (app.editorCanvas.height / 2));
                else
                    app.editorCanvas.setCursor((short) (app.editorCanvas.offsetX + EditorApp.screenHeight - app.paletteImage.getHeight() + 2),
                            (short) (app.editorCanvas.offsetY + app.canvas.getWidth() / 2));

                // Swaps the edit commands for the palette set, so the canvas shows back, palette
                // title and options only.
                app.removeEditCommands();
                app.canvas.removeCommand(app.skipCommand);
                app.canvas.addCommand(app.backCommand);
                app.canvas.addCommand(app.paletteTitleCommand);
                app.canvas.addCommand(app.optionsCommand);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                // 731 goes to 735 and 730 to 734.
                if(!EditorApp.changeState((short) 735, (short) 731))
                    EditorApp.changeState((short) 734, (short) 730);
                break;

            // take the paint color from the palette, black when off the palette
            case 732:
            case 733:

                // The palette branch runs when isCursorOutside reports true, and a getRGB
                // exception also gives opaque black. The palette column is the cursor's distance
                // from the view offset divided by scale; e.g. cursorX 130, offsetX 10 and scale 2
                // give column 60. Outside fit-to-screen the column is counted back from the
                // smaller of height/scale and the screen height: 200 minus an offset of 40 at
                // scale 2 gives 180.
                if(app.editorCanvas.isCursorOutside()) {

                    try {

                        int[] rgb = new int[1];

                        if(app.fitToScreen)
                            app.paletteImage.getRGB(rgb, 0, 1, (int) ((app.editorCanvas.cursorX - app.editorCanvas.offsetX) / app.editorCanvas.scale), 0, 1, 1);
                        else
                            app.paletteImage.getRGB(rgb, 0, 1,
                                    (int) (app.editorCanvas.height / app.editorCanvas.scale > EditorApp.screenHeight ? EditorApp.screenHeight : app.editorCanvas.height / app.editorCanvas.scale)
                                    - (int) ((app.editorCanvas.cursorY - app.editorCanvas.offsetY) / app.editorCanvas.scale), 0, 1, 1);

                        app.editorCanvas.setPaintColor(rgb[0]);
                    } catch(Exception e) {

                        app.editorCanvas.setPaintColor(0xff000000);
                    }

                    // Clears the pending action so the press that picked the color is not handled
                    // again.
                    app.canvas.action = -1;
                } else app.editorCanvas.setPaintColor(0xff000000);

                // Only 733 refreshes the view here.
                if(EditorApp.currentState == 733)
                    app.editorCanvas.refreshView();

                // 733 goes to 737 and 732 to 736.
                if(!EditorApp.changeState((short) 737, (short) 733))
                    EditorApp.changeState((short) 736, (short) 732);
                break;

            case 734:
            case 735:

                // An active layer is switched off and the view refreshed. Action 8 in 735 goes to
                // 733 and makes undo available; in 734 it sets memoActive and goes to 732. All
                // actions are cleared afterwards.
                app.canvas.requestRepaint();

                if(!app.canvas.processKey()) {

                    if(app.editorCanvas.layer.isActive()) {
                        app.editorCanvas.layer.setActive(false);
                        app.editorCanvas.refreshView();
                    }

                    if(app.canvas.action == 8) {

                        if(EditorApp.changeState((short) 733, (short) 735))
                            app.undoAvailable = true;
                        else {
                            app.memoActive = true;
                            EditorApp.changeState((short) 732, (short) 734);
                        }
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 736:

                // Builds the area-selection command set, with skip only while the canvas reports a
                // change, and moves to 667.
                app.removeEditCommands();
                app.canvas.addCommand(app.confirmCommand);
                app.canvas.addCommand(app.applyCommand);
                app.canvas.addCommand(app.stopCommand);
                app.canvas.addCommand(app.backCommand);

                if(app.editorCanvas.isChanged())
                    app.canvas.addCommand(app.skipCommand);
                else
                    app.canvas.removeCommand(app.skipCommand);

                EditorApp.changeState((short) 667, (short) 736);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);
                break;

            case 737:

                // Allocates fresh 2 by 50 point arrays before 609 leads into 668, which writes
                // points into them.
                app.pathPointCount = 0;
                app.pathFull = false;
                app.pathPoints = new int[2][50];
                app.redoPoints = new int[2][50];
                EditorApp.changeState((short) 609, (short) 737);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);
                break;

            case 738:
            case 739:

                // memoActive is cleared only for 738. 739 goes to 671 to commit the path, and 738
                // goes to 38.
                app.canvas.removeCommand(app.confirmCommand);
                app.canvas.removeCommand(app.skipCommand);
                app.canvas.removeCommand(app.applyCommand);
                app.canvas.removeCommand(app.stopCommand);
                app.canvas.removeCommand(app.backCommand);

                if(EditorApp.currentState == 738)
                    app.memoActive = false;

                if(!EditorApp.changeState((short) 671, (short) 739))
                    EditorApp.changeState((short) 38, (short) 738);
                break;

            case 740:
            case 741:
            case 742:

                // The chain tries 741 to 744, then 740 to 743, and only if both return false, 742
                // to 745. The && stops at the first success.
                app.secondMenu.showBrushSizeMenu();

                if(display.getCurrent() != app.secondMenu)
                    display.setCurrent(app.secondMenu);

                if(!EditorApp.changeState((short) 744, (short) 741) && !EditorApp.changeState((short) 743, (short) 740))
                    EditorApp.changeState((short) 745, (short) 742);
                break;

            case 743:
            case 744:
            case 745:

                // Waiting states that keep the brush size menu in front.
                if(display.getCurrent() != app.secondMenu)
                    display.setCurrent(app.secondMenu);
                break;

            // brush size chosen from the list
            case 746:
            case 747:
            case 748:

                // Thickness grows by 3 per list step: index 0 gives 3 and index 2 gives 9. 747 and
                // 748 refresh the view if a path was being drawn, and 746 clears the selection.
                // The count is reset in all three, so the next press starts a new path.
                app.pathFull = false;
                app.brushIndex = app.secondMenu.getSelectedIndex();
                app.editorCanvas.setThickness((app.secondMenu.getSelectedIndex() + 1) * 3);

                if(EditorApp.currentState != 746) {

                    if(app.pathPointCount != 0)
                        app.editorCanvas.refreshView();
                } else app.editorCanvas.clearSelection();

                app.pathPointCount = 0;

                // Routes 748 to 609 and 746 to 736. Only when both attempts fail does 747 go to
                // 610 with the canvas shown.
                if(!EditorApp.changeState((short) 609, (short) 748) && !EditorApp.changeState((short) 736, (short) 746)) {

                    EditorApp.changeState((short) 610, (short) 747);

                    if(display.getCurrent() != app.canvas)
                        display.setCurrent(app.canvas);
                }
                break;

            case 749:

                // The message depends on the mode. With none of the three set, messageText keeps
                // its earlier value. 800 follows only when askChoice returns true.
                if(app.blueboxMode)
                    app.messageText = TextLoader.getText(230);
                else if(app.morphMode)
                    app.messageText = TextLoader.getText(231);
                else if(app.collageMode)
                    app.messageText = TextLoader.getText(240);

                if(app.askChoice(TextLoader.getText(35), app.messageText, null))
                    EditorApp.changeState((short) 800, (short) 749);
                break;

            case 750:

                // Each mode is reset in its own way; bluebox and morph pass the current state as
                // the source of their change. Collage mode removes its save, leave and skip
                // commands and goes to 879. With no mode set there is no state change, though
                // modified is still cleared.
                if(app.blueboxMode) {

                    app.removeBlueboxCommands();
                    EditorApp.changeState((short) 644, EditorApp.currentState);
                    app.multiSelect = false;
                    app.autoOpen = false;
                    app.modified = false;
                    app.photoTaken = false;
                } else if(app.morphMode) {

                    app.resetMorph();
                    app.removeMorphCommands();
                    EditorApp.changeState((short) 698, EditorApp.currentState);
                    app.saveExisting = false;
                    app.firstPicked = false;
                    app.saveSelected = false;
                    app.morphPairCount = 0;
                    app.modified = false;
                } else if(app.collageMode) {

                    app.canvas.removeCommand(app.saveCommand);
                    app.canvas.removeCommand(app.leaveModeCommand);
                    app.canvas.removeCommand(app.skipCommand);
                    EditorApp.changeState((short) 879, (short) 750);
                }

                app.modified = false;
                break;

            case 751:

                // Same shape as 749, with a fallback text when neither bluebox nor morph mode is
                // set. 799 follows only when askChoice returns true.
                if(app.blueboxMode)
                    app.messageText = TextLoader.getText(220);
                else if(app.morphMode)
                    app.messageText = TextLoader.getText(221);
                else
                    app.messageText = TextLoader.getText(239);

                if(app.askChoice(TextLoader.getText(35), app.messageText, null))
                    EditorApp.changeState((short) 799, (short) 751);
                break;

            // leave the current mode
            case 752:

                // With unsaved changes nothing is torn down: notifyPending is set and 692 asks
                // first. Otherwise the active mode's flags and commands are cleared, collage mode
                // also hands the command listener back to the app, and the flow goes to 158.
                app.canvas.setTitle(TextLoader.getText(236));

                if(app.modified) {
                    app.notifyPending = true;
                    EditorApp.changeState((short) 692, EditorApp.currentState);
                    break;
                }

                app.removeEditCommands();

                if(app.blueboxMode) {

                    app.removeBlueboxCommands();
                    app.blueboxMode = false;
                    app.multiSelect = false;
                    app.autoOpen = false;
                    app.photoTaken = false;
                } else if(app.morphMode) {

                    app.removeMorphCommands();
                    app.morphMode = false;
                    app.saveExisting = false;
                    app.firstPicked = false;
                    app.saveSelected = false;
                    app.morphPairCount = 0;
                } else if(app.collageMode) {

                    app.collageScreen.removeCanvasCommands();
                    app.collageScreen.setEnabled(false);
                    app.collageScreen.removeCanvasCommands();

                    if(app.collageScreen != null)
                        app.collageScreen = null;

                    app.canvas.setCommandListener(app);
                }

                app.modified = false;
                app.titleFlag = false;
                EditorApp.changeState((short) 158, EditorApp.currentState);
                break;

            case 753:

                // 797 follows only when askChoice returns true.
                if(app.askChoice(TextLoader.getText(35), TextLoader.getText(36), null))
                    EditorApp.changeState((short) 797, (short) 753);
                break;

            case 754:

                // Skip appears only when the layer reports a change. Cancel is replaced by
                // options, apply and back before 42.
                if(app.editorCanvas.layer.changed)
                    app.canvas.addCommand(app.skipCommand);

                app.canvas.removeCommand(app.cancelCommand);
                app.canvas.addCommand(app.optionsCommand);
                app.canvas.addCommand(app.applyCommand);
                app.canvas.addCommand(app.backCommand);
                EditorApp.changeState((short) 42, (short) 754);
                break;

            case 755:

                // Waits for a consumed repaint before scheduling 756.
                if(app.consumeRepaint())
                    EditorApp.scheduleTransition((short) 756, (short) 755);
                break;

            case 756:

                // Returns a 250 delay and hands 757 to setAppState.
                duration = 250;
                EditorApp.setAppState((short) 756, (short) 757, (short) -1, (short) -1);
                app.canvas.requestRepaint();
                break;

            case 757:

                // Polled with a 250 delay until the state machine stops working and the canvas
                // reports it can apply. Only then does 758 show the effects menu.
                duration = 250;

                if(!EditorApp.stateMachine.isWorking() && app.editorCanvas.canApply())
                    EditorApp.changeState((short) 758, (short) 757);

                app.canvas.requestRepaint();
                break;

            case 758:

                // Shows the effects list and moves to 759.
                app.mainMenu.showList(TextLoader.getText(8), app.mainMenu.effectItems);
                if(display.getCurrent() != app.mainMenu) display.setCurrent(app.mainMenu);
                EditorApp.changeState((short) 759, (short) 758);
                break;

            case 760:

                // Adds apply and options back before returning to 42.
                app.canvas.addCommand(app.applyCommand);
                app.canvas.addCommand(app.optionsCommand);
                EditorApp.changeState((short) 42, (short) 760);
                break;

            case 761:

                // Marks the capture as done before returning to the browser in 828. 824 clears the
                // flag again.
                app.captureDone = true;
                EditorApp.changeState((short) 828, (short) 761);
                break;

            /* AUDIO STATES */

            case 762:

                // Builds the recording folder from the file URL prefix, the storage root and a
                // slash, using the string returned by the last appendText. loadStage and the
                // recorder clock are reset and the maximum length recomputed before the recorder
                // commands are shown.
                app.clearText();
                app.appendText("file:///");
                app.appendText(app.storageRoot);
                String path = app.appendText("/");

                app.recorder.folder = path;

                EditorApp.loadStage = 0;
                app.recorder.status = TextLoader.getText(204);

                app.stopMemoPlayer();
                app.recorder.resetTime();

                app.computeMaxMinutes();

                if(app.blueboxMode) app.removeBlueboxCommands();
                else if(app.morphMode) app.removeMorphCommands();

                app.recorder.addCommands();
                app.canvas.setTitle(TextLoader.getText(201));

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState((short) 763, (short) 762);
                break;

            case 763:

                EditorApp.changeState((short) 764, (short) 763);
                break;

            case 764:

                // Idle state that only repaints; nothing in this case moves it on.
                app.canvas.requestRepaint();
                break;

            // start recording, unless no recording time is available
            case 765:

                app.canvas.requestRepaint();

                // When AudioRecorder.maxMinutes is below 1, no recording starts. returnState is
                // set to 762, and 788 shows the error and then moves there.
                if(AudioRecorder.maxMinutes < 1) {

                    app.stopMemoPlayer();
                    EditorApp.returnState = 762;
                    EditorApp.changeState((short) 788, (short) 765);
                    app.recorder.removeCommands();
                    app.recorder.addCommands();
                    break;
                }

                // progressBase starts at 0, so 767 measures progress from the start of the
                // recording.
                app.recorder.progressBase = 0;
                app.recorder.startRecording();

                app.stopMemoPlayer();
                app.recorder.addCommands();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState((short) 766, (short) 765);
                break;

            case 766:

                app.canvas.requestRepaint();

                // Waits for a consumed repaint before tracking progress in 767.
                if(app.consumeRepaint())
                    EditorApp.changeState((short) 767, (short) 766);
                break;

            // recording progress
            case 767:

                app.canvas.requestRepaint();

                // Progress is elapsed time over the allowed length, times 100, plus progressBase,
                // stored as a byte. Example: maxMinutes 2 gives 120000; with minutes and seconds
                // at 0 and 60000 ms elapsed, loadStage is 50. At 100 or more the state moves to
                // 768, and action 8 pauses through 771.
                EditorApp.loadStage = (byte)(app.recorder.progressBase + (float) app.elapsedTime() / (AudioRecorder.maxMinutes * 60 * 1000 - (app.recorder.minutes * 60 + app.recorder.seconds)) * 100.0F);
                if(EditorApp.loadStage >= 100)
                    EditorApp.changeState((short) 768, (short) 767);

                if(app.canvas.action == 8) {

                    EditorApp.changeState((short) 771, (short) 767);
                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 768:

                // Tells the user recording has stopped, then finishes it in 773.
                app.showAlert(TextLoader.getText(45), TextLoader.getText(205), app.canvas, AlertType.INFO, null);
                app.stopMemoPlayer();
                EditorApp.changeState((short) 773, (short) 768);
                break;

            case 769:

                try {

                    // audioBusy is cleared on both paths. Success moves on to 904 to copy the
                    // memo; an exception goes back to 38.
                    app.recorder.release();
                    app.recorder.removeCommands();

                    app.audioBusy = false;
                    EditorApp.changeState((short) 904, (short) 769);
                } catch (Exception e) {

                    app.audioBusy = false;
                    EditorApp.changeState((short) 38, (short) 769);
                }
                break;

            case 770:

                // resetTimer restarts the elapsed time that 767 measures.
                app.resetTimer();

                try{ app.recorder.resumeRecording(); } catch(Exception e) {

                    EditorApp.returnState = 773;
                    EditorApp.changeState((short) 788, (short) 770);
                }

                EditorApp.changeState((short) 767, (short) 770);
                break;

            case 771:

                // Pauses and stores the start time before the commands are rebuilt, then waits in
                // 772.
                app.recorder.pauseRecording();
                app.recorder.saveStartTime();
                app.recorder.removeCommands();

                app.recorder.addCommands();
                EditorApp.changeState((short) 772, (short) 771);
                break;

            case 772:

                // Idle state that only repaints while recording is paused.
                app.canvas.requestRepaint();
                break;

            case 773:

                // After a consumed repaint the recording is finished. A result longer than 0
                // seconds leads to 774 with progress reset, while an empty one goes back to setup
                // in 762.
                app.canvas.requestRepaint();
                if(display.getCurrent() != app.canvas) display.setCurrent(app.canvas);

                if(app.consumeRepaint()) {

                    app.recorder.finishRecording();

                    app.recorder.removeCommands();
                    if(app.recorder.totalSeconds > 0) {

                        app.recorder.addCommands();

                        app.recorder.progressBase = 0;
                        EditorApp.loadStage = 0;
                        EditorApp.changeState((short) 774, (short) 773);
                    } else EditorApp.changeState((short) 762, (short) 773);
                }
                break;

            case 774:

                app.canvas.requestRepaint();

                // Action 8 stops the memo player and opens the recording in 775. The action is
                // cleared only in that branch.
                if(app.canvas.action == 8) {

                    app.stopMemoPlayer();
                    EditorApp.changeState((short) 775, (short) 774);

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            // open the recording for playback
            case 775:

                try {

                    app.recorder.removeCommands();
                    app.recorder.addCommands();

                    // In active mode 8 the recording is opened under the current file name with
                    // its last four characters replaced by .amr; for example, pic1.jpg becomes
                    // pic1.amr in the recorder folder. Other modes use audio.amr under the storage
                    // root. A name shorter than four characters makes substring throw, which the
                    // catch sends to 914.
                    if(app.getActiveMode() == 8)
                        app.recorder.opened = app.recorder.startPlayback(new StringBuffer().append(app.recorder.folder).append(app.fileName.substring(0, app.fileName.length() - 4)).append(".amr").toString());
                    else app.recorder.opened = app.recorder.startPlayback(new StringBuffer().append("file:///").append(app.storageRoot).append("/audio.amr").toString());

                    // A false result from startPlayback goes to 38 without the error alert; only
                    // an exception reaches 914.
                    if(app.recorder.opened) {

                        app.resetTimer();

                        app.recorder.progressBase = 0;
                        EditorApp.loadStage = 0;

                        app.audioSeconds = app.recorder.totalSeconds;
                        EditorApp.changeState((short) 776, (short) 775);

                    } else EditorApp.changeState((short) 38, (short) 775);

                } catch (Exception e) {

                    app.recorder.stopPlayback();
                    EditorApp.changeState((short) 914, (short) 775);
                }
                break;

            // playback progress
            case 776:

                app.canvas.requestRepaint();
                // Progress scales elapsed time against audioSeconds over the range left above
                // progressBase. Example: base 0, 10 seconds of audio and 5000 ms elapsed give 50.
                // At 100 the state moves to 777, and action 8 pauses through 778.
                EditorApp.loadStage = (byte)(app.recorder.progressBase + (float)app.elapsedTime() / (app.audioSeconds * 1000L) * (100 - app.recorder.progressBase));

                if(EditorApp.loadStage >= 100)
                    EditorApp.changeState((short) 777, (short) 776);

                if(app.canvas.action == 8) {

                    EditorApp.changeState((short) 778, (short) 776);
                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 777:

                // After a consumed repaint, progress, length and timer are reset and playback is
                // stopped, so 774 can start playback again from the beginning.
                app.canvas.requestRepaint();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.consumeRepaint()) {

                    app.recorder.progressBase = 0;
                    EditorApp.loadStage = 0;

                    app.recorder.removeCommands();
                    app.recorder.addCommands();

                    app.recorder.lengthMinutes = app.recorder.lengthSeconds = 0;
                    app.resetTimer();

                    app.recorder.stopPlayback();
                    EditorApp.changeState((short) 774, (short) 777);
                }
                break;

            case 778:

                // Subtracts the whole seconds played from audioSeconds, so a resume in 780
                // measures against what remains. Example: 10 seconds paused after 4000 ms leaves
                // 6.
                app.recorder.stopPlayback();
                app.audioSeconds -= app.elapsedTime() / 1000L;

                app.recorder.removeCommands();
                app.recorder.addCommands();

                app.recorder.saveLengthTime();
                EditorApp.changeState((short) 779, (short) 778);
                break;

            case 779:

                app.canvas.requestRepaint();

                // Action 8 leads to 780, which resumes playback.
                if(app.canvas.action == 8) {

                    app.stopMemoPlayer();
                    EditorApp.changeState((short) 780, (short) 779);

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 780:

                // The timer is reset before resuming, so 776 measures the elapsed time from this
                // point.
                app.recorder.removeCommands();
                app.recorder.addCommands();

                app.resetTimer();
                app.recorder.resumePlayback();

                EditorApp.changeState((short) 776, (short) 780);
                break;

            case 787:

                // Only active mode 8 saves. The temporary recording is written under the file name
                // with its extension swapped for .amr and is then deleted. This substring has no
                // try around it, so a short name raises an exception out of handleState; other
                // modes stay in 787.
                app.recorder.release();
                app.recorder.status = TextLoader.getText(204);
                app.recorder.removeCommands();

                switch(app.getActiveMode()) {

                    case 8:

                        app.recorder.saveAs(new StringBuffer().append(app.fileName.substring(0, app.fileName.length() - 4)).append(".amr").toString());
                        app.recorder.deleteTemp(true);
                        app.audioBusy = false;
                        EditorApp.changeState((short) 38, (short) 787);
                        break;

                    default:
                        break;
                }
                break;

            case 788:

                // Shows an error and moves to EditorApp.returnState, which 765 and 770 set before
                // coming here.
                app.showAlert(TextLoader.getText(94), TextLoader.getText(196), null, AlertType.ERROR, null);
                EditorApp.changeState(EditorApp.returnState, (short) 788);
                break;

            case 789:

                // Waiting state that keeps the progress form in front.
                if(display.getCurrent() != app.progressForm)
                    display.setCurrent(app.progressForm);
                break;

            case 790:
            case 791:

                // Once the app is ready, 791 moves to 612 and 790 to 613. EditorApp.currentState,
                // read after those calls, is then scheduled with itself as the source.
                app.canvas.requestRepaint();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.isReady()) {

                    if(!EditorApp.changeState((short) 612, (short) 791))
                        EditorApp.changeState((short) 613, (short) 790);

                    EditorApp.scheduleTransition(EditorApp.currentState, EditorApp.currentState);
                }
                break;

            case 792:

                // Reads the camera's return state before dropping the reference.
                app.showAlert(TextLoader.getText(212), TextLoader.getText(267), null, AlertType.ERROR, null);
                EditorApp.changeState(app.camera.getReturnState(), (short) 792);
                app.camera = null;
                break;

            // dialogs shown on the alert screen
            case 793:
            case 794:
            case 795:
            case 796:
            case 797:
            case 799:
            case 800:
            case 801:
            case 803:
            case 804:
            case 805:
            case 806:
            case 807:
            case 808:
            case 809:
            case 811:
            case 812:
            case 813:
            case 814:
            case 815:
            case 816:
            case 903:

                // Waiting states for question and alert dialogs. Each call only keeps the popup
                // alert in front, and none of them changes state here.
                if(display.getCurrent() != app.popupAlert)
                    display.setCurrent(app.popupAlert);
                break;

            case 817:

                // Before aborting, the editor restores its buffer unless the abort target is 724,
                // 726 or 923, or the layer is valid and unchanged. The user is told, cancel is
                // removed, and the flow goes to abortTarget.
                switch(EditorApp.abortTarget) {

                    case 724:
                    case 726:
                    case 923:
                        break;

                    default:

                        if(app.editorCanvas.layer.valid && !app.editorCanvas.layer.changed)
                            break;

                        app.editorCanvas.restore();
                        break;
                }

                app.showAlert(TextLoader.getText(45), TextLoader.getText(186), null, AlertType.INFO, null);
                app.canvas.removeCommand(app.cancelCommand);
                EditorApp.changeState(EditorApp.abortTarget, (short) 817);
                break;

            case 818:

                // A retry to 499, 644, 698, 851 or 916 skips the alert; any other target shows it
                // first.
                switch(EditorApp.retryTarget) {

                    case 499:
                    case 644:
                    case 698:
                    case 851:
                    case 916:
                        break;

                    default:

                        app.showAlert(TextLoader.getText(45), TextLoader.getText(213), null, AlertType.INFO, null);
                        break;
                }

                EditorApp.changeState(EditorApp.retryTarget, (short) 818);
                break;

            case 820:

                // Shows an error and returns to 38.
                app.showAlert(TextLoader.getText(212), TextLoader.getText(185), null, AlertType.ERROR, null);
                EditorApp.changeState((short) 38, (short) 820);
                break;

            case 821:

                // Uses a timed popup instead of showAlert, then returns to the browser in 828.
                app.popupAlert.showTimed(TextLoader.getText(212), TextLoader.getText(195), null, AlertType.ERROR, null);
                EditorApp.changeState((short) 828, (short) 821);
                break;

            case 822:

                // Three outcomes. Multi-select with auto-open goes to 689 if the layer is active,
                // or to 679 if not. Multi-select alone goes to 665 and sets menuState to 161 when
                // the canvas changed, or 2 when it did not. Otherwise the flow goes to 646. The
                // view is refreshed unless the new state is 646.
                app.canvas.setTitle(TextLoader.getText(108));

                if(app.multiSelect && app.autoOpen) {

                    EditorApp.changeState(app.editorCanvas.layer.isActive() ? (short) 689 : (short) 679, (short) 822);
                    display.setCurrent(app.canvas);

                } else if(app.multiSelect) {

                    EditorApp.changeState((short) 665, (short) 822);
                    if(app.editorCanvas.changed) EditorApp.menuState = 161;
                    else EditorApp.menuState = 2;
                    display.setCurrent(app.canvas);
                } else EditorApp.changeState((short) 646, (short) 822);

                if(EditorApp.currentState != 646)
                    app.editorCanvas.refreshView();
                break;

            case 823:

                // Sets the start item to 2, the index 912 maps to 697. With saveExisting the flow
                // returns to 700. With only firstPicked, that flag is cleared first so 700 treats
                // the next pick as a first pick. With neither, the flow goes to 158.
                app.mainMenu.selectedStartItem = 2;
                app.canvas.setTitle(TextLoader.getText(130));

                if(app.saveExisting)
                    EditorApp.changeState((short) 700, EditorApp.currentState);
                else if(app.firstPicked) {
                    app.firstPicked = false;
                    EditorApp.changeState((short) 700, EditorApp.currentState);
                } else
                    EditorApp.changeState((short) 158, EditorApp.currentState);

                break;

            case 824:

                // After a consumed repaint the capture flag set by 761 is cleared and the view
                // refreshed before 247.
                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.consumeRepaint()) {

                    app.captureDone = false;
                    app.editorCanvas.refreshView();
                    EditorApp.changeState((short) 247, (short) 824);
                }
                break;

            // put the picked file name into the text field
            case 825:

                // 824 then waits for a repaint before moving to 247.
                app.optionsForm.pathItem.setText(app.fileBrowser.getRelativePath());
                EditorApp.changeState((short) 824, (short) 825);
                break;

            case 826:

                // Shows an error over the canvas and restarts paging through 834.
                app.showAlert(TextLoader.getText(212), TextLoader.getText(182), app.canvas, AlertType.ERROR, null);
                EditorApp.changeState((short) 834, (short) 826);
                break;

            // exit camera capture
            case 827:

                // The camera is closed before leaving for 158.
                app.closeCamera();
                EditorApp.changeState((short) 158, (short) 827);
                break;

            /* FILE BROWSER STATES */

            case 828:

                // Runs the file browser action for the active mode once a repaint is consumed,
                // then schedules 829 and removes back.
                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.consumeRepaint()) {

                    app.fileBrowser.handleAction(app.getActiveMode());
                    EditorApp.scheduleTransition((short) 829, (short) 828);
                    app.canvas.removeCommand(app.backCommand);
                }
                break;

            case 829:

                app.canvas.requestRepaint();
                // Hands 830 and 835 to setAppState.
                EditorApp.setAppState((short) 829, (short) 830, (short) 835, (short) 835);
                break;

            case 830:

                // Browsing goes ahead when there is something to show and multi-select is not at
                // the card root; frame, icon and multi-select modes need a non-empty listing.
                // Example: multi-select with 3 entries at the card root fails the second test and
                // goes to 926, as does frame mode with 0 entries.
                if(((!app.frameMode && !app.iconMode && !app.multiSelect) || app.fileBrowser.getEntryCount() != 0) && (!app.multiSelect || !app.fileBrowser.getCurrentUrl().equals(app.fileBrowser.cardRootUrl))) {

                    // Cropping in frame mode inside the Frames folder, and thumbnail view, both
                    // draw on the canvas. A page not yet loaded (loadedPage differs from
                    // pageStart) is scheduled through 831; otherwise 832 is entered at once. All
                    // other cases show the plain list.
                    if(app.cropPending && app.frameMode && app.fileBrowser.getCurrentUrl().equalsIgnoreCase(app.fileBrowser.picturesDir + "Frames/")) {

                        app.fileBrowser.setupScreenCommands();
                        if(display.getCurrent() != app.canvas)
                            display.setCurrent(app.canvas);

                        if(app.loadedPage != app.pageStart)
                            EditorApp.scheduleTransition((short) 831, (short) 830);
                        else EditorApp.changeState((short) 832, (short) 830);

                    } else if(app.isThumbnailView()) {

                        app.fileBrowser.setupScreenCommands();
                        if(display.getCurrent() != app.canvas)
                            display.setCurrent(app.canvas);

                        if(app.loadedPage != app.pageStart)
                            EditorApp.scheduleTransition((short) 831, (short) 830);
                        else EditorApp.changeState((short) 832, (short) 830);
                    }

                    else {

                        app.fileBrowser.setupListCommands();
                        display.setCurrent(app.fileBrowser.list);
                        EditorApp.changeState((short) 832, (short) 830);
                    }

                }

                // nothing to pick from
                else EditorApp.changeState((short) 926, (short) 830);

                break;

            case 831:

                // A pending action counts only when entries exist. Action 8 selects selectedIndex
                // in the list and goes to 836; any other action moves the selection.
                EditorApp.setAppState((short) 831, (short) 832, (short) 836, (short) 836);

                if(app.canvas.action != -1 && app.fileBrowser.getEntryCount() > 0) {

                    if(app.canvas.action == 8) {
                        app.fileBrowser.list.setSelectedIndex(app.selectedIndex, true);
                        EditorApp.changeState((short) 836, (short) 831);
                    }

                    else app.moveSelection((short) 832);
                }

                app.canvas.requestRepaint();
                break;

            case 832:

                // Waiting state for the canvas page. Actions only move the selection here, and
                // only when entries exist.
                app.canvas.requestRepaint();

                if(app.canvas.action != -1 && app.fileBrowser.getEntryCount() > 0)
                    app.moveSelection((short) 832);
                break;

            case 833:

                // When the canvas is not shown, the list title is copied onto the current screen
                // first. After a consumed repaint the flow moves to whatever state commitSelection
                // returns.
                if(display.getCurrent() != app.canvas) {

                    if(app.fileBrowser.list.getTitle() != null)
                        app.getCurrentScreen().setTitle(app.fileBrowser.list.getTitle());

                    display.setCurrent(app.canvas);
                }

                if(app.consumeRepaint())
                    EditorApp.changeState(app.fileBrowser.commitSelection(), (short) 833);
                break;

            case 834:

                // Sets loadedPage to -1 while pageStart is 0, so 830 sees the page as not loaded
                // and goes through 831. Example: after this, loadedPage -1 differs from pageStart
                // 0.
                app.selectedIndex = app.pageStart = 0;
                app.loadedPage = app.drawnCursorIndex = -1;
                EditorApp.scheduleTransition((short) 829, (short) 834);
                break;

            case 835:

                // navigateTo returns the next state for the active mode.
                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState(app.fileBrowser.navigateTo(app.getActiveMode()), (short) 835);
                break;

            case 836:

                // 836, 837 and 838 each wait on pollDialog and then go to 833, 835 and 830
                // respectively.
                if(app.pollDialog())
                    EditorApp.changeState((short) 833, (short) 836);
                break;

            case 837:

                if(app.pollDialog())
                    EditorApp.changeState((short) 835, (short) 837);
                break;

            case 838:

                if(app.pollDialog())
                    EditorApp.changeState((short) 830, (short) 838);
                break;

            /* EDIT STATES */

            case 849:

                // Enters collage mode. It saves the fit-to-screen setting and the view mode index,
                // then forces fit-to-screen on before the introduction is scheduled.
                app.titleFlag = false;
                app.collageMode = true;

                app.savedFitToScreen = app.fitToScreen;
                app.collageLevel = app.getViewModeIndex();
                app.fitToScreen = true;

                EditorApp.scheduleTransition((short) 850, (short) 849);
                break;

            case 850:

                // Names 905, the introduction, as the next state and 752 as the other state
                // values.
                EditorApp.setAppState((short) 850, (short) 905, (short) 752, (short) 752);
                break;

            case 851:

                // The form passes 853 as its follow-up.
                app.collageScreen.showForm(TextLoader.getText(232), TextLoader.getText(234), (short) 853);
                break;

            case 852:

                // Waiting state that keeps the collage form in front.
                if(display.getCurrent() != app.collageScreen.form)
                    display.setCurrent(app.collageScreen.form);
                break;

            case 853:

                // previewReady is cleared when a layout is chosen, so 862 refuses a preview until
                // 860 pastes again.
                app.collageScreen.showListWithImages(TextLoader.getText(235), app.collageScreen.layoutNames, null);
                app.previewReady = false;
                display.setCurrent(app.collageScreen.list);
                EditorApp.changeState((short) 854, (short) 853);
                break;

            case 855:

                // Turns off the layer and resets EditorApp.bitmap to 320 by 320 filled with -1, a
                // value with all 32 bits set, before the image is cleared.
                app.editorCanvas.layer.setActive(false);
                EditorApp.bitmap.resize(320, 320);
                EditorApp.bitmap.clear(-1);

                app.clearImage();
                EditorApp.changeState((short) 856, (short) 855);
                break;

            case 856:

                // Updates the collage commands and shows the canvas before input handling in 857.
                app.canvas.setTitle(TextLoader.getText(232));
                app.collageScreen.updateCommands();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState((short) 857, (short) 856);
                break;

            case 857:

                // Each call repaints and lets the collage screen read input; no state change is
                // made in this case itself.
                app.canvas.requestRepaint();

                app.collageScreen.handleInput();
                break;

            case 858:

                app.collageScreen.removeCanvasCommands();
                app.collageScreen.updateCommands();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.changeState((short) 859, (short) 858);
                break;

            case 859:

                // Action 8 removes the collage commands and pastes through 860. Any action is
                // cleared.
                app.canvas.requestRepaint();

                if(!app.canvas.processKey() && app.canvas.action != -1) {

                    if(app.canvas.action == 8) {

                        app.collageScreen.removeCanvasCommands();
                        EditorApp.changeState((short) 860, (short) 859);
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 860:

                // After a consumed repaint all pieces are pasted and previewReady is set, which
                // 862 checks before allowing 863.
                if(app.consumeRepaint()) {

                    app.editorCanvas.pasteAll();
                    app.previewReady = true;
                    EditorApp.scheduleTransition((short) 861, (short) 860);
                }
                break;

            case 861:

                app.canvas.requestRepaint();
                EditorApp.setAppState((short) 861, (short) 856, (short) -1, (short) -1);
                break;

            case 862:

                // Without a preview a timed notice is shown and the flow returns to 856.
                if(!app.previewReady) {

                    app.popupAlert.showTimed(TextLoader.getText(94), TextLoader.getText(247), app.canvas, AlertType.INFO, null);
                    EditorApp.changeState((short) 856, (short) 862);
                } else EditorApp.changeState((short) 863, (short) 862);
                break;

            case 863:

                // Any action leaves the preview, removing undo and returning to 856.
                app.canvas.requestRepaint();

                if(app.canvas.action != -1) {

                    app.canvas.removeCommand(app.collageScreen.undoCommand);
                    EditorApp.changeState((short) 856, (short) 863);

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 865:

                // The message is text 93, a space, then the export prefix and name built in 875.
                app.showAlert(
                        TextLoader.getText(94),
                        new StringBuffer().append(TextLoader.getText(93)).append(" ").append(app.exportPrefix).append(app.exportName).toString(),
                        app.canvas, AlertType.INFO, null);

                EditorApp.changeState((short) 866, (short) 865);
                break;

            case 866:

                // Idle state that only repaints after the export notice.
                app.canvas.requestRepaint();
                break;

            case 867:

                // Waits for a consumed repaint before scheduling 878, which returns to 856.
                if(app.consumeRepaint())
                    EditorApp.scheduleTransition((short) 878, (short) 867);
                break;

            case 868:

                // Creates the collage form and waits in 869.
                app.collageScreen.createForm();
                EditorApp.changeState((short) 869, (short) 868);
                break;

            case 869:

                if(display.getCurrent() != app.collageScreen.form)
                    display.setCurrent(app.collageScreen.form);
                break;

            case 873:

                // Shows the collage notice and moves to 874.
                app.collageScreen.showAlert(TextLoader.getText(232), TextLoader.getText(240), null);
                EditorApp.changeState((short) 874, (short) 873);
                break;

            // build the export file name from the chosen name and format
            case 875:

                try {

                    // The prefix comes from the card root when the browser is at the root, and
                    // from the pictures folder otherwise. An empty name, or one with a reserved
                    // character, still gets its extension appended but leads to 61; a valid name
                    // goes to 877. Example: name trip and format index 1 give trip, a dot and
                    // formats[1]. An exception also goes to 61.
                    app.clearText();

                    if(app.fileBrowser.isAtRoot())
                        app.exportPrefix = app.appendText(app.fileBrowser.relativize(app.fileBrowser.cardRootUrl));
                    else
                        app.exportPrefix = app.appendText(app.fileBrowser.relativize(app.fileBrowser.picturesDir));

                    app.exportName = app.collageScreen.fileNameField.getString();
                    app.formatIndex = app.collageScreen.formatGroup.getSelectedIndex();

                    if(app.exportName.equals("") || app.fileBrowser.containsReservedChar(app.exportName)) {

                        app.clearText();
                        app.appendText(app.exportName);
                        app.appendText(".");
                        app.exportName = app.appendText(app.collageScreen.formats[app.formatIndex]);

                        EditorApp.changeState((short) 61, (short) 875);
                    }

                    else {

                        app.clearText();
                        app.appendText(app.exportName);
                        app.appendText(".");
                        app.exportName = app.appendText(app.collageScreen.formats[app.formatIndex]);

                        EditorApp.changeState((short) 877, (short) 875);
                    }

                } catch(Exception e) {

                    EditorApp.changeState((short) 61, (short) 875);
                }

                System.gc();
                break;

            case 876:

                try {

                    // Clears autoSave, modified and pendingPath, takes the export name as the file
                    // name and announces the export in 865. The catch uses the state parameter as
                    // the source of its change to 636.
                    app.autoSave = false;

                    app.modified = false;
                    app.fileName = app.exportName;
                    app.pendingPath = null;

                    EditorApp.changeState((short) 865, (short) 876);
                } catch(Exception e) {

                    EditorApp.changeState((short) 636, state);
                }
                break;

            case 877:

                // Passes straight on to 876.
                EditorApp.changeState((short) 876, (short) 877);
                break;

            case 878:

                // Returns to the collage canvas in 856.
                app.canvas.requestRepaint();
                EditorApp.setAppState((short) 878, (short) 856, (short) -1, (short) -1);
                break;

            case 879:

                // Clears the modified flag before returning to layout choice in 853.
                app.modified = false;
                app.modified = false;
                EditorApp.changeState((short) 853, (short) 879);
                break;

            case 880:

                // 880 and 882 show the same kind of notice with different texts, then move on to
                // 881 and 883.
                app.collageScreen.showAlert(TextLoader.getText(232), TextLoader.getText(240), null);
                EditorApp.changeState((short) 881, (short) 880);
                break;

            case 882:

                app.collageScreen.showAlert(TextLoader.getText(232), TextLoader.getText(250), null);
                EditorApp.changeState((short) 883, (short) 882);
                break;

            case 884:

                // Shows the effects list on the collage list screen and moves to 885.
                app.collageScreen.showChoices(app.mainMenu.effectItems);

                if(display.getCurrent() != app.collageScreen.list)
                    display.setCurrent(app.collageScreen.list);
                EditorApp.changeState((short) 885, (short) 884);
                break;

            case 886:

                // 886 and 887 both wait for a consumed repaint and remove the collage commands.
                // 886 schedules 888 and 887 schedules 889, and both of those return to 856.
                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.consumeRepaint()) {

                    EditorApp.scheduleTransition((short) 888, (short) 886);
                    app.collageScreen.removeCanvasCommands();
                }
                break;

            case 887:

                if(app.consumeRepaint()) {

                    app.collageScreen.removeCanvasCommands();
                    EditorApp.scheduleTransition((short) 889, (short) 887);
                }
                break;

            case 888:

                // 888 and 889 pass 856 for every follow-up slot.
                app.canvas.requestRepaint();
                EditorApp.setAppState((short) 888, (short) 856, (short) 856, (short) 856);
                break;

            case 889:

                app.canvas.requestRepaint();
                EditorApp.setAppState((short) 889, (short) 856, (short) 856, (short) 856);
                break;

            case 900:

                // Adds back and start over to the memo list before waiting in 901.
                app.mainMenu.showList(TextLoader.getText(248), app.mainMenu.memoItems);
                app.mainMenu.addCommand(app.mainMenu.backCommand);
                app.mainMenu.addCommand(app.mainMenu.startOverCommand);

                if(display.getCurrent() != app.mainMenu)
                    display.setCurrent(app.mainMenu);

                EditorApp.changeState((short) 901, (short) 900);
                break;

            case 901:

                if(display.getCurrent() != app.mainMenu)
                    display.setCurrent(app.mainMenu);
                break;

            case 902:

                // The question is answered while 903 keeps the popup alert up.
                app.askChoice(TextLoader.getText(40), TextLoader.getText(249), null);
                EditorApp.changeState((short) 903, (short) 902);
                break;

            case 904:

                // Copies the memo file and deletes the temporary recording. On an exception the
                // temporary file is deleted with the true argument and 918 is requested. In both
                // cases the command listener is handed back to the app and 900 is requested.
                try {

                    app.fileBrowser.copyMemoFile();
                    app.recorder.deleteTemp(false);
                } catch(Exception e) {

                    app.recorder.deleteTemp(true);
                    EditorApp.changeState((short) 918, (short) 904);
                }

                app.canvas.setCommandListener(app);
                EditorApp.changeState((short) 900, (short) 904);
                break;

            // intro screen of the chosen mode
            case 905:

                // The popup text is cleared first, so a call with no mode flag set shows no
                // leftover text. The flag set by 643, 697 or 849 picks the title, images and text.
                // Key code and action are reset before the popup is shown so an earlier press does
                // not carry over.
                app.resetTimer();
                app.popupAlert.setString(null);

                if(app.blueboxMode) {

                    app.popupAlert.setTitle(TextLoader.getText(108));
                    app.popupAlert.loadBlueboxes();
                    app.popupAlert.setImage(app.popupAlert.bluebox1);
                    app.popupAlert.setString(TextLoader.getText(252));
                } else if(app.morphMode) {

                    app.popupAlert.setTitle(TextLoader.getText(130));
                    app.popupAlert.loadMorphs();
                    app.popupAlert.setImage(app.popupAlert.morph1);
                    app.popupAlert.setString(TextLoader.getText(255));
                } else if(app.collageMode) {

                    app.popupAlert.setTitle(TextLoader.getText(232));
                    app.popupAlert.loadCollages();
                    app.popupAlert.setImage(app.popupAlert.collage1);
                    app.popupAlert.setString(TextLoader.getText(258));
                }

                app.popupAlert.clearCommands();
                app.popupAlert.addCommand(app.popupAlert.skipCommand);
                EditorApp.scheduleTransition((short) 906, (short) 905);
                app.canvas.keyCode = app.canvas.action = -1;
                display.setCurrent(app.popupAlert);
                break;

            case 906:

                // Sends each mode to its first screen: bluebox to 644, morph to 698, and any other
                // case to 851.
                if(app.blueboxMode) {
                    EditorApp.setAppState((short) 906, (short) 644, (short) 644, (short) 644);
                    break;
                }

                if(app.morphMode) {
                    EditorApp.setAppState((short) 906, (short) 698, (short) 698, (short) 698);
                    break;
                }

                EditorApp.setAppState((short) 906, (short) 851, (short) 851, (short) 851);
                break;

            case 907:

                // Names 666 as the next state and 270 as another state value; 663 scheduled this
                // step.
                EditorApp.setAppState((short) 907, (short) 666, (short) -1, (short) 270);
                app.canvas.requestRepaint();
                break;

            case 911:

                // Repaints until stateTicks reaches half the screen height, then returns to
                // lastState. Example: a 320-pixel screen waits for 160 ticks.
                if(EditorApp.stateTicks < EditorApp.screenHeight / 2) {
                    app.canvas.requestRepaint();
                    break;
                }

                EditorApp.changeState(EditorApp.lastState, (short) 911);
                break;

            // open the mode chosen in the main menu
            case 912:

                // Index 0 opens the file browser in 828, 1 bluebox mode, 2 morph, 3 collage and 4
                // the camera viewfinder. Indexes 5, 7 and 8 go to 344, 693 and 634. Index 6 or any
                // other value leaves the state at 912.
                switch(app.mainMenu.selectedStartItem) {

                    case 0:
                        EditorApp.changeState((short) 828, (short) 912);
                        break;

                    case 1:
                        EditorApp.changeState((short) 643, (short) 912);
                        break;

                    case 2:
                        EditorApp.changeState((short) 697, (short) 912);
                        break;

                    case 3:
                        EditorApp.changeState((short) 849, (short) 912);
                        break;

                    case 4:
                        EditorApp.changeState((short) 648, (short) 912);
                        break;

                    case 5:
                        EditorApp.changeState((short) 344, (short) 912);
                        break;

                    case 7:
                        EditorApp.changeState((short) 693, (short) 912);
                        break;

                    case 8:
                        EditorApp.changeState((short) 634, (short) 912);
                        break;

                    default:
                        break;
                }
                break;

            case 913:

                // Marks the image as modified and clears both change flags and the selection. In
                // morph mode cancel is replaced by the morph level command; in collage mode the
                // collage canvas commands are removed. The flow ends in 38.
                app.modified = true;
                app.modified = true;
                app.editorCanvas.changed = false;
                app.editorCanvas.layer.changed = false;
                app.editorCanvas.clearSelection();

                if(app.morphMode) {
                    app.editorCanvas.refreshView();
                    app.canvas.removeCommand(app.cancelCommand);
                    app.canvas.addCommand(app.morphLevelCommand);
                }

                if(app.collageMode)
                    app.collageScreen.removeCanvasCommands();

                EditorApp.changeState((short) 38, (short) 913);
                break;

            case 914:

                // After the error, progress, length and timer are reset so 774 can offer playback
                // again.
                app.showAlert(TextLoader.getText(94), TextLoader.getText(184), null, AlertType.ERROR, null);
                app.recorder.progressBase = 0;
                EditorApp.loadStage = 0;
                app.recorder.removeCommands();
                app.recorder.addCommands();
                app.recorder.lengthMinutes = app.recorder.lengthSeconds = 0;
                app.resetTimer();
                EditorApp.changeState((short) 774, (short) 914);
                break;

            case 915:

                // Resizes the buffer to EditorApp.bitmap and copies it back before 917 marks the
                // result as modified through 913.
                app.editorCanvas.resizeBuffer((short) EditorApp.bitmap.getWidth(), (short) EditorApp.bitmap.getHeight());
                app.editorCanvas.buffer.getGraphics().copyFrom(EditorApp.bitmap, EditorApp.bitmap.getWidth(), EditorApp.bitmap.getHeight());
                EditorApp.scheduleTransition((short) 917, (short) 915);
                break;

            case 916:

                // Reads the camera's return state before dropping the reference.
                app.showAlert(TextLoader.getText(94), TextLoader.getText(265), null, AlertType.ERROR, null);
                EditorApp.changeState(app.camera.getReturnState(), (short) 916);
                app.camera = null;
                break;

            case 917:

                EditorApp.setAppState((short) 917, (short) 913, (short) -1, (short) -1);
                app.canvas.requestRepaint();
                break;

            case 918:

                // Shown when copying the memo fails in 904. The flow returns to 38.
                app.showAlert(TextLoader.getText(212), TextLoader.getText(184), null, AlertType.ERROR, null);
                EditorApp.changeState((short) 38, (short) 918);
                break;

            // store the captured picture
            case 919:

                // saveSnapshot returns the stored path or null. The camera reference is dropped
                // only on success, because 792 still reads its return state on failure.
                app.imagePath = app.camera.saveSnapshot("camera.jpg");

                if(app.imagePath != null) {
                    EditorApp.changeState((short) 655, (short) 919);
                    app.camera = null;
                }
                else
                    EditorApp.changeState((short) 792, (short) 919);
                break;

            case 920:

                // After a consumed repaint the flow returns to menuState, which 666, 822 and 924
                // set.
                if(app.consumeRepaint())
                    EditorApp.changeState(EditorApp.menuState, (short) 920);
                break;

            case 921:

                // Names 922 as the next state and 923 as another state value.
                EditorApp.setAppState((short) 921, (short) 922, (short) 922, (short) 923);
                app.canvas.requestRepaint();
                break;

            case 922:

                // When pendingState is 171 and the canvas can apply, the flow returns to 38 with
                // cancel removed. In every other case it continues to pendingState.
                if(app.editorCanvas.canApply() && EditorApp.pendingState == 171) {
                    app.canvas.removeCommand(app.cancelCommand);
                    EditorApp.changeState((short) 38, (short) 922);
                    break;
                }

                EditorApp.changeState(EditorApp.pendingState, (short) 922);
                break;

            case 923:

                EditorApp.changeState((short) 72, (short) 923);
                break;

            case 924:

                // Bluebox mode leaves the image unmodified, and the other modes mark it as
                // modified. A changed canvas swaps previous for skip and sets menuState to 161.
                // Bluebox mode then continues in 672 and the rest in 614.
                if(app.blueboxMode)
                    app.modified = false;
                else
                    app.modified = true;

                app.orientation = -1;
                app.editorCanvas.clearSelection();
                app.removeBlueboxCommands();

                if(app.editorCanvas.isChanged()) {
                    app.canvas.removeCommand(app.previousCommand);
                    app.canvas.addCommand(app.skipCommand);
                    EditorApp.menuState = 161;
                }

                EditorApp.changeState(app.blueboxMode ? (short) 672 : (short) 614, (short) 924);
                break;

            case 925:

                EditorApp.changeState((short) 2, (short) 925);
                break;

            case 926:

                // After the timed error, modes other than frame and icon go to 822. Frame or icon
                // mode clears all four related flags and returns to 696.
                app.popupAlert.showTimed(TextLoader.getText(212), TextLoader.getText(273), app.mainMenu, AlertType.ERROR, null);

                if(!app.frameMode && !app.iconMode) {
                    EditorApp.changeState((short) 822, (short) 926);
                    break;
                }

                app.frameMode = app.iconMode = app.clipArtMode = app.cropPending = false;
                EditorApp.changeState((short) 696, (short) 926);
                break;

            case 927:

                // Waits on pollDialog, then puts the picked path into the field through 825.
                if(app.pollDialog())
                    EditorApp.changeState((short) 825, (short) 927);
                break;

            default:

                break;
        }
        // The returned delay is either 250, set by a case above, or the caller's own value
        // unchanged.
        return (short)duration;
    }
}
