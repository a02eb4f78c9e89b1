import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] bitmap;
	public static int bufferLength;
	public static int chunkSize;
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
	public static boolean palettesLoaded = false;
	public static byte[] readBuffer = new byte[4096];
	public static byte[] imageData = new byte[15967];
	public static Image[] tileImages = new Image[65];
	public static boolean[] tileFlags;
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static int fontColor;
	public static int cachedFrame = -1;
	public static Graphics screenGraphics = null;
	public static int clipX = 0;
	public static int clipY = 0;
	public static int screenWidth = 176;
	public static int screenHeight;
	public static int blinkTimer;
	public static int frameDelta;
	public static int lastKeyCode;
	public static int heldKeys;
	public static short[] dataTable;
	public static int[] counters;
	public static String[] labels;
	public static boolean[] settingFlags;
	public static Graphics graphics;
	public static ByteArrayInputStream inputStream;
	public static boolean menuVisible;
	public static boolean menuActive;
	public static boolean frameUpdated;
	public static boolean hasFocus;
	public static MainMidlet midlet;
	public static Thread gameThread;
	public static GameScreen instance;
	public static boolean inputLocked;
	public static int dropSpeed;
	public static byte[] imageData2;
	public static int focusIndex;
	public static int cursorX;
	public static int[] prevRowBits;
	public static int descTimer;
	public static int fadeTimer;
	public static int choiceCount;
	public static int[] itemCosts;
	public static String[] helpLines;
	public static String[] lineSubtexts;
	public static int boxWidth2;
	public static int boxHeight2;
	public static int boxTop;
	public static int animFrame;
	public static int animSpeed;
	public static int activeTextIndex;
	public static int bulletCount;
	public static int boxCount2;
	public static int boardLeft;
	public static int combo;
	public static int animFrame2;
	public static int dropSpeed2;
	public static int blinkPhase;
	public static int introStartTime;
	public static int difficulty;
	public static int hitCount;
	public static int comboCount3;
	public static int bonusPoints;
	public static int holdCount;
	public static int doorCount;
	public static int keyCount;
	public static int boxCount;
	public static int displayedScore;
	public static boolean canMove;
	public static boolean[] bonusClaimed;
	public static int bonusCount;
	public static int[] board;
	public static boolean[] enemyAlive;
	public static boolean[] flagTaken;
	public static int[] colorCounts;
	public static int checkpointIndex;
	public static Body current;
	public static Body next;
	public static boolean facingLeft;
	public static int dropCount;
	public static int lastLeftMove;
	public static boolean blinkOn;
	public static Bullet[] bullets;
	public static int bulletIndex;
	public static boolean bonusEnabled;
	public static int drawCount;
	public static int drawIndex;
	public static int elapsedMs;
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
	public static int bonusRate;
	public static int bonusChance;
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
	public static boolean perfect;
	public static boolean exitRequested;
	public static boolean busy;
	public static boolean leftActive;
	public static boolean rightActive;
	public static boolean pendingFlush;
	public static int frameCount;
	public static int blinkStart2;
	public static int[] cacheKeys;
	public static int[] cacheValues;

	private static final int STATE_NEW_FIELD = 6;
	private static final int STATE_BLOCK_GEN = 7;
	private static final int STATE_DESC = 8;
	private static final int STATE_MAIN = 0;

	private static void handleInput(final int keysPressed) {
		if (!inputLocked && (menuActive || !menuVisible)
			&& (state == STATE_NEW_FIELD || state == STATE_BLOCK_GEN || state == STATE_DESC)) {
			int n3 = 0;
			if (bulletCount > 0) {
				n3 = 1;
			}
			int n4 = n3;
			int n5 = 0;
			if (bulletCount < choiceCount) {
				n5 = 1;
			}
			int n6 = n5;
			int n7 = 0;
			int n8 = 0;
			if (bulletCount > 0 && containsIndex(keysPressed, 131072)) {
				handleKey(4);
				int n9 = 0;
				if (bulletCount > 0) {
					n9 = 1;
				}
				n7 = n9;
			}
			else if (bulletCount < choiceCount && containsIndex(keysPressed, 131074)) {
				handleKey(2);
				int n12 = 0;
				if (bulletCount < choiceCount) {
					n12 = 1;
				}
				n8 = n12;
			}
			// redraw when the selection has hit either end of the list
			if ((n4 != 0 && n7 == 0) || (n6 != 0 && n8 == 0)) {
				hasFocus = true;
			}
		}
		if (state == STATE_DESC && containsIndex(keysPressed, 196612)) {
			finishPlacement(true);
			return;
		}
		if (containsIndex(keysPressed, 131079)) {
			resetAndResume();
		}
		if (state == STATE_DESC) {
			if (containsIndex(keysPressed, 131101)) {
				finishPlacement(true);
			}
			return;
		}
		if (state == STATE_MAIN) {
			if (containsIndex(keysPressed, 131097) && !facingLeft && canRotate()) {
				final int cellA = current.cellA;
				final int cellB = current.cellB;
				final int cellC = current.cellC;
				if (current.flipped) {
					current.cellB = cellC;
					current.cellC = cellB;
				}
				else {
					current.cellA = cellC;
					current.cellC = cellA;
				}
				current.flipped = !current.flipped;
			}
			if (containsIndex(keysPressed, 131095) && !facingLeft) {
				final int cellB2 = current.cellB;
				current.cellB = current.cellA;
				current.cellA = cellB2;
			}
			if (containsIndex(keysPressed, 131093)) {
				facingLeft = true;
				while (!canDropPiece()) {
					final Body persistBody = current;
					++persistBody.dropY;
				}
				playEffect(7, 1);
				startBlock();
			}
			if (isKeyHeld(131089)) {
				leftActive = true;
				if (!facingLeft) {
					lastLeftMove = blinkTimer;
					if (canMoveLeft()) {
						final Body persistBody2 = current;
						--persistBody2.row;
					}
				}
			}
			if (isKeyHeld(131091)) {
				rightActive = true;
				if (!facingLeft) {
					dropCount = blinkTimer;
					if (canMoveRight()) {
						final Body persistBody3 = current;
						++persistBody3.row;
					}
				}
			}
		}
	}

	private static void releaseInput(final int keypressed) {

		if (containsIndex(keypressed, 131089)) {
			leftActive = false;
		}
		else if (containsIndex(keypressed, 131091)) {
			rightActive = false;
		}
	}

	private static void enterSpawnPhase() {
		state = STATE_BLOCK_GEN;
		idleStartTime = 0;
	}

	private static void updateSpawnPhase() {
		if (idleStartTime == 0) {
			idleStartTime = blinkTimer;
		}
		else if (blinkTimer >= idleStartTime + 3500) {
			gameOver = true;
		}
	}

	private static void startRound(final boolean dead) {
		perfect = false;
		state = 6;
		if (!endlessMode) {
			boxCount += 1000 * level;
		}
		final boolean[] bonusClaimed = GameScreen.bonusClaimed;

		for (int i = 0; i < 7; ++i) {
			bonusClaimed[i] = false;
		}
		bonusCount = 0;
		pauseTime = 0;
		pendingFlush = !dead;
	}

	private static void updateRoundPhase() {
		if (pauseTime == 0) {
			pauseTime = blinkTimer;
		}
		else {
			if (!pendingFlush && blinkTimer >= pauseTime + 1200) {
				playEffect(3, 1);
				pendingFlush = true;
			}

			else if (blinkTimer >= pauseTime + 4200) {
				doorCount = keyCount = 0;
				if (pauseTime >= anchorTime + scrollY) {
					scrollY = 0;
					loadSound("mrg_pup_sd");
					dataTable[193] = 2;
					playTrack(false);
					hasFocus = true;
					setPendingAction(9);
					enterSpawnPhase();
				}
				else {
					++level;
					if (level > 99) {
						level = 99;
					}
					scrollY -= pauseTime - anchorTime;
					loadLevelConfig();
					shuffleBoard();
					spawnPiece();
					saveGame();
					saveOptions();
					state = STATE_DESC;
				}
			}
		}
	}

	private static boolean updateGame() {
		if (gameOver) {
			return false;
		}
		busy = false;
		if (exitRequested) {
			if (state == 0 || state == STATE_DESC || state == 7) {
				saveGame();
				gameOver = (true);
				return false;
			}
			elapsedMs = 1000;
		}
		if (state == 0) {
			if (isNewRecord) {
				hasFocus = (true);
				isNewRecord = false;
				anchorTime = blinkTimer;
				current.startTime = blinkTimer;
				current.stepCount = 0;
			}
			if (levelNumber != initialTarget && checkpointIndex <= 0) {
				boxCount += level * 500 + 10 * level * levelNumber;
				addMessage(labels[58], 16711680, 56, 109, 250, 16776960);
				playEffect(2, 1);
				startRound(true);
				return true;
			}
			if (endlessMode) {
				if (blinkTimer >= anchorTime + scrollY) {
					startRound(true);
					return true;
				}
			}
			else {
				if (levelNumber <= 0) {
					if (levelNumber != initialTarget && checkpointIndex <= 0) {
						boxCount += level * 500 + 10 * level * levelNumber;
						addMessage(labels[58], 16711680, 56, 109, 250, 16776960);
						playEffect(2, 1);
					}
					startRound(true);
					return true;
				}
				if (!bonusActive && 400 * levelNumber / initialTarget <= 100) {
					bonusActive = true;
					bombs2 = (bombs2 << 1) / 3;
					addMessage(labels[62], 16711680, 56, 109, 250, 16776960);
				}
			}
			if (isKeyHeld(131089) && leftActive && !facingLeft && blinkTimer >= lastLeftMove + 100) {
				lastLeftMove = blinkTimer;
				if (canMoveLeft()) {
					final Body persistBody = current;
					--persistBody.row;
				}
			}
			if (isKeyHeld(131091) && rightActive && !facingLeft && blinkTimer >= dropCount + 100) {
				dropCount = blinkTimer;
				if (canMoveRight()) {
					final Body persistBody2 = current;
					++persistBody2.row;
				}
			}
			updateFall();
		}
		if (state == 1) {
			elapsedMs += frameDelta * 1000 / 256;
			if (elapsedMs >= 1000) {
				while (elapsedMs >= 1000) {
					elapsedMs -= 1000;
				}
				for (int i = 0; i <= 2; ++i) {
					if (bullets[i].dir != 3 && bullets[i].dir != 1) {
						if (bullets[i].dir != 4 && bullets[i].dir != 0) {
							if (bullets[i].dir == 8) {
								final Bullet bullet = bullets[i];
								bullet.x -= 2;
							}
							else if (bullets[i].dir == 7) {
								final Bullet bullet2 = bullets[i];
								bullet2.x += 2;
							}
						}
						else {
							final Bullet bullet3 = bullets[i];
							++bullet3.x;
						}
					}
					else {
						final Bullet bullet4 = bullets[i];
						--bullet4.x;
					}
					if (bullets[i].dir == 1 || bullets[i].dir == 0 || bullets[i].dir == 8 || bullets[i].dir == 7
						|| bullets[i].dir == 2) {
						final Bullet bullet5 = bullets[i];
						++bullet5.y;
					}
					if (i == 2 && !tryExtendRun()) {
						commitRun();
					}
				}
			}
		}
		if (state == 2) {
			int deltaElapsed = frameDelta * 1000 / 256;
			if (deltaElapsed < 1) {
				deltaElapsed = 1;
			}
			elapsedMs += deltaElapsed;
			if (elapsedMs >= 1000) {
				for (; elapsedMs >= 1000; elapsedMs -= 1000) {
				}
				// heap sort of the falling entries
				for (int i = bulletIndex >> 1; i >= 0; --i) {
					siftDown(i, bulletIndex);
				}
				for (int i = bulletIndex - 1; i > 0; --i) {
					swapEntries(0, i);
					siftDown(0, i);
				}
				drawCount = bulletIndex;
				drawIndex = 0;
				while (drawIndex < drawCount) {
					final int index = drawIndex;
					clearEdge(bullets[index].x, bullets[index].y, bullets[index].dir);
					int x = bullets[index].x;
					int y = bullets[index].y;
					if (bullets[index].dir == 2 || bullets[index].dir == 1 || bullets[index].dir == 0) {
						++y;
					}
					if (bullets[index].dir == 3 || bullets[index].dir == 1) {
						--x;
					}
					if (bullets[index].dir == 4 || bullets[index].dir == 0) {
						++x;
					}
					encodeMode(x, y, bullets[index].kind);
					bullets[index].x = -1;
					++drawIndex;
				}
				// compact the remaining entries to the front of the array
				int j = -1;
				for (int k = 0; k < bulletIndex; ++k) {
					if (bullets[k].x != -1 && j != k) {
						bullets[++j].x = bullets[k].x;
						bullets[j].y = bullets[k].y;
						bullets[j].kind = bullets[k].kind;
						bullets[j].dir = bullets[k].dir;
						bullets[k].x = -1;
					}
				}
				bulletIndex = j + 1;
				if (bulletIndex == 0) {
					if (bonusEnabled) {
						boxCount += 10;
					}
					state = 3;
				}
			}
		}
		if (state == 3) {
			processQueue();
		}
		if (state == 4) {
			updateBlink();
		}
		if (state == 5) {
			state = 2;
		}
		if (state == 6) {
			updateRoundPhase();
		}
		if (state == 7) {
			updateSpawnPhase();
		}
		if (gameOver) {
			return false;
		}
		if (blinkTimer > bonusCount2 + 128) {
			bonusCount2 = blinkTimer;
			beatPhase = (beatPhase + 1) % 4;
		}
		if (keyCount > 0) {
			int firstStart = -1;
			int firstEnd = -1;
			int secondStart;
			int secondEnd;
			if (doorCount + keyCount < 10) {
				secondStart = doorCount;
				secondEnd = doorCount + keyCount - 1;
				firstStart = -1;
				firstEnd = -1;
			}
			else {
				firstStart = 0;
				firstEnd = doorCount + keyCount - 1 - 10;
				secondStart = doorCount;
				secondEnd = 9;
			}
			for (int j = secondStart; j <= secondEnd; ++j) {
				fadeMessage(j);
			}
			if (firstStart != -1) {
				for (int j = firstStart; j <= firstEnd; ++j) {
					fadeMessage(j);
				}
			}
		}
		frameUpdated = true;
		return true;
	}

	private static void render() {
		++frameCount;
		if (!perfect && !exitRequested && !busy) {
			if (state == STATE_DESC) {
				hasFocus = true;
			}
			if (hasFocus) {
				drawScoreFrame();
				drawSidePanel();
				drawFrame(9, 112, 21, 20, 0);
				drawNextPanel();
				lastLevelShown = level;
				graphics.setColor(0);
				graphics.fillRect(114, 157, 23, 13);
				drawString(new StringBuffer().append(lastLevelShown).toString(), 125, 168, 33);
				if (blinkTimer > bonusTimer + 128) {
					bonusTimer = blinkTimer;
					graphics.setColor(0);
					graphics.fillRect(114, 181, 51, 13);
					drawString(formatThousands(stepScore()), 140, 192, 33);
				}
				else if (hasFocus) {
					graphics.setColor(0);
					graphics.fillRect(114, 181, 51, 13);
					drawString(formatThousands(displayedScore), 140, 192, 33);
				}
				if (endlessMode) {
					drawTimerLabel();
				}
				else {
					int shown = 0;
					if (levelNumber >= 0) {
						shown = levelNumber;
					}
					optionIndex = shown;
					graphics.setColor(0);
					graphics.fillRect(143, 157, 23, 13);
					if (state == 6 || state == 7 || state != 8 && optionIndex > 20
						|| (blinkTimer - blinkStart2) / 250 % 2 == 0) {
						drawString(new StringBuffer().append(optionIndex).toString(), 154, 168, 33);
					}
				}
			}
			else {
				if (level != lastLevelShown) {
					lastLevelShown = level;
					graphics.setColor(0);
					graphics.fillRect(114, 157, 23, 13);
					drawString(new StringBuffer().append(lastLevelShown).toString(), 125, 168, 33);
				}
				if (canMove || boxCount != displayedScore) {
					if (blinkTimer > bonusTimer + 128) {
						bonusTimer = blinkTimer;
						graphics.setColor(0);
						graphics.fillRect(114, 181, 51, 13);
						drawString(formatThousands(stepScore()), 140, 192, 33);
					}
					else if (hasFocus) {
						graphics.setColor(0);
						graphics.fillRect(114, 181, 51, 13);
						drawString(formatThousands(displayedScore), 140, 192, 33);
					}
				}
				if (endlessMode) {
					drawTimerLabel();
				}
				else if (optionIndex <= 20 || levelNumber != optionIndex) {
					int shown = 0;
					if (levelNumber >= 0) {
						shown = levelNumber;
					}
					optionIndex = shown;
					graphics.setColor(0);
					graphics.fillRect(143, 157, 23, 13);
					if (state == 6 || state == 7 || state != 8 && optionIndex > 20
						|| (blinkTimer - blinkStart2) / 250 % 2 == 0) {
						drawString(new StringBuffer().append(optionIndex).toString(), 154, 168, 33);
					}
				}
			}
			graphics.setColor(0);
			graphics.fillRect(114, 125, 23, 21);
			drawBlock(next.cellC, 120, 125);
			drawBlock(next.cellA, 114, 135);
			drawBlock(next.cellB, 126, 135);
			graphics.setColor(0);
			graphics.fillRect(9, 29, 95, 161);
			drawLabels();
			drawBoardGrid(true);
			if (state == 8) {
				if (endlessMode) {
					drawTimerLabel();
				}
				else {
					int shown = 0;
					if (levelNumber >= 0) {
						shown = levelNumber;
					}
					optionIndex = shown;
					graphics.setColor(0);
					graphics.fillRect(143, 157, 23, 13);
					if (state == 6 || state == 7 || state != 8 && optionIndex > 20
						|| (blinkTimer - blinkStart2) / 250 % 2 == 0) {
						drawString(new StringBuffer().append(optionIndex).toString(), 154, 168, 33);
					}
				}
				showLabel(replacePlaceholder(replacePlaceholder(
						labels[69], new StringBuffer().append(level).toString(), 1),
						new StringBuffer().append(levelNumber).toString(), 2), 5, 6, 12);
				drawBlinkText();
			}
			else if (state == 0) {
				drawActivePiece();
			}
			else if (state == 1) {
				drawFallingRows();
			}
			else if (state == 2) {
				drawFallingRows();
				drawPlacedPieces();
			}
			else if (state == 3) {
			}
			else if (state == 4) {
				for (int n31 = 2; n31 <= 17; ++n31) {
					final int drawYOfs2 = 29 + 10 * (n31 - 2);
					for (int n32 = 0; n32 <= 7; ++n32) {
						final int v57 = board[n31 * 8 + n32];
						int n33 = 9 + columnToPixel(n32 << 1);
						if (n31 % 2 != 1) {
							n33 += 6;
						}
						if (v57 >= 34 && v57 <= 41) {
							int v58;
							if (blinkOn) {
								v58 = v57;
							}
							else {
								v58 = v57 - 32;
							}
							drawBlock(v58, n33, drawYOfs2);
						}
						else if (v57 == 42 || v57 == 43) {
							int v59 = 0;
							if (blinkTimer >= bonusFlag + 1536) {
								bonusFlag = blinkTimer;
								v59 = 0;
							}
							else if (blinkTimer >= bonusFlag + 768) {
								v59 = 3;
							}
							else if (blinkTimer >= bonusFlag + 512) {
								v59 = 2;
							}
							else if (blinkTimer >= bonusFlag + 256) {
								v59 = 1;
							}
							if (v57 == 42) {
								drawFrame(36 + v59, n33, drawYOfs2, 20, 0);
							}
							else if (v57 == 43) {
								if (blinkTimer < bonusFlag + 128) {
									drawPieceRow(n32, n31);
								}
								drawFrame(32 + v59, n33, drawYOfs2, 20, 0);
							}
						}
						else if (v57 == 44) {
							drawBlock(12, n33, drawYOfs2);
						}
					}
				}
			}
			else if (state == 5) {
				drawFallingRows();
			}
			else if (state == 7) {
				drawMessages();
				showLabel(labels[55], 5, 6, 12);
			}
			else if (state == 6) {
				drawMessages();
				if (endlessMode && (levelNumber == initialTarget || checkpointIndex > 0)) {
					showLabel(labels[54], 5, 6, 12);
				}
				else if (level >= 30) {
					showLabel(replacePlaceholder(labels[53],
							new StringBuffer().append(level).toString(), 1), 5, 6, 12);
				}
				else {
					String s6;
					if (level <= 5) {
						s6 = labels[64];
					}
					else if (level <= 10) {
						s6 = labels[65];
					}
					else if (level <= 15) {
						s6 = labels[66];
					}
					else {
						s6 = labels[67];
					}
					showLabel(
							replacePlaceholder(new StringBuffer().append(labels[52]).append('\n').append(s6).toString(),
									new StringBuffer().append(level).toString(), 1),
							5, 6, 12);
				}
			}
			if (state != 7 && state != 6) {
				drawMessages();
			}
			hasFocus = false;
		}
	}

	private static void loadLevelConfig() {
		int n = level;
		if (level > 31) {
			n = 31;
		}
		final int[] config = cacheValues;
		endlessMode = (config[0] == 1);
		levelNumber = config[1];
		bonusRate = config[2];
		bonusChance = config[3];
		languageIndex = config[4];
		difficulty2 = config[5];
		achievementCount = config[6];
		maxSlot = config[7];
		endlessMode = true;
		if (levelNumber == -1) {
			levelNumber = 300 + 5 * (n - 16);
			if (levelNumber > 999) {
				levelNumber = 999;
			}
		}
	}

	private static void shuffleBoard() {
		perfect = false;
		for (int i = 0; i < 144; ++i) {
			board[i] = cacheKeys[i];
		}
		initialTarget = levelNumber;
		optionIndex = levelNumber;
		bombs2 = 8192 * difficulty2 / 7;
		bonusActive = false;
		advanceRandom();
		// fill the placeholder cells with random colours, rerolling while a group of four or more forms
		for (int j = 2; j <= 17; ++j) {
			for (int k = 0; k <= 7; ++k) {
				if (board[j * 8 + k] == 1) {
					int n;
					do {
						advanceRandom();
						final int v = achievementCount + randomPositive() % (maxSlot - achievementCount + 1);
						board[j * 8 + k] = v;
					}
					while ((n = countGroup(k, j)) >= 4);
					advanceRandom();
				}
			}
		}
		checkpointIndex = 0;
		for (int l = 0; l < 8; ++l) {
			colorCounts[l] = 0;
			flagTaken[l] = false;
		}
		for (int n2 = 0; n2 < 144; ++n2) {
			final int v2;
			if ((v2 = board[n2]) >= 2 && v2 <= 9) {
				final int[] array = colorCounts;
				final int n3 = v2 - 2;
				++array[n3];
				++checkpointIndex;
			}
		}
		delayTicks = 3;
		isNewRecord = true;
	}

	public GameScreen() {
		super(false);
	}

	public GameScreen(MainMidlet midlet) {
		super(false);
		GameScreen.midlet = midlet;
		instance = this;
		setFullScreenMode(true);
		gameThread = new Thread(this);
	}
}
