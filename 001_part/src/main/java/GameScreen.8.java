import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: draws the board, side panel and timer, and sets up a new game.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixels;
    public static int baseOffset;
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static int chunkOffset;
    public static int chunkSize;
    public static byte[] resourceBytes = new byte[15967];
    public static int resourceOffset;
    public static int textOffset;
    public static int screenWidth = 176;
    public static int frameTime;
    public static int currentTime;
    public static int frameDelta;
    public static boolean paintPending;
    public static boolean inputEnabled;
    public static String[] labels;
    public static int[] tableValues;
    public static Graphics graphics;
    public static boolean hasFocus;
    public static int loadStage;
    public static byte[] levelData;
    public static int roundCount;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int pointerX;
    public static int pointerY;
    public static int dragStartX;
    public static int dragStartY;
    public static int keyState;
    public static int lastKey;
    public static int animStep;
    public static int animTimer;
    public static int selectedEntry;
    public static String creditsText;
    public static ItemSlot[] itemSlots;
    public static int doorCount;
    public static int keyCount;
    public static boolean hasExtraOption;
    public static int boxCount;
    public static int displayedScore;
    public static boolean canMove;
    public static boolean[] bonusClaimed;
    public static int bonusCount;
    public static int blockCount;
    public static int[] board;
    public static BlockCell[] blocks;
    public static boolean[] enemyAlive;
    public static int lastRow;
    public static int[] blockedValues;
    public static int minColumn;
    public static int flagCount;
    public static boolean[] flagTaken;
    public static int[] colorCounts;
    public static int checkpointIndex;
    public static FallingPiece fallingPiece;
    public static int lastGroundY;
    public static int[] nextX;
    public static int[] nextY;
    public static int[] nextRotation;
    public static Bullet[] bullets;
    public static int bulletIndex;
    public static int animProgress;
    public static int[] bulletXs;
    public static int[] bulletYs;
    public static int[] bulletVelocities;
    public static int activeCount;
    public static int bonusTimer;
    public static int bonusCount2;
    public static int beatPhase;
    public static int bonusFlag;
    public static int timeLimit;
    public static boolean gameOver;
    public static int state;
    public static int level;
    public static int lastLevelShown;
    public static boolean alternateIcon;
    public static int startTime;
    public static int stopTime;
    public static boolean exitRequested;
    public static boolean busy;
    public static boolean paused;
    public static boolean leftActive;
    public static boolean rightActive;
    public static boolean assetsLoaded;
    public static int maxGlyphWidth;
    public static int maxNameLength;
    public static int nameLength;
    public static int[] cacheKeys;
    public static int[] cacheValues;

    // Fills a rectangle and puts a rounded corner sprite on each corner.
    private static void fillRoundedRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
        drawSprite(5, x, y, 20, 5);
        drawSprite(5, x + width, y, 24, 6);
        drawSprite(5, x, y + height, 36, 0);
        drawSprite(5, x + width, y + height, 40, 4);
    }

    private static void drawFrame(int x, int y, int width, int height, int thickness) {
        graphics.setColor(12255232);
        if (thickness > 1) {
            drawHLine(x + 5, y, x + width - 5);
            drawVLine(x, y + 5, y + height - 5 - 1);
            drawVLine(x + width - 1, y + 5, y + height - 5 - 1);
            drawHLine(x + 5, y + height - 1, x + width - 5);
            drawSprite(4, x, y, 20, 0);
            drawSprite(4, x + width, y, 24, 4);
            drawSprite(3, x, y + height, 36, 0);
            drawSprite(3, x + width, y + height, 40, 4);
            graphics.setColor(16763904);
            graphics.fillRect(x + 1, y + 5, thickness - 1, height - 10);
            graphics.fillRect(x + width - thickness, y + 5, thickness - 1, height - 10);
            graphics.fillRect(x + 5, y + 1, width - 10, thickness - 1);
            graphics.fillRect(x + 5, y + height - thickness, width - 10, thickness - 1);
            graphics.setColor(16776960);
            graphics.fillRect(x + 5, y + 1, width - 10 + 1, 1);
            return;
        }
        if (thickness == 1) {
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    private static void drawSidePanel() {
        graphics.setColor(16763904);
        graphics.fillRect(113, 124, 25, 28);
        graphics.fillRect(113, 149, 54, 46);
        graphics.setColor(0);
        fillRoundedRect(113, 124, 25, 23);
        graphics.setColor(0);
        fillRoundedRect(142, 156, 25, 15);
        graphics.setColor(0);
        fillRoundedRect(113, 156, 25, 15);
        graphics.setColor(0);
        fillRoundedRect(113, 180, 54, 15);
        graphics.setColor(12255232);
        drawHLine(115, 121, 136);
        drawHLine(141, 146, 165);
        drawVLine(110, 126, 192);
        drawVLine(140, 126, 146);
        drawVLine(169, 151, 192);
        drawHLine(115, 197, 165);
        drawSprite(4, 110, 121, 20, 0);
        drawSprite(4, 141, 121, 24, 4);
        drawSprite(13, 140, 147, 36, 0);
        drawSprite(4, 170, 146, 24, 4);
        drawSprite(3, 110, 198, 36, 0);
        drawSprite(3, 170, 198, 40, 4);
        graphics.setColor(16763904);
        graphics.fillRect(115, 122, 21, 2);
        graphics.fillRect(140, 147, 25, 2);
        graphics.fillRect(111, 126, 2, 68);
        graphics.fillRect(115, 195, 50, 2);
        graphics.fillRect(167, 151, 2, 42);
        graphics.fillRect(138, 126, 2, 25);
        graphics.setColor(16776960);
        graphics.fillRect(115, 122, 22, 1);
        graphics.fillRect(141, 147, 25, 1);
        graphics.setColor(16776960);
        drawHLine(114, 147, 136);
        drawHLine(114, 171, 136);
        drawHLine(143, 171, 165);
        drawHLine(114, 195, 165);
        drawSprite(10, 114, 155, 36, 0);
        if (alternateIcon) {
            drawSprite(12, 143, 155, 36, 0);
            return;
        }
        drawSprite(11, 143, 155, 36, 0);
    }

    private static void drawBoardFrame() {
        graphics.setColor(16763904);
        graphics.fillRect(9, 24, 96, 8);
        graphics.fillRect(9, 188, 96, 8);
        graphics.fillRect(9, 24, 3, 171);
        graphics.fillRect(101, 24, 3, 171);
        graphics.setColor(16776960);
        drawHLine(10, 190, 102);
        drawFrame(6, 21, 101, 177, 3);
    }

    private static void drawBoard(boolean clip) {
        if (clip) {
            setClip(9, 29, 95, 161);
        }
        // Row 1 is drawn only when the first board row holds a piece
        int row = 2;
        for (int column = 0; row == 2 && column <= 7; column++) {
            if (board[8 + column] != 0) {
                row--;
            }
        }
        while (true) {
            if (row > 17) {
                if (clip) {
                    setClip(0, 0, 176, 220);
                }
                return;
            }
            int y = 10 * (row - 2);
            y += 29;
            for (int column = 0; column <= 7; column++) {
                int piece;
                if ((piece = board[row * 8 + column]) != 0) {
                    int x;
                    if (row % 2 == 1) {
                        x = columnX(column << 1);
                    } else {
                        x = columnX((column << 1) + 1);
                    }
                    x += 9;
                    drawPiece(piece, x, y);
                }
            }
            row++;
        }
    }

    // Marks the cells within reach of the given cell on the hex board.
    private static void drawRangeHighlight(int column, int row) {
        int oddRow = 0;
        if (row % 2 == 1) {
            oddRow = 1;
        }
        int oddLimit = 7 - oddRow;
        int evenLimit = oddRow + 6;
        int startRow = max(row - 5, 2);
        int endRow = min(row + 5, 17);
        for (int r = startRow; r <= endRow; r++) {
            int distance;
            if ((distance = r - row) < 0) {
                distance *= -1;
            }
            int half = distance >> 1;
            int first;
            int last;
            if (distance % 2 == 1) {
                first = max(0, oddRow != 0 ? column + (half - 3) : column + (half - 2));
                last = min(oddLimit, oddRow != 0 ? column + (2 - half) : column + (3 - half));
            } else {
                first = max(0, column + (half - 3));
                last = min(evenLimit, column + (3 - half));
            }
            int y = 10 * (r - 2);
            y += 29;
            for (int c = first; c <= last; c++) {
                int x = columnX(c << 1);
                x += 9;
                if (r % 2 != 1) {
                    x += 6;
                }
                drawSprite(48, x, y, 20, 0);
            }
        }
    }

    private static void drawPiece(int piece, int x, int y) {
        if (piece >= 2 && piece <= 10) {
            drawSprite(14 + (piece - 2), x, y, 20, 0);
            return;
        }
        if (piece >= 34 && piece <= 41) {
            drawSprite(40 + (piece - 34), x, y, 20, 0);
            return;
        }
        if (piece == 13) {
            drawSprite(23, x, y, 20, 0);
            return;
        }
        if (piece == 11) {
            drawSprite(24 + beatPhase, x, y, 20, 0);
            return;
        }
        if (piece == 12) {
            drawSprite(28 + beatPhase, x, y, 20, 0);
        }
    }

    private static void drawMarkedPieces() {
        setClip(9, 29, 95, 161);
        for (int i = 0; i < activeCount; i++) {
            int y = 29 + (bulletYs[i] - 2) * 10;
            int x = 9 + columnX(bulletXs[i] << 1);
            if (bulletYs[i] % 2 != 1) {
                x += 6;
            }
            drawPiece(bulletVelocities[i], x, y);
        }
        setClip(0, 0, 176, 220);
    }

    private static void drawActivePiece() {
        int leftOffset;
        int rightOffset;
        int middleOffset;
        if (fallingPiece.flipped) {
            leftOffset = (1 + fallingPiece.row - 2) * 10;
            rightOffset = (1 + fallingPiece.row - 2) * 10;
            middleOffset = (fallingPiece.row - 2) * 10;
        } else {
            leftOffset = (fallingPiece.row - 2) * 10;
            rightOffset = (fallingPiece.row - 2) * 10;
            middleOffset = (1 + fallingPiece.row - 2) * 10;
        }
        int fall = 10 * fallingPiece.progress / 1000 - 10;
        int leftY = leftOffset + fall;
        int rightY = rightOffset + fall;
        int middleY = middleOffset + fall;
        setClip(9, 29, 95, 161);
        drawPiece(fallingPiece.leftPiece, 9 + columnX(fallingPiece.column - 2), 29 + leftY);
        drawPiece(fallingPiece.rightPiece, 9 + columnX(fallingPiece.column), 29 + rightY);
        drawPiece(fallingPiece.middlePiece, 9 + columnX(fallingPiece.column - 1), 29 + middleY);
        setClip(0, 0, 176, 220);
    }

    // Pixel offset of a half-column on the board.
    private static int columnX(int halfColumn) {
        if (halfColumn % 2 == 0) {
            return (halfColumn * 11 >> 1) + (halfColumn >> 1);
        }
        return (halfColumn >> 1) * 11 + (halfColumn > 1 ? (halfColumn >> 1) + 6 : 6);
    }

    private static void drawTimer() {
        int remaining;
        if (state == 6) {
            remaining = timeLimit - (stopTime - startTime);
        } else if (state == 8) {
            remaining = timeLimit;
        } else {
            remaining = timeLimit - (currentTime - startTime);
        }
        // Warn once when the time left drops below ten seconds
        if (frameDelta + remaining > 10000 && remaining <= 10000) {
            showMessage(labels[63], 16711680, 56, 109, 250, 16776960);
        }
        int seconds;
        if ((seconds = remaining / 1000) < 0) {
            seconds = 0;
        }
        graphics.setColor(0);
        graphics.fillRect(143, 157, 23, 13);
        if (state == 6 || state == 7 || state != 8 && remaining > 10000 || remaining / 250 % 2 == 0) {
            drawString(new StringBuffer().append(seconds).toString(), 154, 168, 33);
        }
    }

    private static void drawMovingPieces() {
        setClip(9, 29, 95, 161);
        int progress = animProgress;
        for (int i = 0; i < bulletIndex; i++) {
            int kind = bullets[i].kind;
            int sprite = bullets[i].sprite;
            int column = bullets[i].column;
            int row = bullets[i].row;
            int dx = 0;
            int dy = 0;
            dx -= 5;
            if (kind == 0) {
                dy = 0 + (10 - 10 * cos(90 * progress / 1000, 1024) / 1024);
                dx = -5 + 6 * sin(90 * progress / 1000, 1024) / 1024;
            } else if (kind == 1) {
                dy = 0 + (10 - 10 * cos(90 * progress / 1000, 1024) / 1024);
                dx = -5 - (2 + 6 * sin(90 * progress / 1000, 1024) / 1024);
            } else if (kind == 2) {
                dy = 0 + 10 * progress / 1000;
            } else if (kind == 4) {
                dx = -5 + 6 * progress / 1000;
            } else if (kind == 3) {
                dx = -5 - 6 * progress / 1000;
            } else if (kind == 7) {
                dy = 0 + (10 - 10 * cos(90 * progress / 1000, 1024) / 1024);
                dx = -5 + 12 * sin(90 * progress / 1000, 1024) / 1024;
            } else if (kind == 8) {
                dy = 0 + (10 - 10 * cos(90 * progress / 1000, 1024) / 1024);
                dx = -5 - (2 + 12 * sin(90 * progress / 1000, 1024) / 1024);
            }
            drawPiece(sprite, 9 + columnX(column) + dx, 29 + 10 * (row - 2) + dy);
        }
        setClip(0, 0, 176, 220);
    }

    private static void drawBlinkingPrompt() {
        if (frameTime % 2000 < 1000) {
            graphics.setColor(16776960);
            textOffset = 0;
            drawText(1024, labels[34], 88, fontHeight(1024) + fontHeight(1024) / 2, 33);
        }
    }

    private static void loadImages() {
        assetsLoaded = false;
        cacheKeys = readIntArray(0, 1054, 576, null);
        readIntArray(0, 1630, 576, null);
        readIntArray(0, 2206, 576, null);
        readIntArray(0, 2782, 576, null);
        readIntArray(0, 3358, 576, null);
        readIntArray(0, 3934, 576, null);
        readIntArray(0, 4510, 576, null);
        readIntArray(0, 5086, 576, null);
        readIntArray(0, 5662, 576, null);
        readIntArray(0, 6238, 576, null);
        readIntArray(0, 6814, 576, null);
        readIntArray(0, 7390, 576, null);
        readIntArray(0, 7966, 576, null);
        readIntArray(0, 8542, 576, null);
        readIntArray(0, 9118, 576, null);
        readIntArray(0, 9694, 576, null);
        readIntArray(0, 10270, 576, null);
        readIntArray(0, 10846, 576, null);
        readIntArray(0, 11422, 576, null);
        readIntArray(0, 11998, 576, null);
        readIntArray(0, 12574, 576, null);
        readIntArray(0, 13150, 576, null);
        readIntArray(0, 13726, 576, null);
        readIntArray(0, 14302, 576, null);
        readIntArray(0, 14878, 576, null);
        readIntArray(0, 15454, 576, null);
        readIntArray(0, 16030, 576, null);
        readIntArray(0, 16606, 576, null);
        readIntArray(0, 17182, 576, null);
        readIntArray(0, 17758, 576, null);
        readIntArray(0, 18334, 576, null);
        cacheValues = readIntArray(0, 62, 32, null);
        readIntArray(0, 94, 32, null);
        readIntArray(0, 126, 32, null);
        readIntArray(0, 158, 32, null);
        readIntArray(0, 190, 32, null);
        readIntArray(0, 222, 32, null);
        readIntArray(0, 254, 32, null);
        readIntArray(0, 286, 32, null);
        readIntArray(0, 318, 32, null);
        readIntArray(0, 350, 32, null);
        readIntArray(0, 382, 32, null);
        readIntArray(0, 414, 32, null);
        readIntArray(0, 446, 32, null);
        readIntArray(0, 478, 32, null);
        readIntArray(0, 510, 32, null);
        readIntArray(0, 542, 32, null);
        readIntArray(0, 574, 32, null);
        readIntArray(0, 606, 32, null);
        readIntArray(0, 638, 32, null);
        readIntArray(0, 670, 32, null);
        readIntArray(0, 702, 32, null);
        readIntArray(0, 734, 32, null);
        readIntArray(0, 766, 32, null);
        readIntArray(0, 798, 32, null);
        readIntArray(0, 830, 32, null);
        readIntArray(0, 862, 32, null);
        readIntArray(0, 894, 32, null);
        readIntArray(0, 926, 32, null);
        readIntArray(0, 958, 32, null);
        readIntArray(0, 990, 32, null);
        readIntArray(0, 1022, 32, null);
        nameLength = 0;
        maxGlyphWidth = 0;
        // Widest glyph that can be entered, used to size the name entry
        for (char c = 'a'; c <= 'z'; c++) {
            int width;
            if ((width = measureText(0, String.valueOf(c))) > maxGlyphWidth)
                maxGlyphWidth = width;
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            int width;
            if ((width = measureText(0, String.valueOf(c))) > maxGlyphWidth)
                maxGlyphWidth = width;
        }
        if (measureText(0, "_") > maxGlyphWidth) {
            maxGlyphWidth = measureText(0, "_");
        }
        if (measureText(0, "<") > maxGlyphWidth) {
            maxGlyphWidth = measureText(0, "<");
        }
        if (measureText(0, ">") > maxGlyphWidth) {
            maxGlyphWidth = measureText(0, ">");
        }
        maxNameLength = (153 - measureText(0, "_")) / maxGlyphWidth;
        if (maxNameLength > 8)
            maxNameLength = 8;
        level = 1;
        exitRequested = false;
        selectedEntry = -1;
        timeLimit = 90000;
    }

    private static void startNewGame() {
        creditsText = null;
        drawLayers();
        leftActive = false;
        rightActive = false;
        paused = false;
        busy = false;
        lastLevelShown = 0;
        if (!assetsLoaded) {
            loadStrings(3);
            loadSpriteSheet(2);
            prepareSound(1);
        }
        if (!assetsLoaded)
            initSineTable();
        bonusTimer = 0;
        bonusCount2 = 0;
        beatPhase = 0;
        bonusFlag = 0;
        if (!assetsLoaded) {
            itemSlots = new ItemSlot[10];
            for (int i = 0; i < 10; i++) {
                itemSlots[i] = new ItemSlot();
            }
        }
        doorCount = 0;
        keyCount = 0;
        hasExtraOption = false;
        for (int i = 56; i <= 63; i++) {
            if (measureText(1024, labels[i]) >= 93)
                hasExtraOption = true;
        }
        boxCount = 0;
        displayedScore = 0;
        bonusCount = 0;
        blockCount = 0;
        canMove = true;
        if (!assetsLoaded)
            bonusClaimed = new boolean[8];
        for (int i = 0; i < 7; i++)
            bonusClaimed[i] = false;
        minColumn = 2;
        flagCount = 9;
        if (!assetsLoaded)
            blocks = new BlockCell[128];
        for (int i = 0; i < blocks.length; i++) {
            if (!assetsLoaded)
                blocks[i] = new BlockCell();
            blocks[i].owner = -1;
            blocks[i].value = -1;
        }
        lastRow = -1;
        if (!assetsLoaded)
            enemyAlive = new boolean[9 * 16];
        for (int i = 0; i < enemyAlive.length; i++)
            enemyAlive[i] = false;
        if (!assetsLoaded)
            blockedValues = new int[0];
        if (!assetsLoaded) {
            flagTaken = new boolean[8];
            colorCounts = new int[8];
            checkpointIndex = 0;
        }
        if (exitRequested) {
            if (!assetsLoaded)
                board = new int[9 * 16];
            for (int i = 0; i < 9 * 16; i++) {
                board[i] = 0;
            }
            resetPlay(false);
            if (!assetsLoaded) {
                bullets = new Bullet[4 * 60];
                for (int i = 0; i < 4 * 60; i++) {
                    bullets[i] = new Bullet();
                }
                bulletXs = new int[3];
                bulletYs = new int[3];
                bulletVelocities = new int[3];
            }
            bulletIndex = 0;
            activeCount = 0;
            if (!assetsLoaded) {
                nextX = new int[3];
                nextY = new int[3];
                nextRotation = new int[3];
            }
            lastGroundY = 0;
            clearBoardCells();
            exitRequested = false;
            if (state != 8)
                finishPlacement(false);
        } else {
            loadLevelConfig();
            if (!assetsLoaded) {
                board = new int[9 * 16];
            }
            for (int i = 0; i < 9 * 16; i++) {
                board[i] = 0;
            }
            checkpointIndex = 0;
            for (int i = 0; i < 8; i++) {
                colorCounts[i] = 0;
                flagTaken[i] = false;
            }
            // Count the colored pieces already on the board
            for (int i = 0; i < 9 * 16; i++) {
                int piece;
                if ((piece = board[i]) >= 2 && piece <= 9) {
                    colorCounts[piece - 2]++;
                    checkpointIndex++;
                }
            }
            resetPlay(true);
            if (!assetsLoaded) {
                bullets = new Bullet[4 * 60];
                for (int i = 0; i < 4 * 60; i++) {
                    bullets[i] = new Bullet();
                }
                bulletXs = new int[3];
                bulletYs = new int[3];
                bulletVelocities = new int[3];
            }
            bulletIndex = 0;
            activeCount = 0;
            if (!assetsLoaded) {
                nextX = new int[3];
                nextY = new int[3];
                nextRotation = new int[3];
            }
            lastGroundY = 0;
            boxCount = 0;
            displayedScore = 0;
            canMove = true;
            shuffleBoard();
            state = 8;
        }
        assetsLoaded = true;
        gameOver = false;
        hasFocus = true;
    }

    private static void resetGameState() {
        lastGroundY = 0;
        bulletIndex = 0;
        activeCount = 0;
        lastRow = -1;
        doorCount = 0;
        keyCount = 0;
        if (level > 30)
            level = 30;
        drawLayers();
        playEffect(0, 0);
    }

    /**
     * Board cell entry with its value and owning block.
     */
    private static final class BlockCell {
        public int value;
        public int owner;
    }

    /**
     * Item slot with its text, position, motion and timer.
     */
    private static final class ItemSlot {
        public String text;
        public boolean active;
        public int kind;
        public int x;
        public int y;
        public int dx;
        public int dy;
        public int timer;
        public int frame;
    }

    /**
     * Piece moving across the board: its cell, sprite and kind of movement.
     */
    private static final class Bullet {
        public int column;
        public int row;
        public int sprite;
        public int kind;
    }
}
