/*
 * Runs the photo editor's slow operations on its own thread, choosing the work from the shared
 * static EditorApp.currentState. Each pass waits in awaitIdle, then runs the case for the current
 * code. Every handled code first calls setState(1) and does its work only if that call returns
 * true. Cases usually end in state 4 after success, in state 5 after a failure or exception, or
 * call cancel() or set state 3 when isAbortRequested reports an abort between steps. Most pixel
 * edits call saveCopy before changing anything and set editedFlag once they finish. The loop ends
 * only when currentState drops below zero.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.StateThread;
import com.velrerix.Framework.utils.TextLoader;

/**
 * Worker thread that reads and writes many public fields of the EditorApp it was built with, so
 * its cases assume the editor's canvas, browser and collage objects already exist when their code
 * is posted.
 */
public class StateMachine extends StateThread {
	/**
	 * Owning application; every case reaches the canvas, file browser and flags through it.
	 */
	private EditorApp app;
	/**
	 * Instance returned by getInstance; stays null until the first call.
	 */
	private static StateMachine instance;
	
	/**
	 * Assigns app before start() because run() may begin at once and reads app in every case.
	 */
	public StateMachine(EditorApp parent) {
		app = parent;
		start();
	}
	
	/**
	 * Synchronized, so two racing first calls cannot each build and start a thread through this
	 * method; later calls ignore parent and return the existing instance.
	 */
	public static synchronized StateMachine getInstance(EditorApp parent) {
		return instance == null ? (instance = new StateMachine(parent)) : instance;
	}

