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
  private static ScreenNavigator instance = null;
  private static EditorApp controller;
  Display display = null;

  public static synchronized ScreenNavigator getInstance(EditorApp application)
  {
    if (instance == null)
    {
      instance = new ScreenNavigator();
      controller = application;
    }

    return instance;
  }

  public static boolean isInstanceCreated()
  {
    if (instance == null)
      return false;

    return true;
  }

  public ScreenNavigator()
  {
    // set the display
    display = Display.getDisplay(EditorApp.app);
  }

  // runs the handler of the current state; some states replace the returned value with 250
  public short processState(short state, int width)
    throws Exception
  {
    switch (EditorApp.currentState)
    {
    case 2:
    {
      controller.canvas.requestRepaint();

      if (!controller.canvas.processKey() && controller.canvas.action != -1)
      {
        if (controller.canvas.action == 8)
        {
          if (controller.editor.selection.hasSelection())
          {
            if (controller.editor.tools.isEmpty())
              EditorApp.dispatch((short) 507, (short) 2);
            else
              EditorApp.dispatch((short) 497, (short) 2);
          }
          else
            if (!controller.isCameraMode && !controller.isFileMode && !controller.isTextMode)
          {
            if (!controller.editor.isChanged())
              controller.editor.setChanged(false);
            else
              controller.editor.redraw();
          }
          else
            if (controller.isDirty())
            EditorApp.dispatch((short) 410, (short) 2);
          else
            if (!controller.editor.isChanged())
            controller.editor.setChanged(false);
          else
            controller.editor.redraw();
        }
        else
          if ((controller.canvas.action != 1) && 
            (controller.canvas.action != 6) && 
            (controller.canvas.action != 5) && 
            (controller.canvas.action != 2))
        {
          if (controller.editor.selection.hasSelection())
          {
            controller.editor.selection.setActive(false);
            controller.canvas
              .removeCommand(controller.undoCommand);
            controller.canvas.addCommand(controller.backCommand);
          }

          controller.editor.redraw();
        }

        controller.canvas.keyCode = -1;
        controller.canvas.action = -1;
      }

      break;
    }
    case 4:
    {
      if (!controller.editor.selection.hasSelection())
      {
        if (!controller.isCameraMode && !controller.isFileMode)
        {
          if (controller.pendingCapture)
          {
            controller.pendingCancel = true;
            EditorApp.dispatch((short) 212, (short) 4);
            break;
          }

          if (controller.isBusy())
          {
            EditorApp.dispatch((short) 648, (short) 4);
            break;
          }

          EditorApp.dispatch((short) 828, (short) 4);
          break;
        }

        if (controller.isCameraMode)
        {
          EditorApp.dispatch((short) 920, (short) 4);
          break;
        }

        EditorApp.dispatch((short) 751, (short) 4);
        break;
      }

      if (controller.editor.selection.hasSelection())
      {
        controller.editor.selection.setActive(false);
        controller.canvas
          .removeCommand(controller.undoCommand);
        controller.canvas.addCommand(controller.backCommand);
      }

      EditorApp.dispatch((short) 2, (short) 4);
      break;
    }
    case 5:
    case 42:
    {
      controller.canvas.requestRepaint();

      if (display.getCurrent() != controller.canvas)
      {
        display.setCurrent(controller.canvas);

        if (controller.isCameraMode)
          // set the title
          controller.canvas.setTitle(TextLoader.getText(108));
        else
          if (controller.isFileMode)
          // set the title
          controller.canvas.setTitle(TextLoader.getText(130));
        else
          if (controller.isTextMode)
          controller.canvas.setTitle(TextLoader.getText(232));
        else
          controller.canvas.setTitle(controller.fileName);
      }

      if (!controller.canvas.processKey())
      {
        if (controller.canvas.action == 8 && controller.canvas.keyCode != -1)
        {
          if (!EditorApp.dispatch((short) 85, (short) 5))
            EditorApp.dispatch((short) 85, (short) 42);
        }
        else
          if (controller.canvas.action != -1 && !EditorApp.dispatch((short) 86, (short) 5))
          EditorApp.dispatch((short) 86, (short) 42);

        controller.canvas.keyCode = -1;
        controller.canvas.action = -1;
      }

      break;
    }
    case 6:
    {
      if (display.getCurrent() != controller.textScreen)
        display.setCurrent(controller.textScreen);
      break;
    }
    case 7:
    {
      controller.canvas.requestRepaint();

      if (!controller.canvas.processKey())
      {
        if (controller.canvas.action == 8)
        {
          if (!controller.editor.isChanged())
            controller.editor.setChanged(true);
          else
          {
            controller.editor.setZoom((float) controller.editForm.levelGauge.getValue());
            EditorApp.dispatch((short) 174, (short) 7);
          }
        }

        controller.canvas.keyCode = -1;
        controller.canvas.action = -1;
      }

      break;
    }
    case 8:
    {
      if (display.getCurrent() != controller.textScreen)
        display.setCurrent(controller.textScreen);
      break;
    }
    case 9:
    {
      if (display.getCurrent() != controller.editForm)
        display.setCurrent(controller.editForm);
      break;
    }
    case 10:
    {
      if (display.getCurrent() != controller.editForm)
        display.setCurrent(controller.editForm);
      break;
    }
    case 15:
    {
      if (display.getCurrent() != controller.editForm)
        display.setCurrent(controller.editForm);
      break;
    }
    case 16:
    {
      if (display.getCurrent() != controller.editForm)
        display.setCurrent(controller.editForm);
      break;
    }
    case 33:
    {
      if (display.getCurrent() != controller.choiceList)
        display.setCurrent(controller.choiceList);
      break;
    }
    case 38:
    {
      if (controller.isCameraMode)
        // set the title
        controller.canvas.setTitle(TextLoader.getText(108));
      else
        if (controller.isFileMode)
        // set the title
        controller.canvas.setTitle(TextLoader.getText(130));
      else
        if (controller.isTextMode)
        controller.canvas.setTitle(TextLoader.getText(232));
      else
        controller.canvas.setTitle(controller.fileName);

      controller.openAfterSave = false;
      controller.resizeAfterSave = false;
      controller.textReplaced = false;
      controller.textChanged = false;
      controller.editAfterSave = false;
      controller.exitAfterSave = false;

      if (controller.isTextMode)
      {
        controller.frameMenu.suspend();
        controller.addCommonCommands();
        controller.frameMenu.resume();
      }

      if (!controller.isCameraMode && !controller.isFileMode && !controller.isTextMode)
      {
        controller.addCommonCommands();
        controller.addToolCommands();
        controller.addEditCommands();
      }
      else
      {
        if (!controller.isTextMode)
        {
          controller.removeSelectCommands();
          controller.removeDialogCommands();
          controller.addCommonCommands();
          controller.addBrowseCommands();
        }

        if (controller.isFileMode && controller.canDelete())
          controller.canvas.addCommand(controller.deleteCommand);

        if (controller.editor.hasUndo())
          controller.canvas.addCommand(controller.undoCommand);
        else
          controller.canvas.removeCommand(controller.undoCommand);

        EditorApp.lastState = 2;
        EditorApp.pendingState = 751;
      }

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      controller.canvas.keyCode = -1;
      controller.canvas.action = -1;
      EditorApp.dispatch((short) 2, (short) 38);
      break;
    }
    case 40:
    {
      controller.canvas.requestRepaint();

      if (controller.canvas.action == -1)
        break;

      if (controller.canvas.action == 5)
        controller.editor.tools.scrollHorizontal((short) 1);
      else
        if (controller.canvas.action == 2)
        controller.editor.tools.scrollHorizontal((short) -1);
      else
        if (controller.canvas.action == 1)
        controller.editor.tools.scrollVertical((short) -1);
      else
        if (controller.canvas.action == 6)
        controller.editor.tools.scrollVertical((short) 1);
      else
        if (controller.canvas.action == 8)
        EditorApp.dispatch((short) 83, (short) 40);
      break;
    }
    case 41:
    {
      controller.canvas.requestRepaint();

      if (controller.canvas.action == 5 || controller.canvas.action == 6)
        controller.editor.tools.increase();
      else
        if (controller.canvas.action == 2 || controller.canvas.action == 1)
        controller.editor.tools.decrease();
      else
        if (controller.canvas.action == 8)
        EditorApp.dispatch((short) 84, (short) 41);
      else
        if (controller.canvas.action != -1)
        EditorApp.dispatch((short) 86, (short) 41);

      controller.canvas.keyCode = -1;
      controller.canvas.action = -1;
      break;
    }
    case 55:
    {
      width = 250;
      controller.canvas.requestRepaint();

      if (controller.isMemoryLow)
      {
        EditorApp.dispatch((short) 639, (short) 55);
        if (display.getCurrent() != controller.canvas)
          display.setCurrent(controller.canvas);
        break;
      }

      if (controller.isDiskFull)
      {
        EditorApp.dispatch((short) 185, (short) 55);
        if (display.getCurrent() != controller.canvas)
          display.setCurrent(controller.canvas);
        break;
      }

      if (controller.isCameraBusy)
      {
        EditorApp.dispatch((short) 184, (short) 55);
        if (display.getCurrent() != controller.canvas)
          display.setCurrent(controller.canvas);
        break;
      }

      if (controller.isBusy())
        controller.setBusy(false);

      controller.player
        .setSource("file:///" + controller.imagePath);

      if (!controller.isTextMode && !controller.isCameraMode
        && !controller.isFileMode)
        controller.fileManager
          .setCurrentName(controller.fileName);

      // add normal commands
      controller.addMainCommands();

      if (controller.isCancelled)
      {
        EditorApp.schedule((short) 685, (short) 55);
        break;
      }

      controller.openImage(controller.imagePath,
        controller.targetWidth,
        controller.targetHeight);
      break;
    }
    case 56:
    {
      controller.canvas.requestRepaint();
      if (controller.showWarning)
        controller.alerts.showAlert(TextLoader
          .getText(45), TextLoader
          .getText(92), null,
          AlertType.WARNING, null);

      EditorApp.dispatch((short) 57, (short) 56);
      break;
    }
    case 57:
    {
      try
      {
        if (controller.fileManager.isEfs())
        {
          controller
            .editForm.nameField
            .setText(controller.fileManager.rootUrl.substring(controller.fileManager.rootUrl.indexOf("efs-pictures/")));
        }
        else
        {
          controller
            .editForm.nameField
            .setText(controller.fileManager.currentUrl
              .substring(controller.fileManager.currentUrl
                .indexOf("fs/")));
        }

        if (controller.fileName == "")
        {
          controller.editForm.titleField
            .setString("");
        }
        else
          controller.editForm.titleField.setString(controller.fileName.substring(0, controller.fileName.lastIndexOf('.')));
      }
      catch (Exception dummy)
      {
      }

      EditorApp.dispatch((short) 247, (short) 57);
      break;
    }
    case 60:
    {
      if (display.getCurrent() != controller.editForm)
        display.setCurrent(controller.editForm);
      break;
    }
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

      EditorApp.dispatch((short) 247, 
          EditorApp.currentState);
      break;
    }
    case 62:
    {
      if (controller.isCameraMode)
        controller.pendingCapture = false;

      controller.player.setActive(false);

      controller.showAlert(TextLoader
        .getText(94), TextLoader
        .getText(93)
        + " "
        + controller.newFileName, null, AlertType.INFO,
        null);

      EditorApp.dispatch((short) 438, (short) 62);
      break;
    }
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
        controller.savedImage = Image.createImage(controller.editor.width, controller.editor.height);
        controller.editor.renderer.getLayer().paint(controller.savedImage.getGraphics(), 0, 0, 20);

        // write the file to disk
        controller.fileManager.saveImage(controller.savedImage,
          controller.saveDir + controller.newFileName, format);
        controller.pendingCapture = false;

        FileConnection connection = (FileConnection) Connector.open("file:///"
          + controller.saveDir + controller.newFileName);
        System.out.println("tmpFileConnection " + connection.getURL());

        if (connection.exists())
          controller.thumbnail = controller.fileManager.loadThumbnail(connection);

        controller.player.setSource("file:///" + controller.saveDir + controller.newFileName);
        connection.close();

        controller.fileName = controller.newFileName;
        controller.fileManager.setCurrentName(controller.fileName);
        controller.canvas.setTitle(controller.newFileName);
        EditorApp.dispatch((short) 62, (short) 63);
      }
      catch (Exception e)
      {
        EditorApp.dispatch((short) 636, EditorApp.currentState);
      }
      break;
    }
    case 65:
    case 66:
    case 67:
    case 207:
    case 225:
    {
      EditorApp.startProgress(EditorApp.currentState,
        controller.editor.tools.isLocked ? (short) 754 : controller.isCameraMode ? (short) 680 : (short) 631,
        (short) -1,
        controller.editor.tools.isLocked ? (short) 754 : controller.isCameraMode ? (short) 680 : (short) 631);
      controller.canvas.requestRepaint();
      break;
    }
    case 68:
    case 69:
    {
      controller.canvas.requestRepaint();
      if (controller.canProceed())
        EditorApp.dispatch(EditorApp.currentState == 69 ? (short) 175 : (short) 176,
          EditorApp.currentState);
      break;
    }
    case 70:
    {
      controller.removeEditCommands();
      controller.canvas.removeCommand(controller.undoCommand);
      controller.canvas.setFullScreenMode(true);
      controller.editor.setViewMode(controller.editor.getViewMode(), controller.editor.getZoom());
      EditorApp.dispatch((short) 513, (short) 70);
      break;
    }
    case 71:
    case 73:
    {
      controller.removeEditCommands();
      controller.canvas
        .removeCommand(controller.undoCommand);
      controller.canvas.addCommand(controller.applyCommand);
      controller.editor.setViewMode(EditorApp.currentState == 71 ? (byte) 0 : (byte) 2,
        controller.editor.getZoom());

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      EditorApp.dispatch((short) 171, EditorApp.currentState);
      break;
    }
    case 72:
    {
      controller.canvas.setFullScreenMode(false);
      controller.canvas.removeCommand(controller.applyCommand);
      controller.editor.setViewMode((byte) 1, controller.editor.getZoom());
      EditorApp.dispatch((short) 38, (short) 72);
      break;
    }
    case 74:
    {
      controller.prepareTextBox();

      if (controller.textChanged)
        controller.textBox.addCommand(controller.clearTextCommand);

      controller.textBox.setTitle(TextLoader.getText(25));
      controller.textBox.addCommand(controller.okCommand);
      controller.textBox.addCommand(controller.cancelCommand);

      if (controller.textReplaced)
        controller.textBox.setString(controller.textBox.getString());

      EditorApp.dispatch((short) 412, (short) 74);
      break;
    }
    case 75:
    {
      int chars = controller.textBox.getChars(controller.textBuffer);

      if (chars < 1)
      {
        EditorApp.dispatch((short) 86, (short) 75);
        break;
      }

      if (EditorApp.dispatch((short) 5, (short) 75))
      {
        controller.editor.tools.addText(controller.textBuffer, (short) chars);

        if (!controller.isCameraMode && !controller.isFileMode)
          controller.removeEditCommands();
        else
        {
          controller.removeSelectCommands();
          controller.removeDialogCommands();
        }

        controller.finishEditing();
      }
      break;
    }
    case 77:
    {
      if (display.getCurrent() != controller.textBox)
        display.setCurrent(controller.textBox);
      break;
    }
    case 78:
    {
      try
      {
        controller.textReplaced = true;
        controller.insertChars = controller.getPendingText().toCharArray();

        if (controller.textChanged)
        {
          if (controller.insertChars.length + controller.textBox.size() >= 200)
          {
            controller.textBox.getCaretPosition();
            controller.showAlert(TextLoader
              .getText(45), TextLoader
              .getText(191), null,
              AlertType.ERROR, null);
          }
          else
            controller.textBox.insert(controller.insertChars, 0,
              controller.insertChars.length, controller.textBox.getCaretPosition());
        }
        else
          controller.textBox.setChars(controller.insertChars, 0, controller.insertChars.length);

        EditorApp.dispatch((short) 74, (short) 78);
      }
      catch (Exception e)
      {
      }
      break;
    }
    case 79:
    case 80:
    {
      if (EditorApp.dispatch(EditorApp.currentState == 80 ? (short) 40 : (short) 41,
        EditorApp.currentState))
      {
        controller.restoreCommands();
        controller.canvas.addCommand(controller.okCommand);
        controller.canvas.addCommand(controller.backCommand);
      }
      break;
    }
    case 82:
    {
      controller.canvas.requestRepaint();
      if (controller.canProceed())
      {
        controller.editor.setGridSize(
          (short) (int) controller.cellWidth, (short) (int) controller.cellHeight,
          false);
        EditorApp.dispatch((short) 498, (short) 82);
      }
      break;
    }
    case 83:
    case 84:
    {
      if (!EditorApp.dispatch((short) 5, (short) 84) && !EditorApp.dispatch((short) 5, (short) 83))
        break;

      controller.canvas.removeCommand(controller.okCommand);
      controller.finishEditing();
      break;
    }
    case 85:
    {
      EditorApp.dispatch((short) 507, (short) 85);
      break;
    }
    case 86:
    {
      controller.editor.tools.discard();

      if (controller.editor.selection.hasSelection())
        controller.editor.selection.setActive(false);

      controller.restoreCommands();
      EditorApp.dispatch((short) 38, (short) 86);
      break;
    }
    case 87:
    {
      if (EditorApp.dispatch((short) 413, (short) 87))
        controller.choiceList.refresh();
      break;
    }
    case 91:
    case 93:
    {
      if (EditorApp.currentState != 91)
        controller.pendingCapture = true;

      controller.editor.commit(EditorApp.currentState == 93);

      if (controller.isCameraMode)
        controller.pendingCapture = false;

      controller.showAlert(TextLoader
        .getText(94), TextLoader
        .getText(48), null, AlertType.INFO,
        null);

      EditorApp.dispatch((short) 38, EditorApp.currentState);
      break;
    }
    case 92:
    {
      controller.editor.revert();

      if (controller.editor.selection.hasSelection())
        controller.pendingCapture = true;

      controller.addEditCommands();
      EditorApp.dispatch((short) 2, (short) 92);
      break;
    }
    case 96:
    {
      controller.removeEditCommands();
      controller.canvas.action = -1;
      controller.editor.redraw();

      if (controller.editor.hasUndo())
        controller.canvas.addCommand(controller.undoCommand);
      else
        controller.canvas.removeCommand(controller.undoCommand);

      controller.canvas.addCommand(controller.menuCommand);
      controller.canvas.addCommand(controller.backCommand);
      controller.canvas.addCommand(controller.okCommand);
      controller.canvas.addCommand(controller.cancelCommand);

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      EditorApp.dispatch((short) 7, (short) 96);
      break;
    }
    case 97:
    {
      if (controller.editForm.prepareTextForm())
      {
        EditorApp.dispatch((short) 411, (short) 97);
        break;
      }

      EditorApp.dispatch((short) 820, (short) 97);
      break;
    }
    case 98:
    case 100:
    case 102:
    case 151:
    {
      width = 250;
      controller.canvas.requestRepaint();
      EditorApp.startProgress(EditorApp.currentState, (short) 38, (short) -1, (short) 38);
      break;
    }
    case 103:
    {
      controller.canvas.requestRepaint();
      EditorApp.startProgress((short) 103, (short) 925, (short) -1, (short) -1);
      break;
    }
    case 104:
    {
      if (EditorApp.dispatch((short) 5, (short) 104))
      {
        controller.editor.tools.selectItem(((List) controller.choiceList).getSelectedIndex());
        controller.removeEditCommands();
        controller.finishEditing();
      }
      break;
    }
    case 105:
    {
      controller.textScreen.showMessage(TextLoader
        .getText(52),
        controller.textScreen.messageIndex);

      EditorApp.dispatch((short) 414, (short) 105);
      break;
    }
    case 106:
    {
      if (controller.editForm.prepareSettingsForm())
      {
        EditorApp.dispatch((short) 415, (short) 106);
        break;
      }

      EditorApp.dispatch((short) 820, (short) 106);
      break;
    }
    case 107:
    {
      controller.canvas.requestRepaint();
      if (controller.canProceed())
        EditorApp.dispatch((short) 108, (short) 107);
      break;
    }
    case 108:
    case 110:
    case 112:
    case 114:
    case 116:
    case 118:
    {
      EditorApp.loadStage = 0;
      controller.canvas
        .removeCommand(controller.undoCommand);
      controller.canvas.addCommand(controller.applyCommand);

      EditorApp.schedule(EditorApp.currentState, EditorApp.currentState);

      if (!EditorApp.dispatch((short) 109, (short) 108))
        if (!EditorApp.dispatch((short) 111, (short) 110))
          if (!EditorApp.dispatch((short) 113, (short) 112))
            if (!EditorApp.dispatch((short) 115, (short) 114))
              if (!EditorApp.dispatch((short) 117, (short) 116))
                EditorApp.dispatch((short) 119, (short) 118);
      break;
    }
    case 109:
    case 111:
    case 113:
    case 115:
    case 117:
    case 119:
    {
      controller.canvas.requestRepaint();
      width = 250;
      EditorApp.startProgress(EditorApp.currentState, (short) 631, (short) -1, (short) 631);
      break;
    }
    case 130:
    {
      if (controller.editForm.prepareZoomForm())
      {
        if (display.getCurrent() != controller.editForm)
          display.setCurrent(controller.editForm);

        EditorApp.dispatch((short) 16, (short) 130);
        break;
      }

      EditorApp.dispatch((short) 820, (short) 130);
      break;
    }
    case 135:
    {
      width = 250;
      EditorApp.startProgress((short) 135, controller.isCameraMode ? (short) 680 : (short) 631,
        (short) -1, controller.isCameraMode ? (short) 680 : (short) 631);
      controller.canvas.requestRepaint();
      break;
    }
    case 136:
    {
      controller.editForm.removeCommand(controller.cancelCommand);

      if (controller.editForm.prepareCropForm())
      {
        display.setCurrent(controller.editForm);
        EditorApp.dispatch((short) 15, (short) 136);
        break;
      }

      EditorApp.dispatch((short) 820, (short) 136);
      break;
    }
    case 161:
    case 255:
    case 256:
    case 270:
    case 277:
    case 340:
    case 392:
    {
      controller.pendingCapture = true;

      if (EditorApp.currentState == 270)
      {
        controller.removeSelectCommands();
        controller.pendingCapture = false;
        controller.previewVisible = false;
        controller.editor.modified = false;
        controller.editor.restore();
      }
      else
        controller.editor.restore();

      controller.editor.setViewMode(controller.editor.getViewMode(), controller.editor.getZoom());

      if (!EditorApp.dispatch((short) 667, (short) 392))
      {
        if (EditorApp.dispatch((short) 668, (short) 256))
        {
          controller.captureCount = 0;
          controller.captureStarted = false;
          break;
        }

        if (EditorApp.dispatch((short) 669, (short) 255))
        {
          controller.captureCount = 0;
          controller.captureStarted = false;
          break;
        }

        if (EditorApp.dispatch((short) 42, (short) 340))
        {
          controller.canvas.removeCommand(controller.undoCommand);
          break;
        }

        if (controller.isCameraMode)
        {
          if (EditorApp.dispatch((short) 689, (short) 277))
          {
            controller.editor.captureActive = false;
            controller.canvas.removeCommand(controller.undoCommand);
            break;
          }

          if (EditorApp.dispatch((short) 658, (short) 270))
          {
            controller.canvas.removeCommand(controller.captureCommand);
            break;
          }

          controller.canvas.removeCommand(controller.undoCommand);

          if (EditorApp.currentState == 161 && controller.confirmExit
            && !controller.editor.selection.hasSelection())
          {
          }

          EditorApp.pendingState = 2;
          EditorApp.dispatch((short) 2, (short) 161);
          break;
        }

        controller.canvas.removeCommand(controller.undoCommand);

        if (controller.isFileMode && EditorApp.currentState == 161
          && !controller.editor.selection.hasSelection())
        {
        }

        if (!controller.isFileMode || !controller.isTextMode)
          controller.addEditCommands();

        EditorApp.dispatch((short) 38, (short) 161);
      }
      break;
    }
    case 164:
    {
      EditorApp.startProgress((short) 164, (short) 187, (short) -1, (short) 187);
      controller.canvas.requestRepaint();
      break;
    }
    case 171:
    {
      if (!controller.editor.isRendering())
        controller.canvas.requestRepaint();
      break;
    }
    case 174:
    {
      controller.removeEditCommands();
      controller.addToolCommands();
      controller.canvas
        .removeCommand(controller.undoCommand);
      controller.canvas.addCommand(controller.applyCommand);

      EditorApp.dispatch((short) 501, (short) 174);
      break;
    }
    case 175:
    case 176:
    case 177:
    case 178:
    case 179:
    {
      EditorApp.loadStage = 0;
      controller.canvas
        .removeCommand(controller.undoCommand);
      controller.canvas.addCommand(controller.applyCommand);

      if (!EditorApp.dispatch((short) 207, (short) 175))
        if (!EditorApp.dispatch((short) 225, (short) 176))
          if (!EditorApp.dispatch((short) 65, (short) 177))
            if (!EditorApp.dispatch((short) 66, (short) 178))
              EditorApp.dispatch((short) 67, (short) 179);

      // set the state
      EditorApp.schedule(EditorApp.currentState, EditorApp.currentState);
      break;
    }
    case 180:
    case 181:
    case 184:
    case 185:
    {
      controller.removeEditCommands();
      controller.canvas.removeCommand(controller.undoCommand);

      if (!EditorApp.dispatch((short) 520, (short) 180))
        if (!EditorApp.dispatch((short) 521, (short) 181))
          if (!EditorApp.dispatch((short) 518, (short) 184))
            EditorApp.dispatch((short) 519, (short) 185);

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);
      break;
    }
    case 187:
    {
      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      controller.canvas.removeCommand(controller.applyCommand);
      EditorApp.dispatch((short) 96, (short) 187);
      break;
    }
    case 188:
    {
      if (display.getCurrent() != controller.editForm)
        display.setCurrent(controller.editForm);
      break;
    }
    case 212:
    {
      if (controller.pendingCapture)
      {
        if (controller.confirm(TextLoader.getText(34), TextLoader.getText(128), null))
          EditorApp.dispatch((short) 803, (short) 212);
        break;
      }

      if (!controller.pendingCapture)
        EditorApp.dispatch((short) 828, (short) 212);
      break;
    }
    case 229:
    {
      if (EditorApp.dispatch((short) 7, (short) 229))
      {
        controller.pendingCapture = true;
        controller.editor.restore();
        controller.canvas.removeCommand(controller.undoCommand);
      }
      break;
    }
    case 233:
    {
      if (EditorApp.dispatch((short) 38, (short) 233))
        controller.editor.redraw();
      break;
    }
    case 241:
    {
      if (controller.editForm.prepareResizeForm())
      {
        EditorApp.dispatch((short) 158, (short) 241);
        controller.resizePending = true;
        break;
      }

      EditorApp.dispatch((short) 525, (short) 241);
      break;
    }
    case 247:
    {
      if (controller.editForm.prepareSaveForm())
      {
        controller.returnState = EditorApp.currentState;
        EditorApp.dispatch((short) 417, (short) 247);
        break;
      }

      EditorApp.dispatch((short) 820, (short) 247);
      break;
    }
    case 279:
    {
      controller.editor.reset();

      if (controller.textChanged)
      {
        controller.textBox.delete(0, 
            controller.textBox.size());

        EditorApp.dispatch((short) 74, (short) 279);
      }
      break;
    }
    case 280:
    {
      // restore image
      if (controller.editor.selection.hasSelection())
        controller.resizeCanvas(controller.editor.selection.selectionWidth,
          controller.editor.selection.selectionHeight);
      else
        controller.resizeCanvas(controller.editor.width,
          controller.editor.height);

      controller.finish();

      EditorApp.dispatch((short) 136, (short) 280);
      break;
    }
    case 287:
    {
      width = 250;
      controller.canvas.requestRepaint();
      EditorApp.startProgress((short) 287, (short) 508, (short) -1, (short) 38);
      break;
    }
    case 288:
    {
      controller.canvas.requestRepaint();

      if (!EditorApp.worker.isRunning() && controller.editor.isRendering())
      {
        if (controller.resizePending)
        {
          controller.resizePending = false;
          controller.editor.resize(controller.editor.width, controller.editor.height,
            controller.editor.offsetX, controller.editor.offsetY);

          if (controller.editor.width == controller.originalWidth
            && controller.editor.height == controller.originalHeight)
          {
            EditorApp.dispatch((short) 508, (short) 288);
            break;
          }

          EditorApp.schedule((short) 287, (short) 288);
          break;
        }

        EditorApp.dispatch((short) 508, (short) 288);
      }
      break;
    }
    case 291:
    {
      if (!controller.isCameraMode && !controller.isFileMode)
        controller.removeEditCommands();
      else
      {
        controller.removeSelectCommands();
        controller.removeDialogCommands();
      }
      
      try
      {
        // get the new dir
        controller.saveDir = controller.editForm.nameField
          .getText();

        if (controller.saveDir
          .indexOf(PhotoEditorConstants.picturesPath) != -1
          && !controller.fileManager.isWritable())
          EditorApp.dispatch((short) 301, (short) 291);

        if (EditorApp.currentState == 291)
        {
          controller.newFileName = controller.editForm.titleField
            .getString();

          controller.formatIndex = controller.editForm.formatChoice
            .getSelectedIndex();

          if (!controller.newFileName.equals("")
            && !controller.fileManager.fileExists(controller.newFileName)
            && controller.editForm.titleField.size() > 0)
          {
            if ((controller.saveDir
              + controller.newFileName
              + "."
              + controller.editForm.formatNames[controller.formatIndex])
              .length() > 60)
              // file name too long
              EditorApp.dispatch((short) 302, (short) 291);
            else
            {
              controller.newFileName = controller.newFileName + "."
                + controller.editForm.formatNames[controller.formatIndex];

              if (controller.fileManager
                .isTaken(controller.newFileName))
              {
                // duplicate
                EditorApp.dispatch((short) 637, (short) 291);
              }
              else
              {
                // save
                EditorApp.dispatch((short) 63, (short) 291);
              }
            }
          }
          else
            EditorApp.dispatch((short) 61, (short) 291);
        }
      }
      catch (Exception e)
      {
        // failed
        EditorApp.dispatch((short) 61, (short) 291);
      }

      System.gc();
      break;
    }
    case 344:
    {
      controller.editForm.reset();
      if (display.getCurrent() != controller.editForm)
        display.setCurrent(controller.editForm);

      EditorApp.dispatch((short) 10, (short) 344);
      break;
    }
    case 348:
    {
      if (controller.canvas.action != -1
        && (controller.canvas.action == 8 || controller.canvas.action == 2))
      {
        EditorApp.dispatch((short) 419, (short) 348);
        controller.canvas.removeCommand(controller.selectCommand);
        controller.canvas.removeCommand(controller.cancelCommand);
        controller.canvas.keyCode = -1;
        controller.canvas.action = -1;
        break;
      }

      controller.canvas.requestRepaint();
      break;
    }
    case 349:
    case 353:
    case 355:
    case 357:
    case 359:
    case 398:
    case 450:
    case 452:
    {
      if (controller.editor.selection.hasSelection())
      {
        if (controller.confirm(TextLoader.getText(126), TextLoader.getText(127), null))
        {
        }

        if (!EditorApp.dispatch((short) 795, (short) 398))
          if (!EditorApp.dispatch((short) 796, (short) 357))
            if (!EditorApp.dispatch((short) 794, (short) 359))
              if (!EditorApp.dispatch((short) 811, (short) 355))
                if (!EditorApp.dispatch((short) 793, (short) 353))
                  if (!EditorApp.dispatch((short) 809, (short) 349))
                    if (!EditorApp.dispatch((short) 812, (short) 450))
                      EditorApp.dispatch((short) 813, (short) 452);
        break;
      }

      if (!EditorApp.dispatch((short) 728, (short) 398))
        if (!EditorApp.dispatch((short) 729, (short) 359))
          if (!EditorApp.dispatch((short) 92, (short) 357))
            if (!EditorApp.dispatch(controller.isFileMode ? (short) 694 : (short) 695, (short) 355))
              if (!EditorApp.dispatch((short) 96, (short) 353))
                if (!EditorApp.dispatch((short) 56, (short) 349))
                  if (!EditorApp.dispatch((short) 212, (short) 450))
                    EditorApp.dispatch((short) 641, (short) 452);
      break;
    }
    case 350:
    case 354:
    case 356:
    case 358:
    case 360:
    case 399:
    case 451:
    case 453:
    {
      controller.editor.reset();

      if (!EditorApp.dispatch((short) 728, (short) 399))
        if (!EditorApp.dispatch((short) 729, (short) 360))
          if (!EditorApp.dispatch((short) 92, (short) 358))
            if (!EditorApp.dispatch((short) 695, (short) 356))
              if (!EditorApp.dispatch((short) 96, (short) 354))
                if (!EditorApp.dispatch((short) 56, (short) 350))
                  if (!EditorApp.dispatch((short) 212, (short) 451))
                    EditorApp.dispatch((short) 641, (short) 453);
      break;
    }
    case 386:
    {
      controller.textScreen.setInfo(TextLoader
        .getText(37));

      EditorApp.dispatch((short) 416, (short) 386);
      break;
    }
    case 410:
    {
      controller.canvas.setCommandListener(controller);
      controller.textScreen.start();
      EditorApp.dispatch((short) 37, (short) 410);
      break;
    }
    case 411:
    {
      display.setCurrent(controller.editForm);
      controller.canvas.addCommand(controller.cancelCommand);
      EditorApp.dispatch((short) 188, (short) 411);
      break;
    }
    case 412:
    {
      if (display.getCurrent() != controller.textBox)
        display.setCurrent(controller.textBox);

      EditorApp.dispatch((short) 77, (short) 412);
      break;
    }
    case 413:
    {
      if (display.getCurrent() != controller.choiceList)
        display.setCurrent(controller.choiceList);

      EditorApp.dispatch((short) 33, (short) 413);
      break;
    }
    case 414:
    {
      if (display.getCurrent() != controller.textScreen)
        display.setCurrent(controller.textScreen);

      EditorApp.dispatch((short) 8, (short) 414);
      break;
    }
    case 415:
    {
      if (display.getCurrent() != controller.editForm)
        display.setCurrent(controller.editForm);

      EditorApp.dispatch((short) 9, (short) 415);
      break;
    }
    case 416:
    {
      if (display.getCurrent() != controller.textScreen)
        display.setCurrent(controller.textScreen);

      EditorApp.dispatch((short) 6, (short) 416);
      break;
    }
    case 417:
    {
      if (display.getCurrent() != controller.editForm)
        display.setCurrent(controller.editForm);

      EditorApp.dispatch((short) 60, (short) 417);
      break;
    }
    case 438:
    {
      try
      {
        if (controller.exitAfterSave)
        {
          if (!controller.isCameraMode && !controller.isFileMode)
            EditorApp.dispatch((short) 635, (short) 438);
          else
            EditorApp.dispatch((short) 752, (short) 438);
        }
        else
          if (controller.openAfterSave)
        {
          controller.openAfterSave = false;
          EditorApp.dispatch((short) 828, (short) 438);
        }
        else
          if (controller.resizeAfterSave)
        {
          controller.resizeAfterSave = false;
          EditorApp.dispatch((short) 158, (short) 438);
        }
        else
          if (controller.pendingCancel)
        {
          controller.pendingCancel = false;

          if (controller.isBusy())
            EditorApp.dispatch((short) 648, (short) 438);
          else
            EditorApp.dispatch((short) 828, (short) 438);
        }
        else
          EditorApp.dispatch((short) 38, (short) 438);

        controller.savedImage = null;
        System.gc();
      }
      catch (Exception e)
      {
        EditorApp.dispatch((short) 636, EditorApp.currentState);
      }
      break;
    }
    case 440:
    case 441:
    {      
      if (!controller.isCameraMode)
      {
        controller.removeEditCommands();

        if (controller.editor.tools.isLocked)
          controller.canvas.removeCommand(controller.previewCommand);
      }
      else
        controller.removeSelectCommands();

      if (controller.editor.tools.isLocked)
        controller.canvas.removeCommand(controller.previewCommand);

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      controller.refreshMenu();

      if (!EditorApp.dispatch((short) 68, (short) 441))
        EditorApp.dispatch((short) 69, (short) 440);

      break;
    }
    case 443:
    {
      controller.offsetTotal = 0;
      
      for (int i = 0; i < 6; i++)
      {
        controller.offsets[i] = (byte) (controller.editForm.sliders[i].getValue() - 100);      
        controller.offsetTotal += controller.offsets[i];
      }
      
      if (controller.offsetTotal == 0)
      {
        EditorApp.dispatch((short) 631, (short) 443);
        break;
      }

      controller.removeEditCommands();
      controller.refreshMenu();
        
      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);
        
      EditorApp.dispatch((short) 107, (short) 443);  
      break;
    }
    case 445:
    {
      if (controller.editForm.widthField.size() != 0)
        controller.cellWidth = Integer.valueOf(controller.editForm.widthField.getString()).intValue();
      else
        controller.cellWidth = 5.0F;

      if (controller.editForm.heightField.size() != 0)
        controller.cellHeight = Integer.valueOf(controller.editForm.heightField.getString()).intValue();
      else
        controller.cellHeight = 5.0F;

      if (controller.cellWidth < 5.0F)
        controller.cellWidth = 5.0F;

      if (controller.cellHeight < 5.0F)
        controller.cellHeight = 5.0F;

      if (controller.editForm.isDefaultSizeSelected())
      {
        controller.cellWidth = 130.0F;
        controller.cellHeight = 130.0F;
      }

      if (!controller.isCameraMode)
        controller.removeEditCommands();
      else
        controller.removeSelectCommands();

      controller.canvas
        .removeCommand(controller.undoCommand);
      controller.canvas.addCommand(controller.applyCommand);

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      EditorApp.dispatch((short) 82, (short) 445);
      break;
    }
    case 446:
    {
      width = 250;
      controller.canvas.requestRepaint();
      EditorApp.startProgress((short) 446, (short) 38, (short) 38, (short) 38);
      break;
    }
    case 454:
    {
      controller.canvas.requestRepaint();
      EditorApp.startProgress((short) 454, (short) 506, (short) 158, (short) -1);
      break;
    }
    case 497:
    {
      EditorApp.schedule((short) 103, (short) 497);
      controller.canvas.requestRepaint();
      break;
    }
    case 498:
    {
      EditorApp.schedule((short) 135, (short) 498);
      controller.canvas.requestRepaint();
      break;
    }
    case 499:
    {
      EditorApp.app.exitApp();
      break;
    }
    case 501:
    {
      EditorApp.schedule((short) 164, (short) 501);
      controller.canvas.requestRepaint();
      break;
    }
    case 506:
    {
      if (!controller.fileManager.canOpen(controller.fileManager.getSelectedFile()))
      {
        EditorApp.dispatch((short) 821, (short) 506);
        break;
      }

      controller.player.setSource(controller.fileManager.getSelectedUrl());

      if (controller.fileName != null)
        controller.fileManager.setCurrentName(controller.fileName);

      controller.fileManager.setFolder(controller.currentFolder);
      controller.openImage(controller.fileManager.getTempUrl(),
        controller.targetWidth,
        controller.targetHeight);
      break;
    }
    case 507:
    {
      EditorApp.schedule((short) 446, (short) 507);
      break;
    }
    case 508:
    {
      controller.editor.setViewMode(controller.editor.getViewMode(), controller.editor.getZoom());
      EditorApp.dispatch((short) 38, (short) 508);
      break;
    }
    case 513:
    {
      controller.canvas.requestRepaint();

      if (display.getCurrent() != controller.canvas)
        display.setCurrent(controller.canvas);

      if (controller.canvas.action != -1)
      {
        controller.canvas.setFullScreenMode(false);
        controller.editor.setViewMode(controller.editor.getViewMode(), controller.editor.getZoom());
        controller.addEditCommands();
        EditorApp.dispatch((short) 2, (short) 513);
        controller.canvas.keyCode = -1;
        controller.canvas.action = -1;
      }
      break;
    }
    case 518:
    {
      EditorApp.schedule((short) 100, (short) 518);
      break;
    }
    case 519:
    {
      EditorApp.schedule((short) 98, (short) 519);
      break;
    }
    case 520:
    {
      EditorApp.schedule((short) 151, (short) 520);
      break;
    }
    case 521:
    {
      EditorApp.schedule((short) 102, (short) 521);
      break;
    }
    case 525:
    {
      controller.showAlert(TextLoader
        .getText(212), TextLoader
        .getText(184), null,
        AlertType.ERROR, null);

      EditorApp.dispatch((short) 158, (short) 525);
      break;
    }
    case 566:
    {
      if (controller.screenWidth <= 640
        && controller.displayHeight <= 480)
      {
        if (controller.getStatus() == 0)
          controller.thumbnail = controller.fileManager.getThumbnail();

        // pre scaled image
        controller.alerts.showAlert(TextLoader
          .getText(189),
          controller.fileManager.getThumbnail(),
          controller.canvas, AlertType.INFO, null);

        // close the player
        controller.editor.stopPreview();

        // retrieve full image
        controller.imagePath = controller.fileManager.getTempUrl();

        if (controller.getStatus() == 0)
          controller.fileName = controller.fileManager.getName();

        EditorApp.dispatch((short) 55, (short) 566);
        break;
      }

      controller.alerts.showAlert(TextLoader
        .getText(212),
        TextLoader.getText(266),
        controller.canvas, AlertType.ERROR, null);

      controller.isImageLoaded = false;
      controller.overlayVisible = false;

      if (controller.isCameraMode
        && controller.isCancelled
        && !controller.isDiskFull
        && !controller.isMemoryLow
        && !controller.isCameraBusy)
        controller.setEnabled(true);

      EditorApp.dispatch((short) 828, (short) 566);
      break;
    }
    case 579:
    case 580:
    {
      EditorApp.pendingState = 2;
      controller.removeSelectCommands();
      controller.canvas.addCommand(controller.zoomInCommand);
      controller.canvas.addCommand(controller.zoomOutCommand);
      controller.canvas.addCommand(controller.filterCommand);
      controller.canvas.addCommand(controller.sharpenCommand);
      controller.canvas.addCommand(controller.blurCommand);
      controller.canvas.addCommand(controller.exportCommand);
      EditorApp.dispatch((short) 2, EditorApp.currentState);
      display.setCurrent(controller.canvas);
      break;
    }
    default:
      break;
    }
    return (short) width;
  }
}
