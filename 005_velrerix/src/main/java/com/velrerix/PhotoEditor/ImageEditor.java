/*
 * Holds the working bitmap `buffer` together with its size, pan offsets, zoom and display mode,
 * and runs the editing operations on it: loading and fitting a photo, colour adjustments, a 3x3
 * convolution, solarize, colorize, invert, grayscale, flips, rotation and rescaling. `save()`
 * copies `buffer` into the shared `EditorApp.bitmap`, and most filters (the convolution, solarize,
 * colorize, invert, grayscale, `rotateCopy` and `rescale`) read from that copy and write into
 * `buffer`, so `save()` must run first. `adjustColors` and the flips read and write `buffer`
 * itself. Each pixel loop reports progress through `EditorApp.loadStage`, polls
 * `EditorApp.stateMachine.isAbortRequested()`, and resets the stage to 0 when it finishes. The
 * mutating methods are `synchronized` on the editor.
 */
package com.velrerix.PhotoEditor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses are told apart with `instanceof`: `EditorCanvas` gets a different flag when the
 * buffer is built, and `PreviewRenderer` takes the block-copy path in `loadImage`.
 */
class ImageEditor {
  /*
   * Editor that contains image, offsets, dimensions and zoom factor
   */

  protected Bitmap buffer;
  /**
   * `width` and `height` track the current buffer size, and every pixel loop stops at them.
   * `savedWidth` and `savedHeight` record the size at `save()` so that `restore()` can copy back
   * the same area.
   */
  public short offsetX, offsetY, width, height, savedWidth, savedHeight;
  /**
   * Target size for `rescale()`. `resizeBuffer` sets it to the new size, while `setBaseSize`
   * changes only this target.
   */
  short baseWidth, baseHeight;

  /**
   * Set true after the `PreviewRenderer` block-copy load and false after the full `scaleImage`
   * load.
   */
  public boolean fitted;
  /**
   * Ratio of image width to displayed width, set by `setMode`. For example, 1.339 means the image
   * is shown at about three quarters of its size.
   */
  public float zoom;
  // Display mode: 0 fits the screen, 1 shows real size, 2 shows half size
  byte mode;
  /**
   * Raised by `markChanged` and cleared only by `takeChanged`, so each change is reported once.
   */
  public boolean changed = false;
  short shiftX = 0, shiftY = 0;
  short maxWidth, maxHeight;
  /**
   * `canApply` needs this set and no unconsumed change.
   */
  boolean enabled = true;
  /**
   * True only between a successful `save()` and the next `restore()` or `reset()`, which makes a
   * second `restore()` do nothing.
   */
  boolean saved;
  boolean isDone;
  private EditorApp owner;
  /**
   * The first index is the horizontal offset (`kernel[i+1][j+1]`, where `i` runs along x), so
   * `t1`..`t3` weight the left column from top to bottom.
   */
  int[][] kernel = new int[3][3];

  public ImageEditor(EditorApp app) {
    super();
    try {
      // Get editor mode
      if (app.getViewModeIndex() == 0)
        this.mode = 0;
      else
        this.mode = 1;
      maxWidth = EditorApp.screenWidth;
      maxHeight = EditorApp.screenHeight;
      // Initialize internal image
      if (this instanceof EditorCanvas) {
        buffer = new Bitmap(321, 321, false);
      } else {
        buffer = new Bitmap(321, 321, true);
      }
      // `reset` runs before `owner` is assigned, which works because it touches only flags and
      // offsets.
      reset();
    } catch (Exception e) {
      // Any failure while building the buffer is rethrown unchecked with only its message, so the
      // cause's type is lost.
      throw new RuntimeException(e.getMessage());
    }
    this.owner = app;
  }

  /**
   * Leaves the buffer's contents and size as they are. It only forgets the saved copy, clears
   * `fitted` and zeroes the pan offsets.
   */
  public void reset() {
    saved = false;
    fitted = false;
    offsetX = 0;
    offsetY = 0;
  }

  /**
   * Resizes the shared bitmap to the current size and copies the buffer into it. An exception is
   * swallowed before `saved` is set, so a failed save leaves `saved` false and `restore()` then
   * does nothing.
   */
  synchronized void save() {
    try {
      savedWidth = width;
      savedHeight = height;
      EditorApp.bitmap.resize(width, height);
      EditorApp.bitmap.getGraphics().copyFrom(buffer, width, height);
      saved = true;
    } catch (Exception e) {

    }
  }

