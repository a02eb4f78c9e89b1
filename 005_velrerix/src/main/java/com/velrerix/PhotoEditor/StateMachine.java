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
							game.editor.setLocked(false);
							if (!isRunning()) {
								game.editor.applyColorFilter();
								if (isRunning()) {
									abortState();
									break;
								}
								game.needsRedraw = true;
								setState((byte) 4);
								break;
							}
							abortState();
						}
						break;
					case 98:
						if (setState((byte) 1)) {
							game.editor.clear();
							// Never larger than the visible canvas
							game.editor.resize(game.files.getWidth(),
									game.requestedWidth > game.canvas.getWidth() ? game.canvas.getWidth() : game.requestedWidth,
									game.requestedHeight > game.canvas.getHeight() ? game.canvas.getHeight() : game.requestedHeight);
							game.resizePending = false;
							game.editor.setViewport(game.editor.getViewWidth(), game.editor.getViewHeight());
							setState((byte) 4);
						}
						break;
					case 100:
						if (setState((byte) 1)) {
							game.editor.clear();
							game.editor.clearLayers();
							game.editor.resize(game.files.getWidth(), game.newWidth, game.newHeight);
							game.editor.setViewport(game.editor.getViewWidth(), game.editor.getViewHeight());
							game.showHints = false;
							setState((byte) 4);
						}
						break;
					case 102:
						if (setState((byte) 1)) {
							game.editor.resize(game.files.getWidth(), game.editor.width, game.editor.height);
							game.flipH = false;
							game.flipV = false;
							game.editor.setViewport(game.editor.getViewWidth(), game.editor.getViewHeight());
							setState((byte) 4);
						}
						break;
					case 103:
						if (setState((byte) 1)) {
							game.editor.flush();
							setState((byte) 4);
						}
						break;
					case 109:
						if (setState((byte) 1)) {
							game.editor.setLocked(false);
							if (!isRunning()) {
								boolean status = game.editor.applyEffect(
									(short) game.params[0], (short) game.params[1], (short) game.params[2], (short) game.params[3], (short) game.params[4], (short) game.params[5]
								);

								if (isRunning()) {
									abortState();
								} else {
									if (game.editor.tool.isActive()) {
										game.editor.tool.stop();
									} else {
										game.editor.resetTool();
									}
									game.needsRedraw = true;
									setState((byte) 4);
								}
								if (!status) {
									game.editor.hasSelection = false;
								}
								break;
							}
							abortState();
						}
						break;
					case 111:
						if (setState((byte) 1)) {
							game.editor.setLocked(false);
							if (!isRunning()) {
								game.editor.applyAdjust(10, 10, 10, 10, 20, 10, 10, 10, 10, 100, 0);
								if (isRunning()) {
									abortState();
									break;
								}
								if (game.editor.tool.isActive()) {
									game.editor.tool.stop();
								} else {
									game.editor.resetTool();
								}
								game.needsRedraw = true;
								setState((byte) 4);
								break;
							}
							abortState();
						}
						break;
					case 113:
						if (setState((byte) 1)) {
							game.editor.setLocked(false);
							if (!isRunning()) {
								game.editor.applySharpen();
								if (isRunning()) {
									abortState();
									break;
								}
								if (game.editor.tool.isActive()) {
									game.editor.tool.stop();
								} else {
									game.editor.resetTool();
								}
								game.needsRedraw = true;
								setState((byte) 4);
								break;
							}
							abortState();
						}
						break;
					case 115:
						if (setState((byte) 1)) {
							game.editor.setLocked(false);
							if (!isRunning()) {
								game.editor.applyAdjust(-1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 127);
								if (isRunning()) {
									abortState();
									break;
								}
								if (game.editor.tool.isActive()) {
									game.editor.tool.stop();
								} else {
									game.editor.resetTool();
								}
								game.needsRedraw = true;
								setState((byte) 4);
								break;
							}
							abortState();
						}
						break;
					case 117:
						if (setState((byte) 1)) {
							game.editor.setLocked(false);
							if (!isRunning()) {
								game.editor.applyNoise();
								if (isRunning()) {
									abortState();
									break;
								}
								if (game.editor.tool.isActive()) {
									game.editor.tool.stop();
								} else {
									game.editor.resetTool();
								}
								game.needsRedraw = true;
								setState((byte) 4);
								break;
							}
							abortState();
						}
						break;
					case 119:
						if (setState((byte) 1)) {
							game.editor.setLocked(false);
							if (!isRunning()) {
								game.editor.applyFilter();
								if (isRunning()) {
									abortState();
									break;
								}
								if (game.editor.tool.isActive()) {
									game.editor.tool.stop();
								} else {
									game.editor.resetTool();
								}
								game.needsRedraw = true;
								setState((byte) 4);
								break;
							}
							abortState();
						}
						break;
					case 135:
						if (setState((byte) 1)) {
							if (game.editor.hasEdits(false)) {
								game.editor.setLocked(false);
								if (!isRunning()) {
									game.editor.setRedraw(false);
									if (game.settings.isEnabled() && !isRunning()) {
										game.editor.setLocked(false);
										game.editor.commitFrame();
									}
									if (isRunning()) {
										if (game.editor.tool.isActive()) {
											game.editor.tool.startAt(game.editor.posX, game.editor.posY);
										} else {
											game.editor.placeAt(game.editor.posX, game.editor.posY);
										}
										abortState();
									} else {
										game.pendingSave = true;
										game.needsRedraw = true;
										setState((byte) 4);
									}
								} else {
									abortState();
								}
								game.editor.setViewport(game.editor.getViewWidth(), game.editor.getViewHeight());
								break;
							}
							if (game.settings.isEnabled()) {
								game.editor.setLocked(false);
								if (!isRunning()) {
									game.editor.commitFrame();
									if (isRunning()) {
										abortState();
										break;
									}
									game.pendingSave = true;
									game.needsRedraw = true;
									setState((byte) 4);
									break;
								}
								abortState();
								break;
							}
							setState((byte) 4);
						}
						break;
					case 151:
						if (setState((byte) 1)) {
							game.editor.clear();
							game.editor.applyCrop();
							game.flipH = false;
							game.flipV = false;
							game.editor.setViewport(game.editor.getViewWidth(), game.editor.getViewHeight());
							game.needsRedraw = true;
							setState((byte) 4);
						}
						break;
					case 164:
						if (setState((byte) 1)) {
							game.editor.setPixels(game.editor.pixels);
							if (isRunning()) {
								abortState();
								break;
							}
							game.needsRedraw = true;
							setState((byte) 4);
						}
						break;
					case 207:
						if (setState((byte) 1)) {
							game.editor.setLocked(false);
							if (!isRunning()) {
								game.editor.applyFlip();
								if (isRunning()) {
									abortState();
									break;
								}
								game.needsRedraw = true;
								setState((byte) 4);
								break;
							}
							abortState();
						}
						break;
					case 225:
						if (setState((byte) 1)) {
							game.editor.setLocked(false);
							if (!isRunning()) {
								game.editor.applyRotate();
								if (isRunning()) {
									abortState();
									break;
								}
								game.needsRedraw = true;
								setState((byte) 4);
								break;
							}
							abortState();
						}
						break;
					case 287:
						if (setState((byte) 1)) {
							if (game.editor.hasEdits(false)) {
								game.editor.setLocked(false);
								if (!isRunning()) {
									game.editor.setRedraw(false);
									if (isRunning()) {
										if (game.editor.tool.isActive()) {
											game.editor.tool.startAt(game.editor.posX, game.editor.posY);
										} else {
											game.editor.placeAt(game.editor.posX, game.editor.posY);
										}
										abortState();
										break;
									}
									game.pendingSave = true;
									game.needsRedraw = true;
									setState((byte) 4);
									break;
								}
								abortState();
								break;
							}
							setState((byte) 4);
						}
						break;
					case 446:
						if (setState((byte) 1)) {
							game.editor.flush();
							game.packFile();
							setState((byte) 4);
						}
						break;
					case 454:
						if (setState((byte) 1)) {
							try {
								if (game.files.openFile(game.filePath)) {
									game.fileSize = game.files.getSize();
									game.editor.clearLayers();
									game.canvas.setTitle(game.filePath.substring(game.filePath.lastIndexOf('/') + 1, game.filePath.length()));
									game.fileTitle = game.filePath.substring(game.filePath.lastIndexOf('/') + 1, game.filePath.length());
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
							if (game.hasSelection) {
								game.removeSelectCommands();
							}
							game.canvas.addCommand(game.cmdBack);
							game.editor.setFillColor(game.hasSelection ? 0xffffff : -1);
							if (!isRunning()) {
								game.needsRedraw = true;
								setState((byte) 4);
								break;
							}
							setState((byte) 3);
							EditorApp.nextPhase = 2;
						}
						break;
					case 613:
						if (setState((byte) 1)) {
							if (game.hasSelection) {
								game.removeSelectCommands();
								game.canvas.addCommand(game.cmdBack);
								game.editor.setLocked(true);
								if (!isRunning()) {
									game.editor.beginTransform();
									if (!isRunning()) {
										game.needsRedraw = true;
										setState((byte) 4);
										break;
									}
									setState((byte) 3);
									break;
								}
								setState((byte) 3);
								break;
							}
							game.editor.cancelEdit();
							setState((byte) 4);
						}
						break;
					case 615:
						if (setState((byte) 1)) {
							game.editor.setLocked(true);
							game.canvas.addCommand(game.cmdEdit);
							game.canvas.addCommand(game.cmdSelect);
							game.selectPhase = 1;
							setState((byte) 4);
						}
						break;
					case 651:
						if (setState((byte) 1)) {
							if (game.isReadyToSave()) {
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
							
							int colorRed = game.color >> 16 & 255;
							int colorGreen = game.color >> 8 & 255;
							int colorBlue = game.color & 255;
							
							game.editor.setLocked(true);
							if (!isRunning()) {
								game.editor.fillColor(colorRed, colorGreen, colorBlue, game.editor.width, game.editor.height);
								if (isRunning()) {
									abortState();
									break;
								}
								setState((byte) 4);
								game.editor.resetTool();
								game.canvasReady = true;
								break;
							}
							abortState();
						}
						break;
					case 670:
						if (setState((byte) 1)) {
							try {
								game.editor.setLocked(true);
								game.editor.applyTransform(game.baseX, game.baseY, game.scaleX, game.scaleY, game.editor.offsetX, game.editor.offsetY);
								game.editor.clear();
								game.canvas.lastKey = -1;
								game.needsRedraw = true;
								if (game.editor.hasUndo()) {
									game.canvas.addCommand(game.cmdInfo);
								} else {
									game.canvas.removeCommand(game.cmdInfo);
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
							game.editor.prepareText();
							setState((byte) 4);
							game.editor.tool.stop();
						}
						break;
					case 685:
						if (setState((byte) 1)) {
							if (!game.editor.tool.isReady()) {
								game.editor.prepareSelect();
							}
							game.editor.setOrigin((short) 0, (short) 0);
							game.editor.tool.setReady(false);
							game.editor.setActive(true);
							game.editor.setFilter(game.selectedColor, game.newWidth, game.newHeight);
							game.editor.setMode(game.getZoomLevel(), game.zoomLevel);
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
							game.editor.clear();
							game.editor.applyBrightness(true, game.brightness, game.editor.pixels);
							if (!isRunning()) {
								game.editor.applyBrightness(false, 100 - game.brightness, game.editor.tool.pixels);
								if (!isRunning()) {
									EditorApp.surface.setSize(game.editor.width, game.editor.height);
									EditorApp.surface.getPixels().copyFrom(game.editor.pixels, game.editor.width, game.editor.height);
									if (isRunning()) {
										abortState();
									} else {
										setState((byte) 4);
									}
								}
							}
							if (isRunning()) {
								abortState();
							}
						}
						break;
					case 721:
					case 722:
						if (setState((byte) 1)) {
							game.progress = 0;
							game.editor.applyPreview();
							if (!isRunning()) {
								setState((byte) 4);
								break;
							}
							if (isRunning()) {
								abortState();
							}
						}
						break;
					case 726:
						if (setState((byte) 1)) {
							game.progress = 0;
							try {
								PixelRenderer buffer = game.editor.pixels.getPixels();
								buffer.fillRect(0, 0, game.editor.width, game.editor.height, 0xffffff);
								buffer.drawImage(game.editor.resize(game.files.loadScaled(game.sourceImage, game.editor.width, game.editor.height), game.editor.width, game.editor.height),
										0, 0, game.editor.width, game.editor.height, 0, 0, 0, false, 0);
								PixelRenderer thumbnail = EditorApp.surface.getPixels();
								thumbnail.fillRect(0, 0, game.editor.width, game.editor.height, -1);
								thumbnail.drawImage(game.editor.resize(game.files.loadScaled(game.sourcePath, game.thumbWidth, game.thumbHeight), game.thumbWidth, game.thumbHeight), 0,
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
							setStateCode(game.editor.getOutput());
						}
						break;
					case 829:
						if (setState((byte) 1)) {
							if (game.files.isLoaded()) {
								if (game.files.getCount() > 0 && game.isLoading()) {
									game.canvas.setTitle(game.files.getText(game.listIndex));
								}
								setState((byte) 4);
								break;
							}
							setState((byte) 5);
						}
						break;
					case 831:
						if (setState((byte) 1)) {
							if (game.canvas.matches(game.listData, game.listIndex)) {
								if (isRunning()) {
									setState((byte) 3);
									break;
								}
								if (game.files.getCount() > 0) {
									game.canvas.setTitle(game.files.getText(game.listIndex));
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
							game.editor.setMode((byte) 1, game.zoomLevel);
							game.colorPicker.setColorMode(0);
							game.colorPicker.setVisible(false);
							setState((byte) 4);
						}
						break;
					case 878:
						if (setState((byte) 1)) {
							game.colorPicker.commit();
							game.selectedColor = game.colorPicker.selectedColor;
							setState((byte) 4);
						}
						break;
					case 888:
						if (setState((byte) 1)) {
							switch (game.colorPicker.choice.getSelectedIndex()) {
							case 0:
								game.colorPicker.setColorMode(2);
								break;
							case 1:
								game.colorPicker.setColorMode(5);
								break;
							case 2:
								game.colorPicker.setColorMode(1);
								break;
							case 3:
								game.colorPicker.setColorMode(3);
								break;
							case 4:
								game.colorPicker.setColorMode(4);
								break;
							case 5:
								game.colorPicker.setColorMode(5);
								break;
							default:
								break;
							}
							game.canvas.removeCommand(game.colorPicker.selectCmd);
							game.colorPicker.setVisible(true);
							setState((byte) 4);
						}
						break;
					case 889:
						if (setState((byte) 1)) {
							game.colorPicker.setColorMode(0);
							setState((byte) 4);
						}
						break;
					case 906:
						if (setState((byte) 1)) {
							// Three prompts, each shown after the timer passes three seconds
							for (int i = 0; i < 3; i++) {
								while (game.elapsedMillis() < 3000 && !isRunning());

								if (game.hasSelection && !isRunning()) {
									if (i == 0 && !isRunning()) {
										game.alert.setImage(game.alert.iconPrompt1);
										game.alert.setString(TextLoader.getText(253));
									} else {
										game.alert.setImage(game.alert.iconPrompt2);
										game.alert.setString(TextLoader.getText(254));
									}
								} else if (game.hasLimit && !isRunning()) {
									if (i == 0 && !isRunning()) {
										game.alert.setImage(game.alert.iconLimit1);
										game.alert.setString(TextLoader.getText(256));
									} else {
										game.alert.setImage(game.alert.iconLimit2);
										game.alert.setString(TextLoader.getText(257));
									}
								} else if (game.isLocked && !isRunning()) {
									if (i == 0 && !isRunning()) {
										game.alert.setImage(game.alert.iconTrial);
										game.alert.setString(TextLoader.getText(259));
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
							game.editor.setLocked(true);
							game.editor.tool.startAt(game.editor.width, game.editor.height);
							game.editor.tool.pixels.getPixels().copyFrom(game.editor.pixels, game.editor.width, game.editor.height);
							if (!isRunning()) {
								game.editor.applyOverlay();
								if (isRunning()) {
									abortState();
									break;
								}
								setState((byte) 4);
								game.editor.resetTool();
								game.canvasReady = true;
								break;
							}
							abortState();
						}
						break;
					case 917:
						try {
							if (setState((byte) 1)) {
								game.editor.setLocked(true);
								game.editor.setSize((short) 240, (short) 240);
								game.editor.setRedraw(true);
								game.editor.setMode(game.displayMode, game.zoomLevel);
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
							game.editor.cancelPreview();
							setState((byte) 3);
						}
						break;
					default:
						break;
				}
				Thread.sleep(100);
			} catch (Exception ex) {
				EditorApp.app.cancel();
				setState((byte) 5);
			}
		}
	}
	
}
