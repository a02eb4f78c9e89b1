/*
 * Keeps a preview of an image held in the inherited buffer, plus flags recording whether that
 * preview holds usable content and whether it is active. Content arrives through loadImage, or
 * through renderRegion, which copies a rectangle of a source bitmap into the buffer and can then
 * paint that rectangle of the source with one color. resizeBuffer and refresh work out the visible
 * bounds from the image size, zoom and orientation, then mark the preview changed. drawTiles
 * consumes that change and redraws viewBuffer, either as one block copy at zoom 1 or by sampling
 * an 8x8 grid of tiles through storePixel, and stops early on a new change or an abort request.
 * Most mutators are synchronized on the instance; drawTiles is not, and it clears the inherited
 * enabled flag while it runs.
 */
package com.velrerix.PhotoEditor;

class PreviewRenderer extends ImageEditor {
	/**
	 * Kept alongside the superclass reference so that its fitToScreen flag can be read; when that
	 * flag is false the view is turned, with width and height swapped in computeBounds and the
	 * axes exchanged in drawTiles and storePixel.
	 */
	private EditorApp editor;
	/**
	 * valid becomes true only after a successful renderRegion or loadImage; active gates both
	 * isChanged and canApply.
	 */
	boolean valid, active;
	boolean visible;
	/**
	 * Two pixels larger than the screen in each direction; drawTiles clears it to white and clips
	 * drawing to the rectangle that computeBounds produces.
	 */
	protected Bitmap viewBuffer = new Bitmap(EditorApp.screenWidth + 2,
			EditorApp.screenHeight + 2, true);
	public PreviewRenderer(EditorApp editor) {
		super(editor);
		this.editor = editor;
		// Starts from a reset superclass state with valid, active, fitted and saved all false.
		resetAll();
	}
	public synchronized void resetAll() {
		super.reset();
		clearFlags();
	}
	public synchronized void clearFlags() {
		fitted = saved = valid = active = false;
	}
	public boolean isValid() {
		return valid;
	}
	public boolean isActive() {
		return active;
	}
	public synchronized void setActive(boolean value) {
		// Deactivating also drops saved, while activating leaves saved as it was.
		active = value;
		if (!active)
			saved = false;
	}
	public synchronized void refresh() {
		// Bounds are recomputed before the change mark so that the next drawTiles clips to the new
		// size.
		computeBounds();
		markChanged();
	}
	public boolean canApply() {
		// An inactive preview never blocks applying; when it is active the superclass decides.
		return !isActive() || super.canApply();
	}
	public boolean isChanged() {
		// An inactive preview never reports a change, which also keeps the inner loops of
		// drawTiles from stopping early.
		return isActive() && super.isChanged();
	}
	void computeBounds() {
		// For a 400 by 300 image at zoom 2, w and ht become 200 and 150 (the short cast
		// truncates); when the view is turned they swap to 150 and 200.
		short w = width, ht = height;
		if (zoom != 1F) {
			w = (short) (w / zoom);
			ht = (short) (ht / zoom);
		}

		if (!editor.fitToScreen) {
			short tmp = w;
			w = ht;
			ht = tmp;
		}
		// With the origin fixed at the top left, maxWidth and maxHeight equal the visible size
		// capped at the screen size.
		shiftY = 0;

		shiftX = 0;

		if (w < EditorApp.screenWidth)
			maxWidth = (short) (shiftX + w);
		else
			maxWidth = EditorApp.screenWidth;

		if (ht < EditorApp.screenHeight)
			maxHeight = (short) (shiftY + ht);
		else
			maxHeight = EditorApp.screenHeight;
	}
	public synchronized boolean resizeBuffer(short width, short height) {
		// Bounds are recomputed only when the superclass reports a resize; otherwise nothing is
		// marked changed.
		if (super.resizeBuffer(width, height)) {
			refresh();
			return true;
		} else
			return false;
	}
	public synchronized void renderTiles(Bitmap source, short x, short y,
			short w, short ht, int color) {
		// A positive alpha byte is filled directly, otherwise pixel by pixel
		if ((color >>> 24) > 0) {
			source.getGraphics().fillRect(x, y, w, ht, color);
		} else {
			// Setting fitted steers drawTiles away from the block copy; renderRegion resets it
			// right after calling this method.
			fitted = true;
			for (int row = 0; row < ht && !EditorApp.stateMachine.isAbortRequested(); row++) {
				// Row 5 of 10 gives 50 + 250 / 10 = 75; because the value is taken before the row
				// is drawn, it stays below 100, and with ht of zero the loop never runs, so
				// nothing divides by zero.
				EditorApp.loadStage = (byte) (50 + 50 * row / ht); // progress from 50 to 100
				for (int col = 0; col < w && !EditorApp.stateMachine.isAbortRequested(); col++)
					source.setPixel(x + col, y + row, color);
			}
		}
	}
	// x, y, w, ht - source offset and size
	public synchronized boolean renderRegion(Bitmap source, short x, short y,
			short w, short ht, final int color, boolean clear) {
		// Only a region at most one pixel in both directions clears the flags and returns false; a
		// region that is thin in just one direction still goes through.
		if ((w - 1) <= 0 && (ht - 1) <= 0) {
			clearFlags();
		} else
			try {
				// Any exception while resizing, copying or painting lands in the catch below and
				// leaves valid false.
				resizeBuffer(w, ht);
				// Copy the source region into the buffer
				buffer.getGraphics().blendPixels(source.getPixels(),
						source.getWidth(), source.getHeight(), x, y, w, ht, 0,
						0, 0, false, 0xffffffff);

				// Paints the same area of the source with the given color, sized by the buffer's
				// width and height after the resize.
				if (clear)
					renderTiles(source, x, y, width, height, color);
				valid = true;
				// Cleared after renderTiles, so a freshly copied buffer can take the block-copy
				// path at zoom 1.
				fitted = false;
			} catch (Exception e) {
				valid = false;
			}
		return valid;
	}
	public synchronized boolean loadImage(String path, int width, int height) {
		valid = super.loadImage(path, width, height);
		if (!valid)
			clearFlags();
		return valid;
	}
	public void drawTiles() {
		// enabled stays false for the whole redraw and is restored in finally, even when an
		// exception is swallowed.
		enabled = false;
		try {
			// Proceeds only when takeChanged returns true and the image has a size; a zero-sized
			// image leaves viewBuffer untouched.
			if (this.takeChanged() && width > 0 && height > 0) {
				PixelRenderer g = viewBuffer.getGraphics();
				viewBuffer.resetClip();
				// Skipped when an active preview has already changed again, so a stale frame is
				// not drawn.
				if (!isChanged()) {
					viewBuffer.clear(0xffffffff);
					viewBuffer.setClip(shiftX, shiftY, maxWidth - shiftX,
							maxHeight - shiftY);
					// The block copy starts at the offsets; the turned copy differs only in its
					// destination x, which is maxWidth minus the remaining buffer height, and in
					// its flag argument.
					if (zoom == 1F && !fitted) { // Faster drawing
						if (editor.fitToScreen)
							g.blendPixels(buffer.getPixels(),
									buffer.getWidth(), buffer.getHeight(),
									offsetX, offsetY, buffer.getWidth()
											- offsetX,
									buffer.getHeight() - offsetY,
									shiftX, shiftY, 0, false, 0xffffffff);
						else
							g.blendPixels(buffer.getPixels(),
									buffer.getWidth(), buffer.getHeight(),
									offsetX, offsetY, buffer.getWidth()
											- offsetX,
									buffer.getHeight() - offsetY,
									maxWidth
											- (buffer.getHeight() - offsetY),
									shiftY, 1, false, 0xffffffff);
					} else {
						// Scan the first tile and copy the matching pixel of
						// each tile of the 8x8 grid
						int col, row;
						float u = 0, v = 0;
						int step1, step2, step3, step4, step5, step6, step7, step1e, step2e, step3e, step4e, step5e, step6e, step7e;
						// Tile height is one eighth of the visible height plus the remainder: 100
						// visible rows give 12 + 4 = 16, so tile rows start at 0, 16, ..., 96,
						// plus an eighth at 112 that the bound check further down skips.
						step1 = (maxHeight - shiftY) / 8
								+ (maxHeight - shiftY) % 8;
						step2 = (maxWidth - shiftX) / 8
								+ (maxWidth - shiftX) % 8;
						// Names ending in e, from step2e onward, are column offsets (multiples of
						// step2), and the others are row offsets (multiples of step1); step1e is
						// the second row offset.
						step1e = step1 + step1;
						step2e = step2 + step2;
						step3 = step1e + step1;
						step3e = step2e + step2;
						step4 = step3 + step1;
						step4e = step3e + step2;
						step5 = step4 + step1;
						step5e = step4e + step2;
						step6 = step5 + step1;
						step6e = step5e + step2;
						step7 = step6 + step1;
						step7e = step6e + step2;
						// The d versions are the same offsets scaled by zoom, giving the distance
						// in source pixels between matching pixels of neighbouring tiles.
						float step1d = step1 * zoom, step2d = step2 * zoom;
						float step1ed = step1e * zoom, step2ed = step2e * zoom;
						float step3d = step3 * zoom, step4d = step4 * zoom;
						float step5d = step5 * zoom, step6d = step6 * zoom;
						float step3ed = step3e * zoom, step4ed = step4e * zoom;
						float step5ed = step5e * zoom, step6ed = step6e * zoom;
						float step7ed = step7e * zoom, step7d = step7 * zoom;
						// Only the first tile is walked, and each position found there is written
						// into every other tile at the same place, so the whole preview fills in
						// coarsely at once and an early stop still leaves a partly drawn picture
						// across the view.
						final int firstTileEndRow = shiftY + step1, firstTileEndCol = shiftX + step2;
						// startV + row*zoom equals offsetY + (row - shiftY)*zoom, the source row
						// for a view row; when turned, view rows map to source columns and view
						// columns count source rows down from turnedStartV, so with zoom 2,
						// offsetY 0 and maxWidth 100, column 0 reads source row 198 and column 99
						// reads row 0.
						float startV = offsetY - shiftY * zoom;
						float turnedStartU = offsetX - shiftY * zoom;
						float startU = offsetX - shiftX * zoom;
						float turnedStartV = offsetY + (maxWidth - 1) * zoom;
						row = shiftY;
						while (row < firstTileEndRow && !isChanged()
								&& !EditorApp.stateMachine.isAbortRequested()) {
							if (editor.fitToScreen)
								v = startV + row * zoom;
							else
								u = turnedStartU + row * zoom;

							// With 16 tile rows, row 8 reports 50.
							EditorApp.loadStage = (byte) (((row - shiftY) * 100) / (firstTileEndRow - shiftY));

							for (col = shiftX; col < firstTileEndCol && !isChanged()
									&& !EditorApp.stateMachine.isAbortRequested(); col++) {

								if (editor.fitToScreen)
									u = startU + col * zoom;
								else
									v = turnedStartV - col * zoom;

								// Yields once per sampled position, since this method takes no
								// lock and can run long.
								Thread.yield();

								storePixel(col, row, u, v, 0, 0);
								storePixel(col + step2, row, u, v, step2d, 0);
								storePixel(col + step2e, row, u, v, step2ed, 0);
								storePixel(col + step3e, row, u, v, step3ed, 0);
								storePixel(col + step4e, row, u, v, step4ed, 0);
								storePixel(col + step5e, row, u, v, step5ed, 0);
								storePixel(col + step6e, row, u, v, step6ed, 0);

								storePixel(col, row + step1, u, v, 0, step1d);
								storePixel(col + step2, row + step1, u, v,
										step2d, step1d);
								storePixel(col + step2e, row + step1, u, v,
										step2ed, step1d);
								storePixel(col + step3e, row + step1, u, v,
										step3ed, step1d);
								storePixel(col + step4e, row + step1, u, v,
										step4ed, step1d);
								storePixel(col + step5e, row + step1, u, v,
										step5ed, step1d);
								storePixel(col + step6e, row + step1, u, v,
										step6ed, step1d);

								storePixel(col, row + step1e, u, v, 0, step1ed);
								storePixel(col + step2, row + step1e, u, v,
										step2d, step1ed);
								storePixel(col + step2e, row + step1e, u, v,
										step2ed, step1ed);
								storePixel(col + step3e, row + step1e, u, v,
										step3ed, step1ed);
								storePixel(col + step4e, row + step1e, u, v,
										step4ed, step1ed);
								storePixel(col + step5e, row + step1e, u, v,
										step5ed, step1ed);
								storePixel(col + step6e, row + step1e, u, v,
										step6ed, step1ed);

								storePixel(col, row + step3, u, v, 0, step3d);
								storePixel(col + step2, row + step3, u, v,
										step2d, step3d);
								storePixel(col + step2e, row + step3, u, v,
										step2ed, step3d);
								storePixel(col + step3e, row + step3, u, v,
										step3ed, step3d);
								storePixel(col + step4e, row + step3, u, v,
										step4ed, step3d);
								storePixel(col + step5e, row + step3, u, v,
										step5ed, step3d);
								storePixel(col + step6e, row + step3, u, v,
										step6ed, step3d);

								storePixel(col, row + step4, u, v, 0, step4d);
								storePixel(col + step2, row + step4, u, v,
										step2d, step4d);
								storePixel(col + step2e, row + step4, u, v,
										step2ed, step4d);
								storePixel(col + step3e, row + step4, u, v,
										step3ed, step4d);
								storePixel(col + step4e, row + step4, u, v,
										step4ed, step4d);
								storePixel(col + step5e, row + step4, u, v,
										step5ed, step4d);
								storePixel(col + step6e, row + step4, u, v,
										step6ed, step4d);

								storePixel(col, row + step5, u, v, 0, step5d);
								storePixel(col + step2, row + step5, u, v,
										step2d, step5d);
								storePixel(col + step2e, row + step5, u, v,
										step2ed, step5d);
								storePixel(col + step3e, row + step5, u, v,
										step3ed, step5d);
								storePixel(col + step4e, row + step5, u, v,
										step4ed, step5d);
								storePixel(col + step5e, row + step5, u, v,
										step5ed, step5d);
								storePixel(col + step6e, row + step5, u, v,
										step6ed, step5d);

								storePixel(col, row + step6, u, v, 0, step6d);
								storePixel(col + step2, row + step6, u, v,
										step2d, step6d);
								storePixel(col + step2e, row + step6, u, v,
										step2ed, step6d);
								storePixel(col + step3e, row + step6, u, v,
										step3ed, step6d);
								storePixel(col + step4e, row + step6, u, v,
										step4ed, step6d);
								storePixel(col + step5e, row + step6, u, v,
										step5ed, step6d);
								storePixel(col + step6e, row + step6, u, v,
										step6ed, step6d);
								// The eighth tile column and the eighth tile row are drawn only
								// where they start inside the bounds, because the enlarged tile
								// size can push them past the edge.
								if (col + step7e < maxWidth) {
									storePixel(col + step7e, row, u, v, step7ed,
											0);
									storePixel(col + step7e, row + step1, u, v,
											step7ed, step1d);
									storePixel(col + step7e, row + step1e, u, v,
											step7ed, step1ed);
									storePixel(col + step7e, row + step3, u, v,
											step7ed, step3d);
									storePixel(col + step7e, row + step4, u, v,
											step7ed, step4d);
									storePixel(col + step7e, row + step5, u, v,
											step7ed, step5d);
									storePixel(col + step7e, row + step6, u, v,
											step7ed, step6d);
								}
								if (row + step7 < maxHeight) {
									storePixel(col, row + step7, u, v, 0,
											step7d);
									storePixel(col + step2, row + step7, u, v,
											step2d, step7d);
									storePixel(col + step2e, row + step7, u, v,
											step2ed, step7d);
									storePixel(col + step3e, row + step7, u, v,
											step3ed, step7d);
									storePixel(col + step4e, row + step7, u, v,
											step4ed, step7d);
									storePixel(col + step5e, row + step7, u, v,
											step5ed, step7d);
									storePixel(col + step6e, row + step7, u, v,
											step6ed, step7d);
									if (col + step7e < maxWidth)
										storePixel(col + step7e, row + step7, u,
												v, step7ed, step7d);
								}

							}
							row++;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		finally {
			enabled = true;
		}
	}

	// Copies the source pixel for a preview position; outside the image it is white
	void storePixel(int x, int y, float u, float v, float wx, float wy) {
		// A failing read or write is swallowed, leaving that view pixel at its cleared color.
		try {
			int pixel;
			int sx = 0, sy = 0;
			// When turned, a column displacement wx moves the source row up and a row displacement
			// wy moves the source column right, matching the reversed mapping set up in drawTiles.
			if (editor.fitToScreen) {
				// The short cast truncates toward zero, so 3.7 reads pixel 3 and -0.5 reads pixel
				// 0.
				sy = (short) (v + wy);
				sx = (short) (u + wx);
			} else {
				sy = (short) (v - wx);
				sx = (short) (u + wy);
			}

			if (sx >= 0 && sy >= 0 && sx < width && sy < height)
				pixel = buffer.getPixel(sx, sy);
			else
				pixel = -1;
			viewBuffer.setPixel(x, y, pixel);
		} catch (Exception e) {
		}
	}
}