	/**
	 * Keeps looping while currentState is zero or above; an exception from any case is caught
	 * inside the loop, so the thread survives it and goes on to the next pass.
	 */
	public void run() {
		while (EditorApp.currentState > -1) {
			try {
				// Blocks until a code is ready; the switch then reads currentState again rather
				// than a value passed in.
				awaitIdle();

				switch (EditorApp.currentState) {
					// Start-up: init() returning false sends the state to 5 instead of 4.
					case 0:
						if (setState((byte) 1)) {
							if (app.init()) {
								setState((byte) 4);
								break;
							}
							setState((byte) 5);
						}
						break;
					// Three codes share one handler, so rotateSelection alone decides the
					// direction from editor state.
					case 65:
					case 66:
					case 67:
						// Pattern repeated by most pixel edits: keep a copy, check for an abort,
						// do the edit, check again, then mark the photo edited only when both
						// checks pass.
						if (setState((byte) 1)) {
							app.editorCanvas.saveCopy(false);
							if (!isAbortRequested()) {
								app.editorCanvas.rotateSelection();
								if (isAbortRequested()) {
									cancel();
									break;
								}
								app.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					// Reloads the overlay, clearing the selection first and the resizePending flag
					// afterwards.
					case 98:
						if (setState((byte) 1)) {
							app.editorCanvas.clearSelection();
							// Never larger than the visible canvas
							app.editorCanvas.loadOverlayImage(app.fileBrowser.getRelativePath(),
									app.photoWidth > app.canvas.getWidth() ? app.canvas.getWidth() : app.photoWidth,
									app.photoHeight > app.canvas.getHeight() ? app.canvas.getHeight() : app.photoHeight);
							// Clears the request flag only after the overlay is loaded, so a
							// failure in loading leaves it set.
							app.resizePending = false;
							app.editorCanvas.finishEdit(app.editorCanvas.getMode(), app.editorCanvas.isLandscape());
							setState((byte) 4);
						}
						break;
					// Full reset: clears layer data and reloads at the photo's own size with no
					// clamping, unlike code 98; it also hides help again.
					case 100:
						if (setState((byte) 1)) {
							app.editorCanvas.clearSelection();
							app.editorCanvas.layer.resetAll();
							app.editorCanvas.loadOverlayImage(app.fileBrowser.getRelativePath(), app.photoWidth, app.photoHeight);
							app.editorCanvas.finishEdit(app.editorCanvas.getMode(), app.editorCanvas.isLandscape());
							app.helpShown = false;
							setState((byte) 4);
						}
						break;
					// Reloads the overlay at the canvas's current size and clears both rotation
					// flags before finishing the edit.
					case 102:
						if (setState((byte) 1)) {
							app.editorCanvas.loadOverlayImage(app.fileBrowser.getRelativePath(), app.editorCanvas.width, app.editorCanvas.height);
							app.rotateCounterClockwise = false;
							app.rotateClockwise = false;
							app.editorCanvas.finishEdit(app.editorCanvas.getMode(), app.editorCanvas.isLandscape());
							setState((byte) 4);
						}
						break;
					case 103:
						if (setState((byte) 1)) {
							app.editorCanvas.finishStroke();
							setState((byte) 4);
						}
						break;
					// Colour adjustment taking six channel offsets, each narrowed to short; a
					// value outside the short range wraps.
					case 109:
						if (setState((byte) 1)) {
							app.editorCanvas.saveCopy(false);
							if (!isAbortRequested()) {
								// status is used after the abort check, so a false result still
								// clears the selection even when the edit was cancelled.
								boolean status = app.editorCanvas.adjustSelectionColors(
									(short) app.channelOffsets[0], (short) app.channelOffsets[1], (short) app.channelOffsets[2], (short) app.channelOffsets[3], (short) app.channelOffsets[4], (short) app.channelOffsets[5]
								);

								if (isAbortRequested()) {
									cancel();
								} else {
									// Redraws whichever surface is being edited: the layer when
									// active, otherwise the main view.
									if (app.editorCanvas.layer.isActive()) {
										app.editorCanvas.layer.refresh();
									} else {
										app.editorCanvas.refreshView();
									}
									app.editedFlag = true;
									setState((byte) 4);
								}
								if (!status) {
									app.editorCanvas.clearSelection();
								}
								break;
							}
							cancel();
						}
						break;
					// Fixed-weight filter; its nine leading weights add up to 100, equal to the
					// tenth argument.
					case 111:
						if (setState((byte) 1)) {
							app.editorCanvas.saveCopy(false);
							if (!isAbortRequested()) {
								app.editorCanvas.applyKernelToSelection(10, 10, 10, 10, 20, 10, 10, 10, 10, 100, 0);
								if (isAbortRequested()) {
									cancel();
									break;
								}
								if (app.editorCanvas.layer.isActive()) {
									app.editorCanvas.layer.refresh();
								} else {
									app.editorCanvas.refreshView();
								}
								app.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 113:
						if (setState((byte) 1)) {
							app.editorCanvas.saveCopy(false);
							if (!isAbortRequested()) {
								app.editorCanvas.colorizeSelection();
								if (isAbortRequested()) {
									cancel();
									break;
								}
								if (app.editorCanvas.layer.isActive()) {
									app.editorCanvas.layer.refresh();
								} else {
									app.editorCanvas.refreshView();
								}
								app.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					// Fixed-weight filter whose only non-zero weights are -1 in the first slot and
					// 1 in the ninth, with 1 and 127 as the last two arguments.
					case 115:
						if (setState((byte) 1)) {
							app.editorCanvas.saveCopy(false);
							if (!isAbortRequested()) {
								app.editorCanvas.applyKernelToSelection(-1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 127);
								if (isAbortRequested()) {
									cancel();
									break;
								}
								if (app.editorCanvas.layer.isActive()) {
									app.editorCanvas.layer.refresh();
								} else {
									app.editorCanvas.refreshView();
								}
								app.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 117:
						if (setState((byte) 1)) {
							app.editorCanvas.saveCopy(false);
							if (!isAbortRequested()) {
								app.editorCanvas.invertSelection();
								if (isAbortRequested()) {
									cancel();
									break;
								}
								if (app.editorCanvas.layer.isActive()) {
									app.editorCanvas.layer.refresh();
								} else {
									app.editorCanvas.refreshView();
								}
								app.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 119:
						if (setState((byte) 1)) {
							app.editorCanvas.saveCopy(false);
							if (!isAbortRequested()) {
								app.editorCanvas.grayscaleSelection();
								if (isAbortRequested()) {
									cancel();
									break;
								}
								if (app.editorCanvas.layer.isActive()) {
									app.editorCanvas.layer.refresh();
								} else {
									app.editorCanvas.refreshView();
								}
								app.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					// Resize with an optional border. When checkModified is true the image is
					// rescaled and, if getTertiaryOn, bordered; otherwise only the border may be
					// drawn.
					case 135:
						if (setState((byte) 1)) {
							if (app.editorCanvas.checkModified(false)) {
								app.editorCanvas.saveCopy(false);
								if (!isAbortRequested()) {
									app.editorCanvas.rescaleImage(false);
									if (app.optionsForm.getTertiaryOn() && !isAbortRequested()) {
										app.editorCanvas.saveCopy(false);
										app.editorCanvas.drawBorder();
									}
									// An abort after rescaling restores the saved width and height
									// on the layer or the canvas, whichever is active, before
									// cancelling.
									if (isAbortRequested()) {
										if (app.editorCanvas.layer.isActive()) {
											app.editorCanvas.layer.resizeBuffer(app.editorCanvas.savedWidth, app.editorCanvas.savedHeight);
										} else {
											app.editorCanvas.resizeTo(app.editorCanvas.savedWidth, app.editorCanvas.savedHeight);
										}
										cancel();
									} else {
										app.pendingSave = true;
										app.editedFlag = true;
										setState((byte) 4);
									}
								} else {
									cancel();
								}
								// Runs after success, after an abort and after an abort right
								// after saveCopy, so the view is always rebuilt once this branch
								// is taken.
								app.editorCanvas.finishEdit(app.editorCanvas.getMode(), app.editorCanvas.isLandscape());
								break;
							}
							// No size change needed: the border is drawn only when getTertiaryOn,
							// and with neither step the case simply reports state 4.
							if (app.optionsForm.getTertiaryOn()) {
								app.editorCanvas.saveCopy(false);
								if (!isAbortRequested()) {
									app.editorCanvas.drawBorder();
									if (isAbortRequested()) {
										cancel();
										break;
									}
									app.pendingSave = true;
									app.editedFlag = true;
									setState((byte) 4);
									break;
								}
								cancel();
								break;
							}
							setState((byte) 4);
						}
						break;
					// Draws the border straight away, with no saveCopy or abort checks, then
					// clears both rotation flags.
					case 151:
						if (setState((byte) 1)) {
							app.editorCanvas.clearSelection();
							app.editorCanvas.drawBorder();
							app.rotateCounterClockwise = false;
							app.rotateClockwise = false;
							app.editorCanvas.finishEdit(app.editorCanvas.getMode(), app.editorCanvas.isLandscape());
							app.editedFlag = true;
							setState((byte) 4);
						}
						break;
					// Treats a completed redraw as an edit; an abort during refreshView cancels
					// instead.
					case 164:
						if (setState((byte) 1)) {
							app.editorCanvas.refreshView();
							if (isAbortRequested()) {
								cancel();
								break;
							}
							app.editedFlag = true;
							setState((byte) 4);
						}
						break;
					case 207:
						if (setState((byte) 1)) {
							app.editorCanvas.saveCopy(false);
							if (!isAbortRequested()) {
								app.editorCanvas.flipSelectionHorizontally();
								if (isAbortRequested()) {
									cancel();
									break;
								}
								app.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 225:
						if (setState((byte) 1)) {
							app.editorCanvas.saveCopy(false);
							if (!isAbortRequested()) {
								app.editorCanvas.flipSelectionVertically();
								if (isAbortRequested()) {
									cancel();
									break;
								}
								app.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					// Same resize as code 135 without the border option and without a finishEdit
					// call on any path.
					case 287:
						if (setState((byte) 1)) {
							if (app.editorCanvas.checkModified(false)) {
								app.editorCanvas.saveCopy(false);
								if (!isAbortRequested()) {
									app.editorCanvas.rescaleImage(false);
									if (isAbortRequested()) {
										if (app.editorCanvas.layer.isActive()) {
											app.editorCanvas.layer.resizeBuffer(app.editorCanvas.savedWidth, app.editorCanvas.savedHeight);
										} else {
											app.editorCanvas.resizeTo(app.editorCanvas.savedWidth, app.editorCanvas.savedHeight);
										}
										cancel();
										break;
									}
									app.pendingSave = true;
									app.editedFlag = true;
									setState((byte) 4);
									break;
								}
								cancel();
								break;
							}
							setState((byte) 4);
						}
						break;
					// Ends the current stroke before the overlay is finished.
					case 446:
						if (setState((byte) 1)) {
							app.editorCanvas.finishStroke();
							app.finishOverlay();
							setState((byte) 4);
						}
						break;
					// Opens the path in commandLine; any exception, or tryOpenDir returning false,
					// gives state 5.
					case 454:
						if (setState((byte) 1)) {
							try {
								if (app.fileBrowser.tryOpenDir(app.commandLine)) {
									app.fileSize = app.fileBrowser.getConnection().fileSize();
									app.editorCanvas.layer.resetAll();
									// Title is the text after the last '/': "/photos/cat.jpg"
									// gives "cat.jpg"; with no '/', lastIndexOf returns -1 and the
									// whole string is used.
									app.canvas.setTitle(app.commandLine.substring(app.commandLine.lastIndexOf('/') + 1, app.commandLine.length()));
									app.fileTitle = app.commandLine.substring(app.commandLine.lastIndexOf('/') + 1, app.commandLine.length());
									setState((byte) 4);
									break;
								}
								setState((byte) 5);
							} catch (Exception ex) {
								setState((byte) 5);
							}
						}
						break;
					// Fill; the back command is added whether or not the fill completes.
					case 612:
						if (setState((byte) 1)) {
							if (app.blueboxMode) {
								app.removeBlueboxCommands();
							}
							app.canvas.addCommand(app.backCommand);
							// Fill value is 0xffffff in bluebox mode and -1 otherwise.
							app.editorCanvas.fillSelection(app.blueboxMode ? 0xffffff : -1);
							if (!isAbortRequested()) {
								app.editedFlag = true;
								setState((byte) 4);
								break;
							}
							// An abort here sets state 3 and nextPhase 2 rather than calling
							// cancel().
							setState((byte) 3);
							EditorApp.nextPhase = 2;
						}
						break;
					// In bluebox mode pastes everything after keeping a copy, and an abort at
					// either check gives state 3; outside bluebox mode it only copies the
					// selection.
					case 613:
						if (setState((byte) 1)) {
							if (app.blueboxMode) {
								app.removeBlueboxCommands();
								app.canvas.addCommand(app.backCommand);
								app.editorCanvas.saveCopy(true);
								if (!isAbortRequested()) {
									app.editorCanvas.pasteAll();
									if (!isAbortRequested()) {
										app.editedFlag = true;
										setState((byte) 4);
										break;
									}
									setState((byte) 3);
									break;
								}
								setState((byte) 3);
								break;
							}
							app.editorCanvas.copySelection();
							setState((byte) 4);
						}
						break;
					// Begins path selection: keeps a copy, adds the back and select commands and
					// starts the point count at one.
					case 615:
						if (setState((byte) 1)) {
							app.editorCanvas.saveCopy(true);
							app.canvas.addCommand(app.backCommand);
							app.canvas.addCommand(app.selectCommand);
							app.pathPointCount = 1;
							setState((byte) 4);
						}
						break;
					// Unlike the other cases, a false result from setState(1) also leads to state
					// 5.
					case 651:
						if (setState((byte) 1)) {
							if (app.cameraReady()) {
								setState((byte) 4);
								break;
							}
							setState((byte) 5);
							break;
						}
						setState((byte) 5);
						break;
					// Resets loadStage to 0 before the tile fill.
					case 664:
						if (setState((byte) 1)) {
							EditorApp.loadStage = 0;
							
							// Splits packed RGB by shifting and masking: 0x336699 gives red 51,
							// green 102, blue 153.
							int colorRed = app.pickedColor >> 16 & 255;
							int colorGreen = app.pickedColor >> 8 & 255;
							int colorBlue = app.pickedColor & 255;
							
							app.editorCanvas.saveCopy(true);
							if (!isAbortRequested()) {
								app.editorCanvas.fillTiles(colorRed, colorGreen, colorBlue, app.editorCanvas.width, app.editorCanvas.height);
								if (isAbortRequested()) {
									cancel();
									break;
								}
								// State 4 is set before the redraw and before canvasReady becomes
								// true.
								setState((byte) 4);
								app.editorCanvas.refreshView();
								app.canvasReady = true;
								break;
							}
							cancel();
						}
						break;
					// Applies a transform to the canvas buffer; any exception gives state 5. The
					// skip command is shown only when the canvas reports saved.
					case 670:
						if (setState((byte) 1)) {
							try {
								app.editorCanvas.saveCopy(true);
								app.editorCanvas.applyTransform(app.editorCanvas.buffer);
								app.editorCanvas.clearSelection();
								// Sets keyCode to -1 before the commands change.
								app.canvas.keyCode = -1;
								app.editedFlag = true;
								if (app.editorCanvas.saved) {
									app.canvas.addCommand(app.skipCommand);
								} else {
									app.canvas.removeCommand(app.skipCommand);
								}
								setState((byte) 4);
							} catch (Exception ex) {
								setState((byte) 5);
							}
						}
						break;
					// State 4 is set before the layer is refreshed.
					case 684:
						if (setState((byte) 1)) {
							app.removeBlueboxCommands();
							setState((byte) 4);
							app.editorCanvas.layer.refresh();
						}
						break;
					// Loads an image into the layer. Existing content is pasted down first only
					// when the layer is not valid, and afterwards the layer is marked invalid and
					// made active.
					case 685:
						if (setState((byte) 1)) {
							if (!app.editorCanvas.layer.valid) {
								app.editorCanvas.pasteAll();
							}
							app.editorCanvas.loadImage(app.imagePath, app.targetWidth, app.targetHeight);
							app.editorCanvas.paintBuffer();
							app.editorCanvas.setCursor((short) 0, (short) 0);
							app.editorCanvas.layer.valid = false;
							app.editorCanvas.layer.setActive(true);
							app.editorCanvas.finishEdit(app.getViewModeIndex(), app.fitToScreen);
							// With autoPreview on, asks for a preview and marks the canvas not
							// ready.
							if (app.autoPreview) {
								app.previewPending = true;
								app.canvasReady = false;
							}
							setState((byte) 4);
						}
						break;
					// Morph blend: strokes are applied to the canvas buffer with morphLevel and to
					// the layer buffer with 100 - morphLevel, so a level of 30 gives weights 30
					// and 70.
					case 719:
						if (setState((byte) 1)) {
							EditorApp.loadStage = 0;
							app.editorCanvas.clearSelection();
							app.editorCanvas.applyStrokes(true, app.morphLevel, app.editorCanvas.buffer);
							if (!isAbortRequested()) {
								app.editorCanvas.applyStrokes(false, 100 - app.morphLevel, app.editorCanvas.layer.buffer);
								if (!isAbortRequested()) {
									// The shared bitmap is resized to the canvas before the
									// blended buffer is copied into it.
									EditorApp.bitmap.resize(app.editorCanvas.width, app.editorCanvas.height);
									EditorApp.bitmap.getGraphics().copyFrom(app.editorCanvas.buffer, app.editorCanvas.width, app.editorCanvas.height);
									if (isAbortRequested()) {
										cancel();
									} else {
										setState((byte) 4);
									}
								}
							}
							// Catches an abort at any earlier step, since the nested branches
							// above do not cancel on their own.
							if (isAbortRequested()) {
								cancel();
							}
						}
						break;
					// Both codes share one blend handler; progress is reset to 0 first.
					case 721:
					case 722:
						if (setState((byte) 1)) {
							app.progress = 0;
							app.editorCanvas.blendWithOriginal();
							if (!isAbortRequested()) {
								setState((byte) 4);
								break;
							}
							// Reached only after the first check saw an abort.
							if (isAbortRequested()) {
								cancel();
							}
						}
						break;
					// Rebuilds from sourcePath: the canvas buffer is filled with 0xffffff and the
					// image is drawn at canvas size. The shared bitmap is then filled with -1 and
					// the image drawn at thumbnail size. Any exception gives state 5.
					case 726:
						if (setState((byte) 1)) {
							app.progress = 0;
							try {
								PixelRenderer buffer = app.editorCanvas.buffer.getGraphics();
								buffer.fillRect(0, 0, app.editorCanvas.width, app.editorCanvas.height, 0xffffff);
								buffer.drawImage(app.editorCanvas.scaleImage(app.fileBrowser.loadImage(app.sourcePath, app.editorCanvas.width, app.editorCanvas.height), app.editorCanvas.width, app.editorCanvas.height),
										0, 0, app.editorCanvas.width, app.editorCanvas.height, 0, 0, 0, false, 0);
								PixelRenderer thumbnail = EditorApp.bitmap.getGraphics();
								thumbnail.fillRect(0, 0, app.editorCanvas.width, app.editorCanvas.height, -1);
								thumbnail.drawImage(app.editorCanvas.scaleImage(app.fileBrowser.loadImage(app.sourcePath, app.thumbWidth, app.thumbHeight), app.thumbWidth, app.thumbHeight), 0,
										0, app.thumbWidth, app.thumbHeight, 0, 0, 0, false, 0);
								setState((byte) 4);
							} catch (Exception ex) {
								setState((byte) 5);
							}
						}
						break;
					// The final state comes straight from renderTextToLayer's return value.
					case 756:
						if (setState((byte) 1)) {
							setState(app.editorCanvas.renderTextToLayer());
						}
						break;
					// Loads the directory; the title is set only when there are entries and
					// thumbnail view is on.
					case 829:
						if (setState((byte) 1)) {
							if (app.fileBrowser.loadDirectory()) {
								if (app.fileBrowser.getEntryCount() > 0 && app.isThumbnailView()) {
									app.canvas.setTitle(app.fileBrowser.getEntryName(app.selectedIndex));
								}
								setState((byte) 4);
								break;
							}
							setState((byte) 5);
						}
						break;
					// Loads one thumbnail page; an abort after a successful load gives state 3,
					// and a failed load gives state 5.
					case 831:
						if (setState((byte) 1)) {
							if (app.canvas.loadThumbnailPage(app.pageStart, app.selectedIndex)) {
								if (isAbortRequested()) {
									setState((byte) 3);
									break;
								}
								if (app.fileBrowser.getEntryCount() > 0) {
									app.canvas.setTitle(app.fileBrowser.getEntryName(app.selectedIndex));
								}
								setState((byte) 4);
								break;
							}
							setState((byte) 5);
						}
						break;
					// Any exception while building the preview screen gives state 5.
					case 850:
						if (setState((byte) 1)) {
							try {
								app.createPreviewScreen();
								setState((byte) 4);
							} catch (Exception ex) {
								setState((byte) 5);
							}
						}
						break;
					// Finishes the edit with mode 1, renders region 0 and disables the collage
					// screen.
					case 861:
						if (setState((byte) 1)) {
							app.editorCanvas.finishEdit((byte) 1, app.fitToScreen);
							app.collageScreen.renderRegion(0);
							app.collageScreen.setEnabled(false);
							setState((byte) 4);
						}
						break;
					// Draws the collage canvas, then copies its selection into selectedColor.
					case 878:
						if (setState((byte) 1)) {
							app.collageScreen.drawCanvas();
							app.selectedColor = app.collageScreen.selected;
							setState((byte) 4);
						}
						break;
					// Maps the list index to a region: 0→2, 1→5, 2→1, 3→3, 4→4, 5→5. Any other
					// index renders nothing but still removes the rotate command and re-enables
					// the screen.
					case 888:
						if (setState((byte) 1)) {
							switch (app.collageScreen.list.getSelectedIndex()) {
							case 0:
								app.collageScreen.renderRegion(2);
								break;
							case 1:
								app.collageScreen.renderRegion(5);
								break;
							case 2:
								app.collageScreen.renderRegion(1);
								break;
							case 3:
								app.collageScreen.renderRegion(3);
								break;
							case 4:
								app.collageScreen.renderRegion(4);
								break;
							case 5:
								app.collageScreen.renderRegion(5);
								break;
							default:
								break;
							}
							app.canvas.removeCommand(app.collageScreen.rotateCommand);
							app.collageScreen.setEnabled(true);
							setState((byte) 4);
						}
						break;
					case 889:
						if (setState((byte) 1)) {
							app.collageScreen.renderRegion(0);
							setState((byte) 4);
						}
						break;
					// Shows help prompts; an abort gives state 5 rather than cancel().
					case 906:
						if (setState((byte) 1)) {
							// Three prompts, each shown after the timer passes three seconds
							for (int i = 0; i < 3; i++) {
								while (app.elapsedTime() < 3000 && !isAbortRequested());

								// Pass 0 shows the second image and text for the active mode, and
								// later passes show the third. Collage mode shows only on pass 0,
								// and with no mode flag set nothing changes.
								if (app.blueboxMode && !isAbortRequested()) {
									if (i == 0 && !isAbortRequested()) {
										app.popupAlert.setImage(app.popupAlert.bluebox2);
										app.popupAlert.setString(TextLoader.getText(253));
									} else {
										app.popupAlert.setImage(app.popupAlert.bluebox3);
										app.popupAlert.setString(TextLoader.getText(254));
									}
								} else if (app.morphMode && !isAbortRequested()) {
									if (i == 0 && !isAbortRequested()) {
										app.popupAlert.setImage(app.popupAlert.morph2);
										app.popupAlert.setString(TextLoader.getText(256));
									} else {
										app.popupAlert.setImage(app.popupAlert.morph3);
										app.popupAlert.setString(TextLoader.getText(257));
									}
								} else if (app.collageMode && !isAbortRequested()) {
									if (i == 0 && !isAbortRequested()) {
										app.popupAlert.setImage(app.popupAlert.collage2);
										app.popupAlert.setString(TextLoader.getText(259));
									}
								}
								// Restarts the timer each pass so every prompt waits its own three
								// seconds.
								app.resetTimer();
							}

							if (isAbortRequested()) {
								setState((byte) 5);
								break;
							}
							setState((byte) 4);
						}
						break;
					// Copies the canvas into a layer resized to match, then solarizes. As with
					// code 664, state 4 is set before the redraw and canvasReady.
					case 907:
						if (setState((byte) 1)) {
							EditorApp.loadStage = 0;
							app.editorCanvas.saveCopy(true);
							app.editorCanvas.layer.resizeBuffer(app.editorCanvas.width, app.editorCanvas.height);
							app.editorCanvas.layer.buffer.getGraphics().copyFrom(app.editorCanvas.buffer, app.editorCanvas.width, app.editorCanvas.height);
							if (!isAbortRequested()) {
								app.editorCanvas.solarizeSelection();
								if (isAbortRequested()) {
									cancel();
									break;
								}
								setState((byte) 4);
								app.editorCanvas.refreshView();
								app.canvasReady = true;
								break;
							}
							cancel();
						}
						break;
					// Rescales to a fixed 240 by 240 base size; unlike other cases, any exception
					// here still gives state 4.
					case 917:
						try {
							if (setState((byte) 1)) {
								app.editorCanvas.saveCopy(true);
								app.editorCanvas.setBaseSize((short) 240, (short) 240);
								app.editorCanvas.rescaleImage(true);
								app.editorCanvas.finishEdit(app.collageLevel, app.fitToScreen);
								setState((byte) 4);
							}
						} catch (Exception ex) {
							setState((byte) 4);
						}
						break;
					// An abort during updateEditor redraws the view and sets state 3.
					case 921:
						if (setState((byte) 1)) {
							app.updateEditor();
							if (!isAbortRequested()) {
								setState((byte) 4);
								break;
							}
							app.editorCanvas.refreshView();
							setState((byte) 3);
						}
						break;
					default:
						break;
				}
				// Pauses 100 ms between passes so the loop does not spin while the same code is
				// current.
				Thread.sleep(100);
			} catch (Exception ex) {
				cancel();
				setState((byte) 5);
			}
		}
	}
	
}
