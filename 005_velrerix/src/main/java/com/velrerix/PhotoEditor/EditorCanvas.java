package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The synchronized public methods serialize edits against each other; paintView, paintBuffer and
 * the drawPoints methods are not synchronized and read the same fields.
 */
class EditorCanvas extends ImageEditor {
    private EditorApp host;
    /**
     * Set to -1 by reset; handed to layer.renderRegion by the paste, cut and paste-all paths, and
     * used as the fill colour when rotateSelection clears a rectangular selection through
     * fillSelection.
     */
    int activeIndex;
    /**
     * Colour stamped by drawPoints, drawPointsTo and fillRectOnBuffer.
     */
    int paintColor;
    /**
     * Side length in image pixels of the square brush used by drawPoints and drawPointsTo; they
     * shift each point by half of it so the square stays inside the buffer.
     */
    int thickness;
    /**
     * Colour floodFill writes into both buffer and layer.buffer to mark filled pixels;
     * pickSeedColor stores how buffer reads it back in bgColor.
     */
    int selectionColor = 0xff0000;
    /**
     * Factor applied to the warp radius in applyTransform and applyStrokes; applyStrokes sets it
     * per point pair and reset puts it back to 1.
     */
    float scale;
    /**
     * Floating layer; while layer.isActive() is true the edit methods act on it instead of the
     * base buffer, and paintBuffer reuses its viewBuffer as the scratch image for scaled drawing.
     */
    PreviewRenderer layer;
    TextLayout textLayout;
    /**
     * Stored in image pixels, not screen pixels; paintView, drawHandle and drawPointsTo convert it
     * through offset, zoom and margin to place it on screen.
     */
    short cursorX;      // Virtual Cursor Position
    short cursorY;      //
    /**
     * Selection start point; -1 in either coordinate means there is no selection, which
     * clearSelection sets and hasSelection tests.
     */
    short anchorX;
    short anchorY;
    /**
     * True when the selection is a line from anchor to cursor rather than a rectangle; rectangle
     * operations check hasRectSelection, which is false for lines.
     */
    boolean isLine;
    /**
     * Value buffer returns after selectionColor is written to it; canFill refuses pixels holding
     * this value, which keeps floodFill from revisiting pixels it has already marked.
     */
    int bgColor;
    /**
     * Value buffer returns after opaque black is written to it; findEmptyCell counts pixels equal
     * to it as edge pixels.
     */
    int maskColor;
    /**
     * Start pixel for floodFillSeed; -1 in both coordinates means no seed was found.
     */
    int seedX;
    int seedY;
    /**
     * Largest Euclidean RGB distance from the seed colour that floodFill accepts: a run keeps
     * growing while the distance is at most this, and a neighbouring row is entered only when it
     * is strictly below it.
     */
    int threshold = 50;
    // Off-screen image the view is composed into
    public Image viewImage = null;
    /**
     * Image-pixel span of the screen along the image x and y axes, set by updateLayout as screen
     * size times zoom; clampScroll scrolls once the cursor passes offset plus this span.
     */
    short viewWidth = 0;
    short viewHeight = 0;
    /**
     * Top-left corner and inclusive size of the rectangle between anchor and cursor, recomputed by
     * updateSelectionBounds before each rectangle operation.
     */
    short originX;
    short originY;
    short selWidth;
    short selHeight;
    boolean captureActive;
    boolean useDefault = true;

    public EditorCanvas(EditorApp app) {
        super(app);
        this.host = app;

        // viewImage is two pixels larger than the screen in both directions, and host.loadStage
        // records progress between steps. Any exception is swallowed, so fields created after the
        // failing step keep their defaults.
        try {
            this.viewImage = Image.createImage(host.screenWidth + 2, host.screenHeight + 2);
            host.loadStage = 73;
            this.layer = new PreviewRenderer(app);
            host.loadStage = 76;
            this.textLayout = new TextLayout(app, (short) 20, app.titleFont);
        } catch (Exception ex) {
        }
    }

    /**
     * An apply is possible only when both the base editor and the layer allow it.
     */
    public boolean canApply() {
        return super.canApply() && layer.canApply();
    }

    /**
     * Orientation and mode are set before anything is refreshed, because updateLayout reads
     * host.fitToScreen to decide which screen axis each image axis maps to. With buffered true the
     * layer adopts the base zoom; otherwise its mode is set to 1. The layer is refreshed before
     * the base view.
     */
    private synchronized void applyEdit(byte mode, boolean landscapeHint, boolean buffered) {
        host.fitToScreen = landscapeHint;
        super.setMode(mode);

        if (buffered) {
            layer.setZoom(getZoom());
        } else {
            layer.setMode((byte) 1);
        }

        layer.refresh();
        refreshView();
    }

    /**
     * Re-applies the given mode and orientation with the layer following the base zoom; cut, copy
     * and rotate end with it to lay the view out again after the image size changed.
     */
    public synchronized void finishEdit(byte mode, boolean landscapeHint) {
        applyEdit(mode, landscapeHint, true);
    }

    public synchronized boolean isLandscape() {
        return host.fitToScreen;
    }

    /**
     * Order matters: updateLayout recomputes viewWidth, viewHeight and the margins first,
     * clampScroll then keeps the cursor inside that new span, and markChanged comes last, once the
     * offsets are final.
     */
    public synchronized void refreshView() {
        updateLayout();
        clampScroll();
        markChanged();
    }

    /**
     * zoom is image pixels per screen pixel. Example with fitToScreen true, a 176x208 screen, zoom
     * 2 and a 200x100 image: viewWidth 352, viewHeight 416; the image covers 100x50 screen pixels,
     * so shiftX = 38, maxWidth = 138, shiftY = 79, maxHeight = 129; vw = 200 and vh = 100 image
     * pixels, and the offsets are pulled back to keep the view inside the image.
     */
    void updateLayout() {
        // In rotated mode (fitToScreen false) the image x axis runs along the screen height, so
        // the spans come from the swapped screen sizes.
        viewWidth = (short) ((host.fitToScreen ? host.screenWidth : host.screenHeight) * zoom);
        viewHeight = (short) ((host.fitToScreen ? host.screenHeight : host.screenWidth) * zoom);
        short effW = width;
        short effH = height;
        if (zoom != 1) {
            effW = (short) (effW / zoom);
            effH = (short) (effH / zoom);
        }

        // Swaps to screen axes so that in rotated mode the image height is compared with the
        // screen width.
        if (!host.fitToScreen) {
            short t = effW;
            effW = effH;
            effH = t;
        }

        // An image narrower than the screen is centred: shiftX is the left margin and maxWidth the
        // first screen column past the image; a wider one fills the full width.
        if (effW < host.screenWidth) {
            shiftX = (short) ((host.screenWidth - effW) / 2);
            maxWidth = (short) (shiftX + effW);
        } else {
            shiftX = 0;
            maxWidth = host.screenWidth;
        }

        if (effH < host.screenHeight) {
            shiftY = (short) ((host.screenHeight - effH) / 2);
            maxHeight = (short) (shiftY + effH);
        } else {
            shiftY = 0;
            maxHeight = host.screenHeight;
        }

        // Visible size converted back to image pixels and, in rotated mode, back to image axes.
        short vw = (short) ((maxWidth - shiftX) * zoom);
        short vh = (short) ((maxHeight - shiftY) * zoom);
        if (!host.fitToScreen) {
            short t = vw;
            vw = vh;
            vh = t;
        }


        // If the view would reach past the right or bottom image edge, the offset is pulled back
        // so the last visible column and row are the image's last ones.
        if ((width - offsetX) < vw) {
            offsetX = (short) (width - vw);
        }

        if ((height - offsetY) < vh) {
            offsetY = (short) (height - vh);
        }
    }

    /**
     * Empties the image: size 0 makes hasImage false, scale returns to 1 and the host view is
     * reset, while the layer keeps its buffers when bKeepSel is true. A label is then drawn
     * straight into viewImage and takeChanged is called after it; paintBuffer repaints viewImage
     * only when takeChanged returns true.
     */
    public synchronized void reset(boolean bKeepSel) {
        super.reset();
        // Release the memory of these buffers
        if (!bKeepSel) {
            layer.resetAll();
        }
        activeIndex = -1;
        scale = 1;
        height = 0;
        width = 0;
        host.resetView();
        drawLabel();
        takeChanged();
    }

