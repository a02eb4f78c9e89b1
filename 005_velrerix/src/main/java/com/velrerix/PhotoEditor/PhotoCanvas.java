/*
 * Draws every screen of the photo editor onto one full-screen MIDP canvas and turns key events
 * into cursor movement. The key callbacks only record the current game action. processKey later
 * reads that action, picks a movement on app.editorCanvas and accelerates the step; when
 * fitToScreen is off, each direction is turned a quarter turn. paint switches on
 * EditorApp.currentState and hands off to drawing helpers: the animated editor view, progress
 * bars, recorder progress screens, a thumbnail grid, the tiled preview frame and the splash. Most
 * of these helpers read shared state on app and EditorApp. requestRepaint clears the needsPaint
 * flag that paint sets again, and the drawn flag marks one-shot screens that have already been
 * painted.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PhotoCanvas extends Canvas {
    private EditorApp app;
    /**
     * Colours are 0xAARRGGBB ints; setColor(int) ignores the top byte, so only the low 24 bits
     * matter. toolbarColor comes from the device theme in the constructor.
     */
    int highlightColor, backgroundColor, darkColor, toolbarColor;

    /**
     * Size read right after switching to full screen in the constructor; the drawing code uses
     * canvasWidth and canvasHeight instead.
     */
    int initialHeight;
    int initialWidth;
    int regionWidth;
    /**
     * Scroll state for drawScrollingText, kept between frames; values up to 3006 occur, which fit
     * in a short.
     */
    short scrollOffset;
    /**
     * Set once loadThumbnailPage finishes a page and cleared in showNotify, so state 832 draws the
     * grid again after the canvas returns to the screen.
     */
    boolean imagesLoaded = false;
    /**
     * Set by one-shot screens once painted; states 763 and 773 skip drawing while it is true.
     * Nothing in this class clears it.
     */
    boolean drawn = false;
    /**
     * Follows showNotify/hideNotify; requestRepaint does nothing while the canvas is hidden.
     */
    boolean visible = true;

    /**
     * Mirrors EditorApp.screenWidth and screenHeight; setFullScreenMode refreshes all four
     * together.
     */
    short canvasWidth, canvasHeight;
    Image hintImage;
    /**
     * Key-repeat movement speed: each processKey call adds moveAcceleration until a cap, and any
     * unhandled action drops the speed back to baseMoveSpeed. maxMoveSpeed is the cap only when
     * the app is neither editable nor on a small screen, and it is not set in this class.
     */
    float moveAcceleration = 0.2f, baseMoveSpeed = 1.0f, maxMoveSpeed;
    /**
     * Last game action and raw key code from the key callbacks; both are -1 after a release.
     */
    int action, keyCode;
    float moveSpeed;
    /**
     * frame alternates between 0 and 1 every third drawAnimation call; frameTick counts those
     * calls.
     */
    int frame = 0;
    byte frameTick = 0;
    /**
     * needsPaint gates requestRepaint and is set again in paint's finally block; needsRepaint is
     * also set there but is not read in this class.
     */
    boolean needsPaint = true;
    boolean needsRepaint;

    /**
     * Full-screen mode is switched on before any size is read. The overridden setFullScreenMode
     * also fills canvasWidth, canvasHeight and EditorApp's screen size. Field initializers have
     * already run at this point, so they do not overwrite these values. Any exception is passed on
     * to the caller.
     */
    public PhotoCanvas(EditorApp app) throws Exception {
        try {
            this.app = app;
            super.setTitle("PhotoEditor");
            setFullScreenMode(true);

            initialHeight = super.getHeight();
            initialWidth = super.getWidth();

            highlightColor = 0xFFFF0000;
            backgroundColor = 0xFFFFFFFF;
            darkColor = 0xFF000000;
            toolbarColor = Display.getDisplay(EditorApp.midlet).getColor(Display.COLOR_HIGHLIGHTED_BORDER);
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Moves the editor cursor one step for the stored action and returns false when it does not
     * handle that action. The step is moveSpeed truncated to a byte. After a reset to a
     * baseMoveSpeed of 1.0, with 0.2 added per call and a cap of 1.5, the speed goes 1.0, 1.2,
     * 1.4, 1.6 and then stops, so the step stays 1. refreshView runs only when the move method
     * reports a change.
     */
    boolean processKey() {
        boolean handled = true;

        byte moveStep;
        boolean paint = false;
        
        moveStep = (byte)moveSpeed;

        // In fit-to-screen mode the arrow keys map straight to the same direction.
        if (app.fitToScreen) {
            switch (action) {
                case Canvas.UP:
                    paint = app.editorCanvas.moveUp(moveStep);
                    break;
                case Canvas.DOWN:
                    paint = app.editorCanvas.moveDown(moveStep);
                    break;
                case Canvas.LEFT:
                    paint = app.editorCanvas.moveLeft(moveStep);
                    break;
                case Canvas.RIGHT:
                    paint = app.editorCanvas.moveRight(moveStep);
                    break;
                // Diagonal moves need editable mode; otherwise the key counts as unhandled and the
                // speed is reset.
                case Canvas.GAME_A:
                    if (app.editable) {
                        paint = app.editorCanvas.moveUpLeft(moveStep);
                    } else {
                        moveSpeed = baseMoveSpeed;
                        handled = false;
                    }
                    break;
                case Canvas.GAME_B:
                    if (app.editable) {
                        paint = app.editorCanvas.moveUpRight(moveStep);
                    } else {
                        moveSpeed = baseMoveSpeed;
                        handled = false;
                    }
                    break;
                case Canvas.GAME_C:
                    if (app.editable) {
                        paint = app.editorCanvas.moveDownLeft(moveStep);
                    } else {
                        moveSpeed = baseMoveSpeed;
                        handled = false;
                    }
                    break;
                case Canvas.GAME_D:
                    if (app.editable) {
                        paint = app.editorCanvas.moveDownRight(moveStep);
                    } else {
                        moveSpeed = baseMoveSpeed;
                        handled = false;
                    }
                    break;
                default:
                    moveSpeed = baseMoveSpeed;
                    handled = false;
                    break;
            }

        } else {
            // Otherwise the view is turned a quarter turn and every direction rotates with it: UP
            // moves left, DOWN moves right, LEFT moves down, RIGHT moves up. The diagonals follow
            // the same turn, so GAME_A moves down-left instead of up-left.
            switch (action) {
                case Canvas.UP:
                    paint = app.editorCanvas.moveLeft(moveStep);
                    break;
                case Canvas.DOWN:
                    paint = app.editorCanvas.moveRight(moveStep);
                    break;
                case Canvas.LEFT:
                    paint = app.editorCanvas.moveDown(moveStep);
                    break;
                case Canvas.RIGHT:
                    paint = app.editorCanvas.moveUp(moveStep);
                    break;
                case Canvas.GAME_A:
                    if (app.editable) {
                        paint = app.editorCanvas.moveDownLeft(moveStep);
                    } else {
                        moveSpeed = baseMoveSpeed;
                        handled = false;
                    }
                    break;
                case Canvas.GAME_B:
                    if (app.editable) {
                        paint = app.editorCanvas.moveUpLeft(moveStep);
                    } else {
                        moveSpeed = baseMoveSpeed;
                        return false;
                    }
                    break;
                case Canvas.GAME_C:
                    if (app.editable) {
                        paint = app.editorCanvas.moveDownRight(moveStep);
                    } else {
                        moveSpeed = baseMoveSpeed;
                        handled = false;
                    }
                    break;
                case Canvas.GAME_D:
                    if (app.editable) {
                        paint = app.editorCanvas.moveUpRight(moveStep);
                    } else {
                        moveSpeed = baseMoveSpeed;
                        handled = false;
                    }
                    break;
                default:
                    moveSpeed = baseMoveSpeed;
                    handled = false;
                    break;
            }
        }

        // On the unhandled paths that reach this point the speed was just reset, so it is raised
        // once, to 1.2 when baseMoveSpeed is 1.0.
        if (moveSpeed < ((app.editable || app.smallScreen) ? 1.5f : maxMoveSpeed)) {
            moveSpeed += moveAcceleration;
        }

        if (paint) {
            app.editorCanvas.refreshView();
        }

        return handled;
    }

    /**
     * Draws a 6-pixel bar 4 pixels in from each side, filled to EditorApp.loadStage percent of the
     * inner width. For canvasWidth 240 and loadStage 50 the fill is 50 * 231 / 100 = 115 pixels;
     * multiplying before dividing keeps the integer result from collapsing to zero.
     */
    public void drawProgressBar(Graphics g, int y) {
        g.setColor(0xFFFFFFFF);
        g.fillRect(4, y, canvasWidth - 0 - 8, 6); // white

        g.setColor(125, 125, 125);
        g.drawRect(4, y, canvasWidth - 0 - 8 - 1, 6); // boundary

        g.setColor(125, 125, 125);
        g.fillRect(4, y, (EditorApp.loadStage * (canvasWidth - 0 - 8 - 1)) / 100, 6); // filled area
    }

    /**
     * Same bar with a black outline and fill, drawn over the editor view in paint.
     */
    public void drawProgressBarOutlined(Graphics g, int y) {
        g.setColor(0xFFFFFFFF);
        g.fillRect(4, y, canvasWidth - 0 - 8, 6); // white

        g.setColor(0x000000);
        g.drawRect(4, y, canvasWidth - 0 - 8 - 1, 6); // boundary

        g.setColor(0x000000);
        g.fillRect(4, y, (EditorApp.loadStage * (canvasWidth - 0 - 8 - 1)) / 100, 6); // filled area
    }

    /**
     * Paints the editor view with one of two colorTable entries and swaps entries every third
     * call, so the colour alternates at a third of the paint rate. It is synchronized like the
     * other frame painters. If paintView throws, drawn is set as if the frame had been painted.
     */
    synchronized void drawAnimation(Graphics g) {
        ++frameTick;
        if (frameTick >= 3) {
            frame = (frame + 1) % 2;
            frameTick = 0;
        }
        try {
            app.editorCanvas.paintView(g, EditorApp.colorTable[frame], false);
        } catch (Exception e) {
            drawn = true;
        }
    }

    /**
     * Centres hintImage horizontally with its top 10 pixels above the bottom edge.
     */
    void drawHint(Graphics g) {
        g.drawImage(hintImage, super.getWidth()/2, super.getHeight() - 10, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Copies the cached page image to the screen, then outlines the cell of selectedIndex in a 3x3
     * grid with a 2-pixel highlight. Each cell is a third of the screen less 21 pixels of margins.
     * On a 240-wide screen cells are 73 wide, and index 4 (row 1, column 1) gets left = 5 + 77 =
     * 82. Indexes wrap with % 9, so the cursor stays inside one page. No outline is drawn while
     * the browser lists no entries.
     */
    void drawGridCursor(Graphics g, int selectedIndex) {
        int width, height, top, left, right, bottom, originalY, originalX;

        originalX = 5;
        originalY = 2;
        width = (EditorApp.screenWidth - 21) / 3;
        height = (EditorApp.screenHeight - 21) / 3;

        g.drawImage(app.editorCanvas.viewImage, 0, 0, Graphics.LEFT|Graphics.TOP);
        top = originalY + ((selectedIndex % 9) / 3) * (height + 4);
        left = originalX + ((selectedIndex %9) % 3) * (width + 4);

        right = left + width + 3;
        bottom = top + height + 3;

        if (app.fileBrowser.getEntryCount() > 0) {
            g.setColor(highlightColor);

            g.drawRect(left,top,right - left,bottom - top);
            g.drawRect(left - 1, top - 1, right - left  + 2, bottom - top  + 2);
        }
    }
    /**
     * Resets the clip to the whole canvas first, so earlier clipping cannot limit the fill.
     */
    void fillBackground(Graphics g, int color) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(color);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }
    /**
     * Draws the recorder screen: a header line, the status text centred 20 pixels above the middle
     * of areaHeight, a red progress bar and a time line. The white box and border are placed from
     * areaHeight, but the red fill is placed at startX + 9, top. With the callers' startX 0 and
     * top canvasHeight/2 + 10, they line up when areaHeight is canvasHeight. Errors are printed
     * and drawn is left unchanged.
     */
    public synchronized void drawProgressScreen(Graphics g, int startX, int top, int areaHeight, boolean saving) {
        int progressWidth = 0;
        try {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, canvasWidth, areaHeight);
            
            g.setColor(highlightColor);

            g.drawString(TextLoader.getText(202), 10, 0 , Graphics.LEFT|Graphics.TOP);
            // maxMinutes followed by a text label, starting 15 pixels right of the centre.
            g.drawString(AudioRecorder.maxMinutes + " " + TextLoader.getText(203), canvasWidth/2 + 15, 0, Graphics.LEFT|Graphics.TOP);
            
            // Status is centred with textLayout.measureText. The time lines use the width of
            // "0.00" as a fixed template, so longer strings sit right of centre.
            g.drawString(app.recorder.status, (super.getWidth() - app.editorCanvas.textLayout.measureText(app.recorder.status))/2, (areaHeight/2) - 20 , Graphics.LEFT|Graphics.TOP);
            g.setColor(0xFFFFFFFF);
            g.fillRect(9, (areaHeight/2) + 10, canvasWidth - 0 - 13, 16); // white

            g.setColor(192, 192, 192);
            g.drawRect(8, (areaHeight/2) + 9, canvasWidth - 0 - 13 + 1, 18); // boundary

            g.setColor(255, 0, 0);; // red
            // Fill width is loadStage percent of the bar's inner width; canvasWidth 240 and startX
            // 0 give 226 pixels at 100 and 113 at 50.
            progressWidth = (canvasWidth - startX - 13 - 1);
            g.fillRect(startX + 9, top, progressWidth * EditorApp.loadStage / 100, 16); // filled area

            // When saving, the recorder's current time is shown under the bar; otherwise
            // formatSavedTime is shown, measured from areaHeight.
            if (saving) {
                g.setColor(highlightColor);
                g.drawString(app.recorder.formatTime(app.recorder.getMinutes(true), app.recorder.getSeconds(true)), (super.getWidth() - app.editorCanvas.textLayout.measureText("0.00"))/2, top + 16 + 6, Graphics.LEFT|Graphics.TOP);
            } else {
                g.setColor(highlightColor);
                g.drawString(app.recorder.formatSavedTime(), (super.getWidth() - app.editorCanvas.textLayout.measureText("0.00"))/2, (areaHeight/2) + 10 + 16 + 6, Graphics.LEFT|Graphics.TOP);
            }
            drawn  = true;
        } catch (Exception pe) {
            pe.printStackTrace();
        }
    }

    /**
     * Full-screen variant that clears the whole canvas and measures from canvasHeight. It first
     * draws formatSavedTime at canvasHeight/2 + 32. It then paints background over a block that
     * starts at top + 22 and three pixels left of the time's x. With top = canvasHeight/2 + 10
     * that block covers the saved time, and the live or recorded length is drawn in its place.
     * drawn is set even when drawing fails.
     */
    public synchronized void drawProgressDialog(Graphics g, int startX, int top, boolean saving) {
        int progressWidth;
        try {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());

            g.setColor(highlightColor);

            g.drawString(app.recorder.status, (super.getWidth() - app.editorCanvas.textLayout.measureText(app.recorder.status))/2, (canvasHeight/2) - 20 , Graphics.LEFT|Graphics.TOP);
            g.drawString(app.recorder.formatSavedTime(), (super.getWidth() - app.editorCanvas.textLayout.measureText("0.00"))/2, (canvasHeight/2) + 10 + 16 + 6, Graphics.LEFT|Graphics.TOP);
            g.setColor(0xFFFFFFFF);
            g.fillRect(9, (canvasHeight/2) + 10, canvasWidth - 0 - 13, 16); // white

            g.setColor(192, 192, 192);
            g.drawRect(8, (canvasHeight/2) + 9, canvasWidth - 0 - 13 + 1, 18); // boundary

            g.setColor(255, 0, 0);; // red
            progressWidth = (canvasWidth - startX - 13 - 1);
            g.fillRect(startX + 9, top, progressWidth * EditorApp.loadStage / 100, 16); // filled area

            g.setColor(backgroundColor);
            
            g.fillRect(((super.getWidth() - app.editorCanvas.textLayout.measureText("0.00"))-6)/2, top + 16 + 6, super.getWidth(), super.getHeight());

            g.setColor(highlightColor);

            // Saving shows the recorder's live minutes and seconds through formatTimeSafe;
            // otherwise formatLength is shown.
            if (saving) {
                g.drawString(app.recorder.formatTimeSafe(app.recorder.getMinutes(false), app.recorder.getSeconds(false)), (super.getWidth() - app.editorCanvas.textLayout.measureText("0.00"))/2, top + 16 + 6, Graphics.LEFT|Graphics.TOP);
            } else {
                g.drawString(app.recorder.formatLength(), (super.getWidth() - app.editorCanvas.textLayout.measureText("0.00"))/2, top + 16 + 6, Graphics.LEFT|Graphics.TOP);
            }

            drawn  = true;
        } catch (Exception pe) {
            pe.printStackTrace();
            drawn  = true;
        }
    }

    /**
     * Dispatches on EditorApp.currentState, and negative states paint nothing. The clip is reset
     * and the small font set first because the helpers rely on both. Many animated states call
     * app.advance right after drawAnimation, which ties that call to the paint rate. Exceptions
     * are printed. The finally block sets needsPaint and needsRepaint again in every case,
     * including the early return.
     */
    public void paint (Graphics g) {
        try {
            if (EditorApp.currentState <= -1) {
                return;
            }

            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setFont(app.smallFont);

            switch(EditorApp.currentState) {
                // State 0 adds a load progress bar 13 pixels above the bottom; state 387 shows the
                // same picture without it. The anchor 20 is Graphics.TOP | Graphics.LEFT.
                case 0:
                case 387:
                    EditorApp.bitmap.getGraphics().paint(g, 0, 0, 20);
                    if (EditorApp.currentState == 0) {
                        drawProgressBar(g, canvasHeight - 13);
                    }
                    break;

                case 2:
                    drawAnimation(g);
                    app.advance();

                    // The bar is drawn while the canvas cannot apply and one of three things
                    // holds: the layer cannot apply and is zoomed or fitted, the canvas is zoomed,
                    // or the canvas is fitted. && binds tighter than ||, so the layer test is one
                    // alternative.
                    if (!app.editorCanvas.canApply() && (!app.editorCanvas.layer.canApply() && (app.editorCanvas.layer.zoom != 1.0f || app.editorCanvas.layer.fitted) || app.editorCanvas.zoom != 1.0f || app.editorCanvas.fitted)) {
                        drawProgressBarOutlined(g, canvasHeight/2);
                    }

                    // The arrow image sits 4 pixels above the bottom edge while a hint is pending
                    // and the layer is unchanged.
                    if (app.hasHint() && !app.editorCanvas.layer.isChanged()) {
                        g.drawImage(app.arrowImage, super.getWidth()/2, super.getHeight() - 4  - app.arrowImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;

                case 3: case 4: case 55: case 56: case 98: case 100: case 102: case 151:
                case 287: case 288: case 454: case 615: case 651: case 671: case 684: case 685:
                case 724: case 726: case 755: case 756: case 757: case 765: case 777: case 828:
                case 829: case 833: case 836: case 837: case 838: case 861: case 878: case 888:
                case 889: case 917:
                    drawStaticFrame(g);
                    break;

                case 5: case 7: case 33: case 40: case 42: case 171:
                    drawAnimation(g);
                    app.advance();

                    if (!app.editorCanvas.canApply()&&(app.editorCanvas.zoom != 1.0f)) {
                        drawProgressBarOutlined(g, canvasHeight/2);
                    }
                    break;

                case 41: case 661:
                    drawAnimation(g);
                    app.advance();
                    // Only state 41 shows the hint strip. The small square marks the current
                    // colour at 26-pixel steps from the strip's left edge; colorIndex 0 puts it 26
                    // pixels in.
                    if (EditorApp.currentState == 41) {
                        drawHint(g);
                        g.drawRect((super.getWidth() - hintImage.getWidth())/2 + (TextLayout.colorIndex + 1)*26, super.getHeight() - 9, 5, 5);
                    }
                    break;

                case 65: case 66: case 67: case 109: case 111: case 113: case 115: case 117:
                case 119: case 135: case 164: case 207: case 225:
                    drawAnimation(g);
                    drawProgressBarOutlined(g, canvasHeight/2);
                    break;

                case 68: case 69: case 513: case 621: case 622: case 672: case 673: case 674: case 675:
                    drawAnimation(g);
                    break;

                case 82: case 107: case 630:
                    drawAnimation(g);
                    break;

                case 103: case 612: case 613:
                    // The editor frame appears only while an abort is requested; the bar is drawn
                    // in every case.
                    if (EditorApp.stateMachine.isAbortRequested()) {
                        drawAnimation(g);
                    }
                    drawProgressBarOutlined(g, canvasHeight/2);
                    break;

                case 348:
                    drawSplash(g);
                    break;

                case 625:
                    try {
                        drawAnimation(g);
                        app.advance();
                    } catch (Exception pe) {
                    }
                    break;

                case 652: case 653:
                    // The background is drawn 18 pixels above verticalOffset, the same shift that
                    // loadThumbnailPage uses.
                    g.drawImage(app.backgroundImage, 0, app.verticalOffset - 18, Graphics.LEFT|Graphics.TOP);
                    drawn = true;
                    break;

                case 664: case 670: case 719: case 907:
                    drawAnimation(g);
                    app.advance();
                    drawProgressBarOutlined(g, canvasHeight/2);
                    break;

                case 667:
                    drawAnimation(g);
                    app.advance();
                    break;

                case 668: case 669:
                    drawAnimation(g);

                    // Path points are overlaid only for 1 to 50 points, clipped to the visible
                    // image. When not in fit-to-screen mode, width and height swap because the
                    // view is turned. The clip is restored afterwards so the progress bar is not
                    // cut off.
                    if (app.pathPointCount > 0 && app.pathPointCount <= 50) {
                        if (app.fitToScreen) {
                            g.setClip(app.editorCanvas.shiftX, app.editorCanvas.shiftY, (short)((app.editorCanvas.width/app.editorCanvas.zoom)), (short)((app.editorCanvas.height/app.editorCanvas.zoom)));
                        } else {
                            g.setClip(app.editorCanvas.shiftX, app.editorCanvas.shiftY, (short)((app.editorCanvas.height/app.editorCanvas.zoom)), (short)((app.editorCanvas.width/app.editorCanvas.zoom)));
                        }

                        app.editorCanvas.drawPointsTo(app.pathPoints, g, false);

                        g.setClip(0, 0, canvasWidth, canvasHeight);
                    }

                    if (!app.editorCanvas.canApply() && (!app.editorCanvas.layer.canApply() && (app.editorCanvas.layer.zoom != 1.0f || app.editorCanvas.layer.fitted) || app.editorCanvas.zoom != 1.0f || app.editorCanvas.fitted)) {
                        drawProgressBarOutlined(g, canvasHeight/2);
                    }
                    app.advance();
                    break;

                case 681: case 701: case 707: case 859:
                    drawAnimation(g);
                    app.advance();

                    if (!app.editorCanvas.canApply() && (!app.editorCanvas.layer.canApply() && (app.editorCanvas.layer.zoom != 1.0f || app.editorCanvas.layer.fitted) || app.editorCanvas.zoom != 1.0f || app.editorCanvas.fitted)) {
                        drawProgressBarOutlined(g, canvasHeight/2);
                    }
                    break;

                case 717: case 718:
                    drawAnimation(g);
                    break;

                case 721: case 722:
                    drawProgressBarOutlined(g, canvasHeight/2);
                    break;

                case 734: case 735:
                    drawAnimation(g);
                    app.advance();
                    drawBottomImage(g);
                    if (app.editorCanvas.isCursorOutside()) {
                        app.editorCanvas.drawHandle(g);
                    }
                    break;

                case 763:
                    // States 763 and 773 draw once; after drawProgressScreen sets drawn, they
                    // leave the previous picture in place.
                    if (!drawn) {
                        drawProgressScreen(g, 0, canvasHeight/2 + 10 , canvasHeight, false);
                    }
                    break;

                case 764: case 766:
                    drawProgressScreen(g, 0, canvasHeight/2 + 10 , canvasHeight, false);
                    break;

                case 767:
                    drawProgressScreen(g, 0, canvasHeight/2 + 10 , canvasHeight, true);
                    break;

                case 772:
                    drawProgressScreen(g, 0, canvasHeight/2 + 10 , canvasHeight, false);
                    break;

                case 773:
                    if (!drawn) {
                        drawProgressScreen(g, 0, canvasHeight/2 + 10 , canvasHeight, false);
                    }
                    break;

                case 774: case 779:
                    drawProgressDialog(g, 0, canvasHeight/2 + 10 , false);
                    break;

                case 776:
                    drawProgressDialog(g, 0, canvasHeight/2 + 10 , true);
                    break;

                case 790: case 791:
                    drawAnimation(g);
                    drawn = true;
                    break;

                case 831:
                    drawGridCursor(g, app.selectedIndex);
                    drawn = true;
                    break;

                case 832:
                    // State 832 redraws only when the selection moved after the page loaded, or
                    // while no page is loaded; drawnCursorIndex records the position last drawn.
                    if (app.drawnCursorIndex != app.selectedIndex && imagesLoaded) {
                        app.drawnCursorIndex = app.selectedIndex;
                        drawGridCursor(g, app.selectedIndex);
                        break;
                    }
                    if (!imagesLoaded) {
                        app.drawnCursorIndex = app.selectedIndex;
                        drawGridCursor(g, app.selectedIndex);
                    }
                    break;

                case 857:
                    app.collageScreen.paintPreview(g);
                    app.collageScreen.paintGrid(g);
                    app.collageScreen.paintSelection(g);
                    break;

                case 863: case 866:
                    app.collageScreen.paintPreview(g);
                    break;

                case 911:
                    drawPulsingFrame(g);
                    break;

                case 921:
                    // With no override and canvas mode 1, nothing is drawn, unless the previous
                    // state was 247, in which case the static frame is shown. The editor view is
                    // not repainted when arriving from state 925, 668 or 669.
                    if (!app.modeOverride && app.editorCanvas.getMode() == 1 || EditorApp.previousState == 247) {
                        if (EditorApp.previousState == 247) {
                            drawStaticFrame(g);
                        }
                        break;
                    }
                    if (EditorApp.previousState != 925 && EditorApp.previousState != 668 && EditorApp.previousState != 669) {
                        drawAnimation(g);
                    }
                    if (!app.editorCanvas.layer.canApply() && (app.editorCanvas.layer.zoom != 1.0f || app.editorCanvas.layer.fitted) || app.editorCanvas.zoom != 1.0f || app.editorCanvas.fitted) {
                        drawProgressBarOutlined(g, canvasHeight/2);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            needsPaint = true;
            needsRepaint = true;
        }

    }

    // draws text centered/aligned when it fits, otherwise scrolls it; returns the new scroll offset
    int drawScrollingText(Graphics g, String text, int x, int y, int scrollArea, int scrollOffset, int color, byte align) {
        // scrollOffset packs the scroll state: -6 to 0 hold the text at its start, positive values
        // are the pixel shift, and 3000 to 3006 hold it at its end. For a 200-pixel text in a
        // 100-pixel area, the shift grows by 1 per call until it reaches 103, and then the state
        // jumps to 3000. Eight calls in all stay at 200 - 100 + 3 = 103, then the state becomes
        // -6. After seven calls at shift 0 the cycle starts again.
        int offset = 0;
        int pixelCount = app.smallFont.stringWidth(text);
        g.setColor(color);
        
        // Text that fits, when align > 0, is drawn without moving: align 1 centres it, 2 aligns it
        // left and any other positive value aligns it right. The stored offset is returned
        // unchanged.
        if (pixelCount < scrollArea - 1 && align > 0) {
                if (align == 1) {
                    g.drawString(text, x + scrollArea/2, y, Graphics.TOP|Graphics.HCENTER);
                } else if (align == 2) {
                    g.drawString(text, x, y, Graphics.LEFT|Graphics.TOP);
                } else {
                    g.drawString(text, x + scrollArea, y, Graphics.RIGHT|Graphics.TOP);
                }

        } else {
        if (scrollOffset >= 3000) {
            scrollOffset++;
            if (scrollOffset > 3006) {
                scrollOffset = -6;
            }
            offset = (pixelCount - scrollArea) + 3;
        } else {
            
            if (scrollOffset > 0) {
                offset = scrollOffset;
            }

            if (pixelCount - (scrollArea + offset) > -3) {
                scrollOffset++;
            } else {
                // Short text that reaches this branch only through align 0 stays unshifted,
                // because neither counter changes.
                if (pixelCount > scrollArea - 3) {
                    if (scrollOffset < 3000) {
                        scrollOffset = 3000;
                    }
                }
            }

        }

        // Scrolling text is always anchored left, at x minus the shift.
        g.drawString(text, x - offset, y, Graphics.TOP|Graphics.LEFT);
        
        }

        return scrollOffset;
    }

    /**
     * Draws the tiled preview frame with a reveal effect. EditorApp.stateTicks grows by 10 per
     * call and the clip is a square of side 2 * stateTicks around the centre, so the white fill,
     * the borders and the tiles open outwards over successive paints. Tile counts come from
     * integer steps. For a 240-pixel width and a 16-pixel tile: x = 120, 120/16 = 7, 7*3/4 = 5,
     * startX = 120 - 80 = 40 and cols = 80*2/16 = 10.
     */
    synchronized void drawPulsingFrame(Graphics g) {
        try {
            int outline = 12;
            int x = super.getWidth()/2;
            int y = super.getHeight()/2;
            int startX = x - x/app.previewImage.getWidth() * 3/4 * app.previewImage.getWidth();
            int startY = y - y/app.previewImage.getHeight() * 3/5 * app.previewImage.getHeight();
            int cols = (x - startX)*2/app.previewImage.getWidth();
            int rows = (y - startY)*2/app.previewImage.getHeight();
            // The gear image goes at y = x (half the width) unless its bottom would pass the
            // bottom of the tiled area; in that case it sits 4 pixels above that edge.
            int textY = (x + app.gearFrames[app.frameIndex].getHeight() > (startY + rows * app.previewImage.getHeight()))?
                (startY + rows * app.previewImage.getHeight()) - app.gearFrames[app.frameIndex].getHeight() - 4: x;

            g.setColor(0xffffff);

            EditorApp.stateTicks += 10;
            g.setClip(x - EditorApp.stateTicks, y - EditorApp.stateTicks, EditorApp.stateTicks * 2, EditorApp.stateTicks * 2);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());

            g.setColor(192, 192, 192);
            // Four rounded borders at 12, 11, 10 and 9 pixels outside the tiles, in light, dark,
            // light and light, give a bevelled edge.
            g.drawRoundRect(startX - outline, startY - outline, cols * app.previewImage.getWidth() + (outline << 1), rows * app.previewImage.getHeight() + (outline << 1), 20, 20);

            g.setColor(75, 75, 75);
            --outline;
            g.drawRoundRect(startX - outline, startY - outline, cols * app.previewImage.getWidth() + (outline << 1), rows * app.previewImage.getHeight() + (outline << 1), 20, 20);

            g.setColor(192, 192, 192);
            --outline;
            g.drawRoundRect(startX - outline, startY - outline, cols * app.previewImage.getWidth() + (outline << 1), rows * app.previewImage.getHeight() + (outline << 1), 20, 20);
            --outline;
            g.drawRoundRect(startX - outline, startY - outline, cols * app.previewImage.getWidth() + (outline << 1), rows * app.previewImage.getHeight() + (outline << 1), 20, 20);

            for (int j = 0; j < cols; ++j) {
                for (int i = 0; i < rows; ++i) {
                    g.drawImage(app.previewImage, startX + j * app.previewImage.getWidth(), startY + i * app.previewImage.getHeight(), Graphics.LEFT|Graphics.TOP);
                }
            }

            g.setColor(highlightColor);

            // Once the reveal square is wider than the tiles, the text is clipped to the tile
            // area; before that, the reveal clip stays in force.
            if (EditorApp.stateTicks * 2 > cols * app.previewImage.getWidth()) {
                g.setClip(startX, startY, cols * app.previewImage.getWidth(), rows * app.previewImage.getHeight());
            }

            // The title uses align 1, so it is centred when it fits and scrolls otherwise; the
            // returned state is stored back in scrollOffset.
            scrollOffset = (short)drawScrollingText(g, TextLoader.getText(0), startX, textY - app.smallFont.getHeight() - 4, cols * app.previewImage.getWidth(), scrollOffset, highlightColor, (byte) 1);

            g.drawImage(app.gearFrames[app.frameIndex], startX + 0x04, textY, Graphics.LEFT|Graphics.TOP);
            // Cycles through three gear frames, one per call.
            app.frameIndex = (app.frameIndex+1)%3;

        } catch (Exception pe) {

        }

    }
    /**
     * Same layout as drawPulsingFrame, but drawn at once over the whole canvas. The text is always
     * clipped to the tile area, and the clip is restored before the gear is drawn. Sets drawn on
     * success.
     */
    synchronized void drawStaticFrame(Graphics g) {

        try {
            int outline = 12;
            int x = super.getWidth()/2;
            int y = super.getHeight()/2;
            int startX = x - x/app.previewImage.getWidth() * 3/4 * app.previewImage.getWidth();
            int startY = y - y/app.previewImage.getHeight() * 3/5 * app.previewImage.getHeight();
            int cols = (x - startX)*2/app.previewImage.getWidth();
            int rows = (y - startY)*2/app.previewImage.getHeight();
            int textY = (x + app.gearFrames[app.frameIndex].getHeight() > (startY + rows * app.previewImage.getHeight()))?
                (startY + rows * app.previewImage.getHeight()) - app.gearFrames[app.frameIndex].getHeight() - 4: x;

            g.setColor(0xffffff);

            g.fillRect(0, 0, super.getWidth(), super.getHeight());

            g.setColor(192, 192, 192);
            g.drawRoundRect(startX - outline, startY - outline, cols * app.previewImage.getWidth() + (outline << 1), rows * app.previewImage.getHeight() + (outline << 1), 20, 20);

            g.setColor(75, 75, 75);
            --outline;
            g.drawRoundRect(startX - outline, startY - outline, cols * app.previewImage.getWidth() + (outline << 1), rows * app.previewImage.getHeight() + (outline << 1), 20, 20);

            g.setColor(192, 192, 192);
            --outline;
            g.drawRoundRect(startX - outline, startY - outline, cols * app.previewImage.getWidth() + (outline << 1), rows * app.previewImage.getHeight() + (outline << 1), 20, 20);
            --outline;
            g.drawRoundRect(startX - outline, startY - outline, cols * app.previewImage.getWidth() + (outline << 1), rows * app.previewImage.getHeight() + (outline << 1), 20, 20);

            for (int j = 0; j < cols; ++j) {
                for (int i = 0; i < rows; ++i) {
                    g.drawImage(app.previewImage, startX + j * app.previewImage.getWidth(), startY + i * app.previewImage.getHeight(), Graphics.LEFT|Graphics.TOP);
                }
            }

            g.setColor(highlightColor);
            g.setClip(startX, startY, cols * app.previewImage.getWidth(), rows * app.previewImage.getHeight());

            scrollOffset = (short)drawScrollingText(g, TextLoader.getText(0), startX, textY - app.smallFont.getHeight() - 4, cols * app.previewImage.getWidth(), scrollOffset, highlightColor, (byte) 1);
            g.setClip(0, 0, super.getWidth(), super.getHeight());

            g.drawImage(app.gearFrames[app.frameIndex], startX + 0x04, textY, Graphics.LEFT|Graphics.TOP);
            app.frameIndex = (app.frameIndex+1)%3;

            drawn = true;
        } catch (Exception pe) {

        }

    }
    
    /**
     * Fills white, then paints 6-pixel squares on every other cell, shifting odd rows by one cell.
     * Only nCols/2 squares go in each row and partial cells stay white. For width 30 (5 cells),
     * even rows fill cells 0 and 2 and odd rows fill cells 1 and 3.
     */
    public void drawCheckerboard(Graphics g, int x, int y, int width, int height) {
        int block = 6;
        int nRows = height / block;
        int nCols = width / block;
        g.setColor(0xffffffff);
        g.fillRect(x, y, width, height);
        g.setColor(0x00ccccff);
        for (int i = 0; i < nRows; i++) {
            for (int j = 0; j < nCols / 2; j++) {
                g.fillRect(x + (i % 2 + j * 2) * block, y + i * block, block, block);
            }
        }

    }
    /**
     * Requests a repaint and waits for it with serviceRepaints, which blocks until pending paint
     * calls finish. needsPaint is cleared first, so further calls do nothing until paint sets it
     * again. Nothing happens while the canvas is hidden, and exceptions are swallowed.
     */
    void requestRepaint() {
        try {
            if (needsPaint && visible) {
                needsPaint = false;
                repaint();
                serviceRepaints();
            }
        } catch (Exception pe) {
        }
    }

    /**
     * Keeps canvasWidth, canvasHeight and EditorApp's screen size in step with the size after a
     * mode change; all four are stored as short.
     */
    public void setFullScreenMode(boolean fullScreenMode) {
        super.setFullScreenMode(fullScreenMode);
        canvasWidth = EditorApp.screenWidth = (short)super.getWidth();
        canvasHeight = EditorApp.screenHeight = (short)super.getHeight();
    }

    public void keyPressed(int keyCode) {
        updateAction(keyCode);
    }

    public void keyRepeated(int keyCode) {
        updateAction(keyCode);
    }

    /**
     * Releasing any key clears both the action and the key code, which processKey treats as
     * unhandled.
     */
    public void keyReleased(int keyCode) {
        this.keyCode = -1;
        action = -1;
    }

    /**
     * Key code -10 clears the action without storing the code. Any other code is mapped to a game
     * action, which is 0 for keys that have none.
     */
    public void updateAction(int keyCode) {
        if (keyCode == -10) {
            action = -1;
        } else {
            action = super.getGameAction(keyCode);
            this.keyCode = keyCode;
        }
    }


    /**
     * Clips to the visible image and draws paletteImage across its bottom. The palette goes at the
     * image's lower edge when the scaled height is less than the screen height, and at the screen
     * bottom otherwise. When not in fit-to-screen mode the image is turned, so width/zoom serves
     * as its height. The clip is left set when the method returns.
     */
    void drawBottomImage(Graphics g) {
        if (app.fitToScreen) {

            g.setClip(app.editorCanvas.shiftX, app.editorCanvas.shiftY, (short)((app.editorCanvas.width/app.editorCanvas.zoom)), (short)((app.editorCanvas.height/app.editorCanvas.zoom)));

            if (app.editorCanvas.height /app.editorCanvas.zoom < EditorApp.screenHeight) {
                g.drawImage(app.paletteImage, app.editorCanvas.shiftX, app.editorCanvas.shiftY + (int)(app.editorCanvas.height /app.editorCanvas.zoom - app.paletteImage.getHeight()), Graphics.LEFT|Graphics.TOP);
            } else {
                g.drawImage(app.paletteImage, app.editorCanvas.shiftX, EditorApp.screenHeight - app.paletteImage.getHeight(), Graphics.LEFT|Graphics.TOP);

            }

        } else {
            g.setClip(app.editorCanvas.shiftX, app.editorCanvas.shiftY, (short)((app.editorCanvas.height/app.editorCanvas.zoom)), (short)((app.editorCanvas.width/app.editorCanvas.zoom)));
            if (app.editorCanvas.width /app.editorCanvas.zoom < EditorApp.screenHeight) {
                g.drawImage(app.paletteImage, app.editorCanvas.shiftX, app.editorCanvas.shiftY + (int)(app.editorCanvas.width /app.editorCanvas.zoom - app.paletteImage.getHeight()), Graphics.LEFT|Graphics.TOP);
            } else {
                g.drawImage(app.paletteImage, app.editorCanvas.shiftX, EditorApp.screenHeight - app.paletteImage.getHeight(), Graphics.LEFT|Graphics.TOP);

            }

        }

    }
    /**
     * Renders the entries cellIndex to cellIndex + 8 of the file browser into
     * editorCanvas.viewImage, which drawGridCursor later copies to the screen. First every cell
     * gets the loading image. Then each entry is replaced by its icon thumbnail or a scaled
     * picture, yielding between entries. Returns false if anything outside the per-file handling
     * throws. Otherwise it records loadedPage and sets imagesLoaded, also after an abort has cut
     * the loop short.
     */
    public boolean loadThumbnailPage(int cellIndex, int selectedIndex) {
        int startX, startY, width, height;
        int thumbX = 7;
        int thumbY = 4;
        boolean success;
        Image thumb = null;

        try {
            
            startX = 7;
            startY = 4;
            // Same cell size as drawGridCursor, with cells starting at x 7, y 4, two pixels inside
            // the cursor outline.
            width = (EditorApp.screenWidth - 21) / 3;
            height = (EditorApp.screenHeight - 21) / 3;

            app.editorCanvas.viewImage.getGraphics().drawImage(app.backgroundImage, 0, app.verticalOffset - 18, Graphics.LEFT|Graphics.TOP);
            //selection

            for (int j = 0; j < ((cellIndex + 9 > app.fileBrowser.getEntryCount()) ? app.fileBrowser.getEntryCount() - cellIndex : 9); ++j) {
                
                // One placeholder per cell, for min(9, entries - cellIndex) cells.
                app.editorCanvas.viewImage.getGraphics().drawImage(app.loading, startX + 2 + width/2, startY + 2 + height/2, Graphics.HCENTER | Graphics.VCENTER);

                // Steps one column right and wraps to the next row when two more cells would not
                // fit. For a 240-wide screen with 73-pixel cells, x goes 7, 84, 161, then 161 +
                // 146 > 240 wraps back to 7.
                startX = (startX + 2 * width) > EditorApp.screenWidth ? 7 : startX + width + 4;
                startY = (startX == 7 ? startY + height + 4 : startY);
            }

            // The loop stops early once an abort is requested.
            for (int indexCounter = cellIndex; (indexCounter < ((cellIndex + 9 > app.fileBrowser.getEntryCount()) ? app.fileBrowser.getEntryCount() : cellIndex + 9)) && !EditorApp.stateMachine.isAbortRequested(); ++indexCounter) {
                //draw file grid
                
                if (app.fileBrowser.getEntryIcon(indexCounter) == app.folderIcon) {
                    // Entries are matched by icon identity (==): special icons get their stock
                    // thumbnail, and any other entry is opened as a file.
                    thumb = app.folderThumbImage;
                } else if (app.fileBrowser.getEntryIcon(indexCounter) == app.nullIcon) {
                    thumb = app.nullThumbImage;
                } else if (app.fileBrowser.getEntryIcon(indexCounter) == app.amrIcon) {
                    thumb = app.amrThumb;
                } else if (app.fileBrowser.getEntryIcon(indexCounter) == app.cameraIcon) {
                    thumb = app.cameraThumb;
                } else if (app.fileBrowser.getEntryIcon(indexCounter) == app.mmcIcon) {
                    thumb = app.mmcThumb;
                } else if (app.fileBrowser.getEntryIcon(indexCounter) == app.ffsIcon) {
                    thumb = app.ffsThumb;
                } else if (app.fileBrowser.getEntryIcon(indexCounter) == app.efsIcon) {
                    thumb = app.efsThumb;
                } else {

                    FileConnection fileConnection = null;
                    try {
                        
                        fileConnection = (FileConnection)Connector.open(app.fileBrowser.getCurrentUrl() + app.fileBrowser.getEntryName(indexCounter));

                        if (app.fileBrowser.probeImageType(fileConnection)) {
                            
                            // Only pictures up to 640x480 are decoded, and an int height of
                            // 0xFFFFFFFF (-1) is excluded. Larger pictures, unrecognised files,
                            // load errors and aborts all show folderThumbImage.
                            if (app.sourceWidth <= 640 && app.sourceHeight <= 480 && app.sourceHeight != 0xFFFFFFFF) {

                                if (!EditorApp.stateMachine.isAbortRequested()) {
                                    thumb = app.editorCanvas.scaleImage(app.fileBrowser.loadImage(app.fileBrowser.getRelativePath() + app.fileBrowser.getEntryName(indexCounter), width, height), width, height);
                                    if (EditorApp.stateMachine.isAbortRequested()) {
                                        thumb = app.folderThumbImage;
                                    }
                                }
                            } else {
                                thumb = app.folderThumbImage;
                            }
                            
                        } else {
                            thumb = app.folderThumbImage;
                        }
                    } catch (Exception pe) {
                        thumb = app.folderThumbImage;
                    } finally {
                        if (fileConnection != null) {
                            // The connection is closed in finally on every path. An exception from
                            // close leaves through the outer catch, and the method then returns
                            // false.
                            fileConnection.close();
                        }
                    }


                }

                try {
                    if (!EditorApp.stateMachine.isAbortRequested()) {
                        // Copies a cell-sized region of the background over the cell, replacing
                        // the loading image before the thumbnail is centred on it; failures here
                        // are ignored.
                        app.editorCanvas.viewImage.getGraphics().drawRegion(app.backgroundImage, thumbX + 2, app.verticalOffset + thumbY + 2 + 18, width, height, 0, thumbX + 2, thumbY + 2, 0 | Graphics.LEFT|Graphics.TOP);
                    }
                } catch (Exception pe) {
                }
                if (!EditorApp.stateMachine.isAbortRequested()) {
                    app.editorCanvas.viewImage.getGraphics().drawImage(thumb, thumbX + width/2, thumbY + height/2, Graphics.HCENTER | Graphics.VCENTER);
                    // Same column and row stepping as the placeholder loop, advanced only when the
                    // cell was drawn.
                    thumbX = (thumbX + 2 * width) > EditorApp.screenWidth ? 7: thumbX + width + 4;
                    thumbY = (thumbX == 7 ? thumbY + height + 4 : thumbY);
                }

                // Lets other threads run between the slow per-file loads.
                Thread.yield();
            }

            app.loadedPage = cellIndex;

            imagesLoaded = true;

            System.gc();
            
            success = true;
        }
        catch (Exception e) {
            success = false;
        }
        return success;

    }
    /**
     * White screen with aboutImage centred and the version line half-way through the gap below it.
     * For a height of 320 and an image height of 200, versionY = (160 - 100)/2 + 260 = 290. The
     * title font is used only for the version, then the small font is restored. Exceptions pass on
     * to paint, which prints them.
     */
    void drawSplash(Graphics g) throws Exception {
        try {
            int versionY = (super.getHeight()/2 - app.aboutImage.getHeight()/2)/2 + (super.getHeight()/2 + app.aboutImage.getHeight()/2);

            fillBackground(g, 0xffffffff);
            
            g.drawImage(app.aboutImage, super.getWidth()/2, super.getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);

            g.setColor(0xFF000000);
            g.setFont(app.titleFont);
            g.drawString("Ver. " + app.version, super.getWidth()/2, versionY, Graphics.HCENTER | Graphics.BASELINE);
            g.setFont(app.smallFont);
        } catch (Exception pe) {
            throw pe;
        }
    }

    /**
     * Clearing imagesLoaded makes state 832 draw the grid cursor on the first paint after the
     * canvas is shown again.
     */
    protected void showNotify() {
        imagesLoaded = false;
        visible = true;

    }
    
    protected void hideNotify() {
        visible = false;
    }


}