  synchronized void restore() {
    try {
      if (saved) {
        // Goes through `resizeBuffer`, so `width`, `height` and the base size all return to the
        // saved values.
        resizeBuffer(savedWidth, savedHeight);
        if (owner.whiteBackground) {
          buffer.resetClip();
          buffer.clear(0xffffff);
        }
        // When `owner.whiteBackground` is set, the copy lands on a buffer just filled with
        // 0xffffff rather than on its previous contents.
        buffer.getGraphics().copyFrom(EditorApp.bitmap, savedWidth, savedHeight);
        saved = false;
      }
    } catch (Exception e) {

    }
  }

  /**
   * Mode 0 fits the image on screen, mode 1 shows it at 1:1 and mode 2 at half size. Mode 2 does
   * not update the owner's view-mode index, while modes 0 and 1 do. Other values change nothing.
   */
  public synchronized void setMode(byte mode) {
    switch (mode) {
      case 0: {
        short w = width;
        short h = height;
        // An image that already fits keeps `zoom` 1 in mode 0 rather than being enlarged.
        if (w > EditorApp.screenWidth || h > EditorApp.screenHeight) {
          // We need to apply zoom
          if (!owner.fitToScreen) {
            // Without `fitToScreen` the sides are swapped, so the image is measured as if turned a
            // quarter. `zoom` then divides by `h`, which now holds the fitted length of the
            // original width.
            short tmp = w;
            w = h;
            h = tmp;
          }
          owner.aspectRatio = (float) w / (float) h;
          // Height is capped first with the aspect kept, then width. The last two checks catch a
          // side left one pixel too large by the float-to-short casts.
          if (h > EditorApp.screenHeight - 1) {
            h = (short) (EditorApp.screenHeight - 1);
            w = (short) (h * owner.aspectRatio);
          }
          if (w > EditorApp.screenWidth - 1) {
            w = (short) (EditorApp.screenWidth - 1);
            h = (short) ((w) / owner.aspectRatio);
          }
          if (w > EditorApp.screenWidth - 1)
            w = (short) (EditorApp.screenWidth - 1);
          if (h > EditorApp.screenHeight - 1)
            h = (short) (EditorApp.screenHeight - 1);
          // With a 240x320 screen and a 320x200 image in fit mode: aspect is 1.6, `w` is capped to
          // 239 and `h` becomes 149, so `zoom` = 320/239 ≈ 1.339. Without `fitToScreen`, `w`=200
          // and `h`=320, `h` is capped to 319 and `zoom` = 320/319.
          zoom = (float) (width) / (owner.fitToScreen ? (float) w : (float) h);
        } else
          zoom = 1f;
        this.mode = 0;
        owner.setViewModeIndex((byte) 0);
      }
        break;
      case 1:
        zoom = 1f;
        this.mode = 1;
        owner.setViewModeIndex((byte) 1);
        break;
      case 2:
        this.mode = 2;
        zoom = 0.5f;
        break;
    }
  }

  public synchronized void setZoom(float f) {
    this.zoom = f;
  }

  public float getZoom() {
    return this.zoom;
  }

  public byte getMode() {
    return mode;
  }

  public boolean canApply() {
    return enabled && !isChanged();
  }

  synchronized void markChanged() {
    changed = true;
  }

  /**
   * Test-and-clear under the lock, so when two threads race only one of them sees a given change.
   * `isChanged` reads the flag without clearing it.
   */
  public synchronized boolean takeChanged() {
    if (changed) {
      changed = false;
      return true;
    } else {
      return false;
    }
  }

  public boolean isChanged() {
    return changed;
  }

  int clampMix(float a, float b, float c, float d) {
    // Weighted sum truncated and clamped to a channel range: 0.5·200 + 0.5·100 = 150, and 2·200 +
    // 0 gives 255.
    int h = (int) (a * b + c * d);
    if (h < 0)
      h = 0;
    if (h > 255)
      h = 255;
    return h;
  }

