package com.velrerix.PhotoEditor;

import com.velrerix.Framework.StateThread;
import com.velrerix.Framework.utils.TextLoader;

public class StateMachine extends StateThread {
	private EditorApp game;
	private static StateMachine instance;
	
	public StateMachine(EditorApp parent) {
		game = parent;
		start();
	}
	
	public static synchronized StateMachine getInstance(EditorApp parent) {
		return instance == null ? (instance = new StateMachine(parent)) : instance;
	}

	public void run() {
		while (EditorApp.currentState > -1) {
			try {
				awaitIdle();

				switch (EditorApp.currentState) {
					case 0:
						if (setState((byte) 1)) {
							if (game.init()) {
								setState((byte) 4);
								break;
							}
							setState((byte) 5);
						}
						break;
					case 65:
					case 66:
					case 67:
						if (setState((byte) 1)) {
							game.editorCanvas.updateCursor(false);
							if (!isRunning()) {
								game.editorCanvas.commitPaint();
								if (isRunning()) {
									cancel();
									break;
								}
								game.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 98:
						if (setState((byte) 1)) {
							game.editorCanvas.clearSelection();
							// Never larger than the visible canvas
							game.editorCanvas.loadImage2(game.fileBrowser.getRelativePath(),
									game.photoWidth > game.canvas.getWidth() ? game.canvas.getWidth() : game.photoWidth,
									game.photoHeight > game.canvas.getHeight() ? game.canvas.getHeight() : game.photoHeight);
							game.resizePending = false;
							game.editorCanvas.finishEdit(game.editorCanvas.getMode(), game.editorCanvas.isLandscape());
							setState((byte) 4);
						}
						break;
					case 100:
						if (setState((byte) 1)) {
							game.editorCanvas.clearSelection();
							game.editorCanvas.layer.resetAll();
							game.editorCanvas.loadImage2(game.fileBrowser.getRelativePath(), game.photoWidth, game.photoHeight);
							game.editorCanvas.finishEdit(game.editorCanvas.getMode(), game.editorCanvas.isLandscape());
							game.helpShown = false;
							setState((byte) 4);
						}
						break;
					case 102:
						if (setState((byte) 1)) {
							game.editorCanvas.loadImage2(game.fileBrowser.getRelativePath(), game.editorCanvas.width, game.editorCanvas.height);
							game.rotateCounterClockwise = false;
							game.rotateClockwise = false;
							game.editorCanvas.finishEdit(game.editorCanvas.getMode(), game.editorCanvas.isLandscape());
							setState((byte) 4);
						}
						break;
					case 103:
						if (setState((byte) 1)) {
							game.editorCanvas.finishStroke();
							setState((byte) 4);
						}
						break;
					case 109:
						if (setState((byte) 1)) {
							game.editorCanvas.updateCursor(false);
							if (!isRunning()) {
								boolean status = game.editorCanvas.transformSelection(
									(short) game.offsets[0], (short) game.offsets[1], (short) game.offsets[2], (short) game.offsets[3], (short) game.offsets[4], (short) game.offsets[5]
								);

								if (isRunning()) {
									cancel();
								} else {
									if (game.editorCanvas.layer.isActive()) {
										game.editorCanvas.layer.refresh();
									} else {
										game.editorCanvas.refreshView();
									}
									game.editedFlag = true;
									setState((byte) 4);
								}
								if (!status) {
									game.editorCanvas.clearSelection();
								}
								break;
							}
							cancel();
						}
						break;
					case 111:
						if (setState((byte) 1)) {
							game.editorCanvas.updateCursor(false);
							if (!isRunning()) {
								game.editorCanvas.transformSelectionInts(10, 10, 10, 10, 20, 10, 10, 10, 10, 100, 0);
								if (isRunning()) {
									cancel();
									break;
								}
								if (game.editorCanvas.layer.isActive()) {
									game.editorCanvas.layer.refresh();
								} else {
									game.editorCanvas.refreshView();
								}
								game.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 113:
						if (setState((byte) 1)) {
							game.editorCanvas.updateCursor(false);
							if (!isRunning()) {
								game.editorCanvas.desaturateSelection();
								if (isRunning()) {
									cancel();
									break;
								}
								if (game.editorCanvas.layer.isActive()) {
									game.editorCanvas.layer.refresh();
								} else {
									game.editorCanvas.refreshView();
								}
								game.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 115:
						if (setState((byte) 1)) {
							game.editorCanvas.updateCursor(false);
							if (!isRunning()) {
								game.editorCanvas.transformSelectionInts(-1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 127);
								if (isRunning()) {
									cancel();
									break;
								}
								if (game.editorCanvas.layer.isActive()) {
									game.editorCanvas.layer.refresh();
								} else {
									game.editorCanvas.refreshView();
								}
								game.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 117:
						if (setState((byte) 1)) {
							game.editorCanvas.updateCursor(false);
							if (!isRunning()) {
								game.editorCanvas.eraseSelection();
								if (isRunning()) {
									cancel();
									break;
								}
								if (game.editorCanvas.layer.isActive()) {
									game.editorCanvas.layer.refresh();
								} else {
									game.editorCanvas.refreshView();
								}
								game.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 119:
						if (setState((byte) 1)) {
							game.editorCanvas.updateCursor(false);
							if (!isRunning()) {
								game.editorCanvas.deleteSelection();
								if (isRunning()) {
									cancel();
									break;
								}
								if (game.editorCanvas.layer.isActive()) {
									game.editorCanvas.layer.refresh();
								} else {
									game.editorCanvas.refreshView();
								}
								game.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 135:
						if (setState((byte) 1)) {
							if (game.editorCanvas.checkModified(false)) {
								game.editorCanvas.updateCursor(false);
								if (!isRunning()) {
									game.editorCanvas.rescaleImage(false);
									if (game.optionsForm.getTertiaryOn() && !isRunning()) {
										game.editorCanvas.updateCursor(false);
										game.editorCanvas.drawBorder();
									}
									if (isRunning()) {
										if (game.editorCanvas.layer.isActive()) {
											game.editorCanvas.layer.resizeBuffer(game.editorCanvas.savedWidth, game.editorCanvas.savedHeight);
										} else {
											game.editorCanvas.placeAtPoint(game.editorCanvas.savedWidth, game.editorCanvas.savedHeight);
										}
										cancel();
									} else {
										game.pendingSave = true;
										game.editedFlag = true;
										setState((byte) 4);
									}
								} else {
									cancel();
								}
								game.editorCanvas.finishEdit(game.editorCanvas.getMode(), game.editorCanvas.isLandscape());
								break;
							}
							if (game.optionsForm.getTertiaryOn()) {
								game.editorCanvas.updateCursor(false);
								if (!isRunning()) {
									game.editorCanvas.drawBorder();
									if (isRunning()) {
										cancel();
										break;
									}
									game.pendingSave = true;
									game.editedFlag = true;
									setState((byte) 4);
									break;
								}
								cancel();
								break;
							}
							setState((byte) 4);
						}
						break;
					case 151:
						if (setState((byte) 1)) {
							game.editorCanvas.clearSelection();
							game.editorCanvas.drawBorder();
							game.rotateCounterClockwise = false;
							game.rotateClockwise = false;
							game.editorCanvas.finishEdit(game.editorCanvas.getMode(), game.editorCanvas.isLandscape());
							game.editedFlag = true;
							setState((byte) 4);
						}
						break;
					case 164:
						if (setState((byte) 1)) {
							game.editorCanvas.refreshView();
							if (isRunning()) {
								cancel();
								break;
							}
							game.editedFlag = true;
							setState((byte) 4);
						}
						break;
					case 207:
						if (setState((byte) 1)) {
							game.editorCanvas.updateCursor(false);
							if (!isRunning()) {
								game.editorCanvas.applyBrushSelection();
								if (isRunning()) {
									cancel();
									break;
								}
								game.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 225:
						if (setState((byte) 1)) {
							game.editorCanvas.updateCursor(false);
							if (!isRunning()) {
								game.editorCanvas.applyMask();
								if (isRunning()) {
									cancel();
									break;
								}
								game.editedFlag = true;
								setState((byte) 4);
								break;
							}
							cancel();
						}
						break;
					case 287:
						if (setState((byte) 1)) {
							if (game.editorCanvas.checkModified(false)) {
								game.editorCanvas.updateCursor(false);
								if (!isRunning()) {
									game.editorCanvas.rescaleImage(false);
									if (isRunning()) {
										if (game.editorCanvas.layer.isActive()) {
											game.editorCanvas.layer.resizeBuffer(game.editorCanvas.savedWidth, game.editorCanvas.savedHeight);
										} else {
											game.editorCanvas.placeAtPoint(game.editorCanvas.savedWidth, game.editorCanvas.savedHeight);
										}
										cancel();
										break;
									}
									game.pendingSave = true;
									game.editedFlag = true;
									setState((byte) 4);
									break;
								}
								cancel();
								break;
							}
							setState((byte) 4);
						}
						break;
					case 446:
						if (setState((byte) 1)) {
							game.editorCanvas.finishStroke();
							game.finishOverlay();
							setState((byte) 4);
						}
						break;
					case 454:
						if (setState((byte) 1)) {
							try {
								if (game.fileBrowser.tryOpenDir(game.commandLine)) {
									game.fileSize = game.fileBrowser.getConnection().fileSize();
									game.editorCanvas.layer.resetAll();
									game.canvas.setTitle(game.commandLine.substring(game.commandLine.lastIndexOf('/') + 1, game.commandLine.length()));
									game.fileTitle = game.commandLine.substring(game.commandLine.lastIndexOf('/') + 1, game.commandLine.length());
									setState((byte) 4);
									break;
								}
								setState((byte) 5);
							} catch (Exception ex) {
								setState((byte) 5);
							}
						}
						break;
					case 612:
						if (setState((byte) 1)) {
							if (game.selectMode) {
								game.removeSelectCommands();
							}
							game.canvas.addCommand(game.backCommand);
							game.editorCanvas.fillSelection(game.selectMode ? 0xffffff : -1);
							if (!isRunning()) {
								game.editedFlag = true;
								setState((byte) 4);
								break;
							}
							setState((byte) 3);
							EditorApp.nextPhase = 2;
						}
						break;
					case 613:
						if (setState((byte) 1)) {
							if (game.selectMode) {
								game.removeSelectCommands();
								game.canvas.addCommand(game.backCommand);
								game.editorCanvas.updateCursor(true);
								if (!isRunning()) {
									game.editorCanvas.pasteAll();
									if (!isRunning()) {
										game.editedFlag = true;
										setState((byte) 4);
										break;
									}
									setState((byte) 3);
									break;
								}
								setState((byte) 3);
								break;
							}
							game.editorCanvas.copySelection();
							setState((byte) 4);
						}
						break;
					case 615:
						if (setState((byte) 1)) {
							game.editorCanvas.updateCursor(true);
							game.canvas.addCommand(game.backCommand);
							game.canvas.addCommand(game.selectCommand);
							game.tickCount = 1;
							setState((byte) 4);
						}
						break;
					case 651:
						if (setState((byte) 1)) {
							if (game.cameraReady()) {
								setState((byte) 4);
								break;
							}
							setState((byte) 5);
							break;
						}
						setState((byte) 5);
						break;
					case 664:
						if (setState((byte) 1)) {
							EditorApp.loadStage = 0;
							
							int colorRed = game.pickedColor >> 16 & 255;
							int colorGreen = game.pickedColor >> 8 & 255;
							int colorBlue = game.pickedColor & 255;
							
							game.editorCanvas.updateCursor(true);
							if (!isRunning()) {
								game.editorCanvas.fillTiles(colorRed, colorGreen, colorBlue, game.editorCanvas.width, game.editorCanvas.height);
								if (isRunning()) {
									cancel();
									break;
								}
								setState((byte) 4);
								game.editorCanvas.refreshView();
								game.canvasReady = true;
								break;
							}
							cancel();
						}
						break;
					case 670:
						if (setState((byte) 1)) {
							try {
								game.editorCanvas.updateCursor(true);
								game.editorCanvas.applyTransform(game.editorCanvas.buffer);
								game.editorCanvas.clearSelection();
								game.canvas.keyCode = -1;
								game.editedFlag = true;
								if (game.editorCanvas.saved) {
									game.canvas.addCommand(game.skipCommand);
								} else {
									game.canvas.removeCommand(game.skipCommand);
								}
								setState((byte) 4);
							} catch (Exception ex) {
								setState((byte) 5);
							}
						}
						break;
					case 684:
						if (setState((byte) 1)) {
							game.removeSelectCommands();
							setState((byte) 4);
							game.editorCanvas.layer.refresh();
						}
						break;
					case 685:
						if (setState((byte) 1)) {
							if (!game.editorCanvas.layer.valid) {
								game.editorCanvas.pasteAll();
							}
							game.editorCanvas.loadImage(game.imagePath, game.targetWidth, game.targetHeight);
							game.editorCanvas.paintBuffer();
							game.editorCanvas.setCursor((short) 0, (short) 0);
							game.editorCanvas.layer.valid = false;
							game.editorCanvas.layer.setActive(true);
							game.editorCanvas.finishEdit(game.getLevel(), game.fitToScreen);
							if (game.autoPreview) {
								game.previewPending = true;
								game.canvasReady = false;
							}
							setState((byte) 4);
						}
						break;
					case 719:
						if (setState((byte) 1)) {
							EditorApp.loadStage = 0;
							game.editorCanvas.clearSelection();
							game.editorCanvas.applyStrokes(true, game.quality, game.editorCanvas.buffer);
							if (!isRunning()) {
								game.editorCanvas.applyStrokes(false, 100 - game.quality, game.editorCanvas.layer.buffer);
								if (!isRunning()) {
									EditorApp.bitmap.resize(game.editorCanvas.width, game.editorCanvas.height);
									EditorApp.bitmap.getGraphics().copyFrom(game.editorCanvas.buffer, game.editorCanvas.width, game.editorCanvas.height);
									if (isRunning()) {
										cancel();
									} else {
										setState((byte) 4);
									}
								}
							}
							if (isRunning()) {
								cancel();
							}
						}
						break;
					case 721:
					case 722:
						if (setState((byte) 1)) {
							game.progress = 0;
							game.editorCanvas.blendWithOriginal();
							if (!isRunning()) {
								setState((byte) 4);
								break;
							}
							if (isRunning()) {
								cancel();
							}
						}
						break;
					case 726:
						if (setState((byte) 1)) {
							game.progress = 0;
							try {
								PixelRenderer buffer = game.editorCanvas.buffer.getGraphics();
								buffer.fillRect(0, 0, game.editorCanvas.width, game.editorCanvas.height, 0xffffff);
								buffer.drawImage(game.editorCanvas.scaleImage(game.fileBrowser.loadImage(game.sourcePath, game.editorCanvas.width, game.editorCanvas.height), game.editorCanvas.width, game.editorCanvas.height),
										0, 0, game.editorCanvas.width, game.editorCanvas.height, 0, 0, 0, false, 0);
								PixelRenderer thumbnail = EditorApp.bitmap.getGraphics();
								thumbnail.fillRect(0, 0, game.editorCanvas.width, game.editorCanvas.height, -1);
								thumbnail.drawImage(game.editorCanvas.scaleImage(game.fileBrowser.loadImage(game.sourcePath, game.thumbWidth, game.thumbHeight), game.thumbWidth, game.thumbHeight), 0,
										0, game.thumbWidth, game.thumbHeight, 0, 0, 0, false, 0);
								Object obj = null;
								setState((byte) 4);
							} catch (Exception ex) {
								setState((byte) 5);
							}
						}
						break;
					case 756:
						if (setState((byte) 1)) {
							setState(game.editorCanvas.saveImage());
						}
						break;
					case 829:
						if (setState((byte) 1)) {
							if (game.fileBrowser.loadDirectory()) {
								if (game.fileBrowser.getEntryCount() > 0 && game.isLoading()) {
									game.canvas.setTitle(game.fileBrowser.getEntryName(game.selectedIndex));
								}
								setState((byte) 4);
								break;
							}
							setState((byte) 5);
						}
						break;
					case 831:
						if (setState((byte) 1)) {
							if (game.canvas.loadThumbnailPage(game.pageStart, game.selectedIndex)) {
								if (isRunning()) {
									setState((byte) 3);
									break;
								}
								if (game.fileBrowser.getEntryCount() > 0) {
									game.canvas.setTitle(game.fileBrowser.getEntryName(game.selectedIndex));
								}
								setState((byte) 4);
								break;
							}
							setState((byte) 5);
						}
						break;
					case 850:
						if (setState((byte) 1)) {
							try {
								game.createPreviewScreen();
								setState((byte) 4);
							} catch (Exception ex) {
								setState((byte) 5);
							}
						}
						break;
					case 861:
						if (setState((byte) 1)) {
							game.editorCanvas.finishEdit((byte) 1, game.fitToScreen);
							game.collageScreen.renderRegion(0);
							game.collageScreen.setEnabled(false);
							setState((byte) 4);
						}
						break;
					case 878:
						if (setState((byte) 1)) {
							game.collageScreen.drawCanvas();
							game.selectedColor = game.collageScreen.selected;
							setState((byte) 4);
						}
						break;
					case 888:
						if (setState((byte) 1)) {
							switch (game.collageScreen.list.getSelectedIndex()) {
							case 0:
								game.collageScreen.renderRegion(2);
								break;
							case 1:
								game.collageScreen.renderRegion(5);
								break;
							case 2:
								game.collageScreen.renderRegion(1);
								break;
							case 3:
								game.collageScreen.renderRegion(3);
								break;
							case 4:
								game.collageScreen.renderRegion(4);
								break;
							case 5:
								game.collageScreen.renderRegion(5);
								break;
							default:
								break;
							}
							game.canvas.removeCommand(game.collageScreen.rotateCommand);
							game.collageScreen.setEnabled(true);
							setState((byte) 4);
						}
						break;
					case 889:
						if (setState((byte) 1)) {
							game.collageScreen.renderRegion(0);
							setState((byte) 4);
						}
						break;
					case 906:
						if (setState((byte) 1)) {
							// Three prompts, each shown after the timer passes three seconds
							for (int i = 0; i < 3; i++) {
								while (game.elapsedTime() < 3000 && !isRunning());

								if (game.selectMode && !isRunning()) {
									if (i == 0 && !isRunning()) {
										game.popupAlert.setImage(game.popupAlert.bluebox2);
										game.popupAlert.setString(TextLoader.getText(253));
									} else {
										game.popupAlert.setImage(game.popupAlert.bluebox3);
										game.popupAlert.setString(TextLoader.getText(254));
									}
								} else if (game.pickMode && !isRunning()) {
									if (i == 0 && !isRunning()) {
										game.popupAlert.setImage(game.popupAlert.morph2);
										game.popupAlert.setString(TextLoader.getText(256));
									} else {
										game.popupAlert.setImage(game.popupAlert.morph3);
										game.popupAlert.setString(TextLoader.getText(257));
									}
								} else if (game.collageMode && !isRunning()) {
									if (i == 0 && !isRunning()) {
										game.popupAlert.setImage(game.popupAlert.collage2);
										game.popupAlert.setString(TextLoader.getText(259));
									}
								}
								game.resetTimer();
							}

							if (isRunning()) {
								setState((byte) 5);
								break;
							}
							setState((byte) 4);
						}
						break;
					case 907:
						if (setState((byte) 1)) {
							EditorApp.loadStage = 0;
							game.editorCanvas.updateCursor(true);
							game.editorCanvas.layer.resizeBuffer(game.editorCanvas.width, game.editorCanvas.height);
							game.editorCanvas.layer.buffer.getGraphics().copyFrom(game.editorCanvas.buffer, game.editorCanvas.width, game.editorCanvas.height);
							if (!isRunning()) {
								game.editorCanvas.applyOverlay();
								if (isRunning()) {
									cancel();
									break;
								}
								setState((byte) 4);
								game.editorCanvas.refreshView();
								game.canvasReady = true;
								break;
							}
							cancel();
						}
						break;
					case 917:
						try {
							if (setState((byte) 1)) {
								game.editorCanvas.updateCursor(true);
								game.editorCanvas.setBaseSize((short) 240, (short) 240);
								game.editorCanvas.rescaleImage(true);
								game.editorCanvas.finishEdit(game.collageLevel, game.fitToScreen);
								setState((byte) 4);
							}
						} catch (Exception ex) {
							setState((byte) 4);
						}
						break;
					case 921:
						if (setState((byte) 1)) {
							game.updateEditor();
							if (!isRunning()) {
								setState((byte) 4);
								break;
							}
							game.editorCanvas.refreshView();
							setState((byte) 3);
						}
						break;
					default:
						break;
				}
				Thread.sleep(100);
			} catch (Exception ex) {
				cancel();
				setState((byte) 5);
			}
		}
	}
	
}
