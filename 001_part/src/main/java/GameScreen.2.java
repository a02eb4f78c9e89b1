import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] bitmap;
    public static int bufferLength;

    public static final byte[] PNG_TRNS_TAG = "tRNS".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();

    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageData = new byte[15967];
    public static boolean dirty;
    public static int bitCount;
    public static int cursorY;
    public static byte[] backupBuffer = new byte[15967];
    public static Image[] tileImages = new Image[65];
    /** Per-group flags; a set group is handled by drawSpriteGroup. */
    public static boolean[] keyHeld;
    public static Player[] players;

    public static boolean initialized = false;

    /** Fonts selected by style index, see fontForStyle. */
    public static Font boldSmallFont = Font.getFont(64, 1, 8);
    public static Font plainFont = Font.getFont(64, 0, 0);
    public static Font boldLargeFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    /** Color of the shadow and outline drawn by drawText. */
    public static int fontColor;

    public static int cachedFontStyle = -1;
    /** Frame counter value when the font was last applied. */
    public static int cachedFrame = -1;
    /** Graphics context the font was last set on, saved to skip redundant setFont calls. */
    public static Graphics screenGraphics = null;
    /** Left clip boundary in screen pixels. */
    public static int clipX = 0;
    /** Top clip boundary in screen pixels. */
    public static int clipY = 0;
    /** Clip rectangle width in screen pixels. */
    public static int screenWidth = 176;
    /** Clip rectangle height in screen pixels. */
    public static int screenHeight = 220;

    /** Frames counted since the last timing reset. */
    public static int cameraX;

    /** Smoothed elapsed time in milliseconds. */
    public static int animTick;
    /** Time accumulated while bossDefeated is set and scrollBlocked is not. */
    public static int blinkTimer;
    /** Smoothed time advance of the last frame. */
    public static int frameDelta;
    /** Toggles every 300 ms, for blinking. */
    public static boolean paused;

    /** Time of the last blink toggle. */
    public static int blinkStartTime;

    public static boolean scrollBlocked;

    /** Raw elapsed time at the last frame. */
    public static int mainMenuStage;

    /** Smoothed time before the last frame. */
    public static int lastKeyState;

    /** Number of valid entries in frameTimes, capped at 4. */
    public static int hudValue;
    /** Average frame duration over recent frames in milliseconds. */
    public static int averageDelta;
    /** System time when the timing was started. */
    public static int health;

    /** Counts the drawn loading messages, animating their dots. */
    public static int currentScore;

    /** Recent frame timestamps in milliseconds, oldest first. */
    public static int[] frameTimes = new int[4];

    /** Options stored in the "ropt" record. */
    public static byte[] levelData;
    /** First 9 bytes of the "i" resource. */
    public static byte[] headerBytes;
    /** Table of 16-bit entries read from the "i" resource. */
    public static short[] dataTable;
    /** Resource offsets read from the "i" resource. */
    public static int[] dataOffsets;

    /** True once initialize has started. */
    public static boolean initialized2;
    public static boolean introShown;

    public static boolean isRunning;

    /** The currently open resource stream. */
    public static DataInputStream dataInput;

    /** Strings loaded from the "l" resource, by group. */
    public static String[] labels;
    public static int[] columnLimits;

    public static boolean[] keyHeld2;

    /** Whether each queued key event is a press. */
    public static boolean[] keyQueued;

    /** Input queue index — number of pending key events. */
    public static int frameCounter;
    /** Set when a key event arrives. */
    public static boolean inputLocked;

    public static Graphics graphics;

    /** Set by requestRepaint; paint() draws only while it is set. */
    public static boolean finished;
    /** True once paint() has drawn the requested frame. */
    public static boolean bufferReady;
    public static boolean bossDefeated;
    /** While set, drawState draws the loading message or progress instead of the screen. */
    public static boolean showMenu;

    /** The canvas' visibility, which is true when it's hidden. */
    public static boolean hidden;

    public static boolean frameReady;
    public static boolean hasFocus;
    public static MainMidlet midlet;

    /** The canvas instance, also used for locating its class for resources. */
    public static GameScreen instance;

    /** The last time a key was pressed. */
    public static int lastKeyTime;
    /** Notified on each key press. */
    public static Object lock;

    public static boolean keyRight;
    public static boolean keyFire;
    public static int ammo;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxY2;
    /** While set, key presses go to handleTextInput and drawState draws drawNameEntry. */
    public static boolean awaitingInput;

    public static int comboCount2;
    public static int comboCount3;

    /**
     * Calls stopPlayer on each entry of a group, if the group's flag is set.
     * @param group group index
     */
    private static void drawSpriteGroup(int group) {
        if (!keyHeld[group]) {
            return;
        }

        short start = dataTable[102 + group];
        short count   = dataTable[100 + group];
        for (int i = start; i < start + count; i++) {
            stopPlayer(i);
        }
    }

    /**
     * Runs drawSpriteGroup for groups 0 and 1, once initialized.
     */
    private static void drawLayers() {
        if (!initialized) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            drawSpriteGroup(i);
        }
    }

    /**
     * Computes horizontal alignment offset from anchor flags for a width.
     * @param j anchor flags (bit 0=HCENTER, bit 3=RIGHT)
     * @param k width
     * @return offset for the anchor
     */
    private static int alignOffsetX(int j, int k) {
        return
            (j & 1) != 0 ? (k >> 1) :   // HCENTER
            (j & 8) != 0 ?   k       :   // RIGHT
            0;
    }

    /**
     * Computes vertical alignment offset from anchor flags for a height.
     * @param j anchor flags (bit 1=VCENTER, bit 5=BOTTOM)
     * @param l height
     * @return offset for the anchor
     */
    private static int alignOffsetY(int j, int l) {
        return
            (j & 2 ) != 0 ? (l >> 1) :  // VCENTER
            (j & 32) != 0 ?  l        :  // BOTTOM
            0;
    }

    /**
     * Draws text in the current color. Bit 0x200 of the flags adds a
     * shadow and bit 0x400 a 1px outline, both drawn in fontColor.
     *
     * @param flags  font style in the low 7 bits, bit 9 = drop shadow, bit 10 = 1px border
     * @param s      the text to draw
     * @param x      anchor x
     * @param y      anchor y
     * @param anchor Graphics anchor flags
     */
    private static void drawText(int flags, String s, int x, int y, int anchor) {
        setFontStyle(graphics, flags & 0x7F);
        int color = graphics.getColor();
        graphics.setColor(fontColor);

        // Shadow one pixel down-left
        if ((flags & 0x200) != 0) {
            graphics.drawString(s, x - 1, y + 1, anchor);
        }

        // 4-direction outline
        if ((flags & 0x400) != 0) {
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x, y - 1, anchor);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y + 1, anchor);
        }

        // Main text in the original color
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Returns the pixel width of a string for the given font style.
     * @param key  font style
     * @param text string to measure
     * @return pixel width
     */
    private static int measureText(int key, String text) {
        return fontForStyle(key).stringWidth(text);
    }

    /**
     * Returns the Font object for the given font style.
     * @param key  font style, only the low 7 bits are used
     * @return Font object, or null for unknown style
     */
    private static Font fontForStyle(int key) {
        switch (key & 0x7F) {
            case 0:  return boldSmallFont;
            case 1:  return plainFont;
            case 2:  return boldLargeFont;
            case 16: return smallFont;
            default: return null;
        }
    }

    /**
     * Sets the font on the given Graphics, unless the same style was
     * already set on the same Graphics in the same frame.
     * @param g    target Graphics context
     * @param key  font style, only the low 7 bits are used
     */
    private static void setFontStyle(Graphics g, int key) {
        key &= 0x7F;
        if (screenGraphics != g || cachedFrame  != cameraX || cachedFontStyle != key) { // different canvas, frame or style
            screenGraphics    = g;
            cachedFrame  = cameraX;
            cachedFontStyle = key;
            g.setFont(fontForStyle(key));
        }
    }

    /**
     * Returns the line height in pixels for the given font style.
     * @param key  font style, only the low 7 bits are used
     * @return line height in pixels, or -1 for unknown style
     */
    private static int fontHeight(int key) {
        switch (key & 0x7F) {
            case 0:  return boldSmallFont.getHeight();
            case 1:  return plainFont.getHeight();
            case 2:  return boldLargeFont.getHeight();
            case 16: return smallFont.getHeight();
            default: return -1;
        }
    }

    /**
     * Stores a clip region rectangle and applies it.
     *
     * @param l left edge in screen pixels
     * @param j top edge in screen pixels
     * @param w clip width
     * @param h clip height
     */
    private static void setClipRect(int l, int j, int w, int h) {
        clipX      = l;      // clipX     = left edge
        clipY      = j;        // clipY     = top edge
        screenWidth     = w;    // screenWidth     = clip width
        screenHeight    = h;    // screenHeight    = clip height
        applyClip();
    }

    /** Applies the stored clip rect to the current Graphics. */
    private static void applyClip() {
        graphics.setClip(clipX, clipY, screenWidth, screenHeight);
    }

    /**
     * Rasterizes a horizontal line. Handles unordered coordinates by
     * swapping x1/x2 if needed.
     *
     * @param x1 left endpoint x
     * @param y  y coordinate
     * @param x2 right endpoint x
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) { int t = x1; x1 = x2; x2 = t; }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Rasterizes a vertical line. Handles unordered coordinates by
     * swapping y1/y2 if needed.
     *
     * @param x  x coordinate
     * @param y1 top endpoint y
     * @param y2 bottom endpoint y
     */
    private static void drawVLine(int x, int y1, int y2) {
        if (y2 < y1) { int t = y1; y1 = y2; y2 = t; }
        graphics.fillRect(x, y1, 1, y2 - y1);
    }

    /**
     * Fills a triangle using scanline rendering with 24.8 fixed point.
     *
     * <p>Sorts the vertices by y and skips triangles entirely above or
     * below the screen.
     *
     * @param x1 vertex 1 x
     * @param y1 vertex 1 y
     * @param x2 vertex 2 x
     * @param y2 vertex 2 y
     * @param x3 vertex 3 x
     * @param y3 vertex 3 y
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Sort by y: 1 → 2 → 3
        if (y2 < y1) { int t=y1;y1=y2;y2=t; t=x1;x1=x2;x2=t; }
        if (y3 < y2) { int t=y2;y2=y3;y3=t; t=x2;x2=x3;x3=t; }
        if (y2 < y1) { int t=y1;y1=y2;y2=t; t=x1;x1=x2;x2=t; }

        // Cull: entirely off-screen
        if (y3 < 0 || y1 > 220) return;

        // Fixed-point edge slopes: 1→2, 1→3, 2→3
        int k  = y2 - y1, l1 = y3 - y1, i1 = y3 - y2;
        int ls = 0, rs = 0, dl = 0;
        if (k  != 0) ls = ((x2 - x1) << 8) / k;
        if (l1 != 0) rs = ((x3 - x1) << 8) / l1;
        if (i1 != 0) dl = ((x3 - x2) << 8) / i1;

        int lx = 0;
        int rx = 0;

        // Scan upper half (vertex 1 → 2)
        for (int y = y1; y < y2; y++) {
            drawHLine(x1 + (lx >> 8), y, x1 + (rx >> 8));
            lx += ls;
            rx += rs;
        }

        // Scan lower half (vertex 2 → 3)
        lx = 0;
        for (int y = y2; y < y3; y++) {
            drawHLine(x2 + (lx >> 8), y, x1 + (rx >> 8));
            lx += dl; rx += rs;
        }
    }
    /**
     * Rasterizes the outline of a triangle using three line draws.
     *
     * @param x1 vertex 1 x
     * @param y1 vertex 1 y
     * @param x2 vertex 2 x
     * @param y2 vertex 2 y
     * @param x3 vertex 3 x
     * @param y3 vertex 3 y
     */
    private static void drawTriangleOutline(int x1,int y1,int x2,int y2,int x3,int y3) {
        graphics.drawLine(x1,y1,x2,y2);
        graphics.drawLine(x2,y2,x3,y3);
        graphics.drawLine(x3,y3,x1,y1);
    }

    /**
     * Restarts the frame timing from the current system time.
     */
    private static void resetTimer2() {
        health = (int)System.currentTimeMillis();
        animTick = 0;
        mainMenuStage = 0;
        lastKeyState = 0;
        resetFrameTiming();
    }

    /**
     * Resets the per-frame timing state: frame counter, frame history,
     * accumulated time and blink state.
     */
    private static void resetFrameTiming() {
        cameraX = 0;
        hudValue = 0;
        frameDelta = 0;
        blinkTimer = 0;
        scrollBlocked = false;
        animTick = (int)System.currentTimeMillis() - health;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        paused = true;
        blinkStartTime = 0;
    }

    /**
     * Maintains the frame timing state: advances the frame counter,
     * computes the smoothed time advance of this frame and keeps track
     * of the blink state.
     */
    private static void updateFrameTiming() {
        cameraX++;
        lastKeyState = animTick;

        // Raw elapsed time since the timing started
        mainMenuStage = (int)System.currentTimeMillis() - health;

        int delta = mainMenuStage - lastKeyState;

        // Shift the timestamps left (discard oldest)
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = mainMenuStage;

        // Track how many valid frames we have (max 4)
        if (hudValue < 4) {
            hudValue++;
        }

        // Average frame duration over the filled history
        averageDelta = (mainMenuStage - frameTimes[4 - hudValue]) / hudValue;

        // Advance by the average, then move a quarter of the way to the raw time
        frameDelta = animTick;
        animTick += averageDelta;
        animTick += (mainMenuStage - animTick) >> 2;
        frameDelta = animTick - frameDelta;

        // Clamp spikes: raw delta more than a second away
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }

        // Clamp negative advance to zero
        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (bossDefeated && !scrollBlocked) {
            blinkTimer += frameDelta;
        }

        // Blink state toggles every 300 ms
        if (animTick - blinkStartTime > 300) {
            paused = !paused;
            blinkStartTime = animTick;
        }
    }

    /**
     * Reads options from the {@code "ropt"} record.
     * Stores the options in {@link #levelData}.
     */
    private static void loadOptions() {
        levelData = readRecord("ropt");
        if (levelData == null || levelData.length != 5) {// No options found
            // Default options
            levelData = new byte[5];
            for (int i = 0; i < 5; i++) {
                levelData[i] = 0;
            }
            levelData[0] = 1;
            levelData[2] = -1;
        }
    }

    /**
     * Writes {@link #levelData} to the {@code "ropt"} record.
     */
    private static void saveOptions() {
        writeRecord("ropt", levelData);
    }

    /**
     * Loads the "i" resource: its header bytes, the {@link #dataTable}
     * table and the {@link #dataOffsets} offset table.
     */
    private static void loadData() {
        try {
            // Open the binary resource file
            openResource("i", 0L);
            // Reads the beginning segment
            headerBytes = new byte[9];
            readFully(0, 9, headerBytes);

            // Amount of data table entries
            int dataTableEntries = 291;
            dataTable = new short[dataTableEntries];
            for (int i = 0; i < dataTableEntries; i++) {
                dataTable[i] = dataInput.readShort();
            }

            // Amount of offset entries
            int dataOffsetEntries = 230;
            dataOffsets = new int[dataOffsetEntries];
            for (int i = 0; i < dataOffsetEntries; i++) {
                dataOffsets[i] = dataInput.readInt();
            }
            // Close the data file
            closeDataStream();
        } catch(IOException exception) {
        }
    }

    /**
     * Top-level rendering dispatcher called from {@link #paint}.
     *
     * <ol>
     *   <li>showMenu → the loading message once if isRunning is set,
     *       else drawProgressBar().</li>
     *   <li>awaitingInput → drawNameEntry().</li>
     *   <li>bossDefeated → render().</li>
     *   <li>else → paintScreen().</li>
     * </ol>
     */
    private static void drawState() {
        if (showMenu) {
            if (isRunning) {
                // Message with one to three animated dots
                String text = 
                        labels[29];
                for (int i = 0; i < 1 + currentScore % 3; i++) {
                    text += '.';
                }
                currentScore++;



                int w = measureText(0x200,
                        labels[29] + "...");
                w = w + (w >> 2);
                int h = boldSmallFont.getHeight();
                int y = 110 - ((h >> 1)) - h;

                graphics.setColor(0x000000);
                graphics.fillRect(88 - ((w >> 1)) - 1,
                        y + 2, w, h << 1); // drop shadow
                graphics.setColor(0xdd0000);
                graphics.fillRect(88 - ((w >> 1)),
                        y    , w, h << 1); // main
                graphics.setColor(0xffcc00);
                graphics.drawRect(88 - ((w >> 1)),
                        y    , w, h << 1); // outline
                // Text placed so that the full three-dot text is centered
                graphics.setColor(0xffcc00);
                drawText(0x200, text,
                        88 - (measureText(0x200,
                                labels[29] + "...") >> 1),
                        110,
                        Graphics.BOTTOM | Graphics.LEFT);

                isRunning = false;
                return;
            }
            drawProgressBar();
            return;
        }
        if (awaitingInput) {
            drawNameEntry();
            return;
        }
        if (bossDefeated) {
            render();
            return;
        }

        paintScreen();
    }

    /**
     * Once initialized, advances the frame timing, runs updateIdleTimer()
     * and sets hasFocus.
     */
    private static void tick(int hour, int hasFrameTime) {
        if (!initialized2) return;

        updateFrameTiming();

        updateIdleTimer();
        hasFocus = true;
    }

    /**
     * Requests the loading message to be drawn and waits for the paint.
     */
    private static void showMessageAndWait() {
        isRunning = true;
        waitForPaint();
    }

    /**
     * Called when the canvas is hidden.
     */
    public final void hideNotify() {
        // Press the key from dataTable[4] while keyRight is set and keyFire is not
        if (keyRight && !keyFire) {
            instance.keyPressed(dataTable[4] - 15);
        }
        hasFocus = true;

        drawLayers();
        if (bossDefeated) {
            resetAndResume();
        }

        hidden = true;
    }

    /**
     * Called when the canvas is shown again.
     */
    public final void showNotify() {
        // Drop pending key events
        clearKeys();
        hasFocus = true;
        frameReady = true;
        if (keyRight && !keyFire) {
            instance.keyPressed(dataTable[4] - 15);
        }
        hidden = false;
    }

    /**
     * Reads record 1 of the named record store.
     *
     * @param id   record store name (e.g. "ropt")
     * @return     the record's bytes, or null if not found
     */
    private static  byte[] readRecord(String id) {
        RecordStore rs  = null;
        byte[]      data = null;
        try {
            rs   = RecordStore.openRecordStore(id, false);
            data = rs.getRecord(1); // Only one record is ever used (id 1)
        } catch (Exception e) {
            // Found nothing
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Writes the data as the single record of the named record store,
     * creating the store if needed.
     *
     * @param name   record store name (e.g. "ropt")
     * @param bytes  data to store
     * @return       true on success, false on failure
     */
    private static boolean writeRecord(String name, byte[] bytes) {
        RecordStore rs = null;
        boolean ok = true;
        try {
            // Create the record store if it does not already exist.
            rs = RecordStore.openRecordStore(name, true);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(bytes, 0, bytes.length);
            byte[] outBytes = out.toByteArray();

            // Add the first record, or overwrite record 1
            if (rs.getNumRecords() == 0) {
                rs.addRecord(outBytes, 0, outBytes.length);
            } else {
                rs.setRecord(1, outBytes, 0, outBytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Delete the entire store.
     * @param name  record store name
     */
    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** Closes the currently open data file stream. */
    private static void closeDataStream() {
        if (dataInput != null) {
            try {
                dataInput.close();
            } catch (Exception _ex) {
            }
            dataInput = null;
        }
    }

    /**
     * Opens the named resource and skips forward by {@code offset} bytes
     * from the beginning.
     *
     * @param id     resource name, e.g. "i", "l" or "b" with a number
     * @param offset number of bytes to skip from the file start
     */
    private static void openResource(String id, long offset) {
        try {
            tick(4, (int) offset);
            closeDataStream();
            // Get the file inside the JAR
            DataInputStream in = new DataInputStream(((Object) instance).getClass().getResourceAsStream("/" + id));
            // Skip past the discarded data
            for (long remaining = offset; remaining > 0L; remaining -= in.skip(remaining)) {
            }
            // Data is now ready to be read
            dataInput = in;
        } catch(Exception exception) {
        }
    }

    /**
     * Reads exactly {@code running} bytes from the open data stream into a buffer.
     *
     * @param off starting offset in buffer
     * @param running bytes left to read
     * @param buffer     destination buffer
     */
    private static void readFully(int off, int running, byte[] buffer) throws IOException {
        // While not all data has been read
        while (running > 0) {
            // Read whatever bytes available, as many as "running"
            int read = dataInput.read(buffer, off, running);

            // Advance the buffer offset, calculate the remainder
            off += read;
            running -= read;
        }
    }

    /** Skips {@code n} bytes in the open data stream. */
    private static void skipFully(long n) throws IOException {
        // While not all data has been skipped
        while (n > 0L) {
            n -= dataInput.skip(n);
        }
    }


    /**
     * Reads ints from resource "b" + {@code i} into an int array.
     *
     * @param i      resource number
     * @param offset     offset in bytes from start of file
     * @param size   region size in bytes
     * @param buffer reusable buffer, allocated if null or too small
     * @return       the populated array, or the buffer as it is on I/O error
     */
    private static int[] readIntArray(int i, int offset, int size, int buffer[]

) {
        if (buffer == null || buffer.length < (size >> 2)) {
            buffer = new int[size >> 2];
        }
        try {
            // Open the file at the given offset.
            openResource("b" + i, offset);

            for (int j = 0; j < size >> 2; j++) {
                buffer[j] = dataInput.readInt();
            }

            // Close the data file
            closeDataStream();
        } catch (IOException _ex) {
        }
        return buffer;
    }

    /**
     * Loads the strings of a group from the "l" resource into
     * {@link #labels}, unless the group is already loaded.
     *
     * @param id       group index
     */
    private static void loadStrings(int id) {
            // Return early if the group's first string is already loaded
            if (labels[dataTable[31 + id]] != null) {
                return;
            }
        try {
            // Offset chosen by group and levelData[2]
            openResource("l", dataOffsets[id + levelData[2] * 4]);

            // Read UTF strings, one by one
            for (int i = dataTable[31 + id]; i < dataTable[31 + id + 1]; i++) {
                labels[i] = dataInput.readUTF();
            }
            closeDataStream();
        } catch (Exception _ex) {
        }
    }



    /**
     * Replaces the first occurrence of {@code "%k"} in {@code s} with
     * {@code value}.
     *
     * @param s      source string with a {@code %k} placeholder
     * @param value  replacement string
     * @param k      placeholder number (1-based)
     * @return       new string with substitution applied
     */
    private static String replacePlaceholder(String s, String value, int k) {
        int idx = s.indexOf("%" + k);
        if (idx == -1) {
            return s; // No placeholder found. Return the source string
        }
        // The part before the placeholder, the replacement, then the part
        // after the two placeholder characters
        return s.substring(0, idx) + value
                + s.substring(idx + 2, s.length());
    }

    /**
     * Applies successive placeholder substitutions from {@code values},
     * replacing {@code "%1"}, {@code "%2"}, up to {@code "%N"} for the
     * array length N.
     *
     * @param s       string containing one or more {@code "%N"} tokens
     * @param values     values to substitute, indexed 0-based (first = {@code "%1"})
     * @return      fully substituted string
     */
    private static String replacePlaceholders(String s,
            String values[]
) {
        for (int i = 0; i < values.length; i++) {
            s = replacePlaceholder(s, values[i], i + 1);
        }
        return s;
    }


    /**
     * Empties the key event queue and releases all keys.
     */
    private static void clearKeys() {
        frameCounter = 0;
        for (int i = 0; i < 75; i++) {
            keyHeld2[i] = false;
        }
    }

    /**
     * Queues a key press and wakes threads waiting on {@link #lock}.
     *
     * <p>Key codes are stored offset by 15; codes outside the 75 slots
     * are ignored, as are presses of keys already held. A full queue is
     * cleared first.
     */
    public final void keyPressed(int keyCodeRaw) {
        lastKeyTime = (int)System.currentTimeMillis();

        synchronized (lock) {
            lock.notifyAll();
        }

        int hi = 0;
        if (keyCodeRaw + 15  >= 75)  {
            hi = 1;
        }
        int i = 0;
        if (keyCodeRaw < -15)  {
            i = 1;
        }

        if ((hi | i) != 0) {
            return;
        }

        inputLocked = true;
        if (frameCounter >= 19) {
            clearKeys();
        }

        keyCodeRaw = keyCodeRaw + 15;

        if (isKeyHeld(keyCodeRaw)) {
            return;
        }

        columnLimits[frameCounter] = keyCodeRaw;
        keyQueued[frameCounter] = true;
        frameCounter++;
    }

    /**
     * Queues a key release, with the same offset and range check as
     * {@link #keyPressed}.
     */
    public final void keyReleased(int i) {
        int j = 0;
        if ((i + 15) >= 75)  {
            j = 1;
        }

        int k = 0;
        if (i < -15)  {
            k = 1;
        }

        if ((j | k) != 0) {
            return;
        }

        inputLocked = true;
        if (frameCounter >= 19) {
            clearKeys();
        }

        i = i + 15;

        columnLimits[frameCounter] = i;
        keyQueued[frameCounter] = false;
        frameCounter++;
    }


    /**
     * Handles the queued key events: updates the held-key table and
     * dispatches by the current mode.
     *
     * <ul>
     *   <li>On press: handleTextInput while {@link #awaitingInput} is set,
     *       handleKey while {@link #bossDefeated} is not set, else handleInput.
     *   <li>On release of a held key: releaseInput while
     *       {@link #bossDefeated} is set.
     * </ul>
     */
    private static void processKeys() {
        for (int i = 0; i < frameCounter; i++) { // Flush the input event queue
            int j = columnLimits[i];
            if (keyQueued[i]) {
                keyHeld2[j] = true;
                if (awaitingInput) {
                    handleTextInput(j);
                } else if (!bossDefeated) {
                    handleKey(j);
                } else {
                    handleInput(j);
                }
            } else if (keyHeld2[j]) {
                keyHeld2[j] = false;
                if (bossDefeated) {
                    releaseInput(j);
                }
            }
        }
        frameCounter = 0; // Input queue cleared
    }


    /**
     * Checks whether a key is currently held.
     *
     * <p>Codes below 0x10000 are single keys. Otherwise the high 16 bits
     * give a count and the low 16 bits the start of a key list in
     * {@link #dataTable}; any held key in the list counts.
     *
     * @param code key code to check
     * @return true if the key is being held
     */
    private static boolean isKeyHeld(int code) {
        if (code < 0x10000)
            return keyHeld2[code];

        for (int i = 0; i < code >> 16; i++) {
            if (keyHeld2[dataTable[(code & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests whether a key matches a key code, encoded as in
     * {@link #isKeyHeld}.
     *
     * @param key     the key to test
     * @param code    single key, or count and list start in {@link #dataTable}
     * @return true if the key matches
     */
    private static boolean containsIndex(int key, int code) {
        if (code < 0x10000) {
            return key == code;
        }

        // Search the key list in the data table
        for (int i = 0; i < code >> 16; i++) {
            if (dataTable[(code & 0xFFFF) + i] == key) {
                return true;
            }
        }
        return false;
    }




    /**
     * Maps a key code (offset by 15) to a digit 0-9.
     * @param i key code
     * @return digit 0-9, or -1 if invalid
     */
    private static int keyToDigit(int i) {
        i = i - 63;
        if (i < 0 || i > 9) {
            return -1;
        }
        return i;
    }

    /**
     * Clears bufferReady, allows paint() to draw, then repaints and
     * waits for the repaint to be serviced.
     */
    private void requestRepaint() {
        bufferReady = false;
        finished = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the current state via drawState() when a repaint was requested
     * with requestRepaint(), then sets bufferReady.
     */
    public final void paint(Graphics g) {
        cachedFontStyle = -1; // invalidate cached font on the new Graphics context
        if (!finished) {
            return;
        }
        finished = false;
        graphics = g;

        drawState();

        bufferReady = true;
    }

    /**
     * Sets showMenu, requests a repaint and busy-waits until paint()
     * has set bufferReady, then clears showMenu again.
     * Returns at once if a paint is still pending.
     */
    private static void waitForPaint() {
        if (!bufferReady) {
            return;
        }

        frameReady = false;

        showMenu = true;

        instance.requestRepaint();

        // Wait for paint() to finish, setting bufferReady
        do {
            try {
                Thread.yield();
            } catch (Exception _ex) {
            }

        } while (!bufferReady);

        showMenu = false;

        hasFocus = true;
    }

    /**
     * Passes the URL to the MIDlet's platformRequest and quits the game
     * if the MIDlet has to exit first.
     *
     * @param id URL to open
     * @return true unless the request threw
     */
    private static boolean openPlatformLink(String id) {
        try {
            if (midlet.platformRequest(id)) {
                quitGame();
            }
            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * One-time initialization: loads string group 1, sprite sheet 0,
     * resets the state and loads the images.
     */
    private static void initialize() {
        if (initialized2) {
            return; // already initialized
        }

        loadStrings(1);
        initialized2 = true;

        loadSpriteSheet(0);

        introShown = true;
        resetState();
        loadImages();
    }

}