  public synchronized boolean resizeBuffer(short w, short h) {
    // The fields are updated only when the bitmap reports a successful resize. On failure `width`,
    // `height` and the base size keep their old values.
    if (buffer.resize(w, h)) {
      width = w;
      baseWidth = w;
      height = h;
      baseHeight = h;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns false on any exception and runs the collector either way. With `loadAtViewSize` set,
   * the file is decoded straight at view size. Otherwise `computeFitSize` first replaces
   * `owner.photoWidth`/`photoHeight` with the fitted size and the file is decoded at that size.
   */
  public boolean loadImage(String fileName, int viewW, int viewH) {
    boolean res = true;
    Image scaled = null;
    try {
      Image srcImg = null;
      if (this.owner.loadAtViewSize) {
        // Image is loaded at view size
        srcImg = owner.fileBrowser.loadImage(fileName, viewW, viewH);
      } else {
        computeFitSize(owner.photoWidth, owner.photoHeight, viewW, viewH);
        srcImg = owner.fileBrowser.loadImage(fileName, owner.photoWidth, owner.photoHeight);
        owner.rescalePending = false;
      }
      buffer.clear(-1);
      // `PreviewRenderer` copies block by block into the buffer. Any other editor builds a full
      // resampled `Image` and then draws it in one call.
      if (this instanceof PreviewRenderer) {
        if (owner.loadAtViewSize) {
          loadScaled(srcImg, viewW, viewH);
        } else {
          loadScaled(srcImg, owner.photoWidth, owner.photoHeight);
        }
        fitted = true;
      } else {
        // On this path the target size is always `owner.photoWidth`/`photoHeight`, even with
        // `loadAtViewSize` set, where those fields are not recomputed.
        scaled = scaleImage(srcImg, owner.photoWidth, owner.photoHeight);
        fitted = false;
        resizeBuffer((short) scaled.getWidth(), (short) scaled.getHeight());
        // Cleared again because the resize just above changed the buffer's size.
        buffer.clear(-1);
        buffer.getGraphics().loadImage(scaled);
      }
    } catch (Exception x) {
      System.out.println(new StringBuffer().append("Exception").append(x).toString());
      res = false;
    }
    // Dropping the last reference before `System.gc()` lets the resampled image be collected now.
    scaled = null;
    // Call garbage collector immediately
    System.gc();
    return res;
  }

  int addClamped(int c, short inc) {
    int h = c;
    // For example, 250 + 20 gives 255 and 10 − 30 gives 0.
    h = c + inc;
    if (h < 0)
      h = 0;
    if (h > 255)
      h = 255;
    return h;
  }

  // Apply contrast to color component
  int applyContrast(int c, float m) {
    int h = c;
    int mid = 127;
    // Stretches the channel around 127: with m = 1.331, 200 becomes (73·1.331) + 127 ≈ 224, and
    // values below 127 are pushed down the same way.
    h = (int) ((h - mid) * m + mid);
    if (h < 0)
      h = 0;
    if (h > 255)
      h = 255;
    return h;
  }

  // Apply saturation to color component
  int applySaturation(int c, int aver, short sat) {
    int h = c;
    float f = sat / 100f;
    // Pushes the channel away from the pixel's mean by `sat` percent: with sat 50, c 200 and aver
    // 150 the result is 225. Sat −100 lands exactly on the mean, giving gray.
    h = (int) ((h + f * (h - aver)));
    if (h < 0)
      h = 0;
    if (h > 255)
      h = 255;
    return h;
  }

  /**
   * Works in place on `buffer`. It returns false without touching any pixel when every setting is
   * zero, and true otherwise, even if aborted. Fully transparent pixels are skipped. The steps run
   * in a fixed order (colour shift, brightness, contrast, saturation), and each step clamps before
   * the next.
   */
  public synchronized boolean adjustColors(int startX, int startY, int w, int h,
      short brightness, short contrast, short r, short g, short b,
      short saturation, int interval) {
    if (r == 0 && g == 0 && b == 0 && brightness == 0 && contrast == 0
        && saturation == 0) {
      // There are really no changes.
      return false;
    }
    // Colour shifts are percentages of 127, so r = 50 gives 63. Contrast −50 gives a factor of
    // 0.5.
    float m = (contrast + 100) / 100f;
    short rDiff = (short) (r * 127 / 100);
    short gDiff = (short) (g * 127 / 100);
    short bDiff = (short) (b * 127 / 100);
    // Only raising contrast is cubed, so +20 gives 1.2³ ≈ 1.728 while lowering stays linear.
    if (contrast >= 0)
      m = m * m * m;

    // Progress starts at 100 − interval and climbs by interval·dy/h. With interval 40 and h 200,
    // row 100 reports 80. When h is 0 the loop never runs, so there is no division by zero.
    EditorApp.loadStage = (byte) (100 - interval);
    for (int dy = 0; dy < h && startY + dy < height; dy++) {
      // An abort breaks the inner loop, and this check then ends the outer loop. Rows already done
      // stay modified.
      if (EditorApp.stateMachine.isAbortRequested())
        break;
      EditorApp.loadStage = (byte) ((100 - interval) + (interval * dy / h));
      for (int dx = 0; dx < w && startX + dx < width; dx++) {
        if (EditorApp.stateMachine.isAbortRequested())
          break;
        int sy = startY + dy;
        int sx = startX + dx;
        int pxColor = buffer.getPixel(sx, sy);
        int a = (pxColor >> 24) & 0xff;
        if (a > 0) {
          int red = (pxColor >> 16) & 0xff;
          int blue = (pxColor) & 0xff;
          int green = (pxColor >> 8) & 0xff;
          // Apply color shift first
          if (r != 0)
            red = addClamped(red, rDiff);
          if (g != 0)
            green = addClamped(green, gDiff);
          if (b != 0)
            blue = addClamped(blue, bDiff);
          // Then adjust color increment
          if (brightness != 0) {
            red = addClamped(red, (short) (brightness));
            blue = addClamped(blue, (short) (brightness));
            green = addClamped(green, (short) (brightness));
          }
          // Then adjust contrast
          if (contrast != 0) {
            red = applyContrast(red, m);
            blue = applyContrast(blue, m);
            green = applyContrast(green, m);
          }
          if (saturation != 0) {
            int avg = (red + green + blue) / 3;
            red = applySaturation(red, avg, saturation);
            green = applySaturation(green, avg, saturation);
            blue = applySaturation(blue, avg, saturation);
          }
          int newColor = (a << 24) | (red << 16) | (green << 8) | blue;
          buffer.setPixel(sx, sy, newColor);
        }
      }
    }
    EditorApp.loadStage = 0;
    return true;
  }

  // Perform image convolution with selected area and 3x3 kernel
  public synchronized void applyKernel(int startX, int startY, int w, int h,
      int t1, int t2, int t3, int s1, int s2, int s3, int u1, int u2, int u3,
      int iterations, int k, int interval) {
    kernel[0][0] = t1;
    kernel[0][1] = t2;
    kernel[0][2] = t3;
    kernel[1][0] = s1;
    kernel[1][1] = s2;
    kernel[1][2] = s3;
    kernel[2][0] = u1;
    kernel[2][1] = u2;
    kernel[2][2] = u3;
    EditorApp.loadStage = (byte) (100 - interval);
    for (int dy = 0; dy < h && startY + dy < height; dy++) {
      if (EditorApp.stateMachine.isAbortRequested())
        break;
      EditorApp.loadStage = (byte) ((100 - interval) + (interval * dy / h));
      for (int dx = 0; dx < w && startX + dx < width; dx++) {
        if (EditorApp.stateMachine.isAbortRequested())
          break;
        int sy = startY + dy;
        int sx = startX + dx;
        // The neighbour sum is later divided by `iterations`, which must be nonzero, and then
        // offset by `k`. All-ones weights with 9 and 0 give a 3x3 mean.
        int red = 0, green = 0, blue = 0;
        int color;
        for (int j = -1; j < 2; j++) {
          for (int i = -1; i < 2; i++) {
            // Neighbours outside the image are left out of the sum, yet the divisor stays the
            // same, so border pixels get a smaller total.
            if (sy + j >= 0 && sy + j < height && sx + i >= 0
                && sx + i < width) {
              // Samples come from the saved copy, so each output uses unfiltered neighbours even
              // though `buffer` is being overwritten.
              color = EditorApp.bitmap.getPixel(sx + i, sy
                  + j);
              red += ((color >> 16) & 0xff)
                  * kernel[i + 1][j + 1];
              green += ((color >> 8) & 0xff)
                  * kernel[i + 1][j + 1];
              blue += ((color) & 0xff)
                  * kernel[i + 1][j + 1];
            }
          }
        }
        // Divide channel sum
        red /= iterations;
        red += k;
        green /= iterations;
        green += k;
        blue /= iterations;
        blue += k;
        // Check boundary
        if (red < 0)
          red = 0;
        else if (red > 255)
          red = 255;
        if (green < 0)
          green = 0;
        else if (green > 255)
          green = 255;
        if (blue < 0)
          blue = 0;
        else if (blue > 255)
          blue = 255;
        // Alpha comes from the saved pixel. Unlike the other filters, this one also rewrites
        // transparent pixels.
        int a = (EditorApp.bitmap.getPixel(sx, sy) >> 24) & 0xff;
        int newColor = (a << 24) | (red << 16) | (green << 8) | blue;
        buffer.setPixel(sx, sy, newColor);
      }
    }
    EditorApp.loadStage = 0;
  }

  // Perform color-solarizing of selected area
  public synchronized void solarize(int startX, int startY, int w, int h,
      int interval) {
    EditorApp.loadStage = (byte) (100 - interval);
    for (int dy = 0; dy < h && startY + dy < height; dy++) {
      if (EditorApp.stateMachine.isAbortRequested())
        break;
      EditorApp.loadStage = (byte) ((100 - interval) + (interval * dy / h));
      for (int dx = 0; dx < w && startX + dx < width; dx++) {
        if (EditorApp.stateMachine.isAbortRequested())
          break;
        int sy = startY + dy;
        int sx = startX + dx;
        int red, green, blue;
        int pxColor = EditorApp.bitmap.getPixel(sx, sy);
        int a = (pxColor >> 24) & 0xff;
        if (a > 0) {
          red = (pxColor >> 16) & 0xff;
          blue = (pxColor) & 0xff;
          green = (pxColor >> 8) & 0xff;
          // Channels of 127 and above are mirrored, so 200 becomes 55 while 126 stays 126.
          red = (red < 127) ? red : 255 - red;
          blue = (blue < 127) ? blue : 255 - blue;
          green = (green < 127) ? green : 255 - green;
          int newColor = (a << 24) | (red << 16) | (green << 8) | blue;
          buffer.setPixel(sx, sy, newColor);
        }
      }
    }
    EditorApp.loadStage = 0;
  }

  // Perform image colorize function.
  public synchronized void colorize(int startX, int startY,
      int w, int h, int interval) {
    // Color colorizer
    int t = 100;
    int red, green, blue;
    EditorApp.loadStage = (byte) (100 - interval);
    for (int dy = 0; dy < h && startY + dy < height; dy++) {
      if (EditorApp.stateMachine.isAbortRequested())
        break;
      EditorApp.loadStage = (byte) ((100 - interval) + (interval * dy / h));
      for (int dx = 0; dx < w && startX + dx < width; dx++) {
        if (EditorApp.stateMachine.isAbortRequested())
          break;
        int sy = startY + dy;
        int sx = startX + dx;
        int pxColor = EditorApp.bitmap.getPixel(sx, sy);
        int a = (pxColor >> 24) & 0xff;
        if (a > 0) {
          red = (pxColor >> 16) & 0xff;
          blue = (pxColor) & 0xff;
          green = (pxColor >> 8) & 0xff;
          // The gray mean is tinted: a mean of 180 gives (255, 191, 160), and a mean of 10 gives
          // (110, 21, 0).
          int m = (red + green + blue) / 3;
          red = green = blue = m;
          red += t;
          green += 11;
          blue -= 20;
          if (red > 255)
            red = 255;
          if (red < 0)
            red = 0;
          if (green > 255)
            green = 255;
          if (green < 0)
            green = 0;
          if (blue > 255)
            blue = 255;
          if (blue < 0)
            blue = 0;
          int newColor = (a << 24) | (red << 16) | (green << 8) | blue;
          buffer.setPixel(sx, sy, newColor);
        }
      }
    }
    EditorApp.loadStage = 0;
  }

  // Perform color inversion of selected area
  public synchronized void invert(int startX, int startY, int w,
      int h, int interval) {
    EditorApp.loadStage = (byte) (100 - interval);
    for (int dy = 0; dy < h && startY + dy < height; dy++) {
      if (EditorApp.stateMachine.isAbortRequested())
        break;
      EditorApp.loadStage = (byte) ((100 - interval) + (interval * dy / h));
      for (int dx = 0; dx < w && startX + dx < width; dx++) {
        if (EditorApp.stateMachine.isAbortRequested())
          break;
        int sy = startY + dy;
        int sx = startX + dx;
        int pxColor = EditorApp.bitmap.getPixel(sx, sy);
        int a = (pxColor >> 24) & 0xff;
        if (a > 0) {
          // Each channel becomes 255 minus itself, so (255, 0, 40) becomes (0, 255, 215). Alpha is
          // kept.
          int red = 255 - ((pxColor >> 16) & 0xff);
          int blue = 255 - ((pxColor) & 0xff);
          int green = 255 - ((pxColor >> 8) & 0xff);
          int newColor = (a << 24) | (red << 16) | (green << 8) | blue;
          buffer.setPixel(sx, sy, newColor);
        }
      }
    }
    EditorApp.loadStage = 0;
  }

  // Perform color grayscaling of selected area
  public synchronized void grayscale(int startX, int startY,
      int w, int h, int interval) {
    EditorApp.loadStage = (byte) (100 - interval);
    for (int dy = 0; dy < h && startY + dy < height; dy++) {
      if (EditorApp.stateMachine.isAbortRequested())
        break;
      EditorApp.loadStage = (byte) ((100 - interval) + (interval * dy / h));
      for (int dx = 0; dx < w && startX + dx < width; dx++) {
        if (EditorApp.stateMachine.isAbortRequested())
          break;
        int sy = startY + dy;
        int sx = startX + dx;
        int pxColor = EditorApp.bitmap.getPixel(sx, sy);
        int a = (pxColor >> 24) & 0xff;
        if (a > 0) {
          int red = (pxColor >> 16) & 0xff;
          int blue = (pxColor) & 0xff;
          int green = (pxColor >> 8) & 0xff;
          // Unweighted mean of the three channels, so pure red (255, 0, 0) becomes gray 85.
          int m = (red + green + blue) / 3;
          red = blue = green = m & 0xff;
          int newColor = (a << 24) | (red << 16) | (green << 8) | blue;
          buffer.setPixel(sx, sy, newColor);
        }
      }
    }
    EditorApp.loadStage = 0;
  }

  // Flip preview image horizontally
  public synchronized void flipHorizontal(int startX,
      int startY, int w, int h, int interval) {
    // Swaps column pairs in place in `buffer` from the outside in. With an odd `w` the middle
    // column is never touched, and `w` below 2 does nothing.
    int halfWidth = w / 2;
    EditorApp.loadStage = (byte) (100 - interval);
    int iStep = 0;
    for (int i = 0; i < halfWidth; i++) {
      if (EditorApp.stateMachine.isAbortRequested())
        break;
      EditorApp.loadStage = (byte) ((100 - interval) + (iStep * interval / halfWidth));
      iStep++;
      int x0 = startX + i;
      int x1 = startX + w - 1 - i;
      for (int j = 0; j < h; j++) {
        if (EditorApp.stateMachine.isAbortRequested())
          break;
        int y = startY + j;
        int col1 = buffer.getPixel(x0, y);
        int col2 = buffer.getPixel(x1, y);
        buffer.setPixel(x0, y, col2);
        buffer.setPixel(x1, y, col1);
      }
    }
    EditorApp.loadStage = 0;
  }

  // Flip preview image vertically
  public synchronized void flipVertical(int startX, int startY,
      int w, int h, int interval) {
    // Same as the horizontal flip but swaps row pairs. With an odd `h` the middle row stays put.
    int halfHeight = h / 2;
    int iStep = 0;
    EditorApp.loadStage = (byte) (100 - interval);
    for (int i = 0; i < halfHeight; i++) {
      if (EditorApp.stateMachine.isAbortRequested())
        break;
      EditorApp.loadStage = (byte) ((100 - interval) + (iStep * interval / halfHeight));
      iStep++;
      for (int j = 0; j < w; j++) {
        if (EditorApp.stateMachine.isAbortRequested())
          break;
        int x = startX + j;
        int y0 = startY + i;
        int y1 = startY + h - 1 - i;
        int col1 = buffer.getPixel(x, y0);
        int col2 = buffer.getPixel(x, y1);
        buffer.setPixel(x, y0, col2);
        buffer.setPixel(x, y1, col1);
      }
    }
    EditorApp.loadStage = 0;
  }

  // Make temporary rotated copy for preview
  public synchronized void rotateCopy(int interval, int clipW, int clipH,
      int clipX, int clipY) {
    // Only runs when `clipW` is below the buffer's 321-pixel allocation. It reads from the saved
    // copy and writes the turned clip anchored at `clipX`, `clipY`, passing each pixel through
    // `owner.normalizeAlpha`. Exceptions are swallowed, so a failure partway leaves part of the
    // clip written.
    try {
      if (clipW < 321) {
        EditorApp.loadStage = (byte) (100 - interval);
        if (owner.rotateCounterClockwise) {
          // Rotate counter-clockwise
          for (int j = 0; j < clipH; j++) {
            if (EditorApp.stateMachine.isAbortRequested())
              break;
            EditorApp.loadStage = (byte) ((100 - interval) + (interval
                * j / clipH));
            for (int i = 0; i < clipW; i++) {
              if (EditorApp.stateMachine.isAbortRequested())
                break;
              int pixel = owner.normalizeAlpha(
                  EditorApp.bitmap.getPixel(i + clipX, j + clipY));
              // Counter-clockwise: with `clipW` 3, source (0,0) goes to (clipX, clipY+2) and
              // source (2,0) to (clipX, clipY).
              buffer.setPixel(clipX + j, clipY + clipW
                  - 1 - i, pixel);
            }
          }
        } else if (owner.rotateClockwise) {
          // Rotate clockwise
          for (int j = 0; j < clipH; j++) {
            if (EditorApp.stateMachine.isAbortRequested())
              break;
            EditorApp.loadStage = (byte) ((100 - interval) + (interval
                * j / clipH));
            for (int i = 0; i < clipW; i++) {
              if (EditorApp.stateMachine.isAbortRequested())
                break;
              int pixel = owner.normalizeAlpha(
                  EditorApp.bitmap.getPixel(i + clipX, j + clipY));
              // Clockwise: with `clipH` 2, source (0,0) goes to (clipX+1, clipY), and row 1 fills
              // column clipX.
              buffer.setPixel(clipX + clipH - 1 - j, clipY
                  + i, pixel);
            }
          }
        } else {
          // Rotate 180
          EditorApp.loadStage = (byte) (100 - interval);
          for (int j = 0; j < clipH; j++) {
            if (EditorApp.stateMachine.isAbortRequested())
              break;
            EditorApp.loadStage = (byte) ((100 - interval) + (interval
                * j / clipH));
            for (int i = 0; i < clipW; i++) {
              if (EditorApp.stateMachine.isAbortRequested())
                break;
              int pixel = owner.normalizeAlpha(
                  EditorApp.bitmap.getPixel(i + clipX, j + clipY));
              // Half turn: source (i,j) goes to the mirrored position in both axes within the same
              // clip.
              buffer.setPixel(clipX + clipW - 1 - i, clipY
                  + clipH - 1 - j, pixel);
            }
          }
        }
        EditorApp.loadStage = 0;
      }
    } catch (Exception e) {

    }
  }

  // Apply rescaling with nearest-neighbour sampling
  public synchronized void rescale(int interval) {
    // Resizes the buffer to the base size and then, only if the size changed, fills it from the
    // saved copy, which must still hold the old image. Target column i reads source column
    // i·(old−1)/(new−1), truncated. From 100 to 50 wide, i=1 reads 2 and i=49 reads 99. At a new
    // size of 1, 0/0f is NaN and casts to 0.
    short oldWidth = width, oldHeight = height;
    resizeBuffer(baseWidth, baseHeight);
    if (oldHeight != baseHeight || oldWidth != baseWidth) {
      EditorApp.loadStage = (byte) (100 - interval);
      for (int j = 0; j < height
          && !EditorApp.stateMachine.isAbortRequested(); j++) {
        EditorApp.loadStage = (byte) ((100 - interval) + (interval * j / height));
        for (int i = 0; i < width
            && !EditorApp.stateMachine.isAbortRequested(); i++) {
          float x0 = (float) (i * (oldWidth - 1)) / (float) (width - 1);
          float y0 = (float) (j * (oldHeight - 1)) / (float) (height - 1);
          int pixel = EditorApp.bitmap.getPixel((int) x0, (int) y0);
          buffer.setPixel(i, j, pixel);
        }
      }
      EditorApp.loadStage = 0;
    }
  }

  public Image scaleImage(Image srcImg, int dstWidth, int dstHeight) {
    System.out.println("Scaling starts");
    int srcWidth = srcImg.getWidth();
    int srcHeight = srcImg.getHeight();
    Image tmp = Image.createImage(dstWidth, srcHeight);
    Graphics g = tmp.getGraphics();
    // Steps through the source in 16.16 fixed point. The source side must stay below 32768 for `<<
    // 16` not to overflow.
    int ratio = (srcWidth << 16) / dstWidth;
    // Starting at half a step samples centres: for 400 to 200, ratio is 2·65536, so x=0 takes
    // column 1 and x=1 takes column 3.
    int pos = ratio / 2;
    // Horizontal Re-sample
    for (int x = 0; x < dstWidth; x++) {
      if (EditorApp.stateMachine.isAbortRequested())
        break;
      g.setClip(x, 0, 1, srcHeight);
      // The clip allows one destination column, and the image is shifted so the chosen source
      // column lands in it. 20 is TOP|LEFT.
      g.drawImage(srcImg, x - (pos >> 16), 0, 20);
      pos += ratio;
    }
    Image dst = Image.createImage(dstWidth, dstHeight);
    g = dst.getGraphics();
    ratio = (srcHeight << 16) / dstHeight;
    pos = ratio / 2;
    // Vertical re-sample
    for (int y = 0; y < dstHeight; y++) {
      // An abort leaves the remaining rows blank, but the partial image is still returned.
      if (EditorApp.stateMachine.isAbortRequested())
        break;
      g.setClip(0, y, dstWidth, 1);
      g.drawImage(tmp, 0, y - (pos >> 16), 20);
      pos += ratio;
    }
    System.out.println("Scaling ends");
    return dst;
  }

  /**
   * Resizes the buffer to the target and then fills it in chunks of at most 80x80 destination
   * pixels. Each chunk fetches only its matching source block into `EditorApp.pixelBuffer` and
   * samples it by nearest neighbour into `EditorApp.pixelBufferAlt`. Returns false if anything
   * throws.
   */
  public boolean loadScaled(Image srcImg, int dstWidth, int dstHeight) {
    int srcWidth = 0;
    int srcHeight = 0;
    boolean res = true;
    try {
      srcWidth = srcImg.getWidth();
      srcHeight = srcImg.getHeight();
      resizeBuffer((short) dstWidth, (short) dstHeight);
      float horRatio = (float) (width) / (float) srcWidth;
      float verRatio = (float) (height) / (float) srcHeight;
      // Scaling the chunk by the ratio keeps each source block at most 81 pixels per side. From
      // 640 to 320, a chunk is 40 wide and reads 81 source columns.
      int chunkWidth = (int) (80 * horRatio);
      int chunkHeight = (int) (80 * verRatio);
      if (chunkWidth > 80) {
        chunkWidth = 80;
      }
      if (chunkHeight > 80) {
        chunkHeight = 80;
      }
      int action = 255;
      for (int y = 0; y < height; y += chunkHeight) {
        EditorApp.loadStage = (byte) (y * 100 / height);
        for (int x = 0; x < width; x += chunkWidth) {
          int px = (int) (x / horRatio);
          int py = (int) (y / verRatio);
          int hx = (int) (chunkWidth / horRatio) + 1;
          int hy = (int) (chunkHeight / verRatio) + 1;
          // Trims the last block: with x = 280 the block starts at source 560, and 81 columns
          // would pass 640, so `hx` becomes 80.
          if (px + hx > srcWidth) {
            // avoid Array index out of bounds
            hx = srcWidth - px;
          }
          if (py + hy > srcHeight) {
            // avoid Array index out of bounds
            hy = srcHeight - py;
          }
          // Get minimal block
          srcImg.getRGB(EditorApp.pixelBuffer, 0, hx, px, py, hx,
              hy);
          // Copy with scaling and clipping
          int hmax = chunkWidth;
          int vmax = chunkHeight;
          if (x + chunkWidth > width) {
            hmax = width - x;
          }
          if (y + chunkHeight > height) {
            vmax = height - y;
          }
          // Bottom clipping
          for (int j = 0; j < vmax; j++) {
            // Right clipping
            for (int i = 0; i < hmax; i++) {
              // Nearest filter
              px = (int) ((float) (i * srcWidth) / (float) width);
              py = (int) ((float) (j * srcHeight) / (float) height);
              // `px` and `py` are offsets within the fetched block, and its rows are `hx` wide
              // because `getRGB` was called with scan length `hx`.
              int pixel = EditorApp.pixelBuffer[py * hx + px];
              EditorApp.pixelBufferAlt[j * hmax + i] = pixel;
            }
          }
          // `hmax` and `vmax` trim the chunk at the right and bottom edges of the buffer.
          buffer.getGraphics().blendPixels(EditorApp.pixelBufferAlt, hmax, vmax, 0, 0, hmax,
              vmax, x, y, 0, false, -1);
        }
      }
    } catch (Exception e) {
      res = false;
    }
    return res;
  }

  /**
   * Sets only the target for the next `rescale()`. The buffer and `width`/`height` are left
   * unchanged.
   */
  public void setBaseSize(short w, short h) {
    baseWidth = w;
    baseHeight = h;
  }

  /**
   * Reads the source size from its arguments, fits it to the width first, then to the height if
   * needed, and writes the truncated result into `owner.photoWidth`/`photoHeight`. 4000x3000 on
   * 240x320 gives 240x180, and 3000x4000 on 240x200 gives 150x200.
   */
  public void computeFitSize(int sourceWidth, int sourceHeight, int canvasW, int canvasH) {
    float ratio = (float) (sourceWidth) / sourceHeight;
    float newWidth = canvasW;
    float newHeight = newWidth / ratio;
    if (newHeight > canvasH) {
      newHeight = canvasH;
      newWidth = ratio * newHeight;
    }
    owner.photoWidth = (int) newWidth;
    owner.photoHeight = (int) newHeight;
  }
}
