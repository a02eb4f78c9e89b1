package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class NavigationController {
    private static NavigationController instance = null;

    /*
     Class to handle the state machine for the application
     */
    private static EditorApp app;           // reference to the main application object
    Display display = null;                 // reference to display

    /**
     Get a handle on the singleton controller object
     */
    public static synchronized NavigationController getInstance(EditorApp editor) {
        if (instance == null){
            instance = new NavigationController();
            app = editor;
        }

        return instance;
    }

    // returns false if we haven't yet instantiated ourselves
    public static boolean isCreated() {

        if(instance == null)
            return false;

        return true;
    }

    public NavigationController() {
        display = Display.getDisplay(EditorApp.app);
    }

    // handle application states; returns the delay before the next step
    public short handleState(short state, int duration) throws Exception {

        switch (EditorApp.currentState) {// handle the next state

            case 602:

                app.removeSelectCommands();
                app.inPreview = false;
                app.autoOpen = false;
                EditorApp.tryTransition((short) 679, (short) 602);
                break;

            case 609:

                app.removeEditCommands();
                app.canvas.addCommand(app.cmdDone);
                app.canvas.addCommand(app.cmdUndo);
                app.canvas.addCommand(app.cmdCancel);
                app.canvas.addCommand(app.cmdRedo);
                app.canvas.addCommand(app.cmdBack);
                EditorApp.tryTransition((short) 668, (short) 609);
                break;

            case 610:

                app.removeSelectCommands();
                app.canvas.addCommand(app.cmdOk);
                app.canvas.addCommand(app.cmdCancel);

                if (display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 669, (short) 610);
                break;

            // start a new path for the drawing tool
            case 611:

                app.pointCount = 0;
                app.pathFull = false;
                app.layer.clearSelection();
                app.layer.modified = false;
                app.pathPoints = new int[2][50];
                app.pathBackup = new int[2][50];
                app.layer.setPaintColor(0xffffff);
                app.pathReady = true;
                EditorApp.tryTransition((short) 610, (short) 611);
                break;

            case 612:
            case 613:

                duration = 250;
                EditorApp.setTimedState(EditorApp.currentState, (short) 924, (short) 580, (short) 579);
                app.canvas.requestRepaint();
                break;

            case 614:

                app.clearMainCommands();
                EditorApp.tryTransition((short) 2, (short) 614);
                break;

            case 615:

                duration = 250;
                EditorApp.setTimedState((short) 615, (short) 616, (short) 669, (short) 669);
                app.canvas.requestRepaint();
                break;

            case 616:

                app.canvas.addCommand(app.cmdOk);
                app.canvas.addCommand(app.cmdCancel);
                EditorApp.tryTransition((short) 669, (short) 616);
                break;

            // Show the top menu
            case 620:

                app.menuScreen.setBody(TextLoader.getText(8), app.menuScreen.mainItems);
                app.flipped = app.mirrored = false;
                display.setCurrent(app.menuScreen);
                EditorApp.tryTransition((short) 624, (short) 620);
                break;

            case 621:

                app.canvas.requestRepaint();

                if(!app.cameraMode) app.removeEditCommands();
                else app.removeSelectCommands();

                if(app.layer.tool.autoApply) app.canvas.removeCommand(app.cmdApply);
                if (display.getCurrent() != app.canvas) display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 622, (short) 621);
                break;

            case 622:

                app.canvas.requestRepaint();

                if(app.isReady()) {

                    short next;
                    if(app.flipped)
                        next = 177;
                    else if(app.mirrored)
                        next = 178;
                    else
                        next = 179;

                    EditorApp.tryTransition(next, (short) 622);
                }
                break;

            case 623:

                app.listScreen.prepare();
                display.setCurrent(app.listScreen);
                EditorApp.tryTransition((short) 626, (short) 623);
                break;

            case 624:

                if (display.getCurrent() != app.menuScreen)
                    display.setCurrent(app.menuScreen);
                break;

            case 625:

                app.canvas.requestRepaint();

                switch (app.listScreen.getSelectedIndex()) {

                    case 0:

                        if(app.layer.getMode() != 0)
                            EditorApp.tryTransition((short) 71, (short) 625);
                        else
                            EditorApp.tryTransition((short) 38, (short) 625);
                        break;

                    case 1:

                        if(app.layer.getMode() != 1)
                            EditorApp.tryTransition((short) 72, (short) 625);
                        else
                            EditorApp.tryTransition((short) 38, (short) 625);
                        break;

                    default:
                        break;
                }
                break;

            case 626:

                if (display.getCurrent() != app.listScreen)
                    display.setCurrent(app.listScreen);
                break;

            case 627:
            case 628:

                if(EditorApp.currentState == 627)
                    app.showAlert(TextLoader.getText(218), TextLoader.getText(46), null, AlertType.WARNING, null);
                else
                    app.showAlert(TextLoader.getText(218), TextLoader.getText(47), null, AlertType.WARNING, null);

                if(app.cameraMode) {

                    if(!EditorApp.tryTransition((short) 2, (short) 628))
                        EditorApp.tryTransition((short) 2, (short) 627);

                    if (display.getCurrent() != app.canvas)
                        display.setCurrent(app.canvas);
                    break;
                }

                if(!EditorApp.tryTransition((short) 38, (short) 628))
                    EditorApp.tryTransition((short) 38, (short) 627);
                break;

            case 629:

                app.removeEditCommands();
                if (display.getCurrent() != app.canvas) display.setCurrent(app.canvas);

                app.stopPreview();
                EditorApp.tryTransition((short) 630, (short) 629);
                break;

            case 630:

                app.canvas.requestRepaint();

                if(app.isReady()) {

                    switch(app.menuScreen.getSelectedIndex()) {

                        case 2:

                            EditorApp.tryTransition((short) 110, (short) 630);
                            break;

                        case 3:

                            EditorApp.tryTransition((short) 112, (short) 630);
                            break;

                        case 4:

                            EditorApp.tryTransition((short) 114, (short) 630);
                            break;

                        case 5:

                            EditorApp.tryTransition((short) 116, (short) 630);
                            break;

                        case 6:

                            EditorApp.tryTransition((short) 118, (short) 630);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 631:

                app.canvas.removeCommand(app.cmdAbort);
                EditorApp.tryTransition((short) 38, (short) 631);
                break;

            case 634:

                app.notifyPending = false;
                app.showConfirm(TextLoader.getText(238), TextLoader.getText(188), null);
                EditorApp.tryTransition((short) 815, (short) 634);
                break;

            case 635:

                app.notifyPending = false;
                app.showConfirm(TextLoader.getText(238), TextLoader.getText(188), null);
                EditorApp.tryTransition((short) 816, (short) 635);
                break;

            case 636:

                app.showAlert(TextLoader.getText(213), TextLoader.getText(214), app.canvas, AlertType.ERROR, null);
                EditorApp.tryTransition((short) 38, (short) 636);
                break;

            case 637:

                app.showConfirm(TextLoader.getText(45), TextLoader.getText(89), null);
                EditorApp.tryTransition((short) 808, (short) 637);
                break;

            // load the skin images that match the selected skin
            case 639:

                if(app.fileBrowser.getSelectedName().equals(app.skinA)) {
                    app.edgeImage = Image.createImage("/res/edge1.png");
                    app.barImage = Image.createImage("/res/bar1.png");
                    EditorApp.tryTransition((short) 180, (short) 639);
                } else if(app.fileBrowser.getSelectedName().equals(app.skinB)) {
                    app.edgeImage = Image.createImage("/res/edge2.png");
                    app.barImage = Image.createImage("/res/bar2.png");
                    EditorApp.tryTransition((short) 180, (short) 639);
                } else EditorApp.tryTransition((short) 181, (short) 639);
                break;

            case 640:

                if(app.unsaved) {
                    app.showConfirm(TextLoader.getText(34), TextLoader.getText(128), null);
                    EditorApp.tryTransition((short) 807, (short) 640);
                } else EditorApp.tryTransition((short) 635, (short) 640);
                break;

            case 641:

                if(app.unsaved) {
                    app.showConfirm(TextLoader.getText(34), TextLoader.getText(128), null);
                    EditorApp.tryTransition((short) 805, (short) 641);
                } else{

                    app.removeEditCommands();
                    EditorApp.tryTransition((short) 158, (short) 641);
                }
                break;

            case 642:

                app.setReady(true);
                EditorApp.tryTransition((short) 828, (short) 642);
                break;

            /* CAMERA STATES */

            case 643:

                try {

                    app.canvas.setTitle(TextLoader.getText(108));
                    app.titleFlag = false;

                    app.removeEditCommands();
                    app.canvas.removeCommand(app.cmdBack);
                    app.removeSelectCommands();

                    app.cameraMode = true;

                    EditorApp.tryTransition((short) 905, (short) 643);

                    System.gc();
                } catch(Exception e) {
                }
                break;

            case 644:

                app.confirmScreen.show(
                        TextLoader.getText(108),
                                    new StringBuffer().append(TextLoader.getText(109)).append("\n\n")
                                        .append(TextLoader.getText(110)).append("\n\n")
                                        .append(TextLoader.getText(111)).toString(),
                                (short) 646);
                break;

            case 645:

                if(display.getCurrent() != app.confirmScreen)
                    display.setCurrent(app.confirmScreen);
                break;

            case 646:

                app.menuScreen.setBody(TextLoader.getText(108), app.menuScreen.cameraItems);
                display.setCurrent(app.menuScreen);
                EditorApp.tryTransition((short) 647, (short) 646);
                break;

            case 647:

                if(display.getCurrent() != app.menuScreen)
                    display.setCurrent(app.menuScreen);
                break;

            // start the camera viewfinder
            case 648:
            case 649:
            case 650:

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.isReadyForInput()){

                    if(app.cameraCapture == null)
                        app.cameraCapture = new CameraCapture(app);

                    if(EditorApp.currentState == 649) {

                        app.removeSelectCommands();
                        app.cameraCapture.start();
                        app.cameraCapture.setReturnState((short) 646);
                    }

                    else {

                        if(EditorApp.currentState == 648)
                            app.cameraCapture.setReturnState((short) 158);
                        else
                            app.cameraCapture.setReturnState((short) 828);

                        app.removeEditCommands();
                        app.canvas.removeCommand(app.cmdDone);
                        app.canvas.setTitle(TextLoader.getText(1));
                        app.cameraCapture.start();
                    }

                    EditorApp.scheduleTransition((short) 651, EditorApp.currentState);
                }
                break;

            case 651:

                duration = 250;

                app.canvas.requestRepaint();
                EditorApp.setTimedState((short) 651, (short) 652, (short) 916, (short) 916);
                break;

            case 652:

                app.stopPreview();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                while(!app.isIdle())
                    app.canvas.requestRepaint();

                EditorApp.tryTransition((short) 653, (short) 652);
                break;

            // wait for the capture key
            case 653:

                if(app.canvas.action != -1) {

                    if(app.canvas.action == 8 && app.canvas.keyCode != -1) {

                        if(app.cameraMode) app.removeSelectCommands();
                        EditorApp.tryTransition((short) 654, (short) 653);
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 654:

                if(!app.fileExists("camera.jpg")) {
                    EditorApp.tryTransition((short) 792, (short) 654);
                    app.cameraCapture = null;
                }

                else EditorApp.tryTransition((short) 919, (short) 654);
                break;

            // open the captured picture
            case 655:

                app.layer.reset();

                app.setBusy(true);
                app.fileBrowser.openPath("file:///fs/camera.jpg");

                if(app.cameraModeTop) {

                    EditorApp.tryTransition((short) 639, (short) 655);
                    if(display.getCurrent() != app.canvas)
                        display.setCurrent(app.canvas);
                    break;
                }

                if(app.audioModeTop) {

                    EditorApp.tryTransition((short) 185, (short) 655);
                    if(display.getCurrent() != app.canvas)
                        display.setCurrent(app.canvas);
                    break;
                }

                if(app.audioModeTop2) {

                    EditorApp.tryTransition((short) 184, (short) 655);
                    if(display.getCurrent() != app.canvas)
                        display.setCurrent(app.canvas);
                    break;
                }

                if(!app.cameraMode && !app.audioMode && !app.editMode) {

                    app.pendingName = "camera.jpg";
                    app.recorder.setTitle(new StringBuffer().append("file:///").append(app.capturePath).toString());
                    app.loadText("file:///fs/camera.jpg");
                }

                app.refreshScreen();

                if(app.inPreview) {
                    EditorApp.scheduleTransition((short) 685, (short) 655);
                    break;
                }

                app.loadImage(app.capturePath, app.targetWidth, app.targetHeight);
                break;

            case 656:

                EditorApp.tryTransition(app.cameraCapture.getStateCode(), (short) 656);
                app.cameraCapture = null;
                break;

            case 657:

                app.confirmScreen.show(TextLoader.getText(112), TextLoader.getText(117), (short) 658);
                break;

            case 658:

                app.orientation = 1;
                app.menuScreen.setBody(TextLoader.getText(118), app.menuScreen.sizeItems);
                display.setCurrent(app.menuScreen);
                EditorApp.tryTransition((short) 659, (short) 658);
                break;

            case 659:

                if(display.getCurrent() != app.menuScreen)
                    display.setCurrent(app.menuScreen);
                break;

            case 660:

                app.layer.clearSelection();
                app.canvas.addCommand(app.cmdBack);
                EditorApp.tryTransition((short) 661, (short) 660);
                break;

            case 661:

                app.canvas.requestRepaint();

                if(!app.canvas.processKey() && app.canvas.action != -1) {

                    if(app.canvas.action == 8 && !app.layer.hasSelection()) {
                        EditorApp.tryTransition((short) 662, (short) 661);
                        break;
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            // pick the color under the cursor
            case 662:

                app.pickedColor = app.layer.buffer.getPixel(app.layer.cursorX, app.layer.cursorY);
                app.canvas.removeCommand(app.cmdPickColor);
                app.canvas.removeCommand(app.cmdBack);
                app.canvas.addCommand(app.cmdAbort);
                EditorApp.loadStage = 0;
                EditorApp.scheduleTransition((short) 664, (short) 662);
                break;

            case 663:

                app.removeSelectCommands();
                app.canvas.removeCommand(app.cmdOk);
                app.canvas.removeCommand(app.cmdCancel);
                app.canvas.addCommand(app.cmdAbort);
                EditorApp.loadStage = 0;
                EditorApp.scheduleTransition((short) 907, (short) 663);
                break;

            case 664:

                EditorApp.setTimedState((short) 664, (short) 666, (short) -1, (short) 270);
                app.canvas.requestRepaint();
                break;

            case 665:

                app.unsaved = false;
                app.orientation = -1;
                app.layer.clearSelection();
                app.removeSelectCommands();

                if(app.pointCount != 0) {
                    app.layer.drawPath(app.pathPoints, app.layer.buffer.getPainter(), true);
                    app.layer.refresh();
                }

                EditorApp.tryTransition((short) 672, (short) 665);
                break;

            case 666:

                app.unsaved = false;
                app.orientation = -1;
                app.layer.clearSelection();
                app.removeSelectCommands();
                app.canvas.addCommand(app.cmdClear);
                app.canvas.addCommand(app.cmdDraw);
                app.canvas.addCommand(app.cmdText);
                app.canvas.addCommand(app.cmdEffects);
                app.canvas.addCommand(app.cmdFrames);
                app.canvas.addCommand(app.cmdSave);
                app.canvas.addCommand(app.cmdExit);
                app.canvas.addCommand(app.cmdBack);
                EditorApp.menuState = 270;
                EditorApp.tryTransition((short) 2, (short) 666);
                break;

            // select an area with the cursor
            case 667:

                app.canvas.requestRepaint();

                if(!app.canvas.processKey() && app.canvas.action != -1) {

                    if(app.canvas.action == 8) {

                        if(!app.layer.hasSelection()) {

                            app.layer.beginSelection(true);
                            app.startX = app.layer.anchorX;
                            app.startY = app.layer.anchorY;
                        } else {

                            app.endX = app.layer.cursorX;
                            app.endY = app.layer.cursorY;

                            if(app.layer.selectionDone)
                                EditorApp.scheduleTransition((short) 670, (short) 667);
                        }
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            // freehand path drawing
            case 668:
            case 669:

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                app.canvas.requestRepaint();

                if(app.layer.hasChanges())
                    app.canvas.addCommand(app.cmdDone);
                else
                    app.canvas.removeCommand(app.cmdDone);

                if(app.canvas.processKey()) {

                    if(app.pointCount > 0) {

                        try {

                            app.pathPoints[0][app.pointCount] = app.layer.cursorX;
                            app.pathPoints[1][app.pointCount] = app.layer.cursorY;
                            app.pointCount++;

                            if(app.pointCount >= 50) {

                                app.pathFull = true;

                                if(EditorApp.currentState == 669) {
                                    app.layer.drawPath(app.pathPoints, app.layer.buffer.getPainter(), true);
                                    break;
                                }

                                app.layer.drawPath(app.pathPoints, app.layer.buffer.getPainter(), false);
                            }
                        } catch(Exception e) {}
                    }
                    break;
                }

                if(app.canvas.action == -1)
                    break;

                if(app.canvas.action == 8) {

                    if(app.pointCount == 0) {

                        if(EditorApp.currentState == 669) {

                            EditorApp.scheduleTransition((short) 615, (short) 669);
                            app.canvas.removeCommand(app.cmdOk);
                            app.canvas.removeCommand(app.cmdCancel);
                            app.canvas.removeCommand(app.cmdDone);
                        } else {

                            app.layer.setDrawing(true);
                            app.pointCount = 1;
                        }
                    } else {

                        if(EditorApp.currentState == 669)
                            app.layer.drawPath(app.pathPoints, app.layer.buffer.getPainter(), true);
                        else
                            app.layer.drawPath(app.pathPoints, app.layer.buffer.getPainter(), false);

                        app.layer.refresh();
                        app.pointCount = 0;
                        app.pathFull = false;
                    }
                }

                app.canvas.action = app.canvas.keyCode = -1;
                break;

            case 670:

                duration = 250;
                app.canvas.requestRepaint();
                EditorApp.setTimedState((short) 670, (short) 667, (short) 667, (short) 667);
                break;

            case 671:

                app.canvas.requestRepaint();
                app.layer.drawPath(app.pathPoints, app.layer.buffer.getPainter(), false);
                app.layer.refresh();
                app.pathPoints = null;
                app.pathBackup = null;
                app.colorPicked = false;

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                app.clearMainCommands();
                EditorApp.tryTransition((short) 2, (short) 671);
                break;

            case 672:

                app.canvas.requestRepaint();
                app.pointCount = 0;
                app.pathPoints = null;
                app.pathBackup = null;

                if(app.layer.modified)
                    app.canvas.addCommand(app.cmdDone);

                app.canvas.addCommand(app.cmdDraw);
                app.canvas.addCommand(app.cmdText);
                app.canvas.addCommand(app.cmdEffects);
                app.canvas.addCommand(app.cmdFrames);
                app.canvas.addCommand(app.cmdSave);
                app.canvas.addCommand(app.cmdExit);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 2, (short) 672);
                break;

            case 673:

                app.canvas.requestRepaint();
                app.layer.drawPath(app.pathPoints, app.layer.buffer.getPainter(), true);
                EditorApp.tryTransition((short) 741, (short) 673);
                break;

            case 674:
            case 675:

                app.canvas.requestRepaint();
                app.layer.drawPath(app.pathPoints, app.layer.buffer.getPainter(), false);

                if(!EditorApp.tryTransition((short) 731, (short) 674))
                    EditorApp.tryTransition((short) 742, (short) 675);
                break;

            case 676:
            case 677:

                app.layer.clearSelection();

                if(!EditorApp.tryTransition((short) 738, (short) 676))
                    EditorApp.tryTransition((short) 728, (short) 677);
                break;

            case 679:

                app.canvas.setTitle(TextLoader.getText(108));

                if(app.orientation != 1 && app.orientation != -1)
                    app.prepareCanvas(false);
                else
                    app.prepareCanvas(true);

                app.canvas.addCommand(app.cmdBack);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 681, (short) 679);
                break;

            case 680:

                if(app.unsaved) app.layer.modified = true;
                app.canvas.removeCommand(app.cmdAbort);
                app.unsaved = false;
                EditorApp.tryTransition((short) 689, (short) 680);
                break;

            case 681:

                app.canvas.requestRepaint();

                if(!app.canvas.processKey() && app.canvas.action != -1) {

                    if(app.canvas.action == 8) {

                        if(app.layer.overlay.isActive())
                            EditorApp.tryTransition((short) 687, (short) 681);

                        else if(app.cameraMode)
                            EditorApp.tryTransition(app.inPreview ? (short) 683 : (short) 657, (short) 681);

                        else if(!app.layer.hasSelection())
                            app.layer.beginSelection(false);
                    } else app.layer.clearSelection();

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 682:

                app.inPreview = true;
                if(EditorApp.menuState == 270) app.layer.modified = false;

                app.removeSelectCommands();

                app.confirmScreen.show(TextLoader.getText(112), TextLoader.getText(122), (short) 727);
                break;

            case 683:

                if(app.isReadyForInput())
                    EditorApp.scheduleTransition((short) 684, (short) 683);
                break;

            case 684:

                app.canvas.requestRepaint();
                EditorApp.setTimedState((short) 684, (short) 689, (short) -1, (short) -1);
                break;

            case 685:

                duration = 250;
                app.canvas.requestRepaint();
                EditorApp.setTimedState((short) 685, (short) 686, (short) -1, (short) 679);
                break;

            case 686:

                app.layer.overlay.reset();
                EditorApp.tryTransition((short) 679, (short) 686);
                break;

            case 687:

                app.showConfirm(TextLoader.getText(126), TextLoader.getText(127), null);
                EditorApp.tryTransition((short) 801, (short) 687);
                break;

            case 688:

                if(display.getCurrent() != app.alertScreen)
                    display.setCurrent(app.alertScreen);
                break;

            case 689:

                app.removeSelectCommands();

                if(app.layer.overlay.modified)
                    app.canvas.addCommand(app.cmdDone);

                app.canvas.addCommand(app.cmdResize);
                app.canvas.addCommand(app.cmdRotate);
                app.canvas.addCommand(app.cmdCrop);
                app.canvas.addCommand(app.cmdDelete);
                app.canvas.addCommand(app.cmdSave);
                app.canvas.addCommand(app.cmdExit);
                app.canvas.addCommand(app.cmdBack);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 681, (short) 689);
                break;

            case 690:

                if(app.isReadyForInput()) {
                    app.layer.discardOverlay();
                    app.pendingName = "";
                    EditorApp.tryTransition((short) 913, (short) 690);
                }
                break;

            case 692:

                app.showConfirm(TextLoader.getText(34), TextLoader.getText(128), null);
                EditorApp.tryTransition((short) 804, (short) 692);
                break;

            case 693:

                app.canvas.setTitle(TextLoader.getText(187));
                app.canvas.setFullScreenMode(false);
                app.removeEditCommands();
                app.canvas.removeCommand(app.cmdDone);
                app.canvas.addCommand(app.cmdBack);
                app.version = EditorApp.app.getAppProperty("MIDlet-Version");
                display.setCurrent(app.canvas);
                EditorApp.tryTransition((short) 348, (short) 693);
                break;

            case 694:

                if(app.hasPendingWork()) {
                    app.showConfirm(TextLoader.getText(35), TextLoader.getText(211), null);
                    EditorApp.tryTransition((short) 814, (short) 694);
                } else EditorApp.tryTransition((short) 695, (short) 694);
                break;

            case 695:

                app.clearListCommands();
                app.menuScreen.setHeader(TextLoader.getText(19), app.menuScreen.collageItems);
                display.setCurrent(app.menuScreen);
                EditorApp.tryTransition((short) 696, (short) 695);
                break;

            case 696:

                if(display.getCurrent() != app.menuScreen)
                    display.setCurrent(app.menuScreen);
                break;

            case 697:

                app.canvas.setTitle(TextLoader.getText(130));
                app.titleFlag = false;
                app.firstPicked = false;
                app.secondPicked = false;
                app.removeEditCommands();
                app.canvas.removeCommand(app.cmdBack);
                app.clearListCommands();
                app.audioMode = true;
                EditorApp.tryTransition((short) 905, (short) 697);
                System.gc();
                break;

            case 698:

                app.resetCollage();
                app.confirmScreen.show(TextLoader.getText(130), TextLoader.getText(131), (short) 828);
                break;

            case 699:

                if(app.firstPicked && app.secondPicked)
                    app.secondImagePath = app.fileBrowser.getSelectedName();
                else
                    app.firstImagePath = app.fileBrowser.getSelectedName();

                EditorApp.tryTransition((short) 700, (short) 699);
                break;

            case 700:

                if(app.firstPicked && app.secondPicked)
                    app.collageReady = true;
                else {
                    app.firstPicked = true;
                    app.secondPicked = true;
                }

                app.canvas.setTitle(TextLoader.getText(130));
                app.clearListCommands();
                app.canvas.addCommand(app.cmdDone);
                app.canvas.addCommand(app.cmdDraw);
                app.canvas.addCommand(app.cmdSave);
                app.canvas.addCommand(app.cmdExit);
                app.canvas.addCommand(app.cmdBack);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 701, (short) 700);
                break;

            case 701:

                app.canvas.requestRepaint();

                if(!app.canvas.processKey() && app.canvas.action != -1) {

                    if(app.canvas.action == 8)
                        EditorApp.tryTransition(app.collageReady ? (short) 704 : (short) 702, (short) 701);

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            // keep a copy of the first collage image
            case 702:

                app.collageWidth = app.layer.imageWidth;
                app.collageHeight = app.layer.imageHeight;
                EditorApp.workImage.create(app.layer.imageWidth, app.layer.imageHeight);
                EditorApp.workImage.getPainter().drawBuffer(app.layer.buffer, app.layer.imageWidth, app.layer.imageHeight);
                app.confirmScreen.show(TextLoader.getText(130), TextLoader.getText(132), (short) 703);
                break;

            case 703:

                app.clearListCommands();
                EditorApp.tryTransition((short) 828, (short) 703);
                break;

            // move the second image into the overlay and show the first one again
            case 704:

                app.clearListCommands();
                app.canvas.addCommand(app.cmdSkip);
                app.canvas.addCommand(app.cmdDelete);
                app.canvas.addCommand(app.cmdSave);
                app.canvas.addCommand(app.cmdExit);
                app.canvas.addCommand(app.cmdBack);
                app.layer.overlay.setSize(app.layer.imageWidth, app.layer.imageHeight);
                app.layer.overlay.buffer.getPainter().drawBuffer(app.layer.buffer, app.layer.imageWidth, app.layer.imageHeight);
                app.layer.overlay.visible = true;
                EditorApp.workImage.create(app.layer.imageWidth, app.layer.imageHeight);
                app.layer.buffer.fill(-1);
                app.layer.buffer.getPainter().drawBuffer(EditorApp.workImage, EditorApp.workImage.getWidth(), EditorApp.workImage.getHeight());
                app.layer.overlay.reset();
                app.layer.refresh();
                EditorApp.tryTransition((short) 705, (short) 704);
                break;

            case 705:

                app.confirmScreen.show(TextLoader.getText(130), TextLoader.getText(174), (short) 707);
                break;

            case 706:

                app.layer.resize(app.layer.overlay.imageWidth, app.layer.overlay.imageHeight, true);
                app.layer.buffer.getPainter().drawBuffer(app.layer.overlay.buffer, app.layer.overlay.imageWidth, app.layer.overlay.imageHeight);
                app.layer.refresh();
                app.layer.beginSelection(true);
                EditorApp.tryTransition((short) 707, (short) 706);
                break;

            // place a piece of the collage: first key press sets the source, second the target
            case 707:

                app.canvas.requestRepaint();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(!app.canvas.processKey()) {

                    if(app.canvas.action == 8) {

                        if(!app.layer.hasSelection()) {

                            app.pieces[app.pieceCount][0] = app.layer.cursorX;
                            app.pieces[app.pieceCount][1] = app.layer.cursorY;
                            EditorApp.tryTransition((short) 706, (short) 707);
                        } else {

                            if(EditorApp.tryTransition((short) 708, (short) 707)) {

                                app.pieces[app.pieceCount][2] = app.layer.cursorX;
                                app.pieces[app.pieceCount][3] = app.layer.cursorY;
                                app.pieces[app.pieceCount][4] = 4;
                                app.pieceCount++;
                            }

                            app.layer.resize((short) EditorApp.workImage.getWidth(), (short) EditorApp.workImage.getHeight(), true);
                            app.layer.buffer.getPainter().drawBuffer(EditorApp.workImage, EditorApp.workImage.getWidth(), EditorApp.workImage.getHeight());
                            app.layer.refresh();
                        }
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 708:

                app.canvas.removeCommand(app.cmdSkip);
                app.confirmScreen.reload();
                EditorApp.tryTransition((short) 709, (short) 708);
                break;

            case 709:

                if(display.getCurrent() != app.confirmScreen)
                    display.setCurrent(app.confirmScreen);
                break;

            // at most five pieces can be placed
            case 710:

                if(app.pieceCount < 5) {

                    if(EditorApp.tryTransition((short) 707, (short) 710)) {

                        app.canvas.addCommand(app.cmdDelete);

                        if(app.pieceCount > 0) {
                            app.canvas.addCommand(app.cmdRemove);
                            app.canvas.addCommand(app.cmdDone);
                        }

                        app.canvas.addCommand(app.cmdSave);
                        app.canvas.addCommand(app.cmdExit);
                    }
                } else EditorApp.tryTransition((short) 714, (short) 710);

                app.layer.clearSelection();
                break;

            case 711:

                app.pieceCount = 0;
                app.canvas.removeCommand(app.cmdRemove);
                app.canvas.removeCommand(app.cmdDone);
                app.canvas.addCommand(app.cmdSkip);
                EditorApp.tryTransition((short) 713, (short) 711);
                break;

            case 712:

                app.pieceCount--;

                if(app.pieceCount < 1) {
                    app.canvas.removeCommand(app.cmdRemove);
                    app.canvas.removeCommand(app.cmdDone);
                    app.canvas.addCommand(app.cmdSkip);
                }

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 713, (short) 712);
                break;

            case 713:

                app.layer.resize((short) EditorApp.workImage.getWidth(), (short) EditorApp.workImage.getHeight(), true);
                app.layer.buffer.getPainter().drawBuffer(EditorApp.workImage, EditorApp.workImage.getWidth(), EditorApp.workImage.getHeight());
                app.layer.refresh();
                app.layer.clearSelection();
                EditorApp.tryTransition((short) 707, (short) 713);
                break;

            case 714:

                app.showAlert(TextLoader.getText(45), TextLoader.getText(215), app.canvas, AlertType.INFO, null);
                EditorApp.tryTransition((short) 708, (short) 714);
                break;

            case 715:

                app.menuScreen.refresh();

                if(display.getCurrent() != app.menuScreen)
                    display.setCurrent(app.menuScreen);

                EditorApp.tryTransition((short) 716, (short) 715);
                break;

            case 716:

                if(display.getCurrent() != app.menuScreen)
                    display.setCurrent(app.menuScreen);
                break;

            case 717:
            case 718:

                app.canvas.requestRepaint();

                if(app.isReady()) {

                    app.clearListCommands();
                    app.canvas.addCommand(app.cmdAbort);

                    if(EditorApp.currentState == 718) {

                        app.pendingName = "";

                        if(app.pieceCount > 0) {
                            EditorApp.loadStage = 0;
                            EditorApp.scheduleTransition((short) 719, (short) 718);
                            break;
                        }

                        EditorApp.tryTransition((short) 720, (short) 718);
                        break;
                    }

                    EditorApp.scheduleTransition((short) 721, (short) 717);
                }
                break;

            case 719:

                EditorApp.setTimedState((short) 719, (short) 720, (short) -1, (short) 725);
                app.canvas.requestRepaint();
                break;

            case 720:

                EditorApp.scheduleTransition((short) 722, (short) 720);
                break;

            case 721:
            case 722:

                EditorApp.setTimedState(EditorApp.currentState, (short) 913, (short) -1, EditorApp.currentState == 722 ? (short) 725 : (short) 724);
                app.canvas.requestRepaint();
                break;

            case 724:

                app.canvas.requestRepaint();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                app.savedBuffer = app.activeBuffer;
                app.canvas.removeCommand(app.cmdAbort);
                app.layer.mergeOverlay();
                app.unsaved = true;
                app.layer.modified = false;
                app.layer.overlay.modified = false;
                app.layer.refresh();
                EditorApp.tryTransition((short) 631, (short) 724);
                break;

            case 725:

                EditorApp.scheduleTransition((short) 726, (short) 725);
                break;

            case 726:

                EditorApp.setTimedState((short) 726, (short) 704, (short) -1, (short) -1);
                app.canvas.requestRepaint();
                break;

            case 727:

                app.layer.overlay.visible = false;
                EditorApp.tryTransition((short) 642, (short) 727);
                break;

            // scale the color palette to fit the image or the screen
            case 728:
            case 729:

                try {

                    if(app.landscape) {

                        if(app.layer.imageWidth / app.layer.scale < EditorApp.maxPaletteSize)
                            app.paletteImage = app.layer.scaleImage(app.paletteImage, (int) (app.layer.imageWidth / app.layer.scale), 8);
                        else
                            app.paletteImage = app.layer.scaleImage(app.paletteImage, app.canvas.getWidth(), 8);

                    } else if(app.layer.imageHeight / app.layer.scale < EditorApp.maxPaletteSize)
                        app.paletteImage = app.layer.scaleImage(app.paletteImage, (int) (app.layer.imageHeight / app.layer.scale), 8);
                    else
                        app.paletteImage = app.layer.scaleImage(app.paletteImage, app.canvas.getHeight(), 8);

                } catch(Exception e) {}

                if(!EditorApp.tryTransition((short) 730, (short) 728))
                    EditorApp.tryTransition((short) 731, (short) 729);
                break;

            // put the cursor onto the palette
            case 730:
            case 731:

                app.layer.clearSelection();

                if(app.landscape) {

                    if(app.layer.imageHeight / app.layer.scale < EditorApp.displaySize)
                        app.layer.setCursor((short) (app.layer.imageWidth / 2), (short) (app.layer.imageHeight - app.paletteImage.getHeight() + 2));
                    else
                        app.layer.setCursor((short) (app.layer.offsetX + app.canvas.getWidth() / 2),
                                (short) (app.layer.offsetY + EditorApp.displaySize - app.paletteImage.getHeight() + 2));

                } else if(app.layer.imageWidth / app.layer.scale < EditorApp.displaySize)
                    app.layer.setCursor((short) (app.layer.imageWidth - app.paletteImage.getHeight() + 2), (short) (app.layer.imageHeight / 2));
                else
                    app.layer.setCursor((short) (app.layer.offsetX + EditorApp.displaySize - app.paletteImage.getHeight() + 2),
                            (short) (app.layer.offsetY + app.canvas.getWidth() / 2));

                app.removeEditCommands();
                app.canvas.removeCommand(app.cmdDone);
                app.canvas.addCommand(app.cmdBack);
                app.canvas.addCommand(app.cmdPalette);
                app.canvas.addCommand(app.cmdDelete);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(!EditorApp.tryTransition((short) 735, (short) 731))
                    EditorApp.tryTransition((short) 734, (short) 730);
                break;

            // take the paint color from the palette, black when off the palette
            case 732:
            case 733:

                if(app.layer.isOverPalette()) {

                    try {

                        int[] rgb = new int[1];

                        if(app.landscape)
                            app.paletteImage.getRGB(rgb, 0, 1, (int) ((app.layer.cursorX - app.layer.offsetX) / app.layer.scale), 0, 1, 1);
                        else
                            app.paletteImage.getRGB(rgb, 0, 1,
                                    (int) (app.layer.imageHeight / app.layer.scale > EditorApp.displaySize ? EditorApp.displaySize : app.layer.imageHeight / app.layer.scale)
                                    - (int) ((app.layer.cursorY - app.layer.offsetY) / app.layer.scale), 0, 1, 1);

                        app.layer.setPaintColor(rgb[0]);
                    } catch(Exception e) {

                        app.layer.setPaintColor(0xff000000);
                    }

                    app.canvas.action = -1;
                } else app.layer.setPaintColor(0xff000000);

                if(EditorApp.currentState == 733)
                    app.layer.refresh();

                if(!EditorApp.tryTransition((short) 737, (short) 733))
                    EditorApp.tryTransition((short) 736, (short) 732);
                break;

            case 734:
            case 735:

                app.canvas.requestRepaint();

                if(!app.canvas.processKey()) {

                    if(app.layer.overlay.isActive()) {
                        app.layer.discardOverlay();
                        app.layer.refresh();
                    }

                    if(app.canvas.action == 8) {

                        if(EditorApp.tryTransition((short) 733, (short) 735))
                            app.colorPicked = true;
                        else {
                            app.backgroundPicked = true;
                            EditorApp.tryTransition((short) 732, (short) 734);
                        }
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 736:

                app.removeEditCommands();
                app.canvas.addCommand(app.cmdUndo);
                app.canvas.addCommand(app.cmdCancel);
                app.canvas.addCommand(app.cmdRedo);
                app.canvas.addCommand(app.cmdBack);

                if(app.layer.hasChanges())
                    app.canvas.addCommand(app.cmdDone);
                else
                    app.canvas.removeCommand(app.cmdDone);

                EditorApp.tryTransition((short) 667, (short) 736);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);
                break;

            case 737:

                app.pointCount = 0;
                app.pathFull = false;
                app.pathPoints = new int[2][50];
                app.pathBackup = new int[2][50];
                EditorApp.tryTransition((short) 609, (short) 737);

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);
                break;

            case 738:
            case 739:

                app.canvas.removeCommand(app.cmdUndo);
                app.canvas.removeCommand(app.cmdDone);
                app.canvas.removeCommand(app.cmdCancel);
                app.canvas.removeCommand(app.cmdRedo);
                app.canvas.removeCommand(app.cmdBack);

                if(EditorApp.currentState == 738)
                    app.backgroundPicked = false;

                if(!EditorApp.tryTransition((short) 671, (short) 739))
                    EditorApp.tryTransition((short) 38, (short) 738);
                break;

            case 740:
            case 741:
            case 742:

                app.listScreen.rebuild();

                if(display.getCurrent() != app.listScreen)
                    display.setCurrent(app.listScreen);

                if(!EditorApp.tryTransition((short) 744, (short) 741) && !EditorApp.tryTransition((short) 743, (short) 740))
                    EditorApp.tryTransition((short) 745, (short) 742);
                break;

            case 743:
            case 744:
            case 745:

                if(display.getCurrent() != app.listScreen)
                    display.setCurrent(app.listScreen);
                break;

            // brush size chosen from the list
            case 746:
            case 747:
            case 748:

                app.pathFull = false;
                app.brushIndex = app.listScreen.getSelectedIndex();
                app.layer.setBrushSize((app.listScreen.getSelectedIndex() + 1) * 3);

                if(EditorApp.currentState != 746) {

                    if(app.pointCount != 0)
                        app.layer.refresh();
                } else app.layer.clearSelection();

                app.pointCount = 0;

                if(!EditorApp.tryTransition((short) 609, (short) 748) && !EditorApp.tryTransition((short) 736, (short) 746)) {

                    EditorApp.tryTransition((short) 610, (short) 747);

                    if(display.getCurrent() != app.canvas)
                        display.setCurrent(app.canvas);
                }
                break;

            case 749:

                if(app.cameraMode)
                    app.confirmText = TextLoader.getText(230);
                else if(app.audioMode)
                    app.confirmText = TextLoader.getText(231);
                else if(app.editMode)
                    app.confirmText = TextLoader.getText(240);

                if(app.showConfirm(TextLoader.getText(35), app.confirmText, null))
                    EditorApp.tryTransition((short) 800, (short) 749);
                break;

            case 750:

                if(app.cameraMode) {

                    app.removeSelectCommands();
                    EditorApp.tryTransition((short) 644, EditorApp.currentState);
                    app.inPreview = false;
                    app.autoOpen = false;
                    app.unsaved = false;
                    app.photoTaken = false;
                } else if(app.audioMode) {

                    app.resetCollage();
                    app.clearListCommands();
                    EditorApp.tryTransition((short) 698, EditorApp.currentState);
                    app.collageReady = false;
                    app.firstPicked = false;
                    app.secondPicked = false;
                    app.pieceCount = 0;
                    app.unsaved = false;
                } else if(app.editMode) {

                    app.canvas.removeCommand(app.cmdSave);
                    app.canvas.removeCommand(app.cmdExit);
                    app.canvas.removeCommand(app.cmdDone);
                    EditorApp.tryTransition((short) 879, (short) 750);
                }

                app.setDirty(false);
                break;

            case 751:

                if(app.cameraMode)
                    app.confirmText = TextLoader.getText(220);
                else if(app.audioMode)
                    app.confirmText = TextLoader.getText(221);
                else
                    app.confirmText = TextLoader.getText(239);

                if(app.showConfirm(TextLoader.getText(35), app.confirmText, null))
                    EditorApp.tryTransition((short) 799, (short) 751);
                break;

            // leave the current mode
            case 752:

                app.canvas.setTitle(TextLoader.getText(236));

                if(app.unsaved) {
                    app.notifyPending = true;
                    EditorApp.tryTransition((short) 692, EditorApp.currentState);
                    break;
                }

                app.removeEditCommands();

                if(app.cameraMode) {

                    app.removeSelectCommands();
                    app.cameraMode = false;
                    app.inPreview = false;
                    app.autoOpen = false;
                    app.photoTaken = false;
                } else if(app.audioMode) {

                    app.clearListCommands();
                    app.audioMode = false;
                    app.collageReady = false;
                    app.firstPicked = false;
                    app.secondPicked = false;
                    app.pieceCount = 0;
                } else if(app.editMode) {

                    app.exportScreen.pause();
                    app.exportScreen.release();
                    app.exportScreen.close();

                    if(app.exportScreen != null)
                        app.exportScreen = null;

                    app.canvas.setCommandListener(app);
                }

                app.setDirty(false);
                app.titleFlag = false;
                EditorApp.tryTransition((short) 158, EditorApp.currentState);
                break;

            case 753:

                if(app.showConfirm(TextLoader.getText(35), TextLoader.getText(36), null))
                    EditorApp.tryTransition((short) 797, (short) 753);
                break;

            case 754:

                if(app.layer.overlay.modified)
                    app.canvas.addCommand(app.cmdDone);

                app.canvas.removeCommand(app.cmdAbort);
                app.canvas.addCommand(app.cmdDelete);
                app.canvas.addCommand(app.cmdApply);
                app.canvas.addCommand(app.cmdBack);
                EditorApp.tryTransition((short) 42, (short) 754);
                break;

            case 755:

                if(app.isReadyForInput())
                    EditorApp.scheduleTransition((short) 756, (short) 755);
                break;

            case 756:

                duration = 250;
                EditorApp.setTimedState((short) 756, (short) 757, (short) -1, (short) -1);
                app.canvas.requestRepaint();
                break;

            case 757:

                duration = 250;

                if(!EditorApp.workerThread.isBusy() && app.layer.isRendered())
                    EditorApp.tryTransition((short) 758, (short) 757);

                app.canvas.requestRepaint();
                break;

            case 758:

                app.menuScreen.setBody(TextLoader.getText(8), app.menuScreen.mainItems);
                if(display.getCurrent() != app.menuScreen) display.setCurrent(app.menuScreen);
                EditorApp.tryTransition((short) 759, (short) 758);
                break;

            case 760:

                app.canvas.addCommand(app.cmdApply);
                app.canvas.addCommand(app.cmdDelete);
                EditorApp.tryTransition((short) 42, (short) 760);
                break;

            case 761:

                app.captureDone = true;
                EditorApp.tryTransition((short) 828, (short) 761);
                break;

            /* AUDIO STATES */

            case 762:

                app.clearBuffer();
                app.appendBuffer("file:///");
                app.appendBuffer(app.rootPath);
                String path = app.appendBuffer("/");

                app.recorder.setDirectory(path);

                EditorApp.loadStage = 0;
                app.recorder.statusText = TextLoader.getText(204);

                app.stopPreview();
                app.recorder.init();

                app.prepare();

                if(app.cameraMode) app.removeSelectCommands();
                else if(app.audioMode) app.clearListCommands();

                app.recorder.updateStatus();
                app.canvas.setTitle(TextLoader.getText(201));

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 763, (short) 762);
                break;

            case 763:

                EditorApp.tryTransition((short) 764, (short) 763);
                break;

            case 764:

                app.canvas.requestRepaint();
                break;

            // start recording, unless no recording time is available
            case 765:

                app.canvas.requestRepaint();

                if(AudioRecorder.maxMinutes < 1) {

                    app.stopPreview();
                    EditorApp.returnState = 762;
                    EditorApp.tryTransition((short) 788, (short) 765);
                    app.recorder.close();
                    app.recorder.updateStatus();
                    break;
                }

                app.recorder.progressBase = 0;
                app.recorder.startRecording();

                app.stopPreview();
                app.recorder.updateStatus();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 766, (short) 765);
                break;

            case 766:

                app.canvas.requestRepaint();

                if(app.isIdle())
                    EditorApp.tryTransition((short) 767, (short) 766);
                break;

            // recording progress
            case 767:

                app.canvas.requestRepaint();

                EditorApp.loadStage = (byte)(app.recorder.progressBase + (float) app.elapsedMillis() / (AudioRecorder.maxMinutes * 60 * 1000 - (app.recorder.minutes * 60 + app.recorder.seconds)) * 100.0F);
                if(EditorApp.loadStage >= 100)
                    EditorApp.tryTransition((short) 768, (short) 767);

                if(app.canvas.action == 8) {

                    EditorApp.tryTransition((short) 771, (short) 767);
                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 768:

                app.showAlert(TextLoader.getText(45), TextLoader.getText(205), app.canvas, AlertType.INFO, null);
                app.stopPreview();
                EditorApp.tryTransition((short) 773, (short) 768);
                break;

            case 769:

                try {

                    app.recorder.stopRecording();
                    app.recorder.close();

                    app.audioBusy = false;
                    EditorApp.tryTransition((short) 904, (short) 769);
                } catch (Exception e) {

                    app.audioBusy = false;
                    EditorApp.tryTransition((short) 38, (short) 769);
                }
                break;

            case 770:

                app.resetTimer();

                try{ app.recorder.resume(); } catch(Exception e) {}

                EditorApp.tryTransition((short) 767, (short) 770);
                break;

            case 771:

                app.recorder.pause();
                app.recorder.suspend();
                app.recorder.close();

                app.recorder.updateStatus();
                EditorApp.tryTransition((short) 772, (short) 771);
                break;

            case 772:

                app.canvas.requestRepaint();
                break;

            case 773:

                app.canvas.requestRepaint();
                if(display.getCurrent() != app.canvas) display.setCurrent(app.canvas);

                if(app.isIdle()) {

                    app.recorder.finish();

                    app.recorder.close();
                    if(app.recorder.duration > 0) {

                        app.recorder.updateStatus();

                        app.recorder.progressBase = 0;
                        EditorApp.loadStage = 0;
                        EditorApp.tryTransition((short) 774, (short) 773);
                    } else EditorApp.tryTransition((short) 762, (short) 773);
                }
                break;

            case 774:

                app.canvas.requestRepaint();

                if(app.canvas.action == 8) {

                    app.stopPreview();
                    EditorApp.tryTransition((short) 775, (short) 774);

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            // open the recording for playback
            case 775:

                try {

                    app.recorder.close();
                    app.recorder.updateStatus();

                    if(app.currentMode() == 8)
                        app.recorder.opened = app.recorder.openFile(new StringBuffer().append(app.recorder.directory).append(app.pendingName.substring(0, app.pendingName.length() - 4)).append(".amr").toString());
                    else app.recorder.opened = app.recorder.openFile(new StringBuffer().append("file:///").append(app.rootPath).append("/audio.amr").toString());

                    if(app.recorder.opened) {

                        app.resetTimer();

                        app.recorder.progressBase = 0;
                        EditorApp.loadStage = 0;

                        app.audioSeconds = app.recorder.duration;
                        EditorApp.tryTransition((short) 776, (short) 775);

                    } else EditorApp.tryTransition((short) 38, (short) 775);

                } catch (Exception e) {

                    app.recorder.stopPlayback();
                    EditorApp.tryTransition((short) 914, (short) 775);
                }
                break;

            // playback progress
            case 776:

                app.canvas.requestRepaint();
                EditorApp.loadStage = (byte)(app.recorder.progressBase + (float)app.elapsedMillis() / (app.audioSeconds * 1000L) * (100 - app.recorder.progressBase));

                if(EditorApp.loadStage >= 100)
                    EditorApp.tryTransition((short) 777, (short) 776);

                if(app.canvas.action == 8) {

                    EditorApp.tryTransition((short) 778, (short) 776);
                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 777:

                app.canvas.requestRepaint();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.isIdle()) {

                    app.recorder.progressBase = 0;
                    EditorApp.loadStage = 0;

                    app.recorder.close();
                    app.recorder.updateStatus();

                    app.recorder.playOffset = app.recorder.playPosition = 0;
                    app.resetTimer();

                    app.recorder.stopPlayback();
                    EditorApp.tryTransition((short) 774, (short) 777);
                }
                break;

            case 778:

                app.recorder.stopPlayback();
                app.audioSeconds -= app.elapsedMillis() / 1000L;

                app.recorder.close();
                app.recorder.updateStatus();

                app.recorder.pausePlayback();
                EditorApp.tryTransition((short) 779, (short) 778);
                break;

            case 779:

                app.canvas.requestRepaint();

                if(app.canvas.action == 8) {

                    app.stopPreview();
                    EditorApp.tryTransition((short) 780, (short) 779);

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 780:

                app.recorder.close();
                app.recorder.updateStatus();

                app.resetTimer();
                app.recorder.resumePlayback();

                EditorApp.tryTransition((short) 776, (short) 780);
                break;

            case 787:

                app.recorder.stopRecording();
                app.recorder.statusText = TextLoader.getText(204);
                app.recorder.close();

                switch(app.currentMode()) {

                    case 8:

                        app.recorder.saveAs(new StringBuffer().append(app.pendingName.substring(0, app.pendingName.length() - 4)).append(".amr").toString());
                        app.recorder.deleteTemp(true);
                        app.audioBusy = false;
                        EditorApp.tryTransition((short) 38, (short) 787);
                        break;

                    default:
                        break;
                }
                break;

            case 788:

                app.showAlert(TextLoader.getText(94), TextLoader.getText(196), null, AlertType.ERROR, null);
                EditorApp.tryTransition(EditorApp.returnState, (short) 788);
                break;

            case 789:

                if(display.getCurrent() != app.helpScreen)
                    display.setCurrent(app.helpScreen);
                break;

            case 790:
            case 791:

                app.canvas.requestRepaint();

                if(app.isReady()) {

                    if(!EditorApp.tryTransition((short) 612, (short) 791))
                        EditorApp.tryTransition((short) 613, (short) 790);

                    EditorApp.scheduleTransition(EditorApp.currentState, EditorApp.currentState);
                }
                break;

            case 792:

                app.showAlert(TextLoader.getText(212), TextLoader.getText(267), null, AlertType.ERROR, null);
                EditorApp.tryTransition(app.cameraCapture.getStateCode(), (short) 792);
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

                if(display.getCurrent() != app.alertScreen)
                    display.setCurrent(app.alertScreen);
                break;

            case 817:

                switch(EditorApp.resumeState) {

                    case 724:
                    case 726:
                    case 923:
                        break;

                    default:

                        if(app.layer.overlay.loaded && !app.layer.overlay.modified)
                            break;

                        app.layer.revert();
                        break;
                }

                app.showAlert(TextLoader.getText(45), TextLoader.getText(186), null, AlertType.INFO, null);
                app.canvas.removeCommand(app.cmdAbort);
                EditorApp.tryTransition(EditorApp.resumeState, (short) 817);
                break;

            case 818:

                switch(EditorApp.abortState) {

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

                EditorApp.tryTransition(EditorApp.abortState, (short) 818);
                break;

            case 820:

                app.showAlert(TextLoader.getText(212), TextLoader.getText(185), null, AlertType.ERROR, null);
                EditorApp.tryTransition((short) 38, (short) 820);
                break;

            case 821:

                app.alertScreen.showAlert(TextLoader.getText(212), TextLoader.getText(195), null, AlertType.ERROR, null);
                EditorApp.tryTransition((short) 828, (short) 821);
                break;

            case 822:

                app.canvas.setTitle(TextLoader.getText(108));

                if(app.inPreview && app.autoOpen) {

                    EditorApp.tryTransition(app.layer.overlay.isActive() ? (short) 689 : (short) 679, (short) 822);
                    display.setCurrent(app.canvas);

                } else if(app.inPreview) {

                    EditorApp.tryTransition((short) 665, (short) 822);
                    if(app.layer.modified) EditorApp.menuState = 161;
                    else EditorApp.menuState = 2;
                    display.setCurrent(app.canvas);
                } else EditorApp.tryTransition((short) 646, (short) 822);

                if(EditorApp.currentState != 646)
                    app.layer.refresh();
                break;

            case 823:

                app.menuScreen.mode = 2;
                app.canvas.setTitle(TextLoader.getText(130));

                if(app.collageReady)
                    EditorApp.tryTransition((short) 700, EditorApp.currentState);
                else if(app.firstPicked) {
                    app.firstPicked = false;
                    EditorApp.tryTransition((short) 700, EditorApp.currentState);
                } else
                    EditorApp.tryTransition((short) 158, EditorApp.currentState);

                break;

            case 824:

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.isReadyForInput()) {

                    app.captureDone = false;
                    app.layer.refresh();
                    EditorApp.tryTransition((short) 247, (short) 824);
                }
                break;

            // put the picked file name into the text field
            case 825:

                app.confirmScreen.textField.setText(app.fileBrowser.getSelectedName());
                EditorApp.tryTransition((short) 824, (short) 825);
                break;

            case 826:

                app.showAlert(TextLoader.getText(212), TextLoader.getText(182), app.canvas, AlertType.ERROR, null);
                EditorApp.tryTransition((short) 834, (short) 826);
                break;

            // exit camera capture
            case 827:

                app.closeCamera();
                EditorApp.tryTransition((short) 158, (short) 827);
                break;

            /* FILE BROWSER STATES */

            case 828:

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.isReadyForInput()) {

                    app.fileBrowser.browse(app.currentMode());
                    EditorApp.scheduleTransition((short) 829, (short) 828);
                    app.canvas.removeCommand(app.cmdBack);
                }
                break;

            case 829:

                app.canvas.requestRepaint();
                EditorApp.setTimedState((short) 829, (short) 830, (short) 818, (short) 817);
                break;

            case 830:

                if(((!app.cameraModeTop && !app.audioModeTop && !app.inPreview) || app.fileBrowser.getSelectedCount() != 0) && (!app.inPreview || !app.fileBrowser.currentPath.equals(app.fileBrowser.startPath))) {

                    if(app.cameraModeTop2 && app.cameraModeTop && app.fileBrowser.getCurrentDir().equalsIgnoreCase(app.fileBrowser.basePath + "Frames/")) {

                        app.fileBrowser.refreshList();
                        if(display.getCurrent() != app.canvas)
                            display.setCurrent(app.canvas);

                        if(app.pickedIndex != app.currentIndex)
                            EditorApp.scheduleTransition((short) 831, (short) 830);
                        else EditorApp.tryTransition((short) 832, (short) 830);

                    } else if(app.isLoading()) {

                        app.fileBrowser.refreshList();
                        if(display.getCurrent() != app.canvas)
                            display.setCurrent(app.canvas);

                        if(app.pickedIndex != app.currentIndex)
                            EditorApp.scheduleTransition((short) 831, (short) 830);
                        else EditorApp.tryTransition((short) 832, (short) 830);
                    }

                    else {

                        app.fileBrowser.showList();
                        display.setCurrent(app.fileBrowser.fileList);
                        EditorApp.tryTransition((short) 832, (short) 830);
                    }

                }

                // nothing to pick from
                else EditorApp.tryTransition((short) 926, (short) 830);

                break;

            case 831:

                EditorApp.setTimedState((short) 831, (short) 832, (short) 836, (short) 836);

                if(app.canvas.action != -1 && app.fileBrowser.getSelectedCount() > 0) {

                    if(app.canvas.action == 8) {
                        app.fileBrowser.fileList.setSelectedIndex(app.listIndex, true);
                        EditorApp.tryTransition((short) 836, (short) 831);
                    }

                    else app.handleListInput((short) 832);
                }

                app.canvas.requestRepaint();
                break;

            case 832:

                app.canvas.requestRepaint();

                if(app.canvas.action != -1 && app.fileBrowser.getSelectedCount() > 0)
                    app.handleListInput((short) 832);
                break;

            case 833:

                if(display.getCurrent() != app.canvas) {

                    if(app.fileBrowser.fileList.getTitle() != null)
                        app.currentScreen().setTitle(app.fileBrowser.fileList.getTitle());

                    display.setCurrent(app.canvas);
                }

                if(app.isReadyForInput())
                    EditorApp.tryTransition(app.fileBrowser.getNextState(), (short) 833);
                break;

            case 834:

                app.listIndex = app.currentIndex = 0;
                app.pickedIndex = app.lastIndex = -1;
                EditorApp.scheduleTransition((short) 829, (short) 834);
                break;

            case 835:

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition(app.fileBrowser.getStateFor(app.currentMode()), (short) 835);
                break;

            case 836:

                if(app.isFinished())
                    EditorApp.tryTransition((short) 833, (short) 836);
                break;

            case 837:

                if(app.isFinished())
                    EditorApp.tryTransition((short) 835, (short) 837);
                break;

            case 838:

                if(app.isFinished())
                    EditorApp.tryTransition((short) 830, (short) 838);
                break;

            /* EDIT STATES */

            case 849:

                app.titleFlag = false;
                app.editMode = true;

                app.landscapeOld = app.landscape;
                app.savedCapture = app.captureState();
                app.landscape = true;

                EditorApp.scheduleTransition((short) 850, (short) 849);
                break;

            case 850:

                EditorApp.setTimedState((short) 850, (short) 905, (short) 752, (short) 752);
                break;

            case 851:

                app.exportScreen.showMessage(TextLoader.getText(232), TextLoader.getText(234), (short) 853);
                break;

            case 852:

                if(display.getCurrent() != app.exportScreen.screen)
                    display.setCurrent(app.exportScreen.screen);
                break;

            case 853:

                app.exportScreen.showList(TextLoader.getText(235), app.exportScreen.typeItems, null);
                app.previewReady = false;
                display.setCurrent(app.exportScreen.formScreen);
                EditorApp.tryTransition((short) 854, (short) 853);
                break;

            case 855:

                app.layer.setOverlayMode(false);
                EditorApp.workImage.create(320, 320);
                EditorApp.workImage.fill(-1);

                app.refreshScreen();
                EditorApp.tryTransition((short) 856, (short) 855);
                break;

            case 856:

                app.canvas.setTitle(TextLoader.getText(232));
                app.exportScreen.attach();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 857, (short) 856);
                break;

            case 857:

                app.canvas.requestRepaint();

                app.exportScreen.update();
                break;

            case 858:

                app.exportScreen.pause();
                app.exportScreen.attach();

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                EditorApp.tryTransition((short) 859, (short) 858);
                break;

            case 859:

                app.canvas.requestRepaint();

                if(!app.canvas.processKey() && app.canvas.action != -1) {

                    if(app.canvas.action == 8) {

                        app.exportScreen.pause();
                        EditorApp.tryTransition((short) 860, (short) 859);
                    }

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 860:

                if(app.isReadyForInput()) {

                    app.layer.preparePreview();
                    app.previewReady = true;
                    EditorApp.scheduleTransition((short) 861, (short) 860);
                }
                break;

            case 861:

                app.canvas.requestRepaint();
                EditorApp.setTimedState((short) 861, (short) 856, (short) -1, (short) -1);
                break;

            case 862:

                if(!app.previewReady) {

                    app.alertScreen.showAlert(TextLoader.getText(94), TextLoader.getText(247), app.canvas, AlertType.INFO, null);
                    EditorApp.tryTransition((short) 856, (short) 862);
                } else EditorApp.tryTransition((short) 863, (short) 862);
                break;

            case 863:

                app.canvas.requestRepaint();

                if(app.canvas.action != -1) {

                    app.canvas.removeCommand(app.exportScreen.cmdAccept);
                    EditorApp.tryTransition((short) 856, (short) 863);

                    app.canvas.action = app.canvas.keyCode = -1;
                }
                break;

            case 865:

                app.showAlert(
                        TextLoader.getText(94),
                        new StringBuffer().append(TextLoader.getText(93)).append(" ").append(app.exportPrefix).append(app.exportName).toString(),
                        app.canvas, AlertType.INFO, null);

                EditorApp.tryTransition((short) 866, (short) 865);
                break;

            case 866:

                app.canvas.requestRepaint();
                break;

            case 867:

                if(app.isReadyForInput())
                    EditorApp.scheduleTransition((short) 878, (short) 867);
                break;

            case 868:

                app.exportScreen.prepare();
                EditorApp.tryTransition((short) 869, (short) 868);
                break;

            case 869:

                if(display.getCurrent() != app.exportScreen.screen)
                    display.setCurrent(app.exportScreen.screen);
                break;

            case 873:

                app.exportScreen.showNotice(TextLoader.getText(232), TextLoader.getText(240), null);
                EditorApp.tryTransition((short) 874, (short) 873);
                break;

            // build the export file name from the chosen name and format
            case 875:

                try {

                    app.clearBuffer();

                    if(app.fileBrowser.isRoot())
                        app.exportPrefix = app.appendBuffer(app.fileBrowser.joinPath(app.fileBrowser.startPath));
                    else
                        app.exportPrefix = app.appendBuffer(app.fileBrowser.joinPath(app.fileBrowser.basePath));

                    app.exportName = app.exportScreen.nameField.getString();
                    app.formatIndex = app.exportScreen.formatList.getSelectedIndex();

                    if(app.exportName.equals("") || app.fileBrowser.isValidName(app.exportName)) {

                        app.clearBuffer();
                        app.appendBuffer(app.exportName);
                        app.appendBuffer(".");
                        app.exportName = app.appendBuffer(app.exportScreen.formats[app.formatIndex]);

                        EditorApp.tryTransition((short) 877, (short) 875);
                    }

                    else {

                        app.clearBuffer();
                        app.appendBuffer(app.exportName);
                        app.appendBuffer(".");
                        app.exportName = app.appendBuffer(app.exportScreen.formats[app.formatIndex]);

                        EditorApp.tryTransition((short) 877, (short) 875);
                    }

                } catch(Exception e) {

                    EditorApp.tryTransition((short) 61, (short) 875);
                }

                System.gc();
                break;

            case 876:

                try {

                    app.autoSave = false;

                    app.unsaved = false;
                    app.pendingName = app.exportName;
                    app.pendingPath = null;

                    EditorApp.tryTransition((short) 865, (short) 876);
                } catch(Exception e) {

                    EditorApp.tryTransition((short) 636, state);
                }
                break;

            case 877:

                EditorApp.tryTransition((short) 876, (short) 877);
                break;

            case 878:

                app.canvas.requestRepaint();
                EditorApp.setTimedState((short) 878, (short) 856, (short) -1, (short) -1);
                break;

            case 879:

                app.setDirty(false);
                app.unsaved = false;
                EditorApp.tryTransition((short) 853, (short) 879);
                break;

            case 880:

                app.exportScreen.showNotice(TextLoader.getText(232), TextLoader.getText(240), null);
                EditorApp.tryTransition((short) 881, (short) 880);
                break;

            case 882:

                app.exportScreen.showNotice(TextLoader.getText(232), TextLoader.getText(250), null);
                EditorApp.tryTransition((short) 883, (short) 882);
                break;

            case 884:

                app.exportScreen.setItems(app.menuScreen.mainItems);

                if(display.getCurrent() != app.exportScreen.formScreen)
                    display.setCurrent(app.exportScreen.formScreen);
                EditorApp.tryTransition((short) 885, (short) 884);
                break;

            case 886:

                if(display.getCurrent() != app.canvas)
                    display.setCurrent(app.canvas);

                if(app.isReadyForInput()) {

                    EditorApp.scheduleTransition((short) 888, (short) 886);
                    app.exportScreen.pause();
                }
                break;

            case 887:

                if(app.isReadyForInput()) {

                    app.exportScreen.pause();
                    EditorApp.scheduleTransition((short) 889, (short) 887);
                }
                break;

            case 888:

                app.canvas.requestRepaint();
                EditorApp.setTimedState((short) 888, (short) 856, (short) 856, (short) 856);
                break;

            case 889:

                app.canvas.requestRepaint();
                EditorApp.setTimedState((short) 889, (short) 856, (short) 856, (short) 856);
                break;

            case 900:

                app.menuScreen.setBody(TextLoader.getText(248), app.menuScreen.exportItems);
                app.menuScreen.addCommand(app.menuScreen.cmdSelect);
                app.menuScreen.addCommand(app.menuScreen.cmdInfo);

                if(display.getCurrent() != app.menuScreen)
                    display.setCurrent(app.menuScreen);

                EditorApp.tryTransition((short) 901, (short) 900);
                break;

            case 901:

                if(display.getCurrent() != app.menuScreen)
                    display.setCurrent(app.menuScreen);
                break;

            case 902:

                app.showConfirm(TextLoader.getText(40), TextLoader.getText(249), null);
                EditorApp.tryTransition((short) 903, (short) 902);
                break;

            case 904:

                try {

                    app.fileBrowser.writeFile();
                    app.recorder.deleteTemp(false);
                } catch(Exception e) {

                    app.recorder.deleteTemp(true);
                    EditorApp.tryTransition((short) 918, (short) 904);
                }

                app.canvas.setCommandListener(app);
                EditorApp.tryTransition((short) 900, (short) 904);
                break;

            // intro screen of the chosen mode
            case 905:

                app.resetTimer();
                app.alertScreen.setString(null);

                if(app.cameraMode) {

                    app.alertScreen.setTitle(TextLoader.getText(108));
                    app.alertScreen.loadCameraIcon();
                    app.alertScreen.setImage(app.alertScreen.cameraIcon);
                    app.alertScreen.setString(TextLoader.getText(252));
                } else if(app.audioMode) {

                    app.alertScreen.setTitle(TextLoader.getText(130));
                    app.alertScreen.loadCollageIcon();
                    app.alertScreen.setImage(app.alertScreen.collageIcon);
                    app.alertScreen.setString(TextLoader.getText(255));
                } else if(app.editMode) {

                    app.alertScreen.setTitle(TextLoader.getText(232));
                    app.alertScreen.loadEditorIcon();
                    app.alertScreen.setImage(app.alertScreen.editorIcon);
                    app.alertScreen.setString(TextLoader.getText(258));
                }

                app.alertScreen.clearCommands();
                app.alertScreen.addCommand(app.alertScreen.cmdContinue);
                EditorApp.scheduleTransition((short) 906, (short) 905);
                app.canvas.keyCode = app.canvas.action = -1;
                display.setCurrent(app.alertScreen);
                break;

            case 906:

                if(app.cameraMode) {
                    EditorApp.setTimedState((short) 906, (short) 644, (short) 644, (short) 644);
                    break;
                }

                if(app.audioMode) {
                    EditorApp.setTimedState((short) 906, (short) 698, (short) 698, (short) 698);
                    break;
                }

                EditorApp.setTimedState((short) 906, (short) 851, (short) 851, (short) 851);
                break;

            case 907:

                EditorApp.setTimedState((short) 907, (short) 666, (short) -1, (short) 270);
                app.canvas.requestRepaint();
                break;

            case 911:

                if(EditorApp.introOffset < EditorApp.displaySize / 2) {
                    app.canvas.requestRepaint();
                    break;
                }

                EditorApp.tryTransition(EditorApp.delayedState, (short) 911);
                break;

            // open the mode chosen in the main menu
            case 912:

                switch(app.menuScreen.mode) {

                    case 0:
                        EditorApp.tryTransition((short) 828, (short) 912);
                        break;

                    case 1:
                        EditorApp.tryTransition((short) 643, (short) 912);
                        break;

                    case 2:
                        EditorApp.tryTransition((short) 697, (short) 912);
                        break;

                    case 3:
                        EditorApp.tryTransition((short) 849, (short) 912);
                        break;

                    case 4:
                        EditorApp.tryTransition((short) 648, (short) 912);
                        break;

                    case 5:
                        EditorApp.tryTransition((short) 344, (short) 912);
                        break;

                    case 7:
                        EditorApp.tryTransition((short) 693, (short) 912);
                        break;

                    case 8:
                        EditorApp.tryTransition((short) 634, (short) 912);
                        break;

                    default:
                        break;
                }
                break;

            case 913:

                app.unsaved = true;
                app.setDirty(true);
                app.layer.modified = false;
                app.layer.overlay.modified = false;
                app.layer.clearSelection();

                if(app.audioMode) {
                    app.layer.refresh();
                    app.canvas.removeCommand(app.cmdAbort);
                }

                if(app.editMode)
                    app.exportScreen.pause();

                EditorApp.tryTransition((short) 38, (short) 913);
                break;

            case 914:

                app.showAlert(TextLoader.getText(94), TextLoader.getText(184), null, AlertType.ERROR, null);
                app.recorder.progressBase = 0;
                EditorApp.loadStage = 0;
                app.recorder.close();
                app.recorder.updateStatus();
                app.recorder.playOffset = app.recorder.playPosition = 0;
                app.resetTimer();
                EditorApp.tryTransition((short) 774, (short) 914);
                break;

            case 915:

                app.layer.setSize((short) EditorApp.workImage.getWidth(), (short) EditorApp.workImage.getHeight());
                app.layer.buffer.getPainter().drawBuffer(EditorApp.workImage, EditorApp.workImage.getWidth(), EditorApp.workImage.getHeight());
                EditorApp.scheduleTransition((short) 917, (short) 915);
                break;

            case 916:

                app.showAlert(TextLoader.getText(94), TextLoader.getText(265), null, AlertType.ERROR, null);
                EditorApp.tryTransition(app.cameraCapture.getStateCode(), (short) 916);
                app.cameraCapture = null;
                break;

            case 917:

                EditorApp.setTimedState((short) 917, (short) 913, (short) -1, (short) -1);
                app.canvas.requestRepaint();
                break;

            case 918:

                app.showAlert(TextLoader.getText(212), TextLoader.getText(184), null, AlertType.ERROR, null);
                EditorApp.tryTransition((short) 38, (short) 918);
                break;

            // store the captured picture
            case 919:

                app.capturePath = app.cameraCapture.savePicture("camera.jpg");

                if(app.capturePath != null)
                    EditorApp.tryTransition((short) 655, (short) 919);
                else
                    EditorApp.tryTransition((short) 792, (short) 919);

                app.cameraCapture = null;
                break;

            case 920:

                if(app.isReadyForInput())
                    EditorApp.tryTransition(EditorApp.menuState, (short) 920);
                break;

            case 921:

                EditorApp.setTimedState((short) 921, (short) 922, (short) 922, (short) 923);
                app.canvas.requestRepaint();
                break;

            case 922:

                if(app.layer.isRendered() && EditorApp.pendingState == 171) {
                    app.canvas.removeCommand(app.cmdAbort);
                    EditorApp.tryTransition((short) 38, (short) 922);
                    break;
                }

                EditorApp.tryTransition(EditorApp.pendingState, (short) 922);
                break;

            case 923:

                EditorApp.tryTransition((short) 72, (short) 923);
                break;

            case 924:

                if(app.cameraMode)
                    app.unsaved = false;
                else
                    app.unsaved = true;

                app.orientation = -1;
                app.layer.clearSelection();
                app.removeSelectCommands();

                if(app.layer.hasChanges()) {
                    app.canvas.removeCommand(app.cmdClear);
                    app.canvas.addCommand(app.cmdDone);
                    EditorApp.menuState = 161;
                }

                EditorApp.tryTransition(app.cameraMode ? (short) 672 : (short) 614, (short) 924);
                break;

            case 925:

                EditorApp.tryTransition((short) 2, (short) 925);
                break;

            case 926:

                app.alertScreen.showAlert(TextLoader.getText(212), TextLoader.getText(273), app.menuScreen, AlertType.ERROR, null);

                if(!app.cameraModeTop && !app.audioModeTop) {
                    EditorApp.tryTransition((short) 822, (short) 926);
                    break;
                }

                app.cameraModeTop = app.audioModeTop = app.audioModeTop2 = app.cameraModeTop2 = false;
                EditorApp.tryTransition((short) 696, (short) 926);
                break;

            case 927:

                if(app.isFinished())
                    EditorApp.tryTransition((short) 825, (short) 927);
                break;

            default:

                break;
        }
        return (short)duration;
    }
}
