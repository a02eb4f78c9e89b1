import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] bitmap;
    public static int bufferLength;
    public static int dataOffset;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageData = new byte[15967];
    public static int chunkSize;
    public static int bitCount;
    public static boolean[] keyHeld;
    public static Font boldLargeFont = Font.getFont(64, 1, 16);
    public static int fontColor;
    public static int currentFontIndex = -1;
    public static int currentImageIndex = -1;
    public static Graphics screenGraphics = null;
    public static int clipX = 0;
    public static int screenHeight = 220;
    public static int cameraX;
    public static int animTick;
    public static int blinkTimer;
    public static int frameDelta;
    public static boolean paused;
    public static int blinkStartTime;
    public static byte[] levelData;
    public static byte[] headerBytes;
    public static short[] dataTable;
    public static boolean isRunning;
    public static DataInputStream resourceReader;
    public static String[] labels;
    public static int[] tableValues;
    public static boolean inputLocked;
    public static Graphics graphics;
    public static ByteArrayOutputStream recordBytesOut;
    public static DataOutputStream saveWriter;
    public static ByteArrayInputStream inputStream;
    public static DataInputStream loadReader;
    public static boolean hasFocus;
    public static GameScreen instance;
    public static boolean exitRequested3;
    public static int[] bonusValues;
    public static int[] inventory;
    public static int comboCount;
    public static int dropSpeed;
    public static int fadeTimer;
    public static int highlightLevel;
    public static int cameraTarget;
    public static int choiceCount;
    public static String[] textLines;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int activeTextIndex;
    public static int scrollY;
    public static int messageLines;
    public static int messageY;
    public static int messageFont;
    public static int messageScroll;
    public static String inputText;
    public static int dropSpeed2;
    public static String currentName;
    public static int blinkPhase;
    public static int blinkStart;
    public static boolean debugMode;
    public static int comboCount3;
    public static int bonusPoints;
    public static int holdCount;
    public static int labelX2;
    public static int bossHealth;
    public static int bossPhase;
    public static int endX;
    public static int enemyDamage;
    public static String creditsText;
    public static int boxCount;
    public static int displayedScore;
    public static boolean canMove;
    public static int blockCount;
    public static int[] board;
    public static boolean[] flagShown;
    public static boolean[] flagTaken;
    public static int[] colorCounts;
    public static int checkpointIndex;
    public static Piece current;
    public static Piece next;
    public static int splashStartTime;
    public static int splashFrame;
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
    public static int timeOffset;
    public static int state;
    public static int level;
    public static int levelNumber;
    public static int initialTarget;
    public static int bombs2;
    public static boolean bonusActive;
    public static int delayTicks;
    public static int anchorTime;
    public static boolean isNewRecord;
    public static int pauseTime;
    public static int idleStartTime;
    public static boolean autoMode;
    public static boolean exitRequested;
    public static boolean exitRequested2;
    public static int boardWidth;
    public static int boardHeight;
    public static int blinkStart2;

    private static boolean canRotate() {
        int flipX = 0, flipY = 0;
        if (current.row % 2 == 1) { flipY = 1; flipX = (current.y % 2 == 0) ? 1 : 0; }
        else flipX = (current.y % 2 == 1) ? 1 : 0;

        if (current.flipped && flipX != 0) {
            int minX = maxOf(0, current.y - 3 >> 1), maxX = minOf(flipY + 6, current.y + 1 >> 1);
            for (int i = minX; i <= maxX; i++) if (board[current.row * 8 + i] != 0) return false;
            return true;
        } else if (!current.flipped && flipX != 0) {
            int minX = maxOf(0, current.y - 3 >> 1), maxX = minOf(7 - flipY, current.y + 1 >> 1);
            for (int i = minX; i <= maxX; i++) if (board[(current.row + 1) * 8 + i] != 0) return false;
            return true;
        }
        return true;
    }

    private static boolean checkCollision(int curDiff, int nextDiff, int curW, int nextW) {
        if (current.row >= 0) {
            int idx = current.y + curDiff >> 1;
            idx = idx < 0 ? 0 : idx > curW ? curW : idx;
            if (board[current.row * 8 + idx] != 0) return false;
        }
        int idx2 = current.y + nextDiff >> 1;
        idx2 = idx2 < 0 ? 0 : idx2 > nextW ? nextW : idx2;
        if (board[(current.row + 1) * 8 + idx2] != 0) return false;
        return true;
    }

    private static boolean canMoveLeft() {
        if (current.y - 1 < 2) return false;
        if (current.row + 1 >= 0) {
            if (current.flipped) {
                if (current.row % 2 != 1) return checkCollision(-3, -3, 999, 999);
                return checkCollision(-2, -4, 999, 999);
            } else if (current.row % 2 != 1) return checkCollision(-4, -2, 999, 999);
            return checkCollision(-3, -3, 999, 999);
        }
        return true;
    }

    private static boolean canMoveRight() {
        if (current.y + 1 > 14) return false;
        if (current.row + 1 >= 0) {
            if (current.flipped) {
                if (current.row % 2 != 1) return checkCollision(0, 2, 6, 7);
                return checkCollision(1, 1, 7, 6);
            } else if (current.row % 2 != 1) return checkCollision(1, 1, 6, 7);
            return checkCollision(2, 0, 7, 6);
        }
        return true;
    }

    private static boolean hasSaveData() {
        return readRecord("mrg_pup_sd") != null;
    }

    private static void restoreSave() {
        byte[] data = readRecord("mrg_pup_sd");
        try {
            inputStream = new ByteArrayInputStream(data);
            loadReader = new DataInputStream(inputStream);
            level = loadReader.readInt();
            loadLevelConfig();
            state = loadReader.readInt();
            levelNumber = loadReader.readInt();
            bombs2 = loadReader.readInt();
            bonusActive = loadReader.readBoolean();
            delayTicks = loadReader.readInt();
            anchorTime = blinkTimer - loadReader.readInt();
            isNewRecord = loadReader.readBoolean();
            pauseTime = blinkTimer - loadReader.readInt();
            idleStartTime = blinkTimer - loadReader.readInt();
            autoMode = loadReader.readBoolean();
            initialTarget = loadReader.readInt();
            boxCount = loadReader.readInt();
            displayedScore = boxCount;
            canMove = true;
            for (int i = 0; i < 144; i++) board[i] = loadReader.readByte();
            current.x = blinkTimer; current.y = 8; current.row = 0;
            current.flipped = loadReader.readBoolean();
            current.speedX = loadReader.readInt(); current.speedY = loadReader.readInt();
            current.timer = loadReader.readInt(); current.step = loadReader.readInt();
            next.x = 0; next.y = loadReader.readInt(); next.row = loadReader.readInt();
            next.flipped = loadReader.readBoolean(); next.speedX = loadReader.readInt();
            next.speedY = loadReader.readInt(); next.timer = loadReader.readInt();
            next.step = 0;
            for (int i = 0; i < 8; i++) { flagTaken[i] = loadReader.readBoolean(); colorCounts[i] = loadReader.readInt(); }
            checkpointIndex = loadReader.readInt();
            blinkStart2 = blinkTimer - loadReader.readInt();
        } catch (Exception e) {}
    }

    private static void saveGame() {
        try {
            recordBytesOut = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(recordBytesOut);
            saveWriter.writeInt(level);
            saveWriter.writeInt(state);
            saveWriter.writeInt(levelNumber);
            saveWriter.writeInt(bombs2);
            saveWriter.writeBoolean(bonusActive);
            saveWriter.writeInt(delayTicks);
            saveWriter.writeInt(blinkTimer - anchorTime - (blinkTimer - current.x));
            saveWriter.writeBoolean(isNewRecord);
            saveWriter.writeInt(blinkTimer - pauseTime);
            saveWriter.writeInt(blinkTimer - idleStartTime);
            saveWriter.writeBoolean(autoMode);
            saveWriter.writeInt(initialTarget);
            saveWriter.writeInt(boxCount);
            for (int i = 0; i < 144; i++) saveWriter.writeByte((byte) board[i]);
            saveWriter.writeBoolean(current.flipped);
            saveWriter.writeInt(current.speedX);
            saveWriter.writeInt(current.speedY);
            saveWriter.writeInt(current.timer);
            saveWriter.writeInt(current.step);
            saveWriter.writeInt(next.y);
            saveWriter.writeInt(next.row);
            saveWriter.writeBoolean(next.flipped);
            saveWriter.writeInt(next.speedX);
            saveWriter.writeInt(next.speedY);
            saveWriter.writeInt(next.timer);
            for (int i = 0; i < 8; i++) { saveWriter.writeBoolean(flagTaken[i]); saveWriter.writeInt(colorCounts[i]); }
            saveWriter.writeInt(checkpointIndex);
            saveWriter.writeInt(blinkTimer - blinkStart2);
            byte[] data = recordBytesOut.toByteArray();
            recordBytesOut = null; saveWriter = null;
            writeRecord("mrg_pup_sd", data);
            dataTable[193] = 0;
            playTrack(true);
        } catch (Exception e) {}
    }

    private static void loadOrReset() {
        if (hasSaveData()) { dataTable[193] = 0; playTrack(true); }
        else { dataTable[193] = 2; playTrack(false); }
        isDashing = false; flashing = false; fallSpeed = -1;
    }

    private static void onMenuAction(int action) {
        debugMode = true;
        if (action == 20) { pushMenu(0); return; }
        else if (action == 22) { creditsText = null; pushMenu(10); return; }
        else if (action == 0) { exitRequested = true; exitRequested3 = true; return; }
        else if (action == 11) { timeOffset -= blinkTimer - anchorTime; exitRequested2 = true; exitRequested3 = true; return; }
    }

    private static void resetTimer() {
        splashStartTime = animTick; splashFrame = -1;
        playEffect(0, 0);
    }

    private static void drawSplash() {
        int frame = 0;
        if (animTick >= splashStartTime + 2000) frame = 1;
        if (animTick >= splashStartTime + 2000 + 3000) { instance.keyPressed(dataTable[4] - 15); return; }
        // Redraw only when forced or when the splash frame has advanced
        if (!hasFocus && frame <= splashFrame) return;
        if (frame == 0) {
            graphics.setColor(14483456);
            graphics.drawRect(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            drawFrame(6, 88, 88, 3, 0);
        } else {
            graphics.setColor(14483456);
            graphics.drawRect(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            drawFrame(7, 88, 72, 3, 0);
            drawFrame(8, 88, 160, 3, 0);
        }
        splashFrame = frame;
    }

    private static boolean requestExit() { debugMode = true; return false; }
    private static void prepareFrame() { drawBackground(); drawTitleBar(); }
    private static String defaultName2() { return ""; }

    private static void paintScreen(int screen) {
        if (screen == 0) {
            drawCountPicker();
            if (flashing) {
                if (animTick - fallSpeed > 2000) flashing = false;
                graphics.setColor(16776960);
                drawTextLines(messageFont, messageLines, messageY, messageScroll);
            }
            return;
        } else if (screen == 6) {
            prepareFrame();
            int titleW = measureText(513, labels[4]);
            graphics.setColor(16763904);
            fontColor = 0;
            drawText(513, labels[4], 88 - (titleW >> 1), 13 + fontHeight(0), 20);
            drawTextLines(512, 5, 13 + fontHeight(0) + 4 + fontHeight(1), cursorIndex);
            boolean canScrollUp = false;
            if (cursorIndex > 0) canScrollUp = true;
            boolean canScrollDown = false;
            if (cursorIndex < choiceCount) canScrollDown = true;
            drawScrollIndicators(canScrollUp, canScrollDown);
            int secondKey = -1;
            int firstKey = -1;
            if (isDashing) firstKey = 28; else secondKey = 16;
            drawSoftKeys(firstKey, secondKey);
        }
    }

    private static void handleInput(int key, int type) {
        if (type == 0) {
            handleKeyInput(key);
        } else if (type == 6) {
            if (cursorIndex < choiceCount && containsIndex(key, 131074)) cursorIndex++;
            if (cursorIndex > 0 && containsIndex(key, 131072)) cursorIndex--;
            if (isDashing && containsIndex(key, 196612)) { isDashing = false; handleItemAction(12, 1); }
            else if (!isDashing && containsIndex(key, 8)) handleItemAction(12, 1);
        }
    }

    private static void updateScreen(int screen) {
        if (screen == 0) {
            clearKeys();
            level = levelData[4];
            if (level < 1) level = 1;
            comboCount3 = fontHeight(512);
            bonusPoints = fontHeight(513);
            holdCount = measureText(512, "<");
            labelX2 = 13 + fontHeight(0) + bonusPoints + 1;
            bossHealth = holdCount * 4 + comboCount3;
            bossPhase = 88 - (bossHealth >> 1);
            endX = bossPhase + bossHealth;
            int cmdY = labelX2 + (fontHeight(512) - fontHeight(512) % 2);
            layoutBoxText(0, labels[43], 0, cmdY, 176, fontHeight(0) * 4, 5, 5, 15, true);
        } else if (screen == 6) {
            if (enemyDamage != 0) { enemyDamage = 0; applyDamage(enemyDamage); }
            String recordsText = recordsDisplayText();
            enemyDamage = -1;
            clearSelection();
            layoutText(512, recordsText, 166, 219 - fontHeight(0) - (13 + fontHeight(0) + 4 + fontHeight(1)), true);
            cursorIndex = 0;
        }
    }

    private static String getLabel(int index) {
        if (index == 1) return labels[10];
        return null;
    }
    private static void playTrack(boolean on) {
        if (on) setMenuItem(1, 3, 1);
        else setMenuItem(1, 3, 0);
    }

    private static void drawNameEntry() {
        prepareFrame();
        graphics.setColor(16763904);
        fontColor = 0;
        drawText(513, currentName, 88, 13 + fontHeight(0), 17);
        int textW = measureText(0, "_") + boardWidth * boardHeight;
        int entryW = textW + 11;
        int entryH = fontHeight(0) + 11;
        int labelY = 13 + fontHeight(0) + 4 + fontHeight(1) + (219 - fontHeight(0) - (13 + fontHeight(0) + 4 + fontHeight(1)) - fontHeight(512) - entryH) / 3;
        int entryX = 88 - (entryW >> 1);
        int entryY = labelY + fontHeight(512) + 2;
        graphics.setColor(16763904);
        fontColor = 0;
        drawText(512, labels[42], 88, labelY, 17);
        drawHighlightedBox(entryX, entryY, entryW, entryH, 3);
        graphics.setColor(0);
        fillArea(entryX + 3, entryY + 3, entryW - 6, entryH - 6);
        graphics.setColor(16776960);
        drawHLine(entryX + 5, entryY + entryH - 3 + 1, entryX + entryW - 5 - 1);
        graphics.setColor(16763904);
        fontColor = 0;
        String shownText = inputText;
        if (animTick - blinkStart > 1000) shownText = new StringBuffer().append(shownText).append('_').toString();
        drawText(0, shownText, entryX + (entryW >> 1), entryY + (entryH >> 2), 17);
        drawSoftKeys(dropSpeed2, 68);
    }

    // Marks every cell of value 10 within a radius of 5 rows around (col, row)
    private static void handleCommand(int col, int row) {
        int scratchSelectY = 0;
        if (row % 2 == 1) scratchSelectY = 1;
        int selectCount = 0;
        int maxScratchCol = 7 - scratchSelectY;
        int maxSelectCol = scratchSelectY + 6;
        int minY = maxOf(row - 5, 0), maxY = minOf(row + 5, 17);
        for (int yy = minY; yy <= maxY; ++yy) {
            int distance = yy - row;
            if (distance < 0) distance *= -1;
            int half = distance >> 1;
            int minX, maxX;
            if (distance % 2 == 1) {
                minX = maxOf(0, scratchSelectY != 0 ? col + (half - 3) : col + (half - 2));
                maxX = minOf(maxScratchCol, scratchSelectY != 0 ? col + (2 - half) : col + (3 - half));
            } else {
                minX = maxOf(0, col + (half - 3));
                maxX = minOf(maxSelectCol, col + (3 - half));
            }

            for (int xx = minX; xx <= maxX; ++xx) {
                if (board[yy * 8 + xx] == 10) {
                    board[yy * 8 + xx] = 42;
                    ++selectCount;
                }
            }
        }
        board[row * 8 + col] = 43;
        awardClear(selectCount, false);
    }

    private static boolean shouldShift(int x, boolean secondRow) {
        if (x == 0) return true;
        else if (x >= (secondRow ? 1 : 0) + 6) return false;
        else if (randomPositive() % 2 == 0) return false;
        else return true;
    }

    private static void dropPath(int col, int row) {
        board[row * 8 + col] = 0;
        int cleared = 1;
        int y = row + 1;

        for (int x = col; y <= 17; ++y) {
            boolean oddRow = false;
            if (y % 2 == 1) oddRow = true;

            if (shouldShift(x, oddRow)) {
                if (oddRow) ++x;
            } else if (!oddRow) --x;

            int cell;
            if ((cell = board[y * 8 + x]) >= 2 && cell <= 9) {
                consumeTarget(cell, 1);
                ++cleared;
            }

            board[y * 8 + x] = 44;
        }

        awardClear(cleared, true);
    }

    private static void processQueue() {
        int processed = 0;
        int total = 0;

        if (lastGroundY != 0) {
            clearVisited();
            for (int i = 0; i < lastGroundY; i++) {
                int square = nextRotation[i];
                if (nextRotation[i] == 11) {
                    handleCommand(nextY[i], nextX[i]);
                    processed = 1;
                } else if (nextRotation[i] == 12) {
                    dropPath(nextY[i], nextX[i]);
                    processed = 1;
                } else if (nextRotation[i] != 10) {
                    int count;
                    if ((count = countGroup(nextY[i], nextX[i])) >= 4) {
                        addToVisitedCells(32);
                        processed = 1;
                        total = 1;
                        levelNumber -= count;
                        awardClear(count, false);
                        consumeTarget(square, count);
                    }
                    clearVisited();
                }
            }
            lastGroundY = 0;
        } else {
            clearVisited();
            int count;
            processed = (count = pruneGroups(4)) >= 4 ? 1 : 0;
            if (processed != 0) total = 1;
            if (processed != 0) {
                applyToVisited(32, true);
                levelNumber -= count;
                awardClear(count, false);
            }
        }

        if (total != 0) blockCount++;
        if (processed != 0) {
            platformCount = -1;
            coinsLeft = -1;
            blinkOn = false;
            state = 4;
        } else finishPlacement(true);
    }

    private static void updateBlink() {
        if (platformCount == -1) {
            platformCount = blinkTimer;
            coinsLeft = blinkTimer;
            blinkOn = true;
        } else if (blinkTimer >= platformCount + 1024) {
            replaceCellRange(34, 44, 0);
            processRows();
        } else if (blinkTimer >= coinsLeft + 64) {
            blinkOn = !blinkOn;
            coinsLeft = blinkTimer;
        }
    }

    private static int getCell(int col, int row) {
        int widthOffset = -1;
        if (row % 2 == 1) widthOffset = 0;
        if (col < 0) return 14;
        else if (col > 7 + widthOffset) return 14;
        else if (row > 17) return 14;
        else return board[row * 8 + col];
    }

    private static boolean isLightCell(int x, int y) {
        if (y % 2 == 1) {
            if (x % 2 == 0) return true;
        } else if (x % 2 == 1) return true;
        return false;
    }
}
