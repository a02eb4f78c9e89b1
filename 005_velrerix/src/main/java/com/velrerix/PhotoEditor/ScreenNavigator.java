/*
 * Drives the photo editor's screens as a numbered state machine. Each processState call reads
 * EditorApp.currentState and runs that state's single step on the shared EditorApp controller,
 * usually handing off to the next state through EditorApp.changeState, scheduleTransition or
 * setAppState. A step can switch the current Displayable between the canvas, menus, options form
 * and text box. It can also add or remove soft-key commands, or run edits, loads and saves on the
 * controller's editor canvas and file browser. Many flows span several states, for example one
 * state prepares a form, the next shows it and a third holds it. A single instance is kept through
 * getInstance, which also fixes the controller the handlers use.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ScreenNavigator
{
  /**
   * Single instance, created lazily. It stays null until the first getInstance call, and
   * isInstanceCreated reports exactly that.
   */
  private static ScreenNavigator instance = null;
  /**
   * Shared application object that the state handlers read and change. It is static and is
   * assigned only inside getInstance, so getInstance has to run before processState is first
   * called.
   */
  private static EditorApp controller;
  /**
   * Display of EditorApp.midlet, fetched once in the constructor and used to test and switch the
   * current screen.
   */
  Display display = null;

  /**
   * Returns the single navigator and creates it on the first call. The application argument is
   * stored only on that first call; later calls ignore it and return the existing instance.
   * Because the method is synchronized, two threads racing on the first call still produce one
   * instance.
   */
  public static synchronized ScreenNavigator getInstance(EditorApp application)
  {
    if (instance == null)
    {
      instance = new ScreenNavigator();
      controller = application;
    }

    return instance;
  }

  /**
   * Lets callers check for an existing navigator without creating one or supplying an application.
   */
  public static boolean isInstanceCreated()
  {
    if (instance == null)
      return false;

    return true;
  }

  /**
   * Only reads EditorApp.midlet, so the midlet must be set before construction; the controller is
   * assigned by getInstance, not here.
   */
  public ScreenNavigator()
  {
    // set the display
    display = Display.getDisplay(EditorApp.midlet);
  }

  // runs the handler of the current state; some states replace the returned value with 250
  public short processState(short state, int duration)
    throws Exception
  {
    // The case is chosen by EditorApp.currentState, not by the state argument. Only the 61/301/302
    // handler reads state, to pick its message, so callers pass the same value. Exceptions not
    // caught inside a case propagate to the caller, for example a NumberFormatException from the
    // 445 size fields.
    switch (EditorApp.currentState)
    {
    // Editor view. Input is handled only when processKey returns false and an action is pending.
    // For action 8 with an active layer, 507 is used when the text layout has no text and 497 when
    // it has. Without a layer, plain mode starts a selection or refreshes an existing one.
    // Bluebox, morph and collage modes first divert to 410 when modified is set.
    case 2:
    {
      controller.canvas.requestRepaint();

      if (!controller.canvas.processKey() && controller.canvas.action != -1)
      {
        if (controller.canvas.action == 8)
        {
          if (controller.editorCanvas.layer.isActive())
          {
            if (!controller.editorCanvas.textLayout.hasText())
              EditorApp.changeState((short) 507, (short) 2);
            else
              EditorApp.changeState((short) 497, (short) 2);
          }
          else
            if (!controller.blueboxMode && !controller.morphMode && !controller.collageMode)
          {
            if (!controller.editorCanvas.hasSelection())
              controller.editorCanvas.beginSelection(false);
            else
              controller.editorCanvas.refreshView();
          }
          else
            if (controller.modified)
            EditorApp.changeState((short) 410, (short) 2);
          else
            if (!controller.editorCanvas.hasSelection())
            controller.editorCanvas.beginSelection(false);
          else
            controller.editorCanvas.refreshView();
        }
        else
          if ((controller.canvas.action != 1) && 
            (controller.canvas.action != 6) && 
            (controller.canvas.action != 5) && 
            (controller.canvas.action != 2))
        {
          // Any action other than 8, 1, 2, 5 or 6 switches off an active text layer and swaps the
          // skip command back to back, then refreshes the view. Those four actions fall through
          // with no effect here.
          if (controller.editorCanvas.layer.isActive())
          {
            controller.editorCanvas.layer.setActive(false);
            controller.canvas
              .removeCommand(controller.skipCommand);
            controller.canvas.addCommand(controller.backCommand);
          }

          controller.editorCanvas.refreshView();
        }

        // Resetting keyCode and action to -1 marks the input as consumed, because the handlers act
        // only while action is not -1.
        controller.canvas.keyCode = -1;
        controller.canvas.action = -1;
      }

      break;
    }
    // Back handling. With no active text layer the target depends on mode. In plain mode, unsaved
    // edits set pendingCancel and go to 212; otherwise a busy controller goes to 648 and an idle
    // one to 828. Bluebox goes to 920, and morph goes to 751.
    case 4:
    {
      if (!controller.editorCanvas.layer.isActive())
      {
        if (!controller.blueboxMode && !controller.morphMode)
        {
          if (controller.editedFlag)
          {
            // pendingCancel is read again by state 438, so after a save the interrupted back
            // action resumes at 648 or 828.
            controller.pendingCancel = true;
            EditorApp.changeState((short) 212, (short) 4);
            break;
          }

          if (controller.isBusy())
          {
            EditorApp.changeState((short) 648, (short) 4);
            break;
          }

          EditorApp.changeState((short) 828, (short) 4);
          break;
        }

        if (controller.blueboxMode)
        {
          EditorApp.changeState((short) 920, (short) 4);
          break;
        }

        EditorApp.changeState((short) 751, (short) 4);
        break;
      }

      // Every path above breaks, so execution reaches here only with an active layer. The layer is
      // switched off and the back command restored before returning to 2.
      if (controller.editorCanvas.layer.isActive())
      {
        controller.editorCanvas.layer.setActive(false);
        controller.canvas
          .removeCommand(controller.skipCommand);
        controller.canvas.addCommand(controller.backCommand);
      }

      EditorApp.changeState((short) 2, (short) 4);
      break;
    }
    // View shared by states 5 and 42, entered after text is set (75), sized, coloured or
    // font-sized (83, 84, 104). The canvas is made current and titled only when another screen is
    // showing. Bluebox takes priority over morph, morph over collage, and otherwise the file name
    // is used.
    case 5:
    case 42:
    {
      controller.canvas.requestRepaint();

      if (display.getCurrent() != controller.canvas)
      {
        display.setCurrent(controller.canvas);

        if (controller.blueboxMode)
          // set the title
          controller.canvas.setTitle(TextLoader.getText(108));
        else
          if (controller.morphMode)
          // set the title
          controller.canvas.setTitle(TextLoader.getText(130));
        else
          if (controller.collageMode)
          controller.canvas.setTitle(TextLoader.getText(232));
        else
          controller.canvas.setTitle(controller.fileName);
      }

      // Action 8 with a real keyCode confirms through 85, and any other pending action cancels
      // through 86. Each target is tried from 5 first; the call from 42 runs only when that first
      // call returns false.
      if (!controller.canvas.processKey())
      {
        if (controller.canvas.action == 8 && controller.canvas.keyCode != -1)
        {
          if (!EditorApp.changeState((short) 85, (short) 5))
            EditorApp.changeState((short) 85, (short) 42);
        }
        else
          if (controller.canvas.action != -1 && !EditorApp.changeState((short) 86, (short) 5))
          EditorApp.changeState((short) 86, (short) 42);

        controller.canvas.keyCode = -1;
        controller.canvas.action = -1;
      }

      break;
    }
    // States 6, 8, 9, 10, 15, 16, 33, 60 and 188 only keep their screen current and make no
    // transition themselves.
    case 6:
    {
      if (display.getCurrent() != controller.mainMenu)
        display.setCurrent(controller.mainMenu);
      break;
    }
    // Selection view. The first action 8 starts a selection, passing true where state 2 passes
    // false. A later 8, once a selection exists, applies the level gauge value as zoom and goes to
    // 174. From there 174 names 501, which schedules 164, which names 187, which moves to 96 and
    // back to 7.
    case 7:
    {
      controller.canvas.requestRepaint();

      if (!controller.canvas.processKey())
      {
        if (controller.canvas.action == 8)
        {
          if (!controller.editorCanvas.hasSelection())
            controller.editorCanvas.beginSelection(true);
          else
          {
            // The gauge's integer value is widened to float for setZoom.
            controller.editorCanvas.setZoom((float) controller.optionsForm.levelGauge.getValue());
            EditorApp.changeState((short) 174, (short) 7);
          }
        }

        controller.canvas.keyCode = -1;
        controller.canvas.action = -1;
      }

      break;
    }
    case 8:
    {
      if (display.getCurrent() != controller.mainMenu)
        display.setCurrent(controller.mainMenu);
      break;
    }
    case 9:
    {
      if (display.getCurrent() != controller.optionsForm)
        display.setCurrent(controller.optionsForm);
      break;
    }
    case 10:
    {
      if (display.getCurrent() != controller.optionsForm)
        display.setCurrent(controller.optionsForm);
      break;
    }
    case 15:
    {
      if (display.getCurrent() != controller.optionsForm)
        display.setCurrent(controller.optionsForm);
      break;
    }
    case 16:
    {
      if (display.getCurrent() != controller.optionsForm)
        display.setCurrent(controller.optionsForm);
      break;
    }
    case 33:
    {
      if (display.getCurrent() != controller.secondMenu)
        display.setCurrent(controller.secondMenu);
      break;
    }
    // Return to the editor. It retitles the canvas with the same priority as state 5 and clears
    // six pending flags (open, resize, edit and exit after save, plus the two text flags), so 438
    // will not act on a request left from an earlier flow. It then rebuilds the commands for the
    // current mode and always moves to 2 with input cleared.
    case 38:
    {
      if (controller.blueboxMode)
        // set the title
        controller.canvas.setTitle(TextLoader.getText(108));
      else
        if (controller.morphMode)
        // set the title
        controller.canvas.setTitle(TextLoader.getText(130));
      else
        if (controller.collageMode)
        controller.canvas.setTitle(TextLoader.getText(232));
      else
        controller.canvas.setTitle(controller.fileName);

      controller.openAfterSave = false;
      controller.resizeAfterSave = false;
      controller.textReplaced = false;
      controller.textChanged = false;
      controller.editAfterSave = false;
      controller.exitAfterSave = false;

      // Collage mode runs this block and also the else branch below, because that branch covers
      // every non-plain mode; for collage only the inner !collageMode block is skipped.
      if (controller.collageMode)
      {
        controller.collageScreen.removeCanvasCommands();
        controller.addCommonCommands();
        controller.collageScreen.updateCommands();
      }

      if (!controller.blueboxMode && !controller.morphMode && !controller.collageMode)
      {
        controller.addCommonCommands();
        controller.addToolCommands();
        controller.addEditorCommands();
      }
      else
      {
        if (!controller.collageMode)
        {
          controller.removeBlueboxCommands();
          controller.removeDialogCommands();
          controller.addCommonCommands();
          controller.addResultCommands();
        }

        // fontSizeCommand is offered in morph mode only when canDelete returns true.
        if (controller.morphMode && controller.canDelete())
          controller.canvas.addCommand(controller.fontSizeCommand);

        // skipCommand follows editorCanvas.saved: it is added when saved is true and removed
        // otherwise.
        if (controller.editorCanvas.saved)
          controller.canvas.addCommand(controller.skipCommand);
        else
          controller.canvas.removeCommand(controller.skipCommand);

        // Non-plain modes record 2 as the last state and 751 as the pending one, the same 751 that
        // state 4 uses for back in morph mode.
        EditorApp.lastState = 2;
        EditorApp.pendingState = 751;
      }

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      controller.canvas.keyCode = -1;
      controller.canvas.action = -1;
      EditorApp.changeState((short) 2, (short) 38);
      break;
    }
    // Text box sizing. Actions 5 and 2 grow and shrink the width by one, actions 6 and 1 grow and
    // shrink the height, and action 8 confirms through 83.
    case 40:
    {
      controller.canvas.requestRepaint();

      // With no pending action only the repaint happens.
      if (controller.canvas.action == -1)
        break;

      if (controller.canvas.action == 5)
        controller.editorCanvas.textLayout.adjustWidth((short) 1);
      else
        if (controller.canvas.action == 2)
        controller.editorCanvas.textLayout.adjustWidth((short) -1);
      else
        if (controller.canvas.action == 1)
        controller.editorCanvas.textLayout.adjustHeight((short) -1);
      else
        if (controller.canvas.action == 6)
        controller.editorCanvas.textLayout.adjustHeight((short) 1);
      else
        if (controller.canvas.action == 8)
        EditorApp.changeState((short) 83, (short) 40);
      break;
    }
    // Colour choice. Actions 5 and 6 step to the next colour and 2 and 1 to the previous. Action 8
    // confirms through 84, and any other pending action cancels through 86.
    case 41:
    {
      controller.canvas.requestRepaint();

      if (controller.canvas.action == 5 || controller.canvas.action == 6)
        controller.editorCanvas.textLayout.nextColor();
      else
        if (controller.canvas.action == 2 || controller.canvas.action == 1)
        controller.editorCanvas.textLayout.prevColor();
      else
        if (controller.canvas.action == 8)
        EditorApp.changeState((short) 84, (short) 41);
      else
        if (controller.canvas.action != -1)
        EditorApp.changeState((short) 86, (short) 41);

      controller.canvas.keyCode = -1;
      controller.canvas.action = -1;
      break;
    }
    // Image load dispatch, which raises duration to 250. Frame, icon and clip-art modes are
    // checked in that order and hand off to 639, 185 or 184 with the canvas shown, so only the
    // first set flag counts. Otherwise the busy flag is cleared and the recorder and memo file are
    // pointed at the image. The image is then either deferred to 685 for multi-select or loaded at
    // targetWidth by targetHeight.
    case 55:
    {
      duration = 250;
      controller.canvas.requestRepaint();

      if (controller.frameMode)
      {
        EditorApp.changeState((short) 639, (short) 55);
        if (display.getCurrent() != controller.canvas)
          display.setCurrent(controller.canvas);
        break;
      }

      if (controller.iconMode)
      {
        EditorApp.changeState((short) 185, (short) 55);
        if (display.getCurrent() != controller.canvas)
          display.setCurrent(controller.canvas);
        break;
      }

      if (controller.clipArtMode)
      {
        EditorApp.changeState((short) 184, (short) 55);
        if (display.getCurrent() != controller.canvas)
          display.setCurrent(controller.canvas);
        break;
      }

      if (controller.isBusy())
        controller.setBusy(false);

      controller.recorder
        .setDisplayName("file:///" + controller.imagePath);

      // Memo linking happens only in plain mode.
      if (!controller.collageMode && !controller.blueboxMode
        && !controller.morphMode)
        controller.fileBrowser
          .linkMemoFile(controller.fileName);

      // add normal commands
      controller.addCommonCommands();

      // With multiSelect set, the load is replaced by a scheduled transition to 685.
      if (controller.multiSelect)
      {
        EditorApp.scheduleTransition((short) 685, (short) 55);
        break;
      }

      controller.loadSelectedImage(controller.imagePath,
        controller.targetWidth,
        controller.targetHeight);
      break;
    }
    // Start of the save-as flow. A timed warning appears only when showWarning is set, and the
    // flow then always goes to 57.
    case 56:
    {
      controller.canvas.requestRepaint();
      if (controller.showWarning)
        controller.popupAlert.showTimed(TextLoader
          .getText(45), TextLoader
          .getText(92), null,
          AlertType.WARNING, null);

      EditorApp.changeState((short) 57, (short) 56);
      break;
    }
    // Pre-fills the save form. The path shown starts at efs-pictures/ in the pictures folder, or
    // at fs/ in the current URL. The name field gets fileName without its last extension:
    // photo.jpg becomes photo, a.b.png becomes a.b, and a name with no dot is used whole.
    case 57:
    {
      try
      {
        if (controller.fileBrowser.hasEfsRootFlag())
        {
          controller
            .optionsForm.pathItem
            .setText(controller.fileBrowser.efsPicturesDir.substring(controller.fileBrowser.efsPicturesDir.indexOf("efs-pictures/")));
        }
        else
        {
          controller
            .optionsForm.pathItem
            .setText(controller.fileBrowser.getCurrentUrl()
              .substring(controller.fileBrowser.getCurrentUrl()
                .indexOf("fs/")));
        }

        if (controller.fileName.lastIndexOf('.') == -1)
        {
          controller.optionsForm.fileNameField
            .setString(controller.fileName);
        }
        else
          controller.optionsForm.fileNameField.setString(controller.fileName.substring(0, controller.fileName.lastIndexOf('.')));
      }
      catch (Exception dummy)
      {
      }

      // If a marker is missing, indexOf gives -1 and substring(-1) throws, as does a null
      // fileName. The empty catch then leaves the fields as they were, and the flow still reaches
      // 247.
      EditorApp.changeState((short) 247, (short) 57);
      break;
    }
    case 60:
    {
      if (display.getCurrent() != controller.optionsForm)
        display.setCurrent(controller.optionsForm);
      break;
    }
    // Name and folder errors share this handler. The state argument picks text 182 for 301, 191
    // for 302 and 246 for 61 or any other value. Routing in 291 sends an unwritable pictures
    // folder to 301, a path over 60 characters to 302, and an empty or invalid name to 61.
    case 61:
    case 301:
    case 302:
    {
      if (state == 301)
        controller.showAlert(TextLoader
          .getText(45),
          TextLoader.getText(182), null,
          AlertType.ERROR, null);
      else
      {
        if (state == 302)
          controller.showAlert(TextLoader
            .getText(45),
            TextLoader.getText(191),
            null, AlertType.ERROR, null);
        else
          controller.showAlert(TextLoader
            .getText(45),
            TextLoader.getText(246),
            null, AlertType.ERROR, null);
      }

      // Passing currentState as the source lets one call leave whichever of the three states is
      // active and reopen the name form through 247.
      EditorApp.changeState((short) 247, 
          EditorApp.currentState);
      break;
    }
    // Save finished. Bluebox mode clears its edited flag, the recorder is deactivated, and an info
    // alert shows text 93 followed by the new file name. 438 then chooses where to go.
    case 62:
    {
      if (controller.blueboxMode)
        controller.editedFlag = false;

      controller.recorder.setActive(false);

      controller.showAlert(TextLoader
        .getText(94), TextLoader
        .getText(93)
        + " "
        + controller.newFileName, null, AlertType.INFO,
        null);

      EditorApp.changeState((short) 438, (short) 62);
      break;
    }
    // Writes the image. The format code comes from the extension: .jpg gives 1, .png gives 2, and
    // any other ending also gives 1, so beach.png gives 2 and beach.gif gives 1. The canvas buffer
    // is painted into a new image of the canvas width and height, which is saved under saveDir
    // plus newFileName.
    case 63:
    {
      try
      {
        int format;
        if (controller.newFileName.endsWith(".jpg"))
          format = 1;
        else
          if (controller.newFileName.endsWith(".png"))
          format = 2;
        else
          format = 1;

        controller.showWarning = false;
        controller.savedImage = Image.createImage(controller.editorCanvas.width, controller.editorCanvas.height);
        controller.editorCanvas.buffer.getGraphics().paint(controller.savedImage.getGraphics(), 0, 0, 20);

        // write the file to disk
        controller.fileBrowser.saveImage(controller.savedImage,
          controller.saveDir + controller.newFileName, format);
        // editedFlag is cleared only after saveImage returns, so a failing save leaves the image
        // marked edited and goes to 636 instead.
        controller.editedFlag = false;

        // The written file is reopened to refresh fileInfo and the recorder name; fileInfo is
        // replaced only if the file exists.
        FileConnection connection = (FileConnection) Connector.open("file:///"
          + controller.saveDir + controller.newFileName);
        System.out.println("tmpFileConnection " + connection.getURL());

        if (connection.exists())
          controller.fileInfo = controller.fileBrowser.describeFile(connection);

        controller.recorder.setDisplayName("file:///" + controller.saveDir + controller.newFileName);
        connection.close();

        // From here on the saved name is the current one: fileName, the memo link and the canvas
        // title all switch to newFileName before 62 runs.
        controller.fileName = controller.newFileName;
        controller.fileBrowser.linkMemoFile(controller.fileName);
        controller.canvas.setTitle(controller.newFileName);
        EditorApp.changeState((short) 62, (short) 63);
      }
      catch (Exception e)
      {
        // Any exception in the save sequence ends at 636, including one from Image.createImage,
        // saveImage or Connector.open.
        EditorApp.changeState((short) 636, EditorApp.currentState);
      }
      break;
    }
    // Progress states for effects. The target is 754 when the text layout is cached, otherwise 680
    // in bluebox mode, otherwise 631. It is passed as both the second and fourth setAppState
    // argument, with -1 in the third.
    case 65:
    case 66:
    case 67:
    case 207:
    case 225:
    {
      EditorApp.setAppState(EditorApp.currentState,
        controller.editorCanvas.textLayout.cached ? (short) 754 : controller.blueboxMode ? (short) 680 : (short) 631,
        (short) -1,
        controller.editorCanvas.textLayout.cached ? (short) 754 : controller.blueboxMode ? (short) 680 : (short) 631);
      controller.canvas.requestRepaint();
      break;
    }
    // Waits until consumeRepaint returns true, then 69 moves to 175 and 68 to 176. States 440 and
    // 441 lead into these two.
    case 68:
    case 69:
    {
      controller.canvas.requestRepaint();
      if (controller.consumeRepaint())
        EditorApp.changeState(EditorApp.currentState == 69 ? (short) 175 : (short) 176,
          EditorApp.currentState);
      break;
    }
    // Full-screen preview. Commands are removed and full-screen mode set before finishEdit runs
    // with the current mode, and then 513 waits for a key.
    case 70:
    {
      controller.removeEditCommands();
      controller.canvas.removeCommand(controller.skipCommand);
      controller.canvas.setFullScreenMode(true);
      controller.editorCanvas.finishEdit(controller.editorCanvas.getMode(), controller.editorCanvas.isLandscape());
      EditorApp.changeState((short) 513, (short) 70);
      break;
    }
    // State 71 finishes the edit with mode 0 and 73 with mode 2. Both leave applyCommand as the
    // way forward and wait in 171.
    case 71:
    case 73:
    {
      controller.removeEditCommands();
      controller.canvas
        .removeCommand(controller.skipCommand);
      controller.canvas.addCommand(controller.applyCommand);
      controller.editorCanvas.finishEdit(EditorApp.currentState == 71 ? (byte) 0 : (byte) 2,
        controller.editorCanvas.isLandscape());

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      EditorApp.changeState((short) 171, EditorApp.currentState);
      break;
    }
    // Leaves full screen, drops applyCommand, finishes the edit with mode 1 and returns to the
    // editor through 38.
    case 72:
    {
      controller.canvas.setFullScreenMode(false);
      controller.canvas.removeCommand(controller.applyCommand);
      controller.editorCanvas.finishEdit((byte) 1, controller.editorCanvas.isLandscape());
      EditorApp.changeState((short) 38, (short) 72);
      break;
    }
    // Sets up the text entry box. Old commands are removed, helpTextCommand is added only when
    // textChanged is set, and then accept and cancel are added. 412 shows the box and 77 keeps it
    // current.
    case 74:
    {
      controller.removeTextBoxCommands();

      if (controller.textChanged)
        controller.textBox.addCommand(controller.helpTextCommand);

      controller.textBox.setTitle(TextLoader.getText(25));
      controller.textBox.addCommand(controller.acceptCommand);
      controller.textBox.addCommand(controller.cancelCommand);

      // When textReplaced is set, the box is rewritten with its own current content.
      if (controller.textReplaced)
        controller.textBox.setString(controller.textBox.getString());

      EditorApp.changeState((short) 412, (short) 74);
      break;
    }
    // Reads the entry into textChars. Fewer than one character cancels through 86. Otherwise the
    // text and its count go to the layout, but only if the move to 5 succeeds.
    case 75:
    {
      int chars = controller.textBox.getChars(controller.textChars);

      if (chars < 1)
      {
        EditorApp.changeState((short) 86, (short) 75);
        break;
      }

      if (EditorApp.changeState((short) 5, (short) 75))
      {
        controller.editorCanvas.textLayout.setText(controller.textChars, (short) chars);

        if (!controller.blueboxMode && !controller.morphMode)
          controller.removeEditCommands();
        else
        {
          controller.removeBlueboxCommands();
          controller.removeDialogCommands();
        }

        controller.addBrowserCommands();
      }
      break;
    }
    case 77:
    {
      if (display.getCurrent() != controller.textBox)
        display.setCurrent(controller.textBox);
      break;
    }
    // Inserts a timestamp and sets textReplaced first so 74 rewrites the box. If the text has
    // already changed, the stamp goes in at the caret unless stamp plus current text reaches 200
    // characters; for example 19 + 181 = 200 shows the error alert and inserts nothing. If the
    // text has not changed, the stamp replaces the whole content.
    case 78:
    {
      try
      {
        controller.textReplaced = true;
        controller.timestampChars = controller.getTimestamp().toCharArray();

        if (controller.textChanged)
        {
          if (controller.timestampChars.length + controller.textBox.size() >= 200)
          {
            controller.textBox.getCaretPosition();
            controller.showAlert(TextLoader
              .getText(45), TextLoader
              .getText(191), null,
              AlertType.ERROR, null);
          }
          else
            controller.textBox.insert(controller.timestampChars, 0,
              controller.timestampChars.length, controller.textBox.getCaretPosition());
        }
        else
          controller.textBox.setChars(controller.timestampChars, 0, controller.timestampChars.length);

        EditorApp.changeState((short) 74, (short) 78);
      }
      catch (Exception e)
      {
      }
      // An exception anywhere above skips the move to 74, so the state stays at 78.
      break;
    }
    // State 80 opens sizing (40) and 79 opens colour choice (41). When the move succeeds, the
    // dialog commands are replaced by accept and back.
    case 79:
    case 80:
    {
      if (EditorApp.changeState(EditorApp.currentState == 80 ? (short) 40 : (short) 41,
        EditorApp.currentState))
      {
        controller.removeDialogCommands();
        controller.canvas.addCommand(controller.acceptCommand);
        controller.canvas.addCommand(controller.backCommand);
      }
      break;
    }
    // After consumeRepaint, the float cell sizes set by 445 are truncated through int to short and
    // applied as the base size. Then 498 schedules 135.
    case 82:
    {
      controller.canvas.requestRepaint();
      if (controller.consumeRepaint())
      {
        controller.editorCanvas.applyBaseSize(
          (short) (int) controller.cellWidth, (short) (int) controller.cellHeight,
          false);
        EditorApp.changeState((short) 498, (short) 82);
      }
      break;
    }
    // Confirm from sizing (83) or colour (84). Both try a move to 5, the 84 source first. If
    // neither call succeeds nothing more happens; otherwise accept is removed and browser commands
    // are added.
    case 83:
    case 84:
    {
      if (!EditorApp.changeState((short) 5, (short) 84) && !EditorApp.changeState((short) 5, (short) 83))
        break;

      controller.canvas.removeCommand(controller.acceptCommand);
      controller.addBrowserCommands();
      break;
    }
    // Confirms placement. Canvas commands are removed, then 507 schedules 446, which names 38.
    case 85:
    {
      controller.removeCanvasCommands();
      EditorApp.changeState((short) 507, (short) 85);
      break;
    }
    // Cancels placement. The layout is reset, any active layer is switched off, and dialog and
    // canvas commands are removed before returning to 38.
    case 86:
    {
      controller.editorCanvas.textLayout.reset();

      if (controller.editorCanvas.layer.isActive())
        controller.editorCanvas.layer.setActive(false);

      controller.removeDialogCommands();
      controller.removeCanvasCommands();
      EditorApp.changeState((short) 38, (short) 86);
      break;
    }
    // Font size picker. After the move to 413 the second menu lists sizes, 413 shows it and hands
    // over to 33, and 104 applies the chosen index.
    case 87:
    {
      if (EditorApp.changeState((short) 413, (short) 87))
        controller.secondMenu.showFontSizes();
      break;
    }
    // Paste. State 93 pastes with true and marks the image edited; 91 pastes with false and leaves
    // editedFlag as it was. Bluebox mode clears editedFlag afterwards, so there it ends false in
    // both states.
    case 91:
    case 93:
    {
      if (EditorApp.currentState != 91)
        controller.editedFlag = true;

      controller.editorCanvas.pasteSelection(EditorApp.currentState == 93);

      if (controller.blueboxMode)
        controller.editedFlag = false;

      controller.showAlert(TextLoader
        .getText(94), TextLoader
        .getText(48), null, AlertType.INFO,
        null);

      EditorApp.changeState((short) 38, EditorApp.currentState);
      break;
    }
    // Restores the canvas and marks it edited only when a layer is active. It then returns to 2
    // with editor commands and the canvas shown.
    case 92:
    {
      controller.editorCanvas.restore();

      if (controller.editorCanvas.layer.isActive())
        controller.editedFlag = true;

      controller.addEditorCommands();
      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);
      EditorApp.changeState((short) 2, (short) 92);
      break;
    }
    // Clears the action, refreshes the view and sets up the selection and zoom commands: options,
    // back, accept, cancel, zoom, and skip when saved. Then it moves to 7.
    case 96:
    {
      controller.removeEditCommands();
      controller.canvas.action = -1;
      controller.editorCanvas.refreshView();

      if (controller.editorCanvas.saved)
        controller.canvas.addCommand(controller.skipCommand);
      else
        controller.canvas.removeCommand(controller.skipCommand);

      controller.canvas.addCommand(controller.optionsCommand);
      controller.canvas.addCommand(controller.backCommand);
      controller.canvas.addCommand(controller.acceptCommand);
      controller.canvas.addCommand(controller.cancelCommand);
      controller.canvas.addCommand(controller.zoomCommand);

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      EditorApp.changeState((short) 7, (short) 96);
      break;
    }
    // Shows the level gauge form when showLevelGauge returns true (411, then 188); otherwise goes
    // to 820.
    case 97:
    {
      if (controller.optionsForm.showLevelGauge())
      {
        EditorApp.changeState((short) 411, (short) 97);
        break;
      }

      EditorApp.changeState((short) 820, (short) 97);
      break;
    }
    // Waiting states reached from 519, 518, 521 and 520. Duration becomes 250, and setAppState
    // names 38 in the second and fourth slots.
    case 98:
    case 100:
    case 102:
    case 151:
    {
      duration = 250;
      controller.canvas.requestRepaint();
      EditorApp.setAppState(EditorApp.currentState, (short) 38, (short) -1, (short) 38);
      break;
    }
    // Reached from 497, when a text layer already has text. setAppState names 925 with -1 in both
    // other slots.
    case 103:
    {
      controller.canvas.requestRepaint();
      EditorApp.setAppState((short) 103, (short) 925, (short) -1, (short) -1);
      break;
    }
    case 104:
    {
      if (EditorApp.changeState((short) 5, (short) 104))
      {
        controller.editorCanvas.textLayout.setFontSize(((List) controller.secondMenu).getSelectedIndex());
        controller.removeEditCommands();
        controller.addBrowserCommands();
      }
      break;
    }
    // Filter list. The main menu is filled with filterItems, then shown by 414 and held by 8.
    case 105:
    {
      controller.mainMenu.showList(TextLoader
        .getText(52),
        controller.mainMenu.filterItems);

      EditorApp.changeState((short) 414, (short) 105);
      break;
    }
    // Channel gauge form, following the same pattern as 97: 415 and then 9 on success, 820 on
    // failure.
    case 106:
    {
      if (controller.optionsForm.showChannelGauges())
      {
        EditorApp.changeState((short) 415, (short) 106);
        break;
      }

      EditorApp.changeState((short) 820, (short) 106);
      break;
    }
    // Waits for consumeRepaint before starting apply step 108; state 443 leads here.
    case 107:
    {
      controller.canvas.requestRepaint();
      if (controller.consumeRepaint())
        EditorApp.changeState((short) 108, (short) 107);
      break;
    }
    // Starts an apply step. loadStage is reset to 0 and skip is swapped for apply.
    // scheduleTransition receives the state this case was entered with. The chain then tries
    // 108→109, 110→111 and so on to 118→119, stopping at the first changeState that returns true.
    case 108:
    case 110:
    case 112:
    case 114:
    case 116:
    case 118:
    {
      EditorApp.loadStage = 0;
      controller.canvas
        .removeCommand(controller.skipCommand);
      controller.canvas.addCommand(controller.applyCommand);

      EditorApp.scheduleTransition(EditorApp.currentState, EditorApp.currentState);

      if (!EditorApp.changeState((short) 109, (short) 108))
        if (!EditorApp.changeState((short) 111, (short) 110))
          if (!EditorApp.changeState((short) 113, (short) 112))
            if (!EditorApp.changeState((short) 115, (short) 114))
              if (!EditorApp.changeState((short) 117, (short) 116))
                EditorApp.changeState((short) 119, (short) 118);
      break;
    }
    // Progress states of the 108–118 group: duration 250, with setAppState naming 631.
    case 109:
    case 111:
    case 113:
    case 115:
    case 117:
    case 119:
    {
      controller.canvas.requestRepaint();
      duration = 250;
      EditorApp.setAppState(EditorApp.currentState, (short) 631, (short) -1, (short) 631);
      break;
    }
    // Info form. When showInfo returns true the form is shown and held at 16; otherwise the flow
    // goes to 820.
    case 130:
    {
      if (controller.optionsForm.showInfo())
      {
        if (display.getCurrent() != controller.optionsForm)
          display.setCurrent(controller.optionsForm);

        EditorApp.changeState((short) 16, (short) 130);
        break;
      }

      EditorApp.changeState((short) 820, (short) 130);
      break;
    }
    // Reached through 498 after a base-size change. As in the effect progress states, bluebox mode
    // selects 680 and other modes 631.
    case 135:
    {
      duration = 250;
      EditorApp.setAppState((short) 135, controller.blueboxMode ? (short) 680 : (short) 631,
        (short) -1, controller.blueboxMode ? (short) 680 : (short) 631);
      controller.canvas.requestRepaint();
      break;
    }
    // Resize form. Cancel is taken off the form first. On success the form is made current
    // unconditionally and held at 15; otherwise the flow goes to 820.
    case 136:
    {
      controller.optionsForm.removeCommand(controller.cancelCommand);

      if (controller.optionsForm.showResizeForm())
      {
        display.setCurrent(controller.optionsForm);
        EditorApp.changeState((short) 15, (short) 136);
        break;
      }

      EditorApp.changeState((short) 820, (short) 136);
      break;
    }
    // Restore handling shared by seven states. Each one restores the canvas and finishes the edit.
    // State 270 first removes bluebox commands and clears the preview and both changed flags, so
    // it ends with editedFlag false even though the flag is set true above.
    case 161:
    case 255:
    case 256:
    case 270:
    case 277:
    case 340:
    case 392:
    {
      controller.editedFlag = true;

      if (EditorApp.currentState == 270)
      {
        controller.removeBlueboxCommands();
        controller.editedFlag = false;
        controller.previewVisible = false;
        controller.editorCanvas.changed = false;
        controller.editorCanvas.restore();
      }
      else
        controller.editorCanvas.restore();

      controller.editorCanvas.finishEdit(controller.editorCanvas.getMode(), controller.editorCanvas.isLandscape());

      // State 392 moves to 667 and stops here. The rest are tried in turn: 256→668 and 255→669
      // also reset the capture counter and flag, and 340→42 drops skip.
      if (!EditorApp.changeState((short) 667, (short) 392))
      {
        if (EditorApp.changeState((short) 668, (short) 256))
        {
          controller.captureCount = 0;
          controller.captureStarted = false;
          break;
        }

        if (EditorApp.changeState((short) 669, (short) 255))
        {
          controller.captureCount = 0;
          controller.captureStarted = false;
          break;
        }

        if (EditorApp.changeState((short) 42, (short) 340))
        {
          controller.canvas.removeCommand(controller.skipCommand);
          break;
        }

        // In bluebox mode, 277→689 clears captureActive and 270→658 drops captureCommand.
        // Otherwise skip is removed, pendingState becomes 2 and the flow returns to 2.
        if (controller.blueboxMode)
        {
          if (EditorApp.changeState((short) 689, (short) 277))
          {
            controller.editorCanvas.captureActive = false;
            controller.canvas.removeCommand(controller.skipCommand);
            break;
          }

          if (EditorApp.changeState((short) 658, (short) 270))
          {
            controller.canvas.removeCommand(controller.captureCommand);
            break;
          }

          controller.canvas.removeCommand(controller.skipCommand);

          if (EditorApp.currentState == 161 && controller.confirmExit
            && !controller.editorCanvas.layer.isActive())
          {
          }

          EditorApp.pendingState = 2;
          EditorApp.changeState((short) 2, (short) 161);
          break;
        }

        // Outside bluebox mode the remaining path returns to 38, and editor commands are restored
        // only in plain mode.
        controller.canvas.removeCommand(controller.skipCommand);

        if (controller.morphMode && EditorApp.currentState == 161
          && !controller.editorCanvas.layer.isActive())
        {
        }

        if (!controller.morphMode && !controller.collageMode)
          controller.addEditorCommands();

        EditorApp.changeState((short) 38, (short) 161);
      }
      break;
    }
    // Names 187 as the next state, as part of the zoom path from 7.
    case 164:
    {
      EditorApp.setAppState((short) 164, (short) 187, (short) -1, (short) 187);
      controller.canvas.requestRepaint();
      break;
    }
    // Keeps repainting while canApply returns false; this handler makes no transition.
    case 171:
    {
      if (!controller.editorCanvas.canApply())
        controller.canvas.requestRepaint();
      break;
    }
    // Follows the zoom chosen in 7. Tool commands and applyCommand go on the canvas, then 501
    // schedules 164.
    case 174:
    {
      controller.removeEditCommands();
      controller.addToolCommands();
      controller.canvas
        .removeCommand(controller.skipCommand);
      controller.canvas.addCommand(controller.applyCommand);

      EditorApp.changeState((short) 501, (short) 174);
      break;
    }
    // Second apply group: 175→207, 176→225, 177→65, 178→66, 179→67. Unlike the 108 group,
    // scheduleTransition runs after the chain, so it receives EditorApp.currentState as read at
    // that point.
    case 175:
    case 176:
    case 177:
    case 178:
    case 179:
    {
      EditorApp.loadStage = 0;
      controller.canvas
        .removeCommand(controller.skipCommand);
      controller.canvas.addCommand(controller.applyCommand);

      if (!EditorApp.changeState((short) 207, (short) 175))
        if (!EditorApp.changeState((short) 225, (short) 176))
          if (!EditorApp.changeState((short) 65, (short) 177))
            if (!EditorApp.changeState((short) 66, (short) 178))
              EditorApp.changeState((short) 67, (short) 179);

      // set the state
      EditorApp.scheduleTransition(EditorApp.currentState, EditorApp.currentState);
      break;
    }
    // Clears the frame, icon, clip-art and crop flags together, so state 55 no longer diverts on
    // them. Then it moves 180→520, 181→521, 184→518 or 185→519 and shows the canvas.
    case 180:
    case 181:
    case 184:
    case 185:
    {
      controller.removeEditCommands();
      controller.canvas.removeCommand(controller.skipCommand);
      controller.frameMode = controller.iconMode = controller.clipArtMode = controller.cropPending = false;

      if (!EditorApp.changeState((short) 520, (short) 180))
        if (!EditorApp.changeState((short) 521, (short) 181))
          if (!EditorApp.changeState((short) 518, (short) 184))
            EditorApp.changeState((short) 519, (short) 185);

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);
      break;
    }
    // Shows the canvas, drops applyCommand and continues the zoom path at 96.
    case 187:
    {
      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      controller.canvas.removeCommand(controller.applyCommand);
      EditorApp.changeState((short) 96, (short) 187);
      break;
    }
    case 188:
    {
      if (display.getCurrent() != controller.optionsForm)
        display.setCurrent(controller.optionsForm);
      break;
    }
    // Leaving with unsaved edits. If askChoice returns true the flow goes to 803; if it returns
    // false the state stays at 212. Without edits the flow goes straight to 828.
    case 212:
    {
      if (controller.editedFlag)
      {
        if (controller.askChoice(TextLoader.getText(34), TextLoader.getText(128), null))
          EditorApp.changeState((short) 803, (short) 212);
        break;
      }

      if (!controller.editedFlag)
        EditorApp.changeState((short) 828, (short) 212);
      break;
    }
    // Back to selection. When the move to 7 succeeds, the canvas is restored, marked edited and
    // skip is removed.
    case 229:
    {
      if (EditorApp.changeState((short) 7, (short) 229))
      {
        controller.editedFlag = true;
        controller.editorCanvas.restore();
        controller.canvas.removeCommand(controller.skipCommand);
      }
      break;
    }
    // When the move to 38 succeeds, dialog commands are removed and the view refreshed.
    case 233:
    {
      if (EditorApp.changeState((short) 38, (short) 233))
      {
        controller.removeDialogCommands();
        controller.editorCanvas.refreshView();
      }
      break;
    }
    // Settings save. Success moves to 158 and sets resizePending, which 288 later consumes.
    // Failure shows the 525 error alert and also ends at 158, but without resizePending.
    case 241:
    {
      if (controller.optionsForm.saveSettings())
      {
        EditorApp.changeState((short) 158, (short) 241);
        controller.resizePending = true;
        break;
      }

      EditorApp.changeState((short) 525, (short) 241);
      break;
    }
    // File name form. On success returnState records 247 before 417 shows the form and 60 holds
    // it; otherwise the flow goes to 820.
    case 247:
    {
      if (controller.optionsForm.showFileNameForm())
      {
        controller.returnState = EditorApp.currentState;
        EditorApp.changeState((short) 417, (short) 247);
        break;
      }

      EditorApp.changeState((short) 820, (short) 247);
      break;
    }
    // Resets the canvas and, when textChanged is set, empties the text box, then reopens text
    // entry at 74.
    case 279:
    {
      controller.editorCanvas.reset();

      if (controller.textChanged)
      {
        controller.textBox.delete(0, 
            controller.textBox.size());
      }
      EditorApp.changeState((short) 74, (short) 279);
      break;
    }
    // The aspect comes from the layer size when a layer is active and from the canvas size
    // otherwise. computeSizes runs next, and 136 shows the resize form.
    case 280:
    {
      // restore image
      if (controller.editorCanvas.layer.isActive())
        controller.setAspect(controller.editorCanvas.layer.width,
          controller.editorCanvas.layer.height);
      else
        controller.setAspect(controller.editorCanvas.width,
          controller.editorCanvas.height);

      controller.computeSizes();

      EditorApp.changeState((short) 136, (short) 280);
      break;
    }
    // Scheduled by 288 when the size changed. Duration becomes 250, and setAppState names 508 in
    // the second slot and 38 in the fourth.
    case 287:
    {
      duration = 250;
      controller.canvas.requestRepaint();
      EditorApp.setAppState((short) 287, (short) 508, (short) -1, (short) 38);
      break;
    }
    // Acts only when the state machine has no abort request and canApply returns true. A pending
    // resize stores the current size as the base. If that equals the original size, for example
    // 640×480 against 640×480, the flow goes straight to 508; otherwise 287 is scheduled. Without
    // a pending resize it also goes to 508.
    case 288:
    {
      controller.canvas.requestRepaint();

      if (!EditorApp.stateMachine.isAbortRequested() && controller.editorCanvas.canApply())
      {
        if (controller.resizePending)
        {
          controller.resizePending = false;
          controller.editorCanvas.setBaseSize(controller.editorCanvas.width, controller.editorCanvas.height);

          if (controller.editorCanvas.width == controller.originalWidth
            && controller.editorCanvas.height == controller.originalHeight)
          {
            EditorApp.changeState((short) 508, (short) 288);
            break;
          }

          EditorApp.scheduleTransition((short) 287, (short) 288);
          break;
        }

        EditorApp.changeState((short) 508, (short) 288);
      }
      break;
    }
    // Validates the save form and routes. An unwritable pictures folder goes to 301. An empty
    // name, a reserved character or an empty field goes to 61, and a full path over 60 characters
    // goes to 302. An existing name goes to 637, and anything else goes to 63 to write the file.
    // Any exception goes to 61.
    case 291:
    {
      if (!controller.blueboxMode && !controller.morphMode)
        controller.removeEditCommands();
      else
      {
        controller.removeBlueboxCommands();
        controller.removeDialogCommands();
      }
      
      try
      {
        // get the new dir
        controller.saveDir = controller.optionsForm.pathItem
          .getText();

        if (controller.saveDir
          .indexOf(PhotoEditorConstants.picturesPath) != -1
          && !controller.fileBrowser.isWritable())
          EditorApp.changeState((short) 301, (short) 291);

        // Continues only if the pictures check above did not already move the state away from 291.
        if (EditorApp.currentState == 291)
        {
          controller.newFileName = controller.optionsForm.fileNameField
            .getString();

          controller.formatIndex = controller.optionsForm.imageFormatChoice
            .getSelectedIndex();

          if (!controller.newFileName.equals("")
            && !controller.fileBrowser.containsReservedChar(controller.newFileName)
            && controller.optionsForm.fileNameField.size() > 0)
          {
            // The length counts folder, name, dot and extension. A 50-character folder with name
            // photo and extension jpg gives 50+5+1+3 = 59 and passes, while the name photo12 gives
            // 61 and goes to 302.
            if ((controller.saveDir
              + controller.newFileName
              + "."
              + controller.optionsForm.extensionNames[controller.formatIndex])
              .length() > 60)
              // file name too long
              EditorApp.changeState((short) 302, (short) 291);
            else
            {
              // The extension is appended only after the length check, so newFileName carries it
              // for the duplicate check and for 63.
              controller.newFileName = controller.newFileName + "."
                + controller.optionsForm.extensionNames[controller.formatIndex];

              if (controller.fileBrowser
                .containsEntry(controller.newFileName))
              {
                // duplicate
                EditorApp.changeState((short) 637, (short) 291);
              }
              else
              {
                // save
                EditorApp.changeState((short) 63, (short) 291);
              }
            }
          }
          else
            EditorApp.changeState((short) 61, (short) 291);
        }
      }
      catch (Exception e)
      {
        // failed
        EditorApp.changeState((short) 61, (short) 291);
      }

      // Garbage collection is requested on every path, including after an exception.
      System.gc();
      break;
    }
    // Fills the preferences form, shows it and holds at 10.
    case 344:
    {
      controller.optionsForm.showPreferences();
      if (display.getCurrent() != controller.optionsForm)
        display.setCurrent(controller.optionsForm);

      EditorApp.changeState((short) 10, (short) 344);
      break;
    }
    // Waits for action 8 or 2. Either one moves to 419, removes select and cancel and clears the
    // input. No action, or any other action, only repaints.
    case 348:
    {
      if (controller.canvas.action != -1
        && (controller.canvas.action == 8 || controller.canvas.action == 2))
      {
        EditorApp.changeState((short) 419, (short) 348);
        controller.canvas.removeCommand(controller.selectCommand);
        controller.canvas.removeCommand(controller.cancelCommand);
        controller.canvas.keyCode = -1;
        controller.canvas.action = -1;
        break;
      }

      controller.canvas.requestRepaint();
      break;
    }
    // With an active layer, askChoice runs but its result does not change routing: 398→795,
    // 357→796, 359→794, 355→811, 353→793, 349→809, 450→812, 452→813. Without a layer: 398→728,
    // 359→729, 357→92, 355→694 in morph mode or 695 otherwise, 353→96, 349→56, 450→212, 452→641.
    case 349:
    case 353:
    case 355:
    case 357:
    case 359:
    case 398:
    case 450:
    case 452:
    {
      if (controller.editorCanvas.layer.isActive())
      {
        if (controller.askChoice(TextLoader.getText(126), TextLoader.getText(127), null))
        {
        }

        if (!EditorApp.changeState((short) 795, (short) 398))
          if (!EditorApp.changeState((short) 796, (short) 357))
            if (!EditorApp.changeState((short) 794, (short) 359))
              if (!EditorApp.changeState((short) 811, (short) 355))
                if (!EditorApp.changeState((short) 793, (short) 353))
                  if (!EditorApp.changeState((short) 809, (short) 349))
                    if (!EditorApp.changeState((short) 812, (short) 450))
                      EditorApp.changeState((short) 813, (short) 452);
        break;
      }

      if (!EditorApp.changeState((short) 728, (short) 398))
        if (!EditorApp.changeState((short) 729, (short) 359))
          if (!EditorApp.changeState((short) 92, (short) 357))
            if (!EditorApp.changeState(controller.morphMode ? (short) 694 : (short) 695, (short) 355))
              if (!EditorApp.changeState((short) 96, (short) 353))
                if (!EditorApp.changeState((short) 56, (short) 349))
                  if (!EditorApp.changeState((short) 212, (short) 450))
                    EditorApp.changeState((short) 641, (short) 452);
      break;
    }
    // Resets the canvas, then uses the same targets as the layer-free path of the state one below:
    // 399→728, 360→729, 358→92, 356→695 in every mode, 354→96, 350→56, 451→212, 453→641.
    case 350:
    case 354:
    case 356:
    case 358:
    case 360:
    case 399:
    case 451:
    case 453:
    {
      controller.editorCanvas.reset();

      if (!EditorApp.changeState((short) 728, (short) 399))
        if (!EditorApp.changeState((short) 729, (short) 360))
          if (!EditorApp.changeState((short) 92, (short) 358))
            if (!EditorApp.changeState((short) 695, (short) 356))
              if (!EditorApp.changeState((short) 96, (short) 354))
                if (!EditorApp.changeState((short) 56, (short) 350))
                  if (!EditorApp.changeState((short) 212, (short) 451))
                    EditorApp.changeState((short) 641, (short) 453);
      break;
    }
    // Options menu. The main menu is filled under text 37, then shown by 416 and held by 6.
    case 386:
    {
      controller.mainMenu.showOptions(TextLoader
        .getText(37));

      EditorApp.changeState((short) 416, (short) 386);
      break;
    }
    // Sets the controller back as the canvas command listener, then shows the main menu and moves
    // to 37.
    case 410:
    {
      controller.canvas.setCommandListener(controller);
      controller.mainMenu.showMainMenu();
      EditorApp.changeState((short) 37, (short) 410);
      break;
    }
    // Makes the options form current unconditionally, adds cancel to the canvas and holds at 188.
    case 411:
    {
      display.setCurrent(controller.optionsForm);
      controller.canvas.addCommand(controller.cancelCommand);
      EditorApp.changeState((short) 188, (short) 411);
      break;
    }
    // States 412 to 417 each show one screen and hand over to its holding state: 412→77, 413→33,
    // 414→8, 415→9, 416→6, 417→60.
    case 412:
    {
      if (display.getCurrent() != controller.textBox)
        display.setCurrent(controller.textBox);

      EditorApp.changeState((short) 77, (short) 412);
      break;
    }
    case 413:
    {
      if (display.getCurrent() != controller.secondMenu)
        display.setCurrent(controller.secondMenu);

      EditorApp.changeState((short) 33, (short) 413);
      break;
    }
    case 414:
    {
      if (display.getCurrent() != controller.mainMenu)
        display.setCurrent(controller.mainMenu);

      EditorApp.changeState((short) 8, (short) 414);
      break;
    }
    case 415:
    {
      if (display.getCurrent() != controller.optionsForm)
        display.setCurrent(controller.optionsForm);

      EditorApp.changeState((short) 9, (short) 415);
      break;
    }
    case 416:
    {
      if (display.getCurrent() != controller.mainMenu)
        display.setCurrent(controller.mainMenu);

      EditorApp.changeState((short) 6, (short) 416);
      break;
    }
    case 417:
    {
      if (display.getCurrent() != controller.optionsForm)
        display.setCurrent(controller.optionsForm);

      EditorApp.changeState((short) 60, (short) 417);
      break;
    }
    // Chooses where to go after a save, checking exitAfterSave, openAfterSave, resizeAfterSave and
    // pendingCancel in that order. The first set flag wins. The last three are cleared when used,
    // but exitAfterSave is not cleared here. It routes to 635 in plain mode and 752 in bluebox or
    // morph mode. With no flag set, the editor resumes at 38.
    case 438:
    {
      try
      {
        if (controller.exitAfterSave)
        {
          if (!controller.blueboxMode && !controller.morphMode)
            EditorApp.changeState((short) 635, (short) 438);
          else
            EditorApp.changeState((short) 752, (short) 438);
        }
        else
          if (controller.openAfterSave)
        {
          controller.openAfterSave = false;
          EditorApp.changeState((short) 828, (short) 438);
        }
        else
          if (controller.resizeAfterSave)
        {
          controller.resizeAfterSave = false;
          EditorApp.changeState((short) 158, (short) 438);
        }
        else
          if (controller.pendingCancel)
        {
          controller.pendingCancel = false;

          if (controller.isBusy())
            EditorApp.changeState((short) 648, (short) 438);
          else
            EditorApp.changeState((short) 828, (short) 438);
        }
        else
          EditorApp.changeState((short) 38, (short) 438);

        // Once routing is decided, the saved image copy is released and garbage collection is
        // requested.
        controller.savedImage = null;
        System.gc();
      }
      catch (Exception e)
      {
        EditorApp.changeState((short) 636, EditorApp.currentState);
      }
      break;
    }
    // Prepares an effect run. It removes edit or bluebox commands, plus the edit-text command when
    // the layout is cached, then shows the canvas and refreshes the menu. After that 441 goes to
    // 68 and 440 to 69, which lead on through 176→225 and 175→207.
    case 440:
    case 441:
    {      
      if (!controller.blueboxMode)
      {
        controller.removeEditCommands();

        if (controller.editorCanvas.textLayout.cached)
          controller.canvas.removeCommand(controller.editTextCommand);
      }
      else
        controller.removeBlueboxCommands();

      if (controller.editorCanvas.textLayout.cached)
        controller.canvas.removeCommand(controller.editTextCommand);

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      controller.refreshMenu();

      if (!EditorApp.changeState((short) 68, (short) 441))
        EditorApp.changeState((short) 69, (short) 440);

      break;
    }
    // Turns the six channel gauges into signed offsets by subtracting 100, so 130 gives +30 and
    // 100 gives 0, and sums them. A zero sum goes to 631 without applying anything; offsets that
    // cancel, such as +20 and −20, also sum to zero. Each offset is cast to byte, so a difference
    // outside −128..127 wraps.
    case 443:
    {
      controller.offsetTotal = 0;
      
      for (int i = 0; i < 6; i++)
      {
        controller.channelOffsets[i] = (byte) (controller.optionsForm.channelGauges[i].getValue() - 100);      
        controller.offsetTotal += controller.channelOffsets[i];
      }
      
      if (controller.offsetTotal == 0)
      {
        EditorApp.changeState((short) 631, (short) 443);
        break;
      }

      controller.removeEditCommands();
      controller.refreshMenu();
        
      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);
        
      EditorApp.changeState((short) 107, (short) 443);  
      break;
    }
    // Reads the cell size from the width and height fields. Empty fields give 5, and values below
    // 5 are raised to 5, so 3 becomes 5 and 40 stays 40. When getSecondaryOn returns true, both
    // sizes become 130. Integer.valueOf throws on non-numeric text, and that exception leaves
    // processState.
    case 445:
    {
      if (controller.optionsForm.widthField.size() != 0)
        controller.cellWidth = Integer.valueOf(controller.optionsForm.widthField.getString()).intValue();
      else
        controller.cellWidth = 5.0F;

      if (controller.optionsForm.heightField.size() != 0)
        controller.cellHeight = Integer.valueOf(controller.optionsForm.heightField.getString()).intValue();
      else
        controller.cellHeight = 5.0F;

      if (controller.cellWidth < 5.0F)
        controller.cellWidth = 5.0F;

      if (controller.cellHeight < 5.0F)
        controller.cellHeight = 5.0F;

      if (controller.optionsForm.getSecondaryOn())
      {
        controller.cellWidth = 130.0F;
        controller.cellHeight = 130.0F;
      }

      if (!controller.blueboxMode)
        controller.removeEditCommands();
      else
        controller.removeBlueboxCommands();

      controller.canvas
        .removeCommand(controller.skipCommand);
      controller.canvas.addCommand(controller.applyCommand);

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      EditorApp.changeState((short) 82, (short) 445);
      break;
    }
    // End of the confirm path from 507: duration becomes 250 and all three setAppState target
    // slots name 38.
    case 446:
    {
      duration = 250;
      controller.canvas.requestRepaint();
      EditorApp.setAppState((short) 446, (short) 38, (short) 38, (short) 38);
      break;
    }
    // setAppState names 506, the file check and load, with 158 in the third slot.
    case 454:
    {
      controller.canvas.requestRepaint();
      EditorApp.setAppState((short) 454, (short) 506, (short) 158, (short) -1);
      break;
    }
    // States 497, 498, 501, 507 and 518 to 521 only schedule their successor: 497→103, 498→135,
    // 501→164, 507→446, 518→100, 519→98, 520→151, 521→102.
    case 497:
    {
      EditorApp.scheduleTransition((short) 103, (short) 497);
      controller.canvas.requestRepaint();
      break;
    }
    case 498:
    {
      EditorApp.scheduleTransition((short) 135, (short) 498);
      controller.canvas.requestRepaint();
      break;
    }
    // Ends the application through the midlet.
    case 499:
    {
      EditorApp.midlet.exitApp();
      break;
    }
    case 501:
    {
      EditorApp.scheduleTransition((short) 164, (short) 501);
      controller.canvas.requestRepaint();
      break;
    }
    // Loads the browser's chosen file. An unrecognised image type goes to 821. Otherwise the
    // recorder takes the current URL, the memo file is linked when fileName is set, the memo
    // folder is prepared, and the image is loaded from the relative path.
    case 506:
    {
      if (!controller.fileBrowser.probeImageType(controller.fileBrowser.getConnection()))
      {
        EditorApp.changeState((short) 821, (short) 506);
        break;
      }

      controller.recorder.setDisplayName(controller.fileBrowser.getCurrentUrl());

      if (controller.fileName != null)
        controller.fileBrowser.linkMemoFile(controller.fileName);

      controller.fileBrowser.prepareMemoDir();
      controller.loadSelectedImage(controller.fileBrowser.getRelativePath(),
        controller.targetWidth,
        controller.targetHeight);
      break;
    }
    case 507:
    {
      EditorApp.scheduleTransition((short) 446, (short) 507);
      break;
    }
    // Finishes the edit with the current mode and orientation, then returns to 38.
    case 508:
    {
      controller.editorCanvas.finishEdit(controller.editorCanvas.getMode(), controller.editorCanvas.isLandscape());
      EditorApp.changeState((short) 38, (short) 508);
      break;
    }
    // Full-screen view entered from 70. Any pending action leaves full screen, finishes the edit,
    // restores editor commands and returns to 2.
    case 513:
    {
      controller.canvas.requestRepaint();

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      if (controller.canvas.action != -1)
      {
        controller.canvas.setFullScreenMode(false);
        controller.editorCanvas.finishEdit(controller.editorCanvas.getMode(), controller.editorCanvas.isLandscape());
        controller.addEditorCommands();
        EditorApp.changeState((short) 2, (short) 513);
        controller.canvas.keyCode = -1;
        controller.canvas.action = -1;
      }
      break;
    }
    case 518:
    {
      EditorApp.scheduleTransition((short) 100, (short) 518);
      break;
    }
    case 519:
    {
      EditorApp.scheduleTransition((short) 98, (short) 519);
      break;
    }
    case 520:
    {
      EditorApp.scheduleTransition((short) 151, (short) 520);
      break;
    }
    case 521:
    {
      EditorApp.scheduleTransition((short) 102, (short) 521);
      break;
    }
    // Error alert for a failed settings save, followed by the same 158 that success uses.
    case 525:
    {
      controller.showAlert(TextLoader
        .getText(212), TextLoader
        .getText(184), null,
        AlertType.ERROR, null);

      EditorApp.changeState((short) 158, (short) 525);
      break;
    }
    // Accepts images at most 640 wide and 480 high, with both limits inclusive: 640×480 passes,
    // while 641×100 and 100×481 do not. An accepted file shows its description and stops the memo
    // player. It records its path, plus its file name and fileInfo in active mode 0, then loads
    // through 55.
    case 566:
    {
      if (controller.photoWidth <= 640
        && controller.photoHeight <= 480)
      {
        if (controller.getActiveMode() == 0)
          controller.fileInfo = controller.fileBrowser.describeCurrent();

        // pre scaled image
        controller.popupAlert.showTimed(TextLoader
          .getText(189),
          controller.fileBrowser.describeCurrent(),
          controller.canvas, AlertType.INFO, null);

        // close the player
        controller.stopMemoPlayer();

        // retrieve full image
        controller.imagePath = controller.fileBrowser.getRelativePath();

        if (controller.getActiveMode() == 0)
          controller.fileName = controller.fileBrowser.getEntryFileName();

        EditorApp.changeState((short) 55, (short) 566);
        break;
      }

      // A rejected file clears imageLoaded and overlayVisible. In bluebox multi-select without
      // icon, frame or clip-art mode, selection mode is switched back on. The flow then goes to
      // 828.
      controller.popupAlert.showTimed(TextLoader
        .getText(212),
        TextLoader.getText(266),
        controller.canvas, AlertType.ERROR, null);

      controller.imageLoaded = false;
      controller.overlayVisible = false;

      if (controller.blueboxMode
        && controller.multiSelect
        && !controller.iconMode
        && !controller.frameMode
        && !controller.clipArtMode)
        controller.setSelectionMode(true);

      EditorApp.changeState((short) 828, (short) 566);
      break;
    }
    // Replaces the bluebox commands with zoom in, zoom out, filter, sharpen, blur and export. It
    // sets pendingState 2, moves to 2 and shows the canvas unconditionally.
    case 579:
    case 580:
    {
      EditorApp.pendingState = 2;
      controller.removeBlueboxCommands();
      controller.canvas.addCommand(controller.zoomInCommand);
      controller.canvas.addCommand(controller.zoomOutCommand);
      controller.canvas.addCommand(controller.filterCommand);
      controller.canvas.addCommand(controller.sharpenCommand);
      controller.canvas.addCommand(controller.blurCommand);
      controller.canvas.addCommand(controller.exportCommand);
      EditorApp.changeState((short) 2, EditorApp.currentState);
      display.setCurrent(controller.canvas);
      break;
    }
    // Unlisted states do nothing, and the duration passes through unchanged.
    default:
      break;
    }
    // The int duration is narrowed to short; 250 fits, and cases that do not set it return the
    // caller's value.
    return (short) duration;
  }
}