    /**
     * Writes a string from TextLoader in black into viewImage, horizontally centred on the host
     * canvas, with its baseline one title-font height above the point half the loading image's
     * height above the canvas centre.
     */
    private void drawLabel() {
        Graphics g2 = viewImage.getGraphics();
        int x = (host.canvas.canvasWidth / 2);
        int y = (host.canvas.canvasHeight / 2) - (host.loading.getHeight() / 2);

        g2.setColor(0);
        g2.drawString(TextLoader.getText(268), (x), y - host.titleFont.getHeight(), Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Commits pending layer or text content first, then anchors the selection at the cursor. For a
     * rectangle the two constrainCursor calls push the cursor two pixels right and down from the
     * anchor, or left and up at the far edges, so the rectangle starts with real size: anchor
     * (10,10) in a 100x100 image gives cursor (12,12), anchor (99,99) gives (97,97). A line leaves
     * the cursor where it is.
     */
    public synchronized void beginSelection(boolean bLine) {
        finishStroke();
        isLine = bLine;
        anchorX = cursorX;
        anchorY = cursorY;
        constrainCursor(3);
        constrainCursor(1);
    }

    public synchronized void clearSelection() {
        //Out of bounds
        anchorY = -1;
        anchorX = -1;
    }

    public boolean hasImage() {
        return width > 0 && height > 0;
    }

    /**
     * Resizing needs a rectangle; a line selection or no selection returns false.
     */
    public boolean canResize() {
        return hasRectSelection();
    }

    public boolean isDirty() {
        return isChanged();
    }

    public void cancel() {
        clearSelection();
    }

    public boolean hasSelection() {
        return (anchorX >= 0) && (anchorY >= 0);
    }

    public synchronized boolean hasRectSelection() {
        return hasSelection() && !isLine;
    }

    /**
     * Sets the new base size on the base image when previewing or when no layer is active, and on
     * the layer otherwise; checkModified tests the same target.
     */
    public synchronized void applyBaseSize(short x, short y, boolean bPreview) {
        if (bPreview || !layer.isActive()) {
            super.setBaseSize(x, y);
        } else {
            layer.setBaseSize(x, y);
        }
    }

    /**
     * Picks the same target as applyBaseSize, the base image when bPreview is true or no layer is
     * active and the layer otherwise, and returns true when that target's current width or height
     * differs from its base size.
     */
    public synchronized boolean checkModified(boolean bPreview) {
        return (!bPreview && layer.isActive() && (((layer.width != layer.baseWidth) || (layer.height != layer.baseHeight))) || (!layer.isActive() && ((width != baseWidth) || (height != baseHeight)))) || ((bPreview && layer.isActive() && ((width != baseWidth) || (height != baseHeight))));
    }

    /**
     * Goes through resizeBuffer, so sizes below 2 are ignored and a successful resize recentres
     * the cursor and clears the selection.
     */
    public synchronized void resizeTo(short x, short y) {
        resizeBuffer(x, y);
    }

    int sign(int x) {
        return x > 0 ? 1 : (x < 0 ? -1 : 0);
    }

    /**
     * Draws a line of thickness-sized squares with an integer Bresenham walk. The end points are
     * first pulled inward so each square stays inside the buffer, then the longer axis becomes the
     * major one. Each of the dx steps stamps a square, moves the minor axis while the error d is
     * non-negative and then moves the major axis. Example from (0,0) to (4,2) with thickness 0:
     * squares at (0,0), (1,1), (2,1) and (3,2).
     */
    void drawThickLine(int x1, int y1, int x2, int y2, int thickness, int color) throws Exception {
        int x = 0, y = 0, xinc, yinc, dx, dy, l, i, x1Temp, x2Temp, y1Temp, y2Temp;

        // Example with thickness 6 and a 100-pixel-wide buffer: x1 = 1 becomes 3 because 1 - 3 <
        // 0, and x1 = 99 becomes 96 because 99 + 3 > 100.
        x1Temp = x1 - (thickness / 2) < 0 ? thickness / 2 : x1;
        x1Temp = x1Temp + (thickness / 2) > buffer.getWidth() ? x1Temp - (thickness / 2) : x1Temp;

        y1Temp = y1 - (thickness / 2) < 0 ? thickness / 2 : y1;
        y1Temp = y1Temp + (thickness / 2) > buffer.getHeight() ? y1Temp - (thickness / 2) : y1Temp;

        x2Temp = x2 - (thickness / 2) < 0 ? thickness / 2 : x2;
        x2Temp = x2Temp + (thickness / 2) > buffer.getWidth() ? x2Temp - (thickness / 2) : x2Temp;

        y2Temp = y2 - (thickness / 2) < 0 ? thickness / 2 : y2;
        y2Temp = y2Temp + (thickness / 2) > buffer.getHeight() ? y2Temp - (thickness / 2) : y2Temp;

        x1 = x1Temp;
        y1 = y1Temp;
        x2 = x2Temp;
        y2 = y2Temp;
        x = x1;
        y = y1;

        dx = Math.abs(x2 - x1);
        dy = Math.abs(y2 - y1);
        xinc = sign(x2 - x1);
        yinc = sign(y2 - y1);
        l = 0;

        PixelRenderer rw = buffer.getGraphics();
        // For a steep line the deltas are swapped so dx is the longer span and the loop count; l =
        // 1 records the swap so the walk below moves y on the major axis.
        if (dy > dx) {
            l = dx;
            dx = dy;
            dy = l;
            l = 1;
        }

        // incr1 and incr2 are twice the minor and major spans, and d starts at 2 * dy - dx, the
        // midpoint error term.
        int incr1 = 2 * dy;
        int incr2 = 2 * dx;

        int d = incr1 - dx;

        for (i = 0; i < dx; i++) {
            // Progress is the percentage of steps done.
            host.loadStage = (byte) (i * 100 / dx);
            buffer.setPixel(x, y, color);
            rw.fillRect(x - (thickness / 2), y - (thickness / 2), thickness, thickness, color);
            while (d >= 0) {
                d -= incr2;
                if (l == 1) {
                    x += xinc;
                } else {
                    y += yinc;
                }
            }
            d += incr1;
            if (l == 1) {
                y += yinc;
            } else {
                x += xinc;
            }
        }
        refreshView();
        rw = null;
    }

    /**
     * Sizes of 0 or 1 are rejected before the base editor is asked. After a successful resize the
     * cursor moves to the centre, the old selection is dropped because its coordinates belong to
     * the old size, and the view is refreshed.
     */
    public synchronized boolean resizeBuffer(short width, short height) {
        boolean resized = false;
        if (width > 1 && height > 1 && super.resizeBuffer(width, height)) {
            // And fit the new buffer inside the current view rectangle
            centerView();
            clearSelection();
            refreshView();
            resized = true;
        }

        return resized;
    }

    /**
     * Resizes only the base buffer, leaving cursor, selection and view as they are.
     */
    public synchronized boolean resizeBufferOnly(short width, short height, boolean pushState) {
        return super.resizeBuffer(width, height);
    }

    /**
     * Snapshots the side an edit is about to change: the layer when bPreview is false and a layer
     * is active, the base image otherwise, clearing the other side's isDone flag. If the host has
     * requested an abort, both flags are cleared afterwards.
     */
    synchronized void saveCopy(boolean bPreview) {
        if (!bPreview && layer.isActive()) {
            isDone = false;
            layer.save();
        } else {
            layer.isDone = false;
            save();
        }

        if (host.stateMachine.isAbortRequested()) {
            layer.isDone = false;
            isDone = false;
        }
    }

    /**
     * With an active layer, a layer whose isDone is set draws its tiles and refreshes, and one
     * without it is deactivated; without a layer the base image is copied into viewImage and the
     * layout refreshed.
     */
    synchronized void advance() {
        if (layer.isActive()) {
            if (layer.isDone) {
                layer.drawTiles();
                layer.refresh();
            } else {
                layer.setActive(false);
            }
        } else {
            paintBuffer();
            refreshView();
        }
    }

    /**
     * paintBuffer checks this between pixels and stops sampling while it is true.
     */
    synchronized boolean isBusy() {
        return layer.isActive() || isMoving();
    }

    synchronized boolean isMoving() {
        return isDone || layer.isDone;
    }

    /**
     * Draws one frame: viewImage first, then, clipped to the image area with a dotted stroke, at
     * most one overlay in this order of priority: the text box with its text, the active layer,
     * the selection, or the loading-image marker in one host state. Clip and stroke are restored
     * before the cursor marker is drawn, so the marker may extend past the image.
     * host.getCanvas().drawn is false while drawing and becomes true only when the method
     * completes.
     */
    public void paintView(Graphics g, int markerColor, boolean bNoFade) throws Exception {
        boolean drawFadeIndicator = false;
        host.getCanvas().drawn = false;

        try {
            // A failure drawing viewImage is ignored so the overlays and marker are still painted.
            g.drawImage(viewImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } catch (Exception normal) {
        }

        g.setClip(shiftX, shiftY, maxWidth - shiftX, maxHeight - shiftY);

        g.setColor(markerColor);
        g.setStrokeStyle(Graphics.DOTTED);
        int xReal = 0;
        int yReal = 0;

        short markX, markY;
        // Cursor to screen: in normal orientation the scroll-relative position is divided by zoom
        // and the margin added, e.g. shiftX 38, offsetX 0, zoom 2 and cursorX 50 give markX 63. In
        // rotated mode image y runs right to left from maxWidth - 1 and image x runs down the
        // screen.
        if (host.fitToScreen) {
            markX = (short) (shiftX + (short) ((cursorX - offsetX) / zoom));
            markY = (short) (shiftY + (short) ((cursorY - offsetY) / zoom));
        } else {
            markX = (short) (maxWidth - 1 - (short) ((cursorY - offsetY) / zoom));
            markY = (short) (shiftY + (short) ((cursorX - offsetX) / zoom));
        }

        if (textLayout.hasText()) {
            g.drawRect(markX, markY, textLayout.width, textLayout.height);
            textLayout.paint(g, (short) markX, (short) markY);
        } else if (layer.isActive()) {
            if (host.fitToScreen) {
                try {
                    // The layer's rendered view is drawn with its top-left at the cursor; the
                    // catch only rethrows, so a failure leaves drawn false.
                    layer.viewBuffer.getGraphics().paintRegion(g, layer.shiftX, layer.shiftY,
                            layer.maxWidth - layer.shiftX, layer.maxHeight - layer.shiftY, markX, markY, 0);
                } catch (Exception fault) {
                    throw fault;
                }
                g.drawRect(markX, markY, layer.maxWidth - layer.shiftX, layer.maxHeight - layer.shiftY);
            } else {
                try {
                    // In rotated mode the layer is shifted left by its visible width so its right
                    // edge sits at the cursor, matching the right-to-left image y axis.
                    layer.viewBuffer.getGraphics().paintRegion(g, layer.shiftX, layer.shiftY,
                            layer.maxWidth - layer.shiftX, layer.maxHeight - layer.shiftY,
                            markX - (short) (layer.maxWidth - layer.shiftX), markY, 0);
                } catch (Exception fault) {
                    throw fault;
                }
                g.drawRect(markX - (short) (layer.maxWidth - layer.shiftX), markY,
                        layer.maxWidth - layer.shiftX, layer.maxHeight - layer.shiftY);
            }
        } else if (hasSelection()) {
            if (host.fitToScreen) {
                if (isLine) {
                    g.drawLine((shiftX + (short) ((anchorX - offsetX) / zoom)),
                            (shiftY + (short) ((anchorY - offsetY) / zoom)), markX, markY);
                } else {
                    // The rectangle starts at the smaller of cursor and anchor on each axis and
                    // its size is the absolute difference divided by zoom.
                    g.drawRect((shiftX + (short) ((((cursorX < anchorX) ? cursorX : anchorX) - offsetX) / zoom)),
                            (shiftY + (short) ((((cursorY < anchorY) ? cursorY : anchorY) - offsetY) / zoom)),
                            (short) (Math.abs(cursorX - anchorX) / zoom), (short) (Math.abs(cursorY - anchorY) / zoom));
                }
            } else {
                if (isLine) {
                    g.drawLine((maxWidth - 1 - (short) ((anchorY - offsetY) / zoom)),
                            (shiftY + (short) ((anchorX - offsetX) / zoom)), markX, markY);
                } else {
                    // Rotated: the larger image y gives the leftmost screen column, and screen
                    // width and height come from the y and x differences.
                    g.drawRect((maxWidth - 1 - (short) ((((cursorY > anchorY) ? cursorY : anchorY) - offsetY) / zoom)),
                            (shiftY + (short) ((((cursorX < anchorX) ? cursorX : anchorX) - offsetX) / zoom)),
                            (short) (Math.abs(cursorY - anchorY) / zoom), (short) (Math.abs(cursorX - anchorX) / zoom));
                }
            }
        } else if (host.currentState == 921) {
            drawFadeIndicator = true;
        }
        g.setStrokeStyle(Graphics.SOLID);
        // Full-screen clip so the marker can be drawn over the margins.
        g.setClip(0, 0, host.screenWidth, host.screenHeight);

        if (drawFadeIndicator) {
            g.drawImage(host.loading, markX, markY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            // Plus-shaped marker with arms of 3 pixels centred on the cursor.
            g.drawLine(markX, markY + 3, markX, markY - 3);
            g.drawLine(markX + 3, markY, markX - 3, markY);
        }
        host.getCanvas().drawn = true;
    }

    /**
     * Commits floating content at the cursor: with an active layer the base is snapshotted by
     * saveCopy(true) and the layer blended in by applyBrush, which also deactivates it; otherwise
     * pending text is rendered into the buffer. The text layout is reset after either branch and
     * exceptions are swallowed. beginSelection, pasteSelection, fillSelection, commitMove,
     * loadImage and loadOverlayImage call it first so the overlay lands before they change state.
     */
    public synchronized void finishStroke() {
        try {
            if (layer.isActive()) {
                host.pendingUpdate = true;
                host.loadStage = 0;
                saveCopy(true);
                applyBrush(cursorX, cursorY);
            } else if (textLayout.hasText()) {
                host.pendingUpdate = true;
                saveCopy(true);
                textLayout.renderTo(buffer, cursorX, cursorY);
                refreshView();
            }

            textLayout.reset();
        } catch (Exception ok) {
        }
    }

    /**
     * Alpha-composites layer.buffer onto buffer with its top-left at (x, y), resampling it by
     * scaleRatio = zoom / layer.zoom with nearest-neighbour lookups. Target pixels outside the
     * image and layer pixels with zero alpha are skipped, and every written pixel is opaque.
     * Example: zoom 1, layer.zoom 2 and a 40x20 layer give scaleRatio 0.5 and a 20x10 footprint,
     * and target column 5 reads layer column 10. The view is refreshed and the layer deactivated
     * at the end.
     */
    public synchronized void applyBrush(short x, short y) {
        float scaleRatio = zoom / layer.zoom;
        short sH = (short) (layer.height * (scaleRatio));
        short sW = (short) (layer.width * (scaleRatio));

        int xInc;
        int yInc;
        int pixelColor;
        for (int i = 0; i < sH; i++) {
            for (int j = 0; j < sW; j++) {
                host.loadStage = (byte) (i * 100 / sH);
                if (!((x + j) >= 0) || !((x + j) < width) || !((y + i) >= 0) || !((y + i) < height)) {
                    continue;
                }
                yInc = (int) (i / (scaleRatio));
                xInc = (int) (j / (scaleRatio));

                if (((xInc >= 0) && (xInc < layer.width)) && ((yInc >= 0) && (yInc < layer.height))) {
                    pixelColor = layer.buffer.getPixel(xInc, yInc);
                    float pixelAlpha = (pixelColor >> 24) & 0xFF;
                    if (pixelAlpha > 0) {
                        int col = buffer.getPixel(x + j, y + i);
                        // A layer pixel with alpha a gets weight a/255 and the existing pixel 1 -
                        // a/255 in clampMix for each channel: alpha 51 weights the layer 0.2 and
                        // the image 0.8.
                        pixelAlpha = (pixelAlpha) / 255;
                        float backAlpha = 1 - pixelAlpha;
                        int blended = 0xff000000
                                | clampMix(backAlpha, ((col >> 16) & 0xFF), pixelAlpha, (pixelColor >> 16) & 0xFF) << 16
                                | clampMix(backAlpha, ((col >> 8) & 0xFF), pixelAlpha, (pixelColor >> 8) & 0xFF) << 8
                                | clampMix(backAlpha, (col & 0xFF), pixelAlpha, pixelColor & 0xFF);

                        buffer.setPixel(x + j, y + i, blended);
                    }
                }
            }
        }
        refreshView();
        layer.setActive(false);
    }

    /**
     * Runs only when the layer reports itself valid: the selection is dropped, pending content is
     * committed at the cursor, the cursor moves to the centre, and the layer is activated again
     * and marked changed, so paintView draws it at the new cursor.
     */
    public synchronized void commitMove() {
        if (layer.isValid()) {
            clearSelection();
            finishStroke();
            centerView();
            layer.setActive(true);
            layer.markChanged();
        }
    }

    /**
     * Outside mode 1 the target is the image centre. In mode 1 each axis uses the image centre
     * when the image is smaller than the screen, and otherwise the screen centre in image terms:
     * screenWidth 176, width 400 and offsetX 100 give xPos 188. setCursor then scrolls to it.
     */
    public void centerView() {
        int ox = 0;
        int oy = 0;

        short xPos, yPos;

        if (getMode() != 1) {
            xPos = (short) (width / 2);
            yPos = (short) (height / 2);
        } else {

            if (host.screenWidth > width) {
                xPos = (short) (width / 2);
            } else {
                xPos = (short) ((host.screenWidth / 2) + offsetX);
            }

            if (host.screenHeight > height) {
                yPos = (short) (height / 2);
            } else {
                yPos = (short) ((host.screenHeight / 2) + offsetY);
            }
        }

        setCursor(xPos, yPos);
    }

    /**
     * Needs a rectangle selection. Pending content is committed, and with bPreserve the base is
     * snapshotted first and the view refreshed afterwards. The selected rectangle of buffer goes
     * to layer.renderRegion together with activeIndex and bPreserve, and the selection is cleared.
     */
    public synchronized void pasteSelection(boolean bPreserve) {
        if (!hasRectSelection()) {
            return;
        }
        finishStroke();

        if (bPreserve) {
            saveCopy(true);
        }
        updateSelectionBounds();
        layer.renderRegion(buffer, originX, originY, selWidth, selHeight, activeIndex, bPreserve);
        layer.refresh();
        if (bPreserve) {
            refreshView();
        }
        clearSelection();
    }

    /**
     * Hands the whole image to the layer: through renderRegion when fitted is false, or, when it
     * is true, by resizing the layer to the image size, copying buffer into it and marking the
     * layer fitted; fitted is set by floodFill and blendCell when they mark pixels. The layer is
     * marked valid in both cases.
     */
    public synchronized void pasteAll() throws Exception {
        if (!fitted) {
            layer.renderRegion(buffer, (short) 0, (short) 0, width, height, activeIndex, false);
        } else {
            layer.resizeBuffer(width, height);
            layer.buffer.getGraphics().copyFrom(buffer, width, height);
            layer.fitted = true;
        }

        layer.valid = true;
    }

    /**
     * Inclusive bounds, so equal anchor and cursor give a 1x1 rectangle. Example: anchor (10,5)
     * and cursor (4,12) give origin (4,5) and size 7x8.
     */
    synchronized void updateSelectionBounds() {
        selWidth = (short) (Math.abs(anchorX - cursorX) + 1);
        selHeight = (short) (Math.abs(anchorY - cursorY) + 1);
        originX = (anchorX < cursorX) ? anchorX : cursorX;
        originY = (anchorY < cursorY) ? anchorY : cursorY;
    }

    /**
     * Snapshots the base image, then passes buffer, the selected rectangle and the colour to
     * layer.renderTiles; the selection is cleared and the view refreshed.
     */
    public synchronized void fillSelection(int colour) {
        if (!hasRectSelection()) {
            return;
        }
        finishStroke();

        host.loadStage = 0;
        saveCopy(true);
        updateSelectionBounds();
        layer.renderTiles(buffer, originX, originY, selWidth, selHeight, colour);
        clearSelection();
        refreshView();
    }

    /**
     * The selected rectangle is handed to the layer and the layer activated; scroll and cursor go
     * to (0,0) and finishStroke blends the layer back at the image's top-left corner. The base is
     * then resized to the layer's size, the layer deactivated and invalidated, and the view laid
     * out again.
     */
    public synchronized void cutSelection() {
        if (!hasRectSelection()) {
            return;
        }

        // Bounds are read before clearSelection, which sets the anchor to -1.
        updateSelectionBounds();
        clearSelection();

        layer.renderRegion(buffer, originX, originY, selWidth, selHeight, activeIndex, false);
        layer.setActive(true);
        offsetX = 0;
        offsetY = 0;

        setCursor((short) 0, (short) 0);
        finishStroke();
        resizeTo(layer.width, layer.height);
        layer.setActive(false);
        layer.valid = false;
        finishEdit(getMode(), isLandscape());
    }

    /**
     * Copies the selected rectangle to the top-left corner of the buffer, then resizes the image
     * to the selection size. Each destination (i, j) lies at or above and left of its source, so
     * walking rows and columns in increasing order never reads a pixel this loop has already
     * overwritten. Progress runs from 50 to 100 by row.
     */
    public synchronized void copySelection() {
        if (!hasRectSelection()) {
            return;
        }

        updateSelectionBounds();
        clearSelection();
        for (int j = 0; j < selHeight; j++) {
            host.loadStage = (byte) (50 + (50 * j / selHeight));
            for (int i = 0; i < selWidth; i++) {
                int pixelColor = (buffer.getPixel((originX + i), (originY + j)));
                buffer.setPixel(i, j, pixelColor);
            }
        }
        resizeTo(selWidth, selHeight);

        finishEdit(getMode(), isLandscape());
    }

    /**
     * Returns false and changes nothing when all six adjustments are zero. Otherwise it adjusts
     * the whole active layer, passing 50 as the last argument for a fitted layer and 100
     * otherwise, else the selected rectangle, else the whole image, and returns true.
     */
    public synchronized boolean adjustSelectionColors(short bright, short mid,
            short shd, short hShft, short sShft, short lShd) {
        if ((bright != 0) || (mid != 0) || (shd != 0) || (hShft != 0) || (sShft != 0) || (lShd != 0)) {
            if (layer.isActive()) {
                layer.adjustColors(0, 0, layer.width, layer.height, bright, mid, shd, hShft, sShft, lShd, layer.fitted ? 50 : 100);
            } else if (hasRectSelection()) {
                updateSelectionBounds();
                super.adjustColors(originX, originY, selWidth, selHeight, bright, mid, shd, hShft, sShft, lShd, 100);
            } else {
                super.adjustColors(0, 0, width, height, bright, mid, shd, hShft, sShft, lShd, 100);
            }
            return true;
        }
        return false;
    }

    /**
     * Same target choice as adjustSelectionColors: the whole active layer, then a rectangle
     * selection, then the whole image. The ten kernel values and factor pass through unchanged,
     * and no refresh follows here.
     */
    public synchronized void applyKernelToSelection(int k1, int k2, int k3, int k4, int k5, int k6, int k7, int k8, int k9, int k10, int factor) {
        if (layer.isActive()) {
            layer.applyKernel(0, 0, layer.width, layer.height,
                    k1, k2, k3, k4, k5, k6, k7, k8, k9, k10, factor, 100);
        } else if (hasRectSelection()) {
            updateSelectionBounds();
            super.applyKernel(originX, originY, selWidth, selHeight,
                    k1, k2, k3, k4, k5, k6, k7, k8, k9, k10, factor, 100);
        } else {
            super.applyKernel(0, 0, width, height, k1, k2, k3, k4, k5, k6, k7, k8, k9, k10, factor, 100);
        }
    }

    /**
     * Same three-way target choice; no refresh follows.
     */
    public synchronized void solarizeSelection() {
        if (layer.isActive()) {
            layer.solarize(0, 0, layer.width, layer.height, 100);
        } else if (hasRectSelection()) {
            updateSelectionBounds();
            super.solarize(originX, originY, selWidth, selHeight, 100);
        } else {
            super.solarize(0, 0, width, height, 100);
        }
    }

    /**
     * Same three-way target choice; no refresh follows.
     */
    public synchronized void colorizeSelection() {
        if (layer.isActive()) {
            layer.colorize(0, 0, layer.width, layer.height, 100);
        } else if (hasRectSelection()) {
            updateSelectionBounds();
            super.colorize(originX, originY, selWidth, selHeight, 100);
        } else {
            super.colorize(0, 0, width, height, 100);
        }
    }

    /**
     * Same three-way target choice; no refresh follows.
     */
    public synchronized void invertSelection() {
        if (layer.isActive()) {
            layer.invert(0, 0, layer.width, layer.height,
                    100);
        } else if (hasRectSelection()) {
            updateSelectionBounds();
            super.invert(originX, originY, selWidth, selHeight,
                    100);
        } else {
            super.invert(0, 0, width, height, 100);
        }
    }

    /**
     * Same target choice, but this method refreshes what it changed: the layer for an active
     * layer, the base view otherwise.
     */
    public synchronized void grayscaleSelection() {
        if (layer.isActive()) {
            layer.grayscale(0, 0, layer.width, layer.height,
                    100);
            layer.refresh();
        } else {
            if (hasRectSelection()) {
                updateSelectionBounds();
                super.grayscale(originX, originY, selWidth, selHeight,
                        100);
            } else {
                super.grayscale(0, 0, width, height, 100);
            }
            refreshView();
        }
    }

    /**
     * Rescales the base image when bLocal is true or no layer is active, refreshing the view;
     * otherwise rescales the layer, passing 50 when it is fitted and 100 when not.
     */
    public synchronized void rescaleImage(boolean bLocal) {
        if (bLocal || !layer.isActive()) {
            super.rescale(100);
            refreshView();
        } else {
            layer.rescale(layer.fitted ? 50 : 100);
            layer.refresh();
        }
    }

    /**
     * Driven by the host's rotateClockwise and rotateCounterClockwise flags. An active layer is
     * resized with width and height swapped when either flag is set, then rotated from its own
     * size if it holds cached text, or from host.bitmap's size otherwise. A rectangle selection is
     * filled with activeIndex and rotated within its bounds. Otherwise the whole image is resized,
     * swapped for a quarter turn, and rotated from host.bitmap's size. The selection and both
     * flags are cleared at the end.
     */
    public synchronized void rotateSelection() {
        try {
            if (layer.isActive()) {

                if (host.rotateCounterClockwise | host.rotateClockwise) {
                    layer.resizeBuffer(layer.height, layer.width);
                } else {
                    layer.resizeBuffer(layer.width, layer.height);
                }
                if (textLayout.cached) {
                    layer.rotateCopy(50, layer.width,
                            layer.height, 0, 0);
                } else {
                    layer.rotateCopy(100, host.bitmap.getWidth(),
                            host.bitmap.getHeight(), 0, 0);
                }
                layer.refresh();
            } else {
                if (hasRectSelection()) {
                    updateSelectionBounds();
                    // fillSelection clears the selection, but originX, originY, selWidth and
                    // selHeight still hold the bounds computed just above for the rotate call.
                    fillSelection(activeIndex);
                    super.rotateCopy(100, selWidth,
                            selHeight, originX, originY);
                    finishEdit(getMode(), isLandscape());
                } else {
                    // set the buffer size to the rotated values and apply the transformation on to the
                    // whole image otherwise
                    if (host.rotateCounterClockwise | host.rotateClockwise) {
                        resizeBuffer(height, width);
                    } else {
                        resizeBuffer(width, height);
                    }
                    super.rotateCopy(100, host.bitmap.getWidth(),
                            host.bitmap.getHeight(), 0, 0);

                    finishEdit(getMode(), isLandscape());
                }
            }
            clearSelection();

            host.rotateCounterClockwise = host.rotateClockwise = false;
        } catch (Exception fault) {
        }
    }

    /**
     * Flips the whole active layer, passing 50 for a fitted layer and 100 otherwise, and refreshes
     * it; without a layer it flips the selected rectangle or the whole image and refreshes the
     * view.
     */
    public synchronized void flipSelectionHorizontally() {
        if (layer.isActive()) {
            layer.flipHorizontal(0, 0, layer.width, layer.height, layer.fitted ? 50 : 100);
            layer.refresh();
        } else {
            if (hasRectSelection()) {
                updateSelectionBounds();
                super.flipHorizontal(originX, originY, selWidth, selHeight, 100);
            } else {
                super.flipHorizontal(0, 0, width, height, 100);
            }
            refreshView();
        }
    }

    /**
     * Vertical counterpart of flipSelectionHorizontally with the same target choice.
     */
    public synchronized void flipSelectionVertically() {
        if (layer.isActive()) {
            layer.flipVertical(0, 0, layer.width, layer.height, layer.fitted ? 50 : 100);
            layer.refresh();
        } else {// flip the whole image or the selected section accordingly
            if (hasRectSelection()) {

                updateSelectionBounds();
                super.flipVertical(originX, originY, selWidth, selHeight, 100);
            } else {
                super.flipVertical(0, 0, width, height, 100);
            }
            refreshView();
        }
    }

    /**
     * Commits pending content, then loads the file into the layer; on success the layer is
     * activated and the cursor placed at the view's top-left corner (offsetX, offsetY), which is
     * where paintView draws the layer.
     */
    public synchronized boolean loadOverlayImage(String fileName, int viewW, int viewH) {
        finishStroke();
        if (layer.loadImage(fileName, viewW, viewH)) {
            layer.setActive(true);
            setCursor(offsetX, offsetY);
            layer.refresh();
            return true;
        }
        return false;
    }

    /**
     * Snapshots the base, then stamps host.edgeImage every 13 pixels along the top and bottom rows
     * and the left and right columns, with the bottom and right copies placed so they end at the
     * image edge. An exception stops the stamping, keeping the stamps already made.
     */
    public synchronized void drawBorder() {
        try {
            saveCopy(true);
            for (int i = 0; i < width; i += 13) {
                buffer.getGraphics().drawImage(host.edgeImage, 0, 0,
                        host.edgeImage.getWidth(), host.edgeImage.getHeight(),
                        i, 0, 0, false, 0);
                buffer.getGraphics().drawImage(host.edgeImage, 0, 0,
                        host.edgeImage.getWidth(), host.edgeImage.getHeight(),
                        i, height - host.edgeImage.getHeight(), 0, false, 0);
            }
            for (int i = 0; i < height; i += 13) {
                buffer.getGraphics().drawImage(host.edgeImage, 0, 0,
                        host.edgeImage.getWidth(), host.edgeImage.getHeight(),
                        0, i, 0, false, 0);
                buffer.getGraphics().drawImage(host.edgeImage, 0, 0,
                        host.edgeImage.getWidth(), host.edgeImage.getHeight(), width - host.edgeImage.getWidth(), i, 0, false, 0);
            }
            refreshView();
        } catch (Exception fault) {
        }
    }

    /**
     * Commits pending content, loads the file into the base image, centres the cursor, refreshes
     * and clears isDone. centerView and refreshView run whatever the load returned; an exception
     * makes the method return false.
     */
    public synchronized boolean loadImage(String fileName, int viewW, int viewH) {
        boolean res = false;
        try {
            finishStroke();
            res = super.loadImage(fileName, viewW, viewH);
            centerView();
            refreshView();
            isDone = false;
        } catch (Exception fault) {
        }
        return res;
    }

    /**
     * Places the cursor without range checks and returns true when the view had to scroll to keep
     * it visible.
     */
    synchronized boolean setCursor(short x, short y) {
        cursorX = x;
        cursorY = y;
        return clampScroll();
    }

    /**
     * Stops at the last column: width 100, cursorX 97 and pos 5 give 99. constrainCursor(3) then
     * keeps a rectangle at least two pixels wide, and the result reports whether the view
     * scrolled.
     */
    public boolean moveRight(byte pos) {
        // Make sure the cursor doesn't go outside the boundaries of the image
        if (cursorX + pos < width - 1) {
            cursorX += pos;
        } else {
            cursorX = (short) (width - 1);
        }
        return constrainCursor(3);
    }

    /**
     * Stops at column 0 and applies the same two-pixel rule with direction code 2.
     */
    public boolean moveLeft(byte pos) {
        if (cursorX - pos >= 0) {
            cursorX -= pos;
        } else {
            cursorX = (short) 0;
        }
        return constrainCursor(2);
    }

    /**
     * Stops at the last row; direction code 1.
     */
    public boolean moveDown(byte pos) {
        if (cursorY + pos < height - 1) {
            cursorY += pos;
        } else {
            cursorY = (short) (height - 1);
        }
        return constrainCursor(1);
    }

    /**
     * Stops at row 0; direction code 0.
     */
    public boolean moveUp(byte pos) {
        if (cursorY - pos >= 0) {
            cursorY -= pos;
        } else {
            cursorY = (short) 0;
        }
        return constrainCursor(0);
    }

    /**
     * Moves diagonally only if both coordinates stay in range; otherwise it snaps just the axis
     * that would leave, testing x first, and leaves the other unchanged. From (2,10) with pos 5
     * the cursor goes to (0,10). Diagonal moves skip the two-pixel rectangle rule.
     */
    public boolean moveUpLeft(byte pos) {
        if ((cursorX - pos >= 0) && (cursorY - pos >= 0)) {
            cursorX -= pos;
            cursorY -= pos;
        } else if ((cursorX - pos) < 0) {
            cursorX = 0;
        } else {
            cursorY = 0;
        }
        return clampScroll();
    }

    /**
     * Same rule toward the last column and row: from (97,10) in a 100x100 image with pos 5 the
     * cursor goes to (99,10).
     */
    public boolean moveDownRight(byte pos) {
        if ((cursorX + pos < width - 1) && (cursorY + pos < height - 1)) {
            cursorX += pos;
            cursorY += pos;
        } else if (cursorX + pos >= width - 1) {
            cursorX = (short) (width - 1);
        } else {
            cursorY = (short) (height - 1);
        }
        return clampScroll();
    }

    /**
     * Same rule with x toward 0 and y toward the last row.
     */
    public boolean moveDownLeft(byte pos) {
        if ((cursorX - pos >= 0) && (cursorY + pos < height - 1)) {
            cursorX -= pos;
            cursorY += pos;
        } else if (cursorX - pos < 0) {
            cursorX = 0;
        } else {
            cursorY = (short) (height - 1);
        }
        return clampScroll();
    }

    /**
     * Same rule with x toward the last column and y toward 0.
     */
    public boolean moveUpRight(byte pos) {
        if ((cursorX + pos < width - 1) && (cursorY - pos >= 0)) {
            cursorX += pos;
            cursorY -= pos;
        } else if (cursorX + pos >= (width - 1)) {
            cursorX = (short) (width - 1);
        } else {
            cursorY = 0;
        }
        return clampScroll();
    }

    /**
     * Scrolls just far enough to keep the cursor within offset to offset plus the view span on
     * each axis, calling markChanged whenever an offset moves, and returns whether either offset
     * moved. Example: offsetX 0, viewWidth 176 and cursorX 200 give offsetX 24; cursorX 10 with
     * offsetX 30 gives offsetX 10.
     */
    boolean clampScroll() {
        final short oldOffsetX = offsetX;
        final short oldOffsetY = offsetY;

        if (cursorX < offsetX) {
            offsetX = cursorX;
            markChanged();
        } else if (cursorX > (offsetX + viewWidth)) {
            offsetX = (short) (cursorX - viewWidth);
            markChanged();
        }

        if (cursorY < offsetY) {
            offsetY = cursorY;
            markChanged();
        } else if (cursorY > (offsetY + viewHeight)) {
            offsetY = (short) (cursorY - viewHeight);
            markChanged();
        }
        return (oldOffsetX != offsetX) || (oldOffsetY != offsetY);
    }

    /**
     * For a rectangle selection, keeps the cursor at least two pixels from the anchor on the axis
     * that just moved; pos is 0 up, 1 down, 2 left, 3 right. A cursor that is too close goes two
     * pixels past the anchor in that direction, or to the other side when that would leave the
     * image: moving left with anchorX 1 puts cursorX at 3. It ends with clampScroll and returns
     * its result.
     */
    boolean constrainCursor(int pos) {
        if (hasSelection() && !isLine) {
            switch (pos) {
                case 0: {
                    if (Math.abs(cursorY - anchorY) < 2) {
                        if (anchorY - 2 >= 0) {
                            cursorY = (short) (anchorY - 2);
                        } else {
                            cursorY = (short) (anchorY + 2);
                        }
                    }
                    break;
                }
                case 1: {
                    if (Math.abs(cursorY - anchorY) < 2) {
                        if (anchorY + 2 < height) {
                            cursorY = (short) (anchorY + 2);
                        } else {
                            cursorY = (short) (anchorY - 2);
                        }
                    }
                    break;
                }
                case 2: {
                    if (Math.abs(cursorX - anchorX) < 2) {
                        if (anchorX - 2 >= 0) {
                            cursorX = (short) (anchorX - 2);
                        } else {
                            cursorX = (short) (anchorX + 2);
                        }
                    }
                    break;
                }
                case 3: {
                    if (Math.abs(cursorX - anchorX) < 2) {
                        if (anchorX + 2 < width) {
                            cursorX = (short) (anchorX + 2);
                        } else {
                            cursorX = (short) (anchorX - 2);
                        }
                    }
                    break;
                }
            }
        }
        return clampScroll();
    }

    void setScale(float s) {
        scale = s;
    }

    /**
     * Warps the area around the cursor so content from the anchor is pulled to the cursor. The
     * half-size is the cursor-anchor distance times scale. The square is split at the cursor into
     * four quadrants, each filled by interpolateDraw from host.bitmap into sourceBitmap: the
     * quadrant corner at the cursor samples the anchor, while the outer corners sample themselves.
     * Example: cursor (50,50), anchor (60,50) and scale 1 give the square 40 to 60, and
     * destination (50,50) reads source (60,50).
     */
    void applyTransform(Bitmap sourceBitmap) throws Exception {
        try {
            int diff02x, diff02y, x0, y0, x2, y2;
            host.loadStage = 0;
            if (!hasSelection()) {
                return;
            }

            x0 = cursorX;
            y0 = cursorY;
            x2 = anchorX;
            y2 = anchorY;

            // The selection is cleared before drawing; its two points were copied into x0, y0, x2
            // and y2 above.
            clearSelection();
            diff02x = x2 - x0;
            diff02y = y2 - y0;
            // The affected square around the cursor, clipped to the image bounds
            int theRadius = (int) (((float) Math.sqrt((diff02x * diff02x) + (diff02y * diff02y))) * (scale));
            int xStart = x0 - theRadius;
            int yStart = y0 - theRadius;
            int xFin = x0 + theRadius;
            int yFin = y0 + theRadius;

            if (xStart < 0) {
                xStart = 0;
            }
            if (yStart < 0) {
                yStart = 0;
            }
            if (xFin >= width) {
                xFin = width - 1;
            }
            if (yFin >= height) {
                yFin = height - 1;
            }

            // Snapshot of the base image before the quadrants are written; each quadrant is
            // skipped once an abort is requested.
            this.saveCopy(true);

            if (!host.stateMachine.isAbortRequested()) {
                // Top-left quadrant: its source top edge runs from (xStart, yStart) to (x0,
                // yStart) and its bottom edge from (xStart, y0) to the anchor; the progress bases
                // 0, 25, 50 and 70 each get a span of 25.
                interpolateDraw(xStart, yStart, xStart, yStart, xStart, y0, x0 - xStart, 0.0F,
                        x2 - xStart, y2 - y0, x0 - xStart, y0 - yStart, 0, sourceBitmap, 25);
            }

            if (!host.stateMachine.isAbortRequested()) {
                interpolateDraw(x0, yStart, x0, yStart, x2, y2, xFin - x0, 0.0F,
                        xFin - x2, y0 - y2, xFin - x0, y0 - yStart, 25, sourceBitmap, 25);
            }

            if (!host.stateMachine.isAbortRequested()) {
                interpolateDraw(xStart, y0, xStart, y0, xStart, yFin, x2 - xStart, y2 - y0,
                        x0 - xStart, 0.0F, x0 - xStart, yFin - y0, 50, sourceBitmap, 25);
            }

            if (!host.stateMachine.isAbortRequested()) {
                interpolateDraw(x0, y0, x2, y2, x0, yFin, xFin - x2, y0 - y2,
                        xFin - x0, 0.0F, xFin - x0, yFin - y0, 70, sourceBitmap, 25);
            }

            host.loadStage = 0;
            refreshView();

        } catch (Exception fault) {
            throw fault;
        }
    }

    /**
     * Applies the quadrant warp for each of the host's first morphPairCount point pairs, swapping
     * start and end when forward is false and using each pair's fifth value as scale. Each segment
     * is first shortened to percent of its length, keeping its direction. The progress span per
     * quadrant is 25 / (4 * morphPairCount) in integer arithmetic, so a count of 0 throws
     * ArithmeticException, which is rethrown. Example: pair (10,10) to (40,50) at percent 50 gives
     * length 50 cut to 25, yFin 20, xShift 15, end (25,30).
     */
    void applyStrokes(boolean forward, int percent, Bitmap sourceBitmap) throws Exception {
        try {
            int x0, y0, x1, y1, xFin, yFin, xStart, yStart, xTempDiff, yTempDiff;

            int res = 25 / (4 * host.morphPairCount);

            for (int x = 0; x < host.morphPairCount && !host.stateMachine.isAbortRequested(); x++) {
                if (forward) {
                    x0 = host.morphPairs[x][0];
                    y0 = host.morphPairs[x][1];
                    x1 = host.morphPairs[x][2];
                    y1 = host.morphPairs[x][3];
                } else {
                    x0 = host.morphPairs[x][2];
                    y0 = host.morphPairs[x][3];
                    x1 = host.morphPairs[x][0];
                    y1 = host.morphPairs[x][1];
                }

                setScale((float) host.morphPairs[x][4]);

                // Shorten the segment to the given percentage of its length
                int distX = Math.abs(x1 - x0);
                int distY = Math.abs(y1 - y0);
                // yFin takes percent of the y distance, and xShift is derived from the shortened
                // length by Pythagoras rather than by scaling distX.
                int defDist = (int) ((float) Math.sqrt(distX * distX + distY * distY) * percent / 100.0F);
                yFin = distY * percent / 100;
                float xShift = (float) Math.sqrt(defDist * defDist - yFin * yFin);

                // The shortened end point is placed on the same side of the start as the original
                // end on each axis.
                if (x0 < x1) {
                    x1 = x0 + (int) xShift;
                    if (y0 < y1) {
                        y1 = y0 + yFin;
                    } else {
                        y1 = y0 - yFin;
                    }
                } else {
                    x1 = x0 - (int) xShift;
                    if (y0 < y1) {
                        y1 = y0 + yFin;
                    } else {
                        y1 = y0 - yFin;
                    }

                }

                clearSelection();
                xTempDiff = x1 - x0;
                yTempDiff = y1 - y0;
                // Check the bounds of the image and truncate the radius if it falls outside
                int angleR = (int) (((float) Math.sqrt((xTempDiff * xTempDiff) + (yTempDiff * yTempDiff))) * (scale));
                xStart = x0 - angleR;
                yStart = y0 - angleR;
                xFin = x0 + angleR;
                yFin = y0 + angleR;

                if (xStart < 0) {
                    xStart = 0;
                }
                if (yStart < 0) {
                    yStart = 0;
                }
                if (xFin >= width) {
                    xFin = width - 1;
                }
                if (yFin >= height) {
                    yFin = height - 1;
                }

                // Forward passes snapshot the base image with saveCopy(true); backward passes save
                // the layer instead.
                if (forward) {
                    this.saveCopy(forward);
                } else {
                    layer.save();
                }

                // The progress base is the current host.loadStage, which interpolateDraw advances,
                // so progress keeps climbing across calls.
                if (!host.stateMachine.isAbortRequested()) {
                    interpolateDraw(xStart, yStart, xStart, yStart, xStart, y0, x0 - xStart, 0.0F,
                            x1 - xStart, y1 - y0, x0 - xStart, y0 - yStart, host.loadStage, sourceBitmap, res);
                }
                if (!host.stateMachine.isAbortRequested()) {
                    interpolateDraw(x0, yStart, x0, yStart, x1, y1, xFin - x0, 0.0F,
                            xFin - x1, y0 - y1, xFin - x0, y0 - yStart, host.loadStage, sourceBitmap, res);
                }
                if (!host.stateMachine.isAbortRequested()) {
                    interpolateDraw(xStart, y0, xStart, y0, xStart, yFin, x1 - xStart, y1 - y0,
                            x0 - xStart, 0.0F, x0 - xStart, yFin - y0, host.loadStage, sourceBitmap, res);
                }
                if (!host.stateMachine.isAbortRequested()) {
                    interpolateDraw(x0, y0, x1, y1, x0, yFin, xFin - x1, y0 - y1,
                            xFin - x0, 0.0F, xFin - x0, yFin - y0, host.loadStage, sourceBitmap, res);
                }
            }
        } catch (Exception fault) {
            throw fault;
        }
    }

    // Resamples the source image between two moving edges into the target bitmap
    void interpolateDraw(int xStart, int yStart, float startX, float startY, float endX, float endY,
            float startDx, float startDy, float endDx, float endDy, int columns, int rows,
            int progressBase, Bitmap sourceBitmap, int progressSpan) {
        // Fills a destination block of (columns + 1) by (rows + 1) pixels at (xStart, yStart) in
        // sourceBitmap. Column x uses t = x / columns to move along the source top edge, from
        // (startX, startY) by (startDx, startDy), and the bottom edge, from (endX, endY) by
        // (endDx, endDy); rows then step evenly between those two points, reading host.bitmap at
        // truncated coordinates. With columns 0 the first progress division throws and the catch
        // ends the call with nothing drawn.
        try {
            float xself = 1f / columns;
            float yself = 1f / rows;
            for (int x = 0; x <= columns && !host.stateMachine.isAbortRequested(); x++) {
                host.loadStage = (byte) (progressBase + x * progressSpan / columns);
                float t = x * xself;
                float fromX = startX + startDx * t;
                float fromY = startY + startDy * t;
                float toX = endX + endDx * t;
                float toY = endY + endDy * t;
                float xi = fromX;
                float yi = fromY;
                float stepX = (toX - fromX) * yself;
                float stepY = (toY - fromY) * yself;
                for (int y = 0; y <= rows && !host.stateMachine.isAbortRequested(); y++) {
                    int xi_ = (int) xi;
                    int yi_ = (int) yi;

                    // Clamped to the base image size, so samples outside it repeat the nearest
                    // edge pixel.
                    if (xi_ < 0) {
                        xi_ = 0;
                    }
                    if (xi_ >= width) {
                        xi_ = width - 1;
                    }
                    if (yi_ < 0) {
                        yi_ = 0;
                    }
                    if (yi_ >= height) {
                        yi_ = height - 1;
                    }

                    sourceBitmap.setPixel(xStart + x, yStart + y, host.bitmap.getPixel(xi_, yi_));
                    xi += stepX;
                    yi += stepY;
                }
            }
        } catch (Exception fault) {
        }
    }

    /**
     * Tells whether the cursor lies within one palette-image height of the bottom of the visible
     * image. When the scaled image is shorter than the screen the test uses scaled cursor and
     * image heights: zoom 1, height 100 and a 30-pixel palette make cursorY 80 outside since 80 >
     * 70. Otherwise cursorY - offsetY, not divided by zoom, is compared with screenHeight minus
     * the palette height. Rotated mode does the same with cursorX and width against screenHeight.
     */
    public boolean isCursorOutside() {
        if (host.fitToScreen) {
            if ((short) (height / zoom) < host.screenHeight) {
                if ((short) (cursorY / (zoom)) > ((short) (height / (zoom)) - host.paletteImage.getHeight())) {
                    return true;
                }
                return false;
            }

            if ((cursorY - offsetY) > (host.screenHeight - host.paletteImage.getHeight())) {
                return true;
            }
            return false;
        }

        if ((short) (width / zoom) < host.screenHeight) {
            if ((short) (cursorX / (zoom)) > ((short) (width / (zoom)) - host.paletteImage.getHeight())) {
                return true;
            }
            return false;
        }

        if ((cursorX - offsetX) > (host.screenHeight - host.paletteImage.getHeight())) {
            return true;
        }
        return false;
    }

    void setThickness(int n) {
        thickness = n;
    }

    void setPaintColor(int c) {
        paintColor = c;
    }

    /**
     * Draws a filled triangle 8 pixels wide and 4 tall with its point on the cursor and its base
     * above it, using the same screen mapping as paintView.
     */
    void drawHandle(Graphics g) {
        short markX, markY;
        boolean topOutside = false;

        if (host.fitToScreen) {
            markX = (short) (shiftX + ((cursorX - offsetX) / zoom));
            markY = (short) (shiftY + ((cursorY - offsetY) / zoom));
        } else {
            markX = (short) (maxWidth - 1 - ((cursorY - offsetY) / zoom));
            markY = (short) (shiftY + ((cursorX - offsetX) / zoom));
        }

        g.fillTriangle(markX, markY, markX - 4, markY - 4, markX + 4, markY - 4);
    }

    /**
     * After probing how buffer stores the two marker colours, edgeDetect turns layer.buffer into
     * an edge map and sets the seed in an edge-free cell; the host.bitmap colour at that seed
     * becomes the reference and floodFillSeed fills from it. Each image corner is then searched in
     * a 10x10 window for a pixel within RGB distance 50 of the reference that buffer has not
     * already marked, and the first match is flood-filled too. Any exception ends the method
     * quietly.
     */
    void pickSeedColor() {
        int cornerSize = 10;
        try {
            if (!host.stateMachine.isAbortRequested()) {

                // Read back how the buffer stores the marker colours, then put the probed pixels back
                int probe1 = buffer.getPixel(20, 20), probe2 = buffer.getPixel(40, 40);
                buffer.setPixel(20, 20, selectionColor);
                bgColor = buffer.getPixel(20, 20);

                buffer.setPixel(40, 40, 0xFF000000);
                maskColor = buffer.getPixel(40, 40);
                buffer.setPixel(20, 20, probe1);
                buffer.setPixel(40, 40, probe2);

                // Sizes are copied before the loops; the corner windows below are placed from
                // them.
                short sampleWidth = width;
                short sampleHeight = height;

                if (!host.stateMachine.isAbortRequested()) {
                    edgeDetect();

                    int pixelColor = host.bitmap.getPixel(seedX, seedY);
                    int red = ((pixelColor >> 16) & 0xFF);
                    int green = ((pixelColor >> 8) & 0xFF);
                    int blue = (pixelColor & 0xFF);
                    floodFillSeed();

                    host.loadStage = 60;
                    // Look for a matching seed near each of the four corners
                    for (int q = 0; q < 4 && !host.stateMachine.isAbortRequested(); q++) {
                        boolean keepGoing = true;
                        int cornerX = q / 2 * (sampleWidth - cornerSize);
                        int cornerY = q % 2 * (sampleHeight - cornerSize);
                        int startX = cornerX == 0 ? 1 : cornerX;
                        int startY = cornerY == 0 ? 1 : cornerY;
                        try {
                            // Reset so floodFillSeed does nothing when the window holds no match.
                            seedY = -1;
                            seedX = -1;

                            for (int i = startX; i < startX + cornerSize && keepGoing && !host.stateMachine.isAbortRequested(); i++) {
                                for (int j = startY; j < startY + cornerSize && keepGoing && !host.stateMachine.isAbortRequested(); j++) {

                                    pixelColor = host.bitmap.getPixel(i, j);
                                    int markerPixel = buffer.getPixel(i, j);

                                    int pixelRed = ((pixelColor >> 16) & 0xFF);
                                    int pixelGreen = ((pixelColor >> 8) & 0xFF);
                                    int pixelBlue = (pixelColor & 0xFF);

                                    // distance between colors
                                    if (Math.sqrt((red - pixelRed) * (red - pixelRed) + (green - pixelGreen) * (green - pixelGreen) + (blue - pixelBlue) * (blue - pixelBlue)) <= 50
                                            && markerPixel != bgColor) {
                                        keepGoing = false;
                                        seedX = i;
                                        seedY = j;
                                    }
                                }
                            }

                            floodFillSeed();
                            // Each corner adds 10 to the progress value that was set to 60.
                            host.loadStage += 10;
                        } catch (Exception fault) {
                        }
                    }
                }
            }
        } catch (Exception fault) {
        }

    }

    /**
     * Overwrites layer.buffer in place, treating a colour that differs from its right or lower
     * neighbour by an RGB distance of 15 or more as an edge; the last column and row keep their
     * colours. Scanning column by column means both neighbours are still unmodified when read.
     * Example: (100,100,100) beside (110,110,100) is distance about 14.1, so not an edge.
     * findEmptyCell then picks the seed.
     */
    private void edgeDetect() {
        try {
            int i = 0, j = 0, pixelClrRgthSelf, pixelClrBtmSelf, pixelClrSelf,
                    red1, green1, blue1, red2, green2, blue2, red3, green3, blue3,
                    colorDelta1, colorDelta2;
            double deltaSelfRght, deltaSelfBtm;

            short sampleWidth = width;
            short sampleHeight = height;

            for (i = 0; (i <= sampleWidth - 2) && !(host.stateMachine.isAbortRequested()); i++) {

                // Progress runs from 0 to 25 across columns; an image width of 2 divides by zero
                // here and the catch ends the method.
                host.loadStage = (byte) (i * 25 / (sampleWidth - 2));
                for (j = 0; (j <= sampleHeight - 2) && !(host.stateMachine.isAbortRequested()); j++) {
                    // Mark edges black and flat areas white
                    pixelClrSelf = layer.buffer.getPixel(i, j);
                    pixelClrRgthSelf = layer.buffer.getPixel(i + 1, j);
                    pixelClrBtmSelf = layer.buffer.getPixel(i, j + 1);

                    red1 = ((pixelClrSelf >> 16) & 0xFF);
                    green1 = ((pixelClrSelf >> 8) & 0xFF);
                    blue1 = (pixelClrSelf & 0xFF);

                    red2 = ((pixelClrRgthSelf >> 16) & 0xFF);
                    green2 = ((pixelClrRgthSelf >> 8) & 0xFF);
                    blue2 = (pixelClrRgthSelf & 0xFF);

                    red3 = ((pixelClrBtmSelf >> 16) & 0xFF);
                    green3 = ((pixelClrBtmSelf >> 8) & 0xFF);
                    blue3 = (pixelClrBtmSelf & 0xFF);

                    colorDelta1 = (red1 - red2) * (red1 - red2) + (green1 - green2) * (green1 - green2) + (blue1 - blue2) * (blue1 - blue2);
                    colorDelta2 = (red1 - red3) * (red1 - red3) + (green1 - green3) * (green1 - green3) + (blue1 - blue3) * (blue1 - blue3);

                    deltaSelfRght = Math.sqrt(colorDelta1);
                    deltaSelfBtm = Math.sqrt(colorDelta2);

                    if ((deltaSelfRght >= 15) || (deltaSelfBtm >= 15)) {
                        layer.buffer.setPixel(i, j, 0xFF000000);
                    } else {
                        layer.buffer.setPixel(i, j, 0xFFFFFFFF);
                    }
                }
            }
            findEmptyCell(sampleWidth, sampleHeight);
        } catch (Exception fault) {
        }
    }

    /**
     * Walks 8x8 cells column by column, counting maskColor pixels in a 9x9 window that takes in
     * the next cell's first row and column, and puts the seed at the top-left corner of the first
     * cell with a count of zero. Only full cells are visited: a 100x60 image has 12 columns and 7
     * rows of cells. Progress grows by 5 per cell, and if no cell qualifies the seed keeps its
     * previous value.
     */
    private void findEmptyCell(int sampleWidth, int sampleHeight) {
        try {
            int count = 0;
            // Find the first 8x8 cell without any edge pixel
            boolean keepGoing = true;
            int cellColumns = sampleWidth / 8;
            int j, cellRows = sampleHeight / 8;
            int i;
            int[][] edgeCounts = new int[cellColumns][cellRows];
            for (int r = 0; r < cellColumns && keepGoing && !(host.stateMachine.isAbortRequested()); r++) {
                for (int s = 0; s < cellRows && keepGoing && !(host.stateMachine.isAbortRequested()); s++) {
                    host.loadStage += 5;
                    for (i = r * 8; i <= (r * 8) + 8 && keepGoing; i++) {
                        for (j = s * 8; j <= (s * 8) + 8 && keepGoing; j++) {
                            if (layer.buffer.getPixel(i, j) == maskColor) {
                                count++;
                            }
                        }
                    }
                    edgeCounts[r][s] = count;
                    count = 0;
                    if (edgeCounts[r][s] == 0) {
                        seedX = r * 8;
                        seedY = s * 8;
                        keepGoing = false;
                    }
                }
            }
        } catch (Exception fault) {
        }

    }

    /**
     * Returns false without filling when no seed is set. A seed on column or row 0 is moved to 1
     * since canFill never accepts index 0. The seed's colour in layer.buffer becomes the reference
     * for floodFill, and true is returned even when the fill throws.
     */
    private boolean floodFillSeed() {
        try {
            int pixelColor;

            if ((seedX == -1) && (seedY == -1)) {
                return false;
            }
            if (seedX == 0) {
                seedX = 1;
            }
            if (seedY == 0) {
                seedY = 1;
            }
            pixelColor = layer.buffer.getPixel(seedX, seedY);
            int colorSeed01, colorseed02, colorseed03;
            colorSeed01 = ((pixelColor >> 16) & 0xFF);
            colorseed02 = ((pixelColor >> 8) & 0xFF);
            colorseed03 = (pixelColor & 0xFF);
            try {
                floodFill(seedX, seedY, colorSeed01, colorseed02, colorseed03);
            } catch (Exception fault) {
            }
        } catch (Exception fault) {
        }
        return true;
    }

    /**
     * Scanline fill: if canFill accepts the start pixel, a run is painted with selectionColor in
     * both buffer and layer.buffer, leftwards while the next pixel's RGB distance to the seed
     * colour is at most threshold and the index stays above 0, then rightwards up to column width
     * - 2. Each column of the run then recurses into the rows above and below where
     * withinTolerance holds. canFill refuses pixels already holding bgColor in buffer, which ends
     * the recursion over marked pixels, and fitted is set whenever a pixel is painted.
     */
    private void floodFill(int startX, int startY, int seedRed, int seedGreen, int seedBlue) {
        try {
            int i;
            int pixelColor;
            int resumeX;

            double colorDelta = 0;
            int colorCompA, colorCompB, colorCompC;
            int orgstartX = startX;
            if ((canFill(startX, startY)) && !(host.stateMachine.isAbortRequested())) {

                i = startX;
                // stretch the same color until there's no space left to be painted on the left side
                while ((colorDelta <= threshold) && i > 0) {
                    fitted = true;

                    buffer.setPixel(i, startY, selectionColor);
                    layer.buffer.setPixel(i, startY, selectionColor);

                    i--;
                    pixelColor = (layer.buffer.getPixel(i, startY));

                    colorCompA = ((pixelColor >> 16) & 0xFF);
                    colorCompB = ((pixelColor >> 8) & 0xFF);
                    colorCompC = (pixelColor & 0xFF);

                    colorDelta = Math.sqrt((seedRed - colorCompA) * (seedRed - colorCompA) + (seedGreen - colorCompB) * (seedGreen - colorCompB) + (seedBlue - colorCompC) * (seedBlue - colorCompC));

                }
                resumeX = i;
                i = orgstartX + 1;
                double colorDeltaRight = 0;

                // while there's still space left move in the right direction stretching the colors in the selection routine
                while ((colorDeltaRight <= threshold) && (i < layer.buffer.getWidth() - 1)) {
                    fitted = true;

                    buffer.setPixel(i, startY, selectionColor);
                    layer.buffer.setPixel(i, startY, selectionColor);

                    i++;
                    pixelColor = (layer.buffer.getPixel(i, startY));
                    colorCompA = ((pixelColor >> 16) & 0xFF);
                    colorCompB = ((pixelColor >> 8) & 0xFF);
                    colorCompC = (pixelColor & 0xFF);
                    colorDeltaRight = Math.sqrt((seedRed - colorCompA) * (seedRed - colorCompA) + (seedGreen - colorCompB) * (seedGreen - colorCompB) + (seedBlue - colorCompC) * (seedBlue - colorCompC));
                }
                // The run spans resumeX to endX - 1, the positions where the left and right scans
                // stopped.
                int endX = i;
                for (i = resumeX; i < endX; i++) {
                    if ((startY > 0) && (withinTolerance(i, startY - 1, seedRed, seedGreen, seedBlue))) {
                        floodFill(i, startY - 1, seedRed, seedGreen, seedBlue);
                    }
                }
                for (i = resumeX; i < endX; i++) {
                    if ((startY < layer.buffer.getHeight())
                            && (withinTolerance(i, startY + 1, seedRed, seedGreen, seedBlue))) {
                        floodFill(i, startY + 1, seedRed, seedGreen, seedBlue);
                    }
                }
            }
        } catch (Exception fault) {
        }
    }

    /*************************************************************
     ** Compares pixel to reference, determines if it is within **
     ** the tolerance value                                     **
     *************************************************************/
    private boolean withinTolerance(int x, int y, int seedRed, int seedGreen, int seedBlue) {
        int colorCompA, colorCompB, colorCompC;
        double colorDelta;
        int pixelColor;
        try {

            pixelColor = (layer.buffer.getPixel(x, y));
            colorCompA = ((pixelColor >> 16) & 0xFF);
            colorCompB = ((pixelColor >> 8) & 0xFF);
            colorCompC = (pixelColor & 0xFF);

            colorDelta = Math.sqrt((seedRed - colorCompA) * (seedRed - colorCompA) + (seedGreen - colorCompB) * (seedGreen - colorCompB) + (seedBlue - colorCompC) * (seedBlue - colorCompC));
        } catch (Exception fault) {
            // If getPixel throws, the distance is set to threshold so the strict test below
            // rejects the pixel.
            colorDelta = threshold;
        }
        if (colorDelta < threshold) {
            return true;
        }
        return false;
    }

    /**
     * Index 0 and anything at or past the layer's width or height are rejected, as is any buffer
     * pixel equal to bgColor, the stored form of selectionColor.
     */
    private boolean canFill(int x, int y) {
        if ((x < layer.width && x > 0) && (y < layer.height && y > 0)) {
            if (buffer.getPixel(x, y) == bgColor) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * With stepx = xx / 8, each pass h visits columns h, h + stepx, up to h + 7 * stepx, and h
     * runs up to stepx + xx % 8, so every column below xx is reached and the image is touched
     * across its width as progress advances; rows work the same way. Some pixels are visited more
     * than once, which recomputes the same alpha. Example: xx 20 gives stepx 2 and 6 passes
     * reaching columns 0 to 19.
     */
    void fillTiles(int keyRed, int keyGreen, int keyBlue, int xx, int yy) {
        // Processes the image as an 8x8 grid of cells, one pixel of each cell per step
        int stepx = xx / 8;
        int stepy = yy / 8;
        int endx = stepx + (xx % 8);
        int endy = stepy + (yy % 8);
        for (int h = 0; h < (endx) && !host.stateMachine.isAbortRequested(); h++) {
            host.loadStage = (byte) (h * 100 / endx);
            for (int l = 0; l < endy && !host.stateMachine.isAbortRequested(); l++) {
                blendCell(h, l, keyRed, keyGreen, keyBlue);
                blendCell(h + stepx, l, keyRed, keyGreen, keyBlue);
                blendCell(h + 2 * stepx, l, keyRed, keyGreen, keyBlue);
                blendCell(h + 3 * stepx, l, keyRed, keyGreen, keyBlue);
                blendCell(h + 4 * stepx, l, keyRed, keyGreen, keyBlue);
                blendCell(h + 5 * stepx, l, keyRed, keyGreen, keyBlue);
                blendCell(h + 6 * stepx, l, keyRed, keyGreen, keyBlue);
                blendCell(h + 7 * stepx, l, keyRed, keyGreen, keyBlue);

                blendCell(h, l + stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + stepx, l + stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 2 * stepx, l + stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 3 * stepx, l + stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 4 * stepx, l + stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 5 * stepx, l + stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 6 * stepx, l + stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 7 * stepx, l + stepy, keyRed, keyGreen, keyBlue);

                blendCell(h, l + 2 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + stepx, l + 2 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 2 * stepx, l + 2 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 3 * stepx, l + 2 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 4 * stepx, l + 2 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 5 * stepx, l + 2 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 6 * stepx, l + 2 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 7 * stepx, l + 2 * stepy, keyRed, keyGreen, keyBlue);

                blendCell(h, l + 3 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + stepx, l + 3 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 2 * stepx, l + 3 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 3 * stepx, l + 3 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 4 * stepx, l + 3 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 5 * stepx, l + 3 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 6 * stepx, l + 3 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 7 * stepx, l + 3 * stepy, keyRed, keyGreen, keyBlue);

                blendCell(h, l + 4 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + stepx, l + 4 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 2 * stepx, l + 4 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 3 * stepx, l + 4 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 4 * stepx, l + 4 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 5 * stepx, l + 4 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 6 * stepx, l + 4 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 7 * stepx, l + 4 * stepy, keyRed, keyGreen, keyBlue);

                blendCell(h, l + 5 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + stepx, l + 5 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 2 * stepx, l + 5 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 3 * stepx, l + 5 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 4 * stepx, l + 5 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 5 * stepx, l + 5 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 6 * stepx, l + 5 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 7 * stepx, l + 5 * stepy, keyRed, keyGreen, keyBlue);

                blendCell(h, l + 6 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + stepx, l + 6 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 2 * stepx, l + 6 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 3 * stepx, l + 6 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 4 * stepx, l + 6 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 5 * stepx, l + 6 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 6 * stepx, l + 6 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 7 * stepx, l + 6 * stepy, keyRed, keyGreen, keyBlue);

                blendCell(h, l + 7 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + stepx, l + 7 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 2 * stepx, l + 7 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 3 * stepx, l + 7 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 4 * stepx, l + 7 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 5 * stepx, l + 7 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 6 * stepx, l + 7 * stepy, keyRed, keyGreen, keyBlue);
                blendCell(h + 7 * stepx, l + 7 * stepy, keyRed, keyGreen, keyBlue);

                // Extra column at 8 * stepx, visited only when it lies inside the width.
                if (h + 8 * stepx < xx) {
                    blendCell(h + 8 * stepx, l, keyRed, keyGreen, keyBlue);
                    blendCell(h + 8 * stepx, l + stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 8 * stepx, l + 2 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 8 * stepx, l + 3 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 8 * stepx, l + 4 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 8 * stepx, l + 5 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 8 * stepx, l + 6 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 8 * stepx, l + 7 * stepy, keyRed, keyGreen, keyBlue);

                    if (l + 8 * stepy < yy) {
                        blendCell(h + 8 * stepx, l + 8 * stepy, keyRed, keyGreen, keyBlue);
                    }
                }

                if (l + 8 * stepy < yy) {
                    blendCell(h, l + 8 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + stepx, l + 8 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 2 * stepx, l + 8 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 3 * stepx, l + 8 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 4 * stepx, l + 8 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 5 * stepx, l + 8 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 6 * stepx, l + 8 * stepy, keyRed, keyGreen, keyBlue);
                    blendCell(h + 7 * stepx, l + 8 * stepy, keyRed, keyGreen, keyBlue);

                    if (h + 8 * stepx < xx) {
                        blendCell(h + 8 * stepx, l + 8 * stepy, keyRed, keyGreen, keyBlue);
                    }
                }
            }
        }
    }

    /**
     * Keeps the buffer pixel's RGB and sets its alpha from host.bitmap: 0 when the right or lower
     * neighbour there is within RGB distance 61 of the key colour, else 255, setting fitted when
     * the pixel becomes transparent. The pixel's own colour is not compared. Example: key
     * (0,255,0) and right neighbour (20,230,10) give distance about 33.5, so transparent. If a
     * read throws, the pixel is left unchanged.
     */
    void blendCell(int x, int y, int keyRed, int keyGreen, int keyBlue) {
        try {
            int pixelClrAb = buffer.getPixel(x, y);
            int pixelClrSelfAlpha = (pixelClrAb >> 24) & 0xFF;
            int pixelClrSelfR = (pixelClrAb >> 16) & 0xFF;
            int pixelClrSelfG = (pixelClrAb >> 8) & 0xFF;
            int pixelClrSelfB = (pixelClrAb & 0xFF);
            // the right and lower neighbours in the source image
            pixelClrAb = host.bitmap.getPixel(x + 1, y);
            int pixelClrRr = (pixelClrAb >> 16) & 0xFF;
            int pixelClrRg = (pixelClrAb >> 8) & 0xFF;
            int pixelClrRb = (pixelClrAb & 0xFF);

            pixelClrAb = host.bitmap.getPixel(x, y + 1);
            int pixelClrRR = (pixelClrAb >> 16) & 0xFF;
            int pixelClrRG = (pixelClrAb >> 8) & 0xFF;
            int pixelClrRb2 = (pixelClrAb & 0xFF);

            double cDRr = (keyRed - pixelClrRr) * (keyRed - pixelClrRr)
                    + (keyGreen - pixelClrRg) * (keyGreen - pixelClrRg)
                    + (keyBlue - pixelClrRb) * (keyBlue - pixelClrRb),
                    cDRb = (keyRed - pixelClrRR) * (keyRed - pixelClrRR)
                    + (keyGreen - pixelClrRG) * (keyGreen - pixelClrRG)
                    + (keyBlue - pixelClrRb2) * (keyBlue - pixelClrRb2);

            cDRr = Math.sqrt(cDRr);
            cDRb = Math.sqrt(cDRb);
            int sTresh = 61;

            int pTransparent = 255;
            if ((cDRr <= sTresh) || (cDRb <= sTresh)) {
                pTransparent = 0;
                fitted = true;
            }

            int argb = ((pTransparent << 8) | pixelClrSelfR);
            argb = (argb) << 8 | pixelClrSelfG;
            argb = (argb) << 8 | pixelClrSelfB;
            buffer.setPixel(x, y, argb);
        } catch (Exception fault) {
        }
    }

    /**
     * Stamps a thickness-sized square for recorded path points 1 to pathPointCount - 1, or 1 to 49
     * once the path is full; index 0 is not drawn. pointsArr[0] holds x and pointsArr[1] y, both
     * clamped in place so the square fits the buffer. With bOnBuffer the square goes straight into
     * buffer in paintColor, otherwise through g. The thread yields after each point, and once 50
     * points are recorded the view is refreshed and the count reset to 1.
     */
    public void drawPoints(int[][] pointsArr, PixelRenderer g, boolean bOnBuffer) {
        int brushSize;
        for (int i = 1; i < ((host.pathFull) ? 50 : host.pathPointCount); i++) {

            try {
                brushSize = thickness;
                pointsArr[0][i] = (pointsArr[0][i] - (brushSize / 2) < 0) ? (brushSize / 2) : pointsArr[0][i];
                pointsArr[0][i] = ((pointsArr[0][i] + (brushSize / 2)) > buffer.getWidth()) ? (pointsArr[0][i] - (brushSize / 2)) : pointsArr[0][i];

                pointsArr[1][i] = (pointsArr[1][i] - (brushSize / 2) < 0) ? (brushSize / 2) : pointsArr[1][i];
                pointsArr[1][i] = ((pointsArr[1][i] + (brushSize / 2)) > buffer.getHeight()) ? (pointsArr[1][i] - (brushSize / 2)) : pointsArr[1][i];
                if (bOnBuffer) {
                    fillRectOnBuffer(
                            pointsArr[0][i] - (brushSize / 2),
                            pointsArr[1][i] - (brushSize / 2),
                            brushSize, brushSize);
                } else {
                    g.fillRect(
                            pointsArr[0][i] - (brushSize / 2),
                            pointsArr[1][i] - (brushSize / 2),
                            brushSize, brushSize, paintColor);
                }
            } catch (Exception mm) {
            }
            Thread.yield();
        }

        g = null;
        if (host.pathPointCount >= 50) {

            refreshView();
            host.pathPointCount = 1;
        }
    }

    /**
     * Screen counterpart of drawPoints: points are clamped the same way, mapped to the screen like
     * the cursor in paintView with one extra pixel when zoom is not 1, and the square shrinks to
     * thickness / zoom, so thickness 6 at zoom 2 gives a 3-pixel square. With bOnBuffer the
     * screen-space square is passed to fillRectOnBuffer, otherwise it is filled on g.
     */
    public void drawPointsTo(int[][] pointsArr, Graphics g, boolean bOnBuffer) {
        int brushSize;
        g.setColor(paintColor);
        for (int i = 1; i < ((host.pathFull) ? 50 : host.pathPointCount); i++) {

            try {
                brushSize = thickness;
                pointsArr[0][i] = (pointsArr[0][i] - (brushSize / 2) < 0) ? (brushSize / 2) : pointsArr[0][i];
                pointsArr[0][i] = ((pointsArr[0][i] + (brushSize / 2)) > buffer.getWidth()) ? (pointsArr[0][i] - (brushSize / 2)) : pointsArr[0][i];

                pointsArr[1][i] = (pointsArr[1][i] - (brushSize / 2) < 0) ? (brushSize / 2) : pointsArr[1][i];
                pointsArr[1][i] = ((pointsArr[1][i] + (brushSize / 2)) > buffer.getHeight()) ? (pointsArr[1][i] - (brushSize / 2)) : pointsArr[1][i];

                int iix = 0;
                if (host.fitToScreen) {
                    iix = shiftX + (short) (((pointsArr[0][i] - offsetX) / zoom)) + ((zoom != 1) ? 1 : 0);
                    int iiy = shiftY + (short) (((pointsArr[1][i] - offsetY) / zoom)) + ((zoom != 1) ? 1 : 0);

                    if (bOnBuffer) {
                        fillRectOnBuffer(
                                (short) iix - (int) (brushSize / zoom) / 2,
                                (short) iiy - (int) (brushSize / zoom) / 2,
                                (int) (brushSize / zoom), (int) (brushSize / zoom));
                    } else {
                        g.fillRect(
                                (short) iix - (int) (brushSize / zoom) / 2,
                                (short) iiy - (int) (brushSize / zoom) / 2,
                                (int) (brushSize / zoom), (int) (brushSize / zoom));
                    }
                } else {
                    // Rotated mode: ii0x is the screen column derived from image y and iix the
                    // screen row derived from image x.
                    int ii0x = brushSize;

                    ii0x = (short) ((maxWidth - 1 - (short) ((((pointsArr[1][i] - offsetY) / zoom))))) + ((zoom != 1) ? 1 : 0);
                    iix = shiftY + (short) (((pointsArr[0][i] - offsetX) / zoom)) + ((zoom != 1) ? 1 : 0);

                    if (bOnBuffer) {
                        fillRectOnBuffer(
                                (short) ii0x - (int) (brushSize / zoom) / 2,
                                (short) iix - (int) (brushSize / zoom) / 2,
                                (int) (brushSize / zoom), (int) (brushSize / zoom));
                    } else {
                        g.fillRect(
                                (short) ii0x - (int) (brushSize / zoom) / 2,
                                (short) iix - (int) (brushSize / zoom) / 2,
                                (int) (brushSize / zoom), (int) (brushSize / zoom));
                    }
                }
            } catch (Exception mm) {
            }
            Thread.yield();
        }

        if (host.pathPointCount >= 50) {

            refreshView();
            host.pathPointCount = 1;
        }
    }

    /**
     * Both bounds are inclusive, so a width of 4 fills 5 columns. A setPixel that throws is
     * skipped and the rest of the square is still filled. The parameters hide the width and height
     * fields.
     */
    public void fillRectOnBuffer(int x, int y, int width, int height) {
        for (int i = x; i <= x + width; i++) {
            for (int j = y; j <= y + height; j++) {
                try {
                    buffer.setPixel(i, j, paintColor);
                } catch (Exception kkk) {
                }
            }
        }
    }

    /**
     * Makes the text box square at its larger side, sizes the layer to it, renders the text at the
     * layer's origin, and activates the layer marked fitted; cached makes rotateSelection rotate
     * from the layer's own size. Returns 4 on success and 5 if a step throws.
     */
    public byte renderTextToLayer() {
        byte returnState = 4;
        try {

            textLayout.width = textLayout.width > textLayout.height ? textLayout.width : textLayout.height;
            textLayout.height = textLayout.width;
            layer.resizeBuffer(textLayout.width, textLayout.height);
            textLayout.renderTo(layer.buffer, 0, 0);
            layer.fitted = true;
            layer.setActive(true);
            textLayout.reset();
            textLayout.cached = true;
        } catch (Exception fault) {
            returnState = 5;
        }
        return returnState;
    }

    /**
     * Sets a fixed base size on the base image for host resolution indices 0 to 5; other indices
     * keep the current base size. The resulting base size is copied to the host target either way.
     */
    public void applyScreenPreset() {
        switch (host.getResolutionIndex()) {
            case 0:
                applyBaseSize((short) 320, (short) 240, true);
                break;
            case 1:
                applyBaseSize((short) 160, (short) 120, true);
                break;
            case 2:
                applyBaseSize((short) 132, (short) 176, true);
                break;
            case 3:
                applyBaseSize((short) 128, (short) 96, true);
                break;
            case 4:
                applyBaseSize((short) 130, (short) 130, true);
                break;
            case 5:
                applyBaseSize((short) 101, (short) 80, true);
                break;
        }

        host.targetWidth = baseWidth;
        host.targetHeight = baseHeight;
    }

    // blend the backimage with the result of the preview buffer
    public void blendWithOriginal() {
        // Per pixel, moves from the host.bitmap colour toward the layer.buffer colour by
        // host.morphLevel percent, clamps each channel to 0..255, and writes an opaque result into
        // buffer. Example: red 100 in the bitmap, 200 in the layer and morphLevel 25 give 125.
        // Progress runs from 50 to 100 by row, and an exception requests an abort from the host's
        // state machine.
        try {
            int col;
            int alpha = 255;
            int origcol;
            int red, green;
            int sz = 0, szY = 0;
            szY = height;
            sz = width;
            int blue = 0;
            int i = 0, j = 0;

            for (i = 0; i < szY && !(host.stateMachine.isAbortRequested()); i++) {
                for (j = 0; j < sz && !(host.stateMachine.isAbortRequested()); j++) {
                    host.loadStage = (byte) (50 + (50 * i / szY));
                    col = host.bitmap.getPixel(j, i);
                    origcol = layer.buffer.getPixel(j, i);
                    red = ((origcol >> 16) & 0xFF);
                    red = (((col >> 16) & 0xFF) + (((red) - ((col >> 16) & 0xFF)) * host.morphLevel / 100));

                    red = (red > 255 ? 255 : red < 0 ? 0 : red);

                    green = ((origcol >> 8) & 0xFF);
                    green = (((col >> 8) & 0xFF) + (((green) - ((col >> 8) & 0xFF)) * host.morphLevel / 100));
                    green = (green > 255 ? 255 : green < 0 ? 0 : green);

                    blue = (origcol & 0xFF);
                    blue = ((col & 0xFF) + (((blue) - (col & 0xFF)) * host.morphLevel / 100));

                    blue = (blue > 255 ? 255 : blue < 0 ? 0 : blue);
                    int argb = ((alpha << 8) | red);
                    argb = (argb) << 8 | green;
                    argb = (argb) << 8 | blue;
                    buffer.setPixel(j, i, argb);
                }
            }

        } catch (Exception fault) {
            host.stateMachine.requestAbort();
        }
    }

    // copy the image from the buffer to viewImage for the current view
    public void paintBuffer() {
        // enabled is false while copying and restored in the finally block. viewImage is repainted
        // only when takeChanged returns true, the image is non-empty and nothing is busy. With
        // zoom other than 1 or fitted set, each view pixel is sampled from buffer into
        // layer.viewBuffer and drawn with drawRGB over a white or checkerboard background;
        // otherwise buffer is painted directly, rotated in rotated mode.
        enabled = false;
        try {
            if (takeChanged()) {
                if (((width) > 0) && ((height) > 0)) {
                    Graphics g2 = viewImage.getGraphics();

                    g2.setClip(0, 0, host.screenWidth, host.screenHeight);
                    g2.setColor(0xFFFFFF);
                    if (!isBusy()) {
                        if ((zoom != 1 || fitted)) {
                            int pixel;
                            // Sample the zoomed or rotated view pixel by pixel
                            for (int viewY = 0; viewY < maxHeight - shiftY && !isBusy()
                                    && !host.stateMachine.isAbortRequested(); viewY++) {
                                host.loadStage = (byte) ((viewY * 100 / (maxHeight - shiftY)));
                                for (int viewX = 0; viewX < maxWidth - shiftX
                                        && !isBusy() && !host.stateMachine.isAbortRequested(); viewX++) {
                                    short x, y;
                                    // Normal mapping: view pixel (viewX, viewY) reads image
                                    // (offsetX + viewX * zoom, offsetY + viewY * zoom). Rotated:
                                    // the view row gives image x and the view column counted from
                                    // the right gives image y, so with a 100-pixel view width,
                                    // zoom 1 and offsets 0, viewX 99 reads image y 0.
                                    if (host.fitToScreen) {
                                        y = (short) (offsetY + viewY * zoom);
                                        x = (short) (offsetX + viewX * zoom);
                                    } else {
                                        x = (short) (offsetX + viewY * zoom);
                                        y = (short) (offsetY + (maxWidth - shiftX - viewX - 1) * zoom);
                                    }
                                    if ((x >= 0) && (y >= 0) && (x < width) && (y < height)) {// check scaling bounds
                                        pixel = buffer.getPixel(x, y);
                                        // Without an alpha-capable buffer and with the
                                        // checkerboard off, any pixel that is not fully opaque is
                                        // shown as white.
                                        if (!buffer.getAlpha() && !host.checkerboardOn && ((pixel >> 24) & 0xFF) != 255) {
                                            pixel = 0xFFFFFFFF;
                                        }
                                        layer.viewBuffer.setPixel(viewX, viewY, pixel);

                                    }
                                }

                            }
                            int viewW = (int) (maxWidth - shiftX), viewH = (int) (maxHeight - shiftY);
                            g2.setColor(0xFFFFFF);
                            g2.fillRect(0, 0, host.screenWidth, host.screenHeight);
                            g2.setClip(shiftX, shiftY, (int) (maxWidth - shiftX), (int) (maxHeight - shiftY));

                            if (host.checkerboardOn && host.backgroundOn) {
                                host.getCanvas().drawCheckerboard(g2, 0, 0, viewImage.getWidth(), viewImage.getHeight());
                            }
                            g2.drawRGB(layer.viewBuffer.getPixels(), 0, layer.viewBuffer.getWidth(),
                                    shiftX, shiftY, viewW, viewH, true);
                        } else {
                            // The white clear is needed only when the image leaves margins; when
                            // the image area equals the screen, the paint below covers it.
                            if (maxWidth - shiftX != host.screenWidth || maxHeight - shiftY != host.screenHeight) {
                                g2.fillRect(0, 0, host.screenWidth, host.screenHeight);
                            }
                            g2.setClip(shiftX, shiftY, maxWidth - shiftX, maxHeight - shiftY);

                            if (host.checkerboardOn && host.backgroundOn) {
                                host.getCanvas().drawCheckerboard(g2, 0, 0, viewImage.getWidth(), viewImage.getHeight());
                            }

                            if (host.fitToScreen) {
                                buffer.getGraphics().paintRegion(g2, offsetX, offsetY,
                                        width - offsetX, height - offsetY, shiftX, shiftY, 0);
                            } else {
                                int rotation = 1;
                                // Rotated direct paint: at most maxWidth rows are painted, the
                                // destination x of maxWidth - (height - offsetY) puts the last
                                // visible row at the right edge, and rotation 1 is passed to
                                // paintRegion.
                                int validHeight = (maxWidth - (height - offsetY)) > 0 ? height - offsetY : (int) maxWidth;
                                buffer.getGraphics().paintRegion(g2, offsetX, offsetY, width - offsetX,
                                        validHeight, maxWidth - (height - offsetY), shiftY, rotation);
                            }
                        }
                    }
                }
            }
        } catch (Exception fault) {
        } finally {
            enabled = true;
        }
    }
}
