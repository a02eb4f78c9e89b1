import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class GameScreen
extends GameCanvas
implements Runnable {
    public static int[] bitmap;
    public static int flags;
    public static int bufferLength;
    public static int chunkSize;
    public static final byte[] chunkTypeIhdr;
    public static final byte[] chunkTypePlte;
    public static final byte[] PNG_TRNS_TAG;
    public static final byte[] IEND_CHUNK;
    public static final byte[] chunkTypeIdat;
    public static short[][] palettes;
    public static boolean palettesLoaded;
    public static byte[] readBuffer;
    public static byte[] imageData;
    public static int bitPos;
    public static boolean dirty;
    public static int bitCount;
    public static int cursorY;
    public static byte[] backupBuffer;
    public static int baseOffset;
    public static Image[] tileImages;
    public static int[] frameKinds;
    public static int dataOffset;
    public static boolean[] keyHeld;
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static boolean initialized;
    public static Font boldSmallFont;
    public static Font plainFont;
    public static Font boldLargeFont;
    public static Font smallFont;
    public static int fontColor;
    public static int cachedFontStyle;
    public static int cachedFrame;
    public static Graphics screenGraphics;
    public static int clipX;
    public static int clipY;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX;
    public static int animTick;
    public static int blinkTimer;
    public static int frameDelta;
    public static boolean paused;
    public static int blinkStartTime;
    public static boolean scrollBlocked;
    public static int mainMenuStage;
    public static int lastKeyState;
    public static int hudValue;
    public static int averageDelta;
    public static int health;
    public static int[] frameTimes;
    public static byte[] levelData;
    public static byte[] headerBytes;
    public static short[] dataTable;
    public static int[] dataOffsets;
    public static boolean initialized2;
    public static boolean introShown;
    public static boolean isRunning;
    public static int currentScore;
    public static DataInputStream dataInput;
    public static String[] labels;
    public static int[] columnLimits;
    public static boolean[] keyHeld2;
    public static boolean[] keyQueued;
    public static int frameCounter;
    public static boolean inputLocked;
    public static Graphics graphics;
    public static boolean finished;
    public static boolean bufferReady;
    public static ByteArrayOutputStream recordBytesOut;
    public static DataOutputStream saveWriter;
    public static ByteArrayInputStream inputStream;
    public static DataInputStream loadReader;
    public static boolean gameOver2;
    public static boolean bossDefeated;
    public static boolean showMenu;
    public static boolean hidden;
    public static boolean frameReady;
    public static boolean hasFocus;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastKeyTime;
    public static Object lock;
    public static boolean idleFlag;
    public static boolean keyDown;
    public static boolean exitRequested3;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean actionDone;
    public static boolean keySelect;
    public static int lastItemId;
    public static String currentMessage;
    public static int[] bonusCounts;
    public static int[] bonusValues;
    public static int[] inventory;
    public static int enemyCount;
    public static int coinCount;
    public static int ammo;
    public static int bombs;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int listScroll;
    public static int comboCount;
    public static int bulletCount;
    public static byte[] imageData2;
    public static int dropSpeed;
    public static int focusIndex;
    public static int[] prevRowBits;
    public static String[] labels2;
    public static int cursorX;
    public static int rowIndex;
    public static int fadeTimer;
    public static int choiceCount;
    public static int[] itemCosts;
    public static String[] helpLines;
    public static String[] lineSubtexts;
    public static byte[] lineBreaks;
    public static int highlightLevel;
    public static int cameraTarget;
    public static boolean isScrolling;
    public static int boxX2;
    public static int boxY2;
    public static int boxWidth2;
    public static int boxHeight2;
    public static int boxTop;
    public static int animFrame;
    public static int animSpeed;
    public static int activeTextIndex;
    public static int boxCount2;
    public static int boardLeft;
    public static int combo;
    public static int animFrame2;
    public static int dropCount2;
    public static String currentText;
    public static String inputText;
    public static int textIndex;
    public static String currentName;
    public static boolean awaitingInput;
    public static int blinkPhase;
    public static int comboCount2;
    public static int blinkStart;
    public static int killCount;
    public static byte[] keyLetterStart;
    public static byte[] configData;
    public static int introStartTime;
    public static int difficulty;
    public static int hitCount;
    public static boolean debugMode;
    public static Random random;
    public static short[] sineTable;
    public static int comboCount3;
    public static int bonusPoints;
    public static int holdCount;
    public static int labelX2;
    public static int bossHealth;
    public static int bossPhase;
    public static int endX;
    public static int enemyDamage;
    public static String creditsText;
    public static int lastLabelX;
    public static int lastLabelY;
    public static int lastLabelFlag;
    public static int labelX;
    public static int labelY;
    public static int labelWidth;
    public static int elevatorIndex;
    public static ItemSlot[] itemSlots;
    public static int doorCount;
    public static int keyCount;
    public static boolean hasExtraOption;
    public static int boxCount;
    public static int displayedScore;
    public static boolean bonusReady;
    public static boolean[] bonusClaimed;
    public static int bonusCount;
    public static int lastRow;
    public static int[] board;
    public static BlockCell[] blocks;
    public static boolean[] enemyAlive;
    public static int minColumn;
    public static int[] columnHeights;
    public static int flagCount;
    public static int blockCount;
    public static boolean[] flagTaken;
    public static int[] colorCounts;
    public static int checkpointIndex;
    public static Body current;
    public static Body next;
    public static boolean facingLeft;
    public static int dropTimer;
    public static int dropCount;
    public static int invulnTimer;
    public static int dashTimer;
    public static boolean isDashing;
    public static int cursorIndex;
    public static boolean flashing;
    public static int fallSpeed;
    public static int lastGroundY;
    public static int[] nextX;
    public static int[] nextY;
    public static int[] nextRotation;
    public static int platformCount;
    public static int coinsLeft;
    public static boolean blinkOn;
    public static Bullet[] bullets;
    public static int bulletIndex;
    public static boolean bonusEnabled;
    public static int drawCount;
    public static int drawIndex;
    public static int elapsedMs;
    public static int[] bulletXs;
    public static int[] bulletYs;
    public static int[] bulletVelocities;
    public static int activeCount;
    public static boolean isExploding;
    public static int curX;
    public static int curY;
    public static int explosionY;
    public static int idxB;
    public static int flashTimer;
    public static boolean done;
    public static int bonusTimer;
    public static int bonusCount2;
    public static int beatPhase;
    public static int bonusFlag;
    public static int scrollY;
    public static boolean gameOver;
    public static int state;
    public static int level;
    public static int lastLevelShown;
    public static int levelNumber;
    public static int optionIndex;
    public static int initialTarget;
    public static int brightness;
    public static int bonusRate;
    public static int languageIndex;
    public static int difficulty2;
    public static int bombs2;
    public static boolean bonusActive;
    public static int achievementCount;
    public static int maxSlot;
    public static int delayTicks;
    public static boolean endlessMode;
    public static int anchorTime;
    public static boolean isNewRecord;
    public static int pauseTime;
    public static int idleStartTime;
    public static boolean autoMode;
    public static boolean exitRequested;
    public static boolean exitRequested2;
    public static boolean busy;
    public static boolean leftActive;
    public static boolean rightActive;
    public static boolean pendingFlush;
    public static boolean assetsLoaded;
    public static int boardWidth;
    public static int boardHeight;
    public static int frameCount;
    public static int blinkStart2;
    public static int[] cacheKeys;
    public static int[] cacheValues;

    static {
        chunkTypeIhdr = "IHDR".getBytes();
        chunkTypePlte = "PLTE".getBytes();
        PNG_TRNS_TAG = "tRNS".getBytes();
        IEND_CHUNK = "IEND".getBytes();
        chunkTypeIdat = "IDAT".getBytes();
        palettesLoaded = false;
        readBuffer = new byte[4096];
        imageData = new byte[15967];
        backupBuffer = new byte[15967];
        tileImages = new Image[65];
        frameKinds = new int[65];
        initialized = false;
        boldSmallFont = Font.getFont(64, 1, 8);
        plainFont = Font.getFont(64, 0, 0);
        boldLargeFont = Font.getFont(64, 1, 16);
        smallFont = Font.getFont(0, 0, 8);
        cachedFontStyle = -1;
        cachedFrame = -1;
        screenGraphics = null;
        clipX = 0;
        clipY = 0;
        screenWidth = 176;
        screenHeight = 220;
        frameTimes = new int[4];
        String[] languageCodes = new String[]{"EN", "DE", "FR", "ES", "IT"};
        String[] languageNames = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"};
        labels = new String[73];
        columnLimits = new int[20];
        keyHeld2 = new boolean[75];
        keyQueued = new boolean[20];
        frameCounter = 0;
        finished = false;
        lock = new Object();
        keyDown = false;
        bonusCounts = new int[5];
        bonusValues = new int[5];
        inventory = new int[8];
        itemCosts = new int[140];
        helpLines = new String[140];
        lineSubtexts = new String[140];
    }

    // Builds the CRC-32 lookup table used for the PNG chunk checksums.
    private static void buildCrcTable() {
        bitmap = new int[256];
        int n = 0;
        while (n < 256) {
            int value = n;
            for (int bit = 0; bit < 8; ++bit) {
                value = (value & 1) != 0 ? 0xEDB88320 ^ value >>> 1 : value >>> 1;
            }
            bitmap[n] = value;
            ++n;
        }
    }

    private static void updateCrc(byte[] data, int length) {
        if (bitmap == null) {
            GameScreen.buildCrcTable();
        }
        int index = 0;
        while (index < length) {
            flags = bitmap[(flags ^ data[index]) & 255] ^ flags >>> 8;
            ++index;
        }
    }

    private static void putIntAt(int offset, int value) {
        GameScreen.readBuffer[offset] = (byte)(value >>> 24);
        GameScreen.readBuffer[offset + 1] = (byte)(value >>> 16 & 255);
        GameScreen.readBuffer[offset + 2] = (byte)(value >>> 8 & 255);
        GameScreen.readBuffer[offset + 3] = (byte)(value & 255);
    }

    private static void appendBytes(byte[] data, int count) {
        int i = 0;
        while (i < count) {
            GameScreen.imageData[GameScreen.bufferLength++] = data[i];
            ++i;
        }
    }

    private static void appendInt(int value) {
        GameScreen.imageData[GameScreen.bufferLength++] = (byte)(value >>> 24);
        GameScreen.imageData[GameScreen.bufferLength++] = (byte)(value >>> 16);
        GameScreen.imageData[GameScreen.bufferLength++] = (byte)(value >>> 8);
        GameScreen.imageData[GameScreen.bufferLength++] = (byte)value;
    }

    private static void writeChunk(byte[] chunkType, int length) {
        flags = -1;
        GameScreen.appendInt(length);
        GameScreen.appendBytes(chunkType, 4);
        GameScreen.appendBytes(GameScreen.readBuffer, length);
        GameScreen.updateCrc(chunkType, 4);
        GameScreen.updateCrc(GameScreen.readBuffer, length);
        GameScreen.appendInt(~flags);
    }

    // Encodes the indexed pixels at offset as a PNG into imageData, using stored deflate blocks.
    private static int encodeImage(int offset) throws Exception {
        GameScreen.bufferLength = 0;
        byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        GameScreen.appendBytes(pngHeader, ((byte[])pngHeader).length);
        int width = dirty ? cursorY : bitCount;
        int height = dirty ? bitCount : cursorY;
        int palIdx = bitPos;
        GameScreen.putIntAt(0, width);
        GameScreen.putIntAt(4, height);
        GameScreen.readBuffer[8] = 8;
        GameScreen.readBuffer[9] = 3;
        GameScreen.readBuffer[10] = 0;
        GameScreen.readBuffer[11] = 0;
        GameScreen.readBuffer[12] = 0;
        GameScreen.writeChunk(chunkTypeIhdr, 13);
        int i = 1;
        while (i < palettes[palIdx].length) {
            short color = palettes[palIdx][i];
            int red = color >> 11 & 31;
            GameScreen.readBuffer[i * 3] = (byte)((red << 3) + (red >> 2));
            int green = color >> 5 & 63;
            GameScreen.readBuffer[i * 3 + 1] = (byte)((green << 2) + (green >> 4));
            int blue = color & 31;
            GameScreen.readBuffer[i * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            ++i;
        }
        GameScreen.writeChunk(chunkTypePlte, palettes[palIdx].length * 3 + 3);
        GameScreen.writeChunk(PNG_TRNS_TAG, 1);
        GameScreen.dataOffset = offset - baseOffset;
        GameScreen.readBuffer[0] = 120;
        GameScreen.readBuffer[1] = -38;
        GameScreen.writeChunk(chunkTypeIdat, 2);
        // Adler-32 sums of the uncompressed data
        int adlerA = 1;
        int adlerB = 0;
        int dataSize = (width + 1) * height;
        int total = dataSize;
        int pos = 0;
        do {
            int blockSize = total;
            if (total > 4087) {
                blockSize = 4087;
            }
            total -= blockSize;
            int i2 = 0;
            while (i2 < blockSize) {
                int value = 0;
                if (pos % (width + 1) != 0) {
                    value = GameScreen.imageData[offset];
                    ++offset;
                }
                ++pos;
                GameScreen.readBuffer[i2 + 5] = (byte)value;
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
                ++i2;
            }
            if (total == 0) {
                GameScreen.readBuffer[0] = 1;
            } else {
                GameScreen.readBuffer[0] = 0;
            }
            GameScreen.readBuffer[1] = (byte)(blockSize & 255);
            GameScreen.readBuffer[2] = (byte)(blockSize >>> 8 & 255);
            GameScreen.readBuffer[3] = (byte)((char)-1 - blockSize & 255);
            GameScreen.readBuffer[4] = (byte)((char)-1 - blockSize >>> 8 & 255);
            GameScreen.writeChunk(chunkTypeIdat, blockSize + 5);
        } while (total > 0);
        GameScreen.putIntAt(0, (adlerB << 16) + adlerA);
        GameScreen.writeChunk(chunkTypeIdat, 4);
        GameScreen.writeChunk(IEND_CHUNK, 0);
        GameScreen.chunkSize = GameScreen.bufferLength;
        return offset;
    }

    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            GameScreen.openResource("p", 0L);
            int palCount = GameScreen.dataInput.readByte();
            palCount = palCount < 0 ? 256 + palCount : palCount;
            GameScreen.palettes = new short[palCount][];
            int i = 0;
            while (i < palCount) {
                int colCount;
                colCount = GameScreen.dataInput.readByte();
                colCount = colCount < 0 ? 256 + colCount : colCount;
                GameScreen.palettes[i] = new short[colCount];
                int j = 1;
                while (j < colCount) {
                    GameScreen.palettes[i][j] = GameScreen.dataInput.readShort();
                    ++j;
                }
                ++i;
            }
            palettesLoaded = true;
        }
        catch (Exception e) {
            return;
        }
    }

    private static Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static void copyToTemp(int base, int length) {
        GameScreen.baseOffset = base;
        int i = 0;
        while (i < length) {
            GameScreen.backupBuffer[i] = GameScreen.imageData[i + base];
            ++i;
        }
    }

    private static void copyWithFlip(boolean flipX, boolean flipY) {
        int offset1 = GameScreen.dataOffset;
        int offset2 = 0;
        int counter = 0;
        GameScreen.dirty = false;
        int dst = 1;
        if (flipX) {
            dst = -1;
            offset1 += bitCount - 1;
            if (!flipY) {
                offset2 = bitCount * 2;
            }
        }
        if (flipY) {
            offset1 += bitCount * (cursorY - 1);
            if (!flipX) {
                offset2 = -bitCount * 2;
            }
        }
        int row = 0;
        while (row < cursorY) {
            int col = 0;
            while (col < bitCount) {
                GameScreen.imageData[baseOffset + offset1] = GameScreen.backupBuffer[GameScreen.dataOffset + counter];
                offset1 += dst;
                ++counter;
                ++col;
            }
            offset1 += offset2;
            ++row;
        }
    }

    private static void copyRotated(boolean flipX, boolean flipY) {
        GameScreen.dirty = true;
        GameScreen.imageData[baseOffset] = GameScreen.backupBuffer[2];
        GameScreen.imageData[baseOffset + 1] = GameScreen.backupBuffer[3];
        GameScreen.imageData[baseOffset + 2] = GameScreen.backupBuffer[0];
        GameScreen.imageData[baseOffset + 3] = GameScreen.backupBuffer[1];
        int step = cursorY;
        int rowStep = -bitCount * cursorY + 1;
        int dstOffset = baseOffset + dataOffset;
        int bufIdx = dataOffset;
        if (flipX && flipY) {
            step = -cursorY;
            rowStep = cursorY * bitCount - 1;
            dstOffset += bitCount * cursorY - 1;
        } else if (flipX) {
            rowStep = -cursorY * bitCount - 1;
            dstOffset += cursorY - 1;
        } else if (flipY) {
            rowStep = cursorY * bitCount + 1;
            step = -cursorY;
            dstOffset += cursorY * (bitCount - 1);
        }
        int row = 0;
        while (row < cursorY) {
            int col = 0;
            while (col < bitCount) {
                imageData[dstOffset] = backupBuffer[bufIdx];
                dstOffset += step;
                ++bufIdx;
                ++col;
            }
            dstOffset += rowStep;
            ++row;
        }
    }

    private static void transformFrame(int mode) throws Exception {
        int savSize = GameScreen.dataOffset;
        int i = 0;
        while (i < savSize) {
            GameScreen.imageData[i + GameScreen.baseOffset] = GameScreen.backupBuffer[i];
            ++i;
        }
        switch (mode) {
            case 4: {
                GameScreen.copyWithFlip(true, false);
                break;
            }
            case 2: {
                GameScreen.copyWithFlip(true, true);
                break;
            }
            case 5: {
                GameScreen.copyWithFlip(false, true);
                break;
            }
            case 6: {
                GameScreen.copyRotated(false, false);
                break;
            }
            case 1: {
                GameScreen.copyRotated(true, false);
                break;
            }
            case 3: {
                GameScreen.copyRotated(false, true);
                break;
            }
            case 7: {
                GameScreen.copyRotated(true, true);
            }
        }
        GameScreen.encodeImage(GameScreen.baseOffset);
    }

    private static int findFrameIndex(int frame, int trans) {
        int ind = GameScreen.dataTable[40 + frame];
        int t = trans;
        if (t == 0) {
            return ind;
        }
        while (true) {
            if ((t = GameScreen.frameKinds[ind]) == 15) {
                return ind;
            }
            ++ind;
            if (t != trans) continue;
            return ind;
        }
    }

    private static int getFrameHeight(int frame) {
        int ind = GameScreen.findFrameIndex(frame, 0);
        return tileImages[ind].getHeight();
    }

    private static int getFrameWidth(int frame) {
        int ind = GameScreen.findFrameIndex(frame, 0);
        return tileImages[ind].getWidth();
    }

    private static void loadSpriteSheet(int ss) {
        int ind = GameScreen.dataTable[36 + ss];
        GameScreen.loadPalettes();
        if (tileImages[ind] != null) {
            return;
        }
        try {
            GameScreen.openResource(new StringBuffer().append("g").append(ss).toString(), 0L);
            while (ind < GameScreen.dataTable[36 + ss + 1]) {
                GameScreen.showLoadProgress(2, ind);
                ind = GameScreen.readFrame(ind);
            }
            GameScreen.closeDataStream();
        }
        catch (Exception e) {
            return;
        }
    }

    private static int readFrame(int ind) {
        try {
            int start;
            GameScreen.bitCount = GameScreen.dataInput.readUnsignedShort();
            GameScreen.cursorY = GameScreen.dataInput.readUnsignedShort();
            GameScreen.bitPos = GameScreen.dataInput.readUnsignedByte();
            int size = GameScreen.bitPos == 255 ? GameScreen.bitCount * 4 * GameScreen.cursorY : GameScreen.bitCount * GameScreen.cursorY;
            GameScreen.readFully(start = 15967 - size - 1, size, GameScreen.imageData);
            GameScreen.dirty = false;
            GameScreen.copyToTemp(start, size);
            GameScreen.encodeImage(start);
            GameScreen.tileImages[ind] = GameScreen.createImageFromBytes(GameScreen.imageData, 0, GameScreen.chunkSize);
            byte frameFlags = GameScreen.dataInput.readByte();
            int f;
            // The low bits give how many transformed copies of this frame follow.
            if ((f = frameFlags & 15) > 0) {
                int[] trs = new int[f];
                for (int i = 0; i < f; ++i) {
                    trs[i] = GameScreen.dataInput.readByte();
                }
                for (int i = 0; i < f; ++i) {
                    GameScreen.transformFrame(trs[i]);
                    GameScreen.tileImages[ind + 1] = GameScreen.createImageFromBytes(GameScreen.imageData, 0, GameScreen.chunkSize);
                    GameScreen.frameKinds[ind] = trs[i];
                    ++ind;
                }
                GameScreen.frameKinds[ind] = 15;
            }
        }
        catch (Exception e) {
        }
        return ind + 1;
    }

    private static void drawFrame(int index, int x, int y, int anchor, int trans) {
        int h;
        int w = GameScreen.getFrameWidth(index);
        if (trans == 1 || trans == 3 || trans == 6 || trans == 7) {
            h = w;
            w = GameScreen.getFrameHeight(index);
        } else {
            h = GameScreen.getFrameHeight(index);
        }
        int x2 = x - GameScreen.alignOffsetX(anchor, w);
        int y2 = y - GameScreen.alignOffsetY(anchor, h);
        int ind = GameScreen.findFrameIndex(index, trans);
        GameScreen.graphics.drawImage(tileImages[ind], x2, y2, 0);
    }

    private static void initSounds() {
        GameScreen.keyHeld = new boolean[2];
        GameScreen.playerListener = new PlayerListener(){

            public final void playerUpdate(Player pl, String ev, Object er) {
            }
        };
        GameScreen.players = new Player[9];
        int idx = 0;
        while (idx < 2) {
            GameScreen.keyHeld[idx] = false;
            ++idx;
        }
        GameScreen.initialized = true;
    }

    private static void prepareSound(int ss) {
        if (!GameScreen.initialized) {
            GameScreen.initSounds();
        }
        if (GameScreen.keyHeld[ss]) {
            return;
        }
        short wavOrFile = GameScreen.dataTable[102 + ss];
        short wavCount = GameScreen.dataTable[100 + ss];
        int dataStart = GameScreen.dataOffsets[20 + wavOrFile];
        try {
            GameScreen.openResource("s", dataStart);
            int i = wavOrFile;
            while (i < wavOrFile + wavCount) {
                byte chunkType = GameScreen.headerBytes[i];
                int dataLen = GameScreen.dataOffsets[29 + i];
                switch (chunkType) {
                    case 1: {
                        String key = "audio/midi";
                        short idx = GameScreen.dataTable[104 + i];
                        byte[] byteData = new byte[dataLen];
                        GameScreen.readFully(0, dataLen, byteData);
                        GameScreen.players[idx] = Manager.createPlayer(new ByteArrayInputStream(byteData, 0, dataLen), key);
                        GameScreen.players[idx].prefetch();
                        GameScreen.players[idx].addPlayerListener(GameScreen.playerListener);
                        break;
                    }
                    case 11: {
                        short idx = GameScreen.dataTable[104 + i];
                        byte[] byteData = new byte[dataLen];
                        GameScreen.readFully(0, dataLen, byteData);
                        GameScreen.players[idx] = Manager.createPlayer("device://tone");
                        GameScreen.players[idx].realize();
                        GameScreen.toneControls[idx] = (ToneControl) GameScreen.players[idx].getControl("ToneControl");
                        GameScreen.toneControls[idx].setSequence(byteData);
                        break;
                    }
                    default: {
                        GameScreen.skipFully((long)dataLen);
                        break;
                    }
                }
                ++i;
            }
            GameScreen.keyHeld[ss] = true;
        }
        catch (Exception e) {
            return;
        }
    }

    private static void startPlayer(int ms, int lc) {
        try {
            if (lc != 1) {
                if (lc == 0) {
                    lc = -1;
                }
                GameScreen.players[ms].setLoopCount(lc);
            }
            GameScreen.players[ms].start();
        }
        catch (Exception e) {
            return;
        }
    }

    private static void resumePlayer(int ms) {
        try {
            GameScreen.players[ms].start();
        }
        catch (Exception e) {
            return;
        }
    }

    private static void playEffect(int ss, int lc) {
        byte chunkType = GameScreen.headerBytes[ss];
        if (GameScreen.levelData[0] == 0 || chunkType == 0) {
            return;
        }
        GameScreen.drawLayers();
        switch (chunkType) {
            case 1: {
                short idx = GameScreen.dataTable[104 + ss];
                GameScreen.startPlayer(idx, lc);
                return;
            }
            case 11: {
                short idx = GameScreen.dataTable[104 + ss];
                GameScreen.resumePlayer(idx);
                break;
            }
        }
    }

    private static void stopPlayer(int ss) {
        short ms = GameScreen.dataTable[104 + ss];
        switch (GameScreen.headerBytes[ss]) {
            case 1: {
                try {
                    GameScreen.players[ms].stop();
                }
                catch (Exception e) {}
                return;
            }
            case 11: {
                try {
                    GameScreen.players[ms].stop();
                    return;
                }
                catch (Exception e) {
                    break;
                }
            }
        }
    }
}
