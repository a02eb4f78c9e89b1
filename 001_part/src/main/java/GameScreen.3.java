import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] bitmap;
    public static int bufferLength;
    public static int chunkSize;
    public static final byte[] PNG_TRNS_TAG = "tRNS".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageData = new byte[15967];
    public static int bitPos;
    public static int bitCount;
    public static byte[] backupBuffer = new byte[15967];
    public static int[] frameKinds = new int[65];
    public static boolean[] keyHeld;
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static PlayerListener playerListener;
    public static Font boldSmallFont = Font.getFont(64, 1, 8);
    public static int fontColor2;
    public static int cachedFontStyle = -1;
    public static int cachedFrame = -1;
    public static int clipX = 0;
    public static int cameraX;
    public static int animTick;
    public static int tickCounter;
    public static int lastFrameTime;
    public static boolean paused;
    public static int blinkStartTime;
    public static boolean blinkOn;
    public static int timerStart;
    public static int timerValue;
    public static int pausedTime;
    public static int keyStates;
    public static int keyPressedMask;
    public static byte[] levelData;
    public static short[] dataTable;
    public static boolean initialized;
    public static boolean hideSoftKeys;
    public static int textIndex;
    public static String[] labels;
    public static int textCount;
    public static boolean repaintRequested;
    public static Graphics graphics;
    public static boolean paintEnabled;
    public static boolean awaitingInput;
    public static boolean bufferReady;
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
    public static boolean exitRequested2;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean actionDone;
    public static boolean keySelect;
    public static int lastItemId;
    public static String currentMessage;
    public static int[] bonusCounts;
    public static int[] itemCosts;
    public static int[] inventory;
    public static int focusIndex;
    public static int lastKeyState;
    public static int ammo;
    public static int bombs;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int pageScroll;
    public static int comboCount;
    public static int bulletCount;
    public static byte[] imageData2;
    public static int listScroll;
    public static int lastKey;
    public static int dropSpeed;
    public static int fadeTimer;
    public static int choiceCount;
    public static int[] keyTimes;
    public static int textLineCount;
    public static int textLineHeight;
    public static int textWidth;
    public static int alertX;
    public static int alertY;
    public static int alertFont;
    public static int alertScroll;
    public static int text;
    public static int animFrame2;
    public static int dropCount2;
    public static String currentText;
    public static String inputText;
    public static String currentName;
    public static boolean awaitingAction;
    public static int blinkStart;
    public static int killCount;
    public static int scrollY;

    public final void run() {
        initialized = false;
        lastKey = -1;
        paintEnabled = true;
        loadData();
        resetTimer2();
        loadOptions();
        loadResources(0);
        initLanguageSelect();
        initialize();
        awaitingInput = false;
        bufferReady = false;
        showMenu = false;
        frameReady = false;
        hasFocus = true;
        awaitingAction = false;
        hideSoftKeys = false;
        hidden = false;
        refreshScreen();
        clearKeys();
        mainLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }
            idleFlag = false;
            do {
                if (!hidden) {
                    updateFrameTiming();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (awaitingAction) {
                        hasFocus = false;
                        frameReady = true;
                    } else if (bufferReady) {
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            resetGameState();
                            resetFrameTiming();
                            awaitingInput = false;
                            bufferReady = false;
                            hasFocus = true;
                            frameReady = false;
                            refreshScreen();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        frameReady = false;
                        hasFocus = true;
                        bufferReady = true;
                        if (!awaitingInput) {
                            clearMessage();
                            resetFrameTiming();
                            levelData[3]++;
                            saveOptions();
                            setPendingAction(9);
                            awaitingInput = true;
                            startNewGame();
                        } else if (currentText != null) {
                            layoutText(text, currentText, animFrame2, dropCount2, false);
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (frameReady) {
                        instance.requestRepaint();
                        // wait until the repaint has been served
                        do {
                            repaintRequested = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {}
                        } while (!paintEnabled || repaintRequested);
                        frameReady = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {}
                    }
                    boolean flag;
                    if (!bufferReady & idleFlag) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    boolean flag1;
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        flag1 = true;
                    } else {
                        flag1 = false;
                    }
                    // idle in a menu without input for a while: sleep until woken
                    if (flag & flag1) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception exception) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {}
            } while (gameThread != null);
            return;
        }
    }

    public static void stopGame() {
        gameThread = null;
        drawLayers();
        saveOptions();
    }

    private static void quitGame() {
        midlet.exit();
    }

    private static void resetAndResume() {
        drawLayers();
        bufferReady = false;
        hasFocus = true;
        refreshScreen();
    }

    private static void initLanguageSelect() {
        keyDown = true;
        labels = new String[]{
                "Select Language",
                "English",
                "Deutsch",
                "Fran\u00e7ais",
                "Espa\u00f1ol",
                "Italiano",
                "OK"
        };
        imageData2 = new byte[5];
        keyRight = false;
        keySelect = true;
        boxWidth = -1;
        boxHeight = -1;
        bulletCount = -1;
        keyFire = false;
        comboCount = (219 - getFontHeight(0) - (13 + getFontHeight(0) + 4 + getFontHeight(1))) / getFontHeight(512);
        exitRequested2 = false;
        clearMenuIndex();
        pushMenu(7);
        if (levelData[2] != -1) {
            lastKeyState = levelData[2];
        }
        clearKeys();
        do {
            updateFrameTiming();
            updateMenu();
            if (frameReady) {
                instance.requestRepaint();
                do {
                    repaintRequested = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while (!paintEnabled || repaintRequested);
            }
            frameReady = false;
            processKeys();
        } while (keyDown);
        labels = new String[73];
        imageData2 = null;
    }

    private static void setMenuItem(int item, int type, int value) {
        // menu item records are four shorts each, starting at 191
        dataTable[191 + item * 4] = (short) type;
        dataTable[191 + (item * 4 + 1)] = (short) value;
    }

    private static void resetState() {
        imageData2 = new byte[5];
        keyRight = true;
        boxWidth = -1;
        actionDone = false;
        keySelect = false;
        boxX = -1;
        boxHeight = -1;
        bulletCount = -1;
        keyFire = false;
        levelData[3] = 0;
    }

    private static void setPendingAction(int menu) {
        boxWidth = menu;
    }

    private static void refreshScreen() {
        if (keyRight) {
            loadSpriteSheet(1);
            loadStrings(2);
            levelData[0] = 0;
            showItemMessage(9);
        } else {
            comboCount = (219 - getFontHeight(0) - (13 + getFontHeight(0) + 4 + getFontHeight(1))) / getFontHeight(512);
            exitRequested2 = false;
            clearMenuIndex();
            if (awaitingInput) {
                if (boxHeight != -1) {
                    pushMenu(boxHeight);
                    boxHeight = -1;
                } else {
                    pushMenu(3);
                }
                drawLayers();
            } else {
                loadStrings(0);
                if (!keySelect) {
                    loadOrReset();
                    keySelect = true;
                }
                pushMenu(1);
                if (boxWidth != -1) {
                    pushMenu(boxWidth);
                    boxWidth = -1;
                }
            }
        }
    }

    private static void clearMessage() {
        currentMessage = null;
    }

    private static boolean updateMenu() {
        if (keyRight) {
            if (!actionDone && !keyFire) {
                resetTimer();
                actionDone = true;
            }
            frameReady = true;
            return true;
        }
        if (exitRequested2) {
            return false;
        }
        // keep the selected entry inside the visible window
        while (boxY > lastKeyState) {
            boxY--;
        }
        while (boxY + comboCount <= lastKeyState) {
            boxY++;
        }
        if (bombs == 0) {
            int lineHeight = getFontHeight(512);
            bulletCount = 13 + getFontHeight(0) + 4 + getFontHeight(1) + (lastKeyState - boxY) * lineHeight;
        } else {
            bulletCount = -1;
        }
        if (keyFire) {
            bulletCount = -1;
        }
        frameReady = true;
        return true;
    }

    private static boolean showItemMessage(int item) {
        short confirm = dataTable[191 + (item * 4 + 1)];
        if (!keyFire && confirm == 1) {
            keyFire = true;
            lastItemId = item;
            if (item == 21) {
                showMessage(labels[36]);
            } else if (item == 20) {
                if (scrollY > 0) {
                    showMessage(replacePlaceholder(labels[37], new StringBuffer().append(scrollY / 1000).toString(), 1));
                } else {
                    showMessage(labels[38]);
                }
            } else {
                currentMessage = getLabel(item);
                if (currentMessage == null) {
                    currentMessage = replacePlaceholder(labels[14], labels[dataTable[191 + (item * 4 + 3)]], 1);
                }
                layoutText(512, currentMessage, 166, 219 - getFontHeight(0) - (13 + getFontHeight(0) + 4 + getFontHeight(1)), false);
            }
            listScroll = 0;
            return false;
        }
        return true;
    }

    private static void handleItemAction(int item, int action) {
        short type = dataTable[191 + item * 4];
        short value = dataTable[191 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            levelData[value] = (byte) (1 - levelData[value]);
            saveOptions();
            if (value == 0) {
                drawLayers();
            }
        }
        if (type == 2 && action == 1 && showItemMessage(item)) {
            handleCommand(item);
        }
        if (type == 3 && action == 1 && showItemMessage(item)) {
            onMenuAction(item);
        }
        if (item == 21 && action == 1) {
            openDownloadUrl();
        } else if (lastItemId == 20 && action == 1 && item == 13) {
            if (scrollY > 0) {
                onMenuAction(lastItemId);
            } else {
                openDownloadUrl();
            }
        }
    }

    private static void handleCommand(int item) {
        if (keyDown) {
            levelData[2] = (byte) (item - 15);
            keyDown = false;
            return;
        } else if (item == 10) {
            exitRequested2 = true;
        }
        if (item == 5) {
            quitGame();
        }
        if (item == 12) {
            popMenu();
        }
        if (item == 13) {
            handleItemAction(lastItemId, 1);
            keyFire = false;
        }
        if (item == 14) {
            keyFire = false;
        }
        if (item == 7) {
            resetPlayerState();
        }
        if (item == 9) {
            levelData[0] = 1;
        }
    }

    private static void handleKey(int keys) {
        if (keyFire) {
            if (containsIndex(keys, 196612)) {
                handleItemAction(13, 1);
            }
            if (containsIndex(keys, 8)) {
                handleItemAction(14, 1);
            }
            if (containsIndex(keys, 131072) && --listScroll < 0) {
                listScroll = 0;
            }
            if (containsIndex(keys, 131074) && ++listScroll >= fadeTimer - 1) {
                listScroll = fadeTimer - 1;
            }
            return;
        } else if (keyRight) {
            if (!actionDone || requestExit()) {
                return;
            }
            keyRight = false;
            refreshScreen();
            clearKeys();
            return;
        }
        switch (bombs) {
            case 0: {
                int step = 0;
                if (containsIndex(keys, 131072)) {
                    step = -1;
                }
                if (containsIndex(keys, 131074)) {
                    step = 1;
                }
                // move the selection, skipping entries that are not selectable
                while (step != 0) {
                    paused = true;
                    blinkStartTime = animTick;
                    lastKeyState += step;
                    if (lastKeyState < 0) {
                        lastKeyState = ammo - 1;
                    }
                    if (lastKeyState >= ammo) {
                        lastKeyState = 0;
                    }
                    short itemState = dataTable[191 + (inventory[lastKeyState] * 4 + 2)];
                    if (itemState == 0) {
                        step = 0;
                    }
                }
                int item = inventory[lastKeyState];
                if (!containsIndex(keys, 196612) && !containsIndex(keys, 131085) && !containsIndex(keys, 131087)) {
                    break;
                }
                int action = 1;
                if (!containsIndex(keys, 196612)) {
                    if (containsIndex(keys, 131085)) {
                        action = 2;
                    } else if (containsIndex(keys, 131087)) {
                        action = 3;
                    }
                }
                handleItemAction(item, action);
                break;
            }
            case 1:
                if (bonusCounts[focusIndex] != 8 && bonusCounts[focusIndex] != 9) {
                    if (containsIndex(keys, 131074)) {
                        pageScroll++;
                    }
                    if (containsIndex(keys, 131072)) {
                        pageScroll--;
                    }
                    if (pageScroll > choiceCount) {
                        pageScroll = choiceCount;
                    }
                    if (pageScroll < 0) {
                        pageScroll = 0;
                    }
                    break;
                }
                if (containsIndex(keys, 131074)) {
                    scrollMenu(1);
                }
                if (containsIndex(keys, 131072)) {
                    scrollMenu(3);
                }
                if (containsIndex(keys, 8)) {
                    if (bonusCounts[focusIndex] == 9 && scrollY <= 0) {
                        quitGame();
                    } else {
                        handleItemAction(12, 1);
                    }
                }
                if (containsIndex(keys, 196612)) {
                    openDownloadUrl();
                }
                return;
            case 2:
                handleInput(keys, bonusCounts[focusIndex]);
                if (containsIndex(keys, 131072) || containsIndex(keys, 131074)) {
                    paused = true;
                    blinkStartTime = animTick;
                }
                return;
            default:
                break;
        }
        if (containsIndex(keys, 8) && !keyDown) {
            if (focusIndex == 0) {
                if (awaitingInput) {
                    handleItemAction(10, 1);
                } else {
                    handleItemAction(5, 1);
                }
                return;
            }
            handleItemAction(12, 1);
        }
    }

    private static void clearMenuIndex() {
        focusIndex = -1;
    }

    private static void loadMenuItems() {
        int menu = bonusCounts[focusIndex];
        // menu descriptors: offset table at 178, records at 113
        short offset = dataTable[178 + menu];
        bombs = dataTable[113 + offset];
        boxX = dataTable[113 + (offset + 1)];
        ammo = 0;
        boxY = 0;
        if (bonusCounts[focusIndex] == 1) {
            dataTable[193] = 2;
        }
        if (menu == 8) {
            showMessage(labels[35]);
            return;
        }
        if (menu == 9) {
            if (scrollY <= 0) {
                showMessage(labels[38]);
                return;
            }
            showMessage(labels[36]);
            return;
        }
        if (bombs == 0) {
            for (int index = 3; index < dataTable[113 + (offset + 2)] + 3; index++) {
                short item = dataTable[113 + (offset + index)];
                if (item != -1 && dataTable[191 + (item * 4 + 2)] != 2) {
                    inventory[ammo] = item;
                    ammo++;
                }
            }
            return;
        }
        if (bombs == 1) {
            String label = "";
            short source = dataTable[113 + (offset + 2)];
            short sourceIndex = dataTable[113 + (offset + 3)];
            switch (source) {
                case 1:
                    label = labels[sourceIndex];
                    if (menu == 4) {
                        label = new StringBuffer().append(label).append("\n\n").append(labels[2]).toString();
                    }
                    break;
                case 2:
                    if (sourceIndex < 256) {
                        label = intText(sourceIndex);
                    }
                    break;
                case 3:
                    if (sourceIndex < 256) {
                        label = defaultName2();
                    }
                    break;
                default:
                    break;
            }
            layoutText(512, label, 166, 219 - getFontHeight(0) - (13 + getFontHeight(0) + 4 + getFontHeight(1)), false);
            pageScroll = 0;
            ammo++;
            return;
        }
        if (bombs == 2) {
            updateScreen(menu);
        }
    }

    private static void pushMenu(int menu) {
        if (focusIndex >= 0) {
            itemCosts[focusIndex] = lastKeyState;
        }
        focusIndex++;
        bonusCounts[focusIndex] = menu;
        lastKeyState = 0;
        loadMenuItems();
        for (int index = 0; index < 5; index++) {
            imageData2[index] = levelData[index];
        }
    }

    private static void popMenu() {
        focusIndex--;
        lastKeyState = itemCosts[focusIndex];
        loadMenuItems();
    }

    private static String getBlankText() {
        return "";
    }

    private static void openDownloadUrl() {
        openPlatformLink(midlet.getAppProperty("Download-URL"));
    }

    private static void showMessage(String message) {
        currentMessage = message;
        layoutTextBox(512, currentMessage, 5, 53, 166, 219 - getFontHeight(0) - 53, 5, 5, 0, true);
    }

    private static void drawScrollIndicators(boolean up, boolean down) {
        if (hideSoftKeys) {
            return;
        }
        int centerY = 219 - getFontHeight(1024) + (getFontHeight(512) >> 1);
        int arrowHeight;
        int halfWidth = arrowHeight = getFontHeight(512) >> 1;
        centerY--;
        graphics.setColor(16763904);
        if (up) {
            drawFillTriangle(89 - halfWidth, centerY - 1, 89, centerY - arrowHeight - 1, 89 + halfWidth, centerY - 1);
        }
        if (down) {
            drawFillTriangle(89 - halfWidth, centerY + 1, 89, centerY + arrowHeight + 1, 89 + halfWidth, centerY + 1);
        }
        graphics.setColor(0);
        if (up) {
            drawTriangleOutline(89 - halfWidth, centerY - 1, 89, centerY - arrowHeight - 1, 89 + halfWidth, centerY - 1);
        }
        if (down) {
            drawTriangleOutline(89 - halfWidth, centerY + 1, 89, centerY + arrowHeight + 1, 89 + halfWidth, centerY + 1);
        }
    }

    private static void drawSoftKeys(int left, int right) {
        if (hideSoftKeys) {
            return;
        }
        fontColor2 = 0;
        graphics.setColor(16763904);
        if (left != -1) {
            drawText(1024, labels[left], 2, 219 - getFontHeight(1024), 20);
        }
        if (right != -1) {
            drawText(1024, labels[right], 174, 219 - getFontHeight(1024), 24);
        }
    }

    private static void drawTitle() {
        fontColor2 = 0;
        graphics.setColor(16763904);
        drawText(513, labels[boxX], 88, 13 + getFontHeight(0), 17);
    }

    private static void paintScreen() {
        setClipRect(0, 0, 176, 220);
        if (keyFire) {
            if (lastItemId != 20 && lastItemId != 21) {
                prepareFrame();
                int lineY = 13 + getFontHeight(0) + 4 + getFontHeight(1);
                graphics.setColor(16763904);
                drawTextLines(512, 5, lineY, listScroll * dropSpeed);
                boolean flag = false;
                if (listScroll > 0) {
                    flag = true;
                }
                boolean flagDown = false;
                if (listScroll < fadeTimer - 1) {
                    flagDown = true;
                }
                drawScrollIndicators(flag, flagDown);
                drawSoftKeys(12, 13);
                return;
            }
            paintAlert();
            return;
        }
        if (keyRight) {
            drawSplash();
            drawSoftKeys(51, -1);
            return;
        }
        idleFlag = true;
        if (bonusCounts[focusIndex] != 8 && bonusCounts[focusIndex] != 9) {
            if (keyDown) {
                graphics.setColor(14483456);
                graphics.fillRect(0, 0, 176, 220);
                int titleY = 0;
                drawTitle();
            } else {
                prepareFrame();
            }
            int lineY = 13 + getFontHeight(0) + 4 + getFontHeight(1);
            drawTitle();
            int leftKey = -1;
            int column = 0;
            boolean flag = false;
            boolean flagDown = false;
            int rightKey;
            if (focusIndex > 0) {
                rightKey = 16;
            } else if (awaitingInput) {
                rightKey = 19;
            } else {
                rightKey = 18;
            }
            switch (bombs) {
                case 0:
                    for (int index = boxY; index < ammo && index - boxY < comboCount; index++) {
                        int record = inventory[index] * 4;
                        short type = dataTable[191 + record];
                        short value = dataTable[191 + (record + 1)];
                        short state = dataTable[191 + (record + 2)];
                        short labelIndex = dataTable[191 + (record + 3)];
                        String string = labels[labelIndex];
                        int color = 16763904;
                        if (type == 4) {
                            String prefix = new StringBuffer().append(string).append(" : ").toString();
                            if (levelData[value] == 1) {
                                string = new StringBuffer().append(prefix).append(labels[20]).toString();
                            } else {
                                string = new StringBuffer().append(prefix).append(labels[21]).toString();
                            }
                        }
                        if (type == 6) {
                            String prefix = new StringBuffer().append(string).append(" : ").toString();
                            string = new StringBuffer().append(prefix).append(getBlankText()).toString();
                        }
                        if (state == 1) {
                            color = 5592405;
                        } else if (index == lastKeyState) {
                            color = 16777215;
                            if (type == 4 || type == 5) {
                                leftKey = 17;
                            } else {
                                leftKey = 15;
                            }
                        }
                        fontColor2 = 0;
                        graphics.setColor(color);
                        drawText(512, string, 88, lineY, 17);
                        lineY += getFontHeight(512);
                    }
                    if (boxY > 0) {
                        flag = true;
                    }
                    if (boxY < ammo - comboCount) {
                        flagDown = true;
                    }
                    drawScrollIndicators(flag, flagDown);
                    if (keyDown) {
                        leftKey = 6;
                        rightKey = -1;
                    }
                    drawSoftKeys(leftKey, rightKey);
                    return;
                case 1:
                    graphics.setColor(16763904);
                    drawTextLines(512, 5, 13 + getFontHeight(0) + 4 + getFontHeight(1), pageScroll);
                    if (pageScroll > 0) {
                        flag = true;
                    }
                    if (pageScroll < choiceCount) {
                        flagDown = true;
                    }
                    drawScrollIndicators(flag, flagDown);
                    drawSoftKeys(-1, rightKey);
                    return;
                case 2:
                    paintCustomMenu(bonusCounts[focusIndex]);
                    break;
                default:
                    break;
            }
            return;
        }
        paintAlert();
    }

    private static void paintAlert() {
        int leftKey = -1;
        int offset = 0;
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, 176, 220);
        drawFrame(0, 88, 26, 3, 0);
        graphics.setColor(16777215);
        drawTextLines(alertFont, alertX, alertY, alertScroll);
        if (keyFire) {
            if (lastItemId == 21) {
                leftKey = 39;
            }
            if (lastItemId == 20) {
                leftKey = 3;
            }
        } else {
            leftKey = 39;
        }
        int rightKey;
        if (bonusCounts[focusIndex] == 9 && scrollY <= 0) {
            rightKey = 18;
        } else if (bonusCounts[focusIndex] == 9) {
            rightKey = 44;
        } else {
            rightKey = 16;
        }
        drawSoftKeys(leftKey, rightKey);
        boolean flag = false;
        if (alertScroll > 0) {
            flag = true;
        }
        boolean flagDown = false;
        if (alertScroll < choiceCount) {
            flagDown = true;
        }
        drawScrollIndicators(flag, flagDown);
    }
}
