/*
 * Drives the puzzle end to end in the headless emulator and checks GameScreen's static state after
 * each scripted key. Before each test, start() deletes the three record stores, resets the static
 * flags, boots the midlet and keeps its game thread so that stop() can join it. A single daemon
 * display thread, shared by all tests, paints the canvas into a static image whenever
 * GameScreen.paintRequested is set, so pixel() can sample what was drawn. press() waits for the
 * game loop to advance and for the key queue to drain, which keeps each step in line with the
 * loop. The last group of tests stops the game thread at the level intro and calls GameScreen's
 * methods by reflection to check single rules directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The puzzle as MainMidlet runs it: its game thread runs GameScreen.run(), a display thread paints
 * each requested frame into an image, keys go to the canvas as the emulator sends them.
 */
public class MainMidletTest {

	/**
	 * Key codes passed to keyPressed and keyReleased: negative values for arrows, fire and the
	 * soft keys, and 53, the character code of '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, KEY5 = 53;

	/**
	 * Condition polled by waitFor and advanceClock; it may throw, so reflective reads can be used
	 * inside it.
	 */
	interface Cond {
		boolean ok() throws Exception;
	}

	/**
	 * Static so it outlives each test; both the display thread's paint and pixel() lock on it, so
	 * a pixel is never read from a half-painted frame.
	 */
	static Image screen;
	/**
	 * Created once and kept across tests; as a daemon it does not keep the JVM alive.
	 */
	static Thread display;
	MainMidlet midlet;
	Thread game;

	@Before
	public void start() throws Exception {
		// The device size matches the 176x220 image the display thread paints into.
		HeadlessDevice.boot(176, 220);
		// Deleting the stores means each test begins with no saved options, game save or
		// high-score table; deleteStore ignores a store that does not exist.
		deleteStore("ropt");
		deleteStore("mrg_pup_sd");
		deleteStore("4200");
		GameScreen.assetsLoaded = false; // static fields as a new start of the program leaves them
		GameScreen.inGame = false;
		GameScreen.paintLoadingScreen = false;
		GameScreen.soundsInitialized = false;
		// Only the first test starts the display thread; later tests reuse it and the same image.
		if (display == null) {
			screen = Image.createImage(176, 220);
			display = new Thread() {
				public void run() {
					while (true) {
						try {
							synchronized (screen) {
								// Paints only when the game has asked for a frame and a canvas
								// exists, because the exit tests leave mainCanvas null.
								if (GameScreen.paintRequested && MainMidlet.mainCanvas != null) MainMidlet.mainCanvas.paint(screen.getGraphics());
							}
							// Any throwable from paint is printed and the loop goes on, so one bad
							// frame does not stop painting for later tests.
							Thread.sleep(1);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			};
			display.setDaemon(true);
			display.start();
		}
		midlet = (MainMidlet) HeadlessDevice.start(MainMidlet.class);
		// Kept in a field because the exit tests see GameScreen.gameThread become null, while
		// stop() still needs this thread to join.
		game = GameScreen.gameThread;
	}

	@After
	public void stop() throws Exception {
		// A test that ends on the language menu confirms it with FIRE before the game is stopped.
		if (GameScreen.languageSelectActive) press(FIRE);
		GameScreen.stopGame();
		// Waits up to 5 seconds and fails if the thread is still alive, so a hung loop fails this
		// test rather than running on into the next.
		game.join(5000);
		assertFalse("game thread ended", game.isAlive());
	}

	// ---- helpers

	static void waitFor(String what, Cond cond) throws Exception {
		// Polls every 2 ms for at most 6 seconds, then fails with the name of the awaited state.
		long end = System.currentTimeMillis() + 6000;
		while (!cond.ok()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(2);
		}
	}

	/** Waits for two rounds of the game loop, so that what the last key started has finished. */
	static void settle() throws Exception {
		// rawTime changes once per round of the game loop; the first change may only end a round
		// already under way, so counting two changes makes sure at least one full round ran after
		// the call. The loop also ends when gameThread becomes null, so settling after an exit
		// does not hang.
		int clock = GameScreen.rawTime, rounds = 0;
		long end = System.currentTimeMillis() + 6000;
		while (rounds < 2 && GameScreen.gameThread != null) {
			if (System.currentTimeMillis() > end) fail("game loop stopped");
			if (GameScreen.rawTime != clock) {
				clock = GameScreen.rawTime;
				rounds++;
			}
			Thread.sleep(1);
		}
	}

	static void press(int key) throws Exception {
		// Settling first lets the previous key's effects finish before this key is queued.
		settle();
		MainMidlet.mainCanvas.keyPressed(key);
		// The queue length returning to 0 shows the game thread has taken the press.
		waitFor("key press handled", () -> GameScreen.keyQueueLength == 0);
		// The release is skipped when the press destroyed the midlet, for example Exit, which
		// leaves mainCanvas null.
		if (MainMidlet.mainCanvas != null) MainMidlet.mainCanvas.keyReleased(key);
		waitFor("key release handled", () -> GameScreen.keyQueueLength == 0);
		settle();
	}

	/**
	 * The id of the menu on top of the menu stack, for example 7 for the language menu and 1 for
	 * the main menu as the tests use them.
	 */
	static int menu() {
		return GameScreen.menuStack[GameScreen.menuDepth];
	}

	/**
	 * The id of the selected item, not its position: on the main menu the first item has id 20 and
	 * the last id 5.
	 */
	static int item() {
		return GameScreen.menuItems[GameScreen.menuSelection];
	}

	/**
	 * Takes the first declared method with this name and argument count; parameter types are not
	 * compared. It invokes with a null target, so it works only for static methods, and boxed
	 * arguments are unboxed by invoke.
	 */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : GameScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Looks only at fields declared by the object's own class, not at inherited ones.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		synchronized (screen) {
			screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		}
		// Drops the alpha byte so the result compares directly with 0xRRGGBB constants such as
		// 0xDD0000.
		return rgb[0] & 0xFFFFFF;
	}

	static void deleteStore(String name) {
		try {
			// Any exception, such as a missing store, is ignored so that cleanup never fails a
			// test.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	static void advanceClock(String what, Cond until) throws Exception {
		long end = System.currentTimeMillis() + 6000;
		while (!until.ok()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			// Moves the game clock forward by 500 every 20 ms, so timed pauses such as the one
			// between a cleared level and the next intro pass quickly. Over the 6 second limit
			// that adds up to roughly 300 steps, or 150000.
			GameScreen.blinkTimer += 500;
			Thread.sleep(20);
		}
	}

	/** Language English, answer to the sound question, splash skipped: the main menu. */
	void toMenu(boolean sound) throws Exception {
		// FIRE picks the entry that is highlighted when the language menu opens.
		waitFor("language menu", () -> GameScreen.languageSelectActive && menu() == 7);
		press(FIRE);
		waitFor("sound question", () -> GameScreen.dialogShown && GameScreen.lastItemId == 9);
		// FIRE answers yes to the sound question and SOFT2 answers no.
		press(sound ? FIRE : SOFT2);
		// splashStarted is also awaited so that the key lands after the splash has begun and skips
		// it.
		waitFor("splash", () -> GameScreen.splashActive && GameScreen.splashStarted);
		press(FIRE);
		// dialogShown must be false so that no dialog is still open over the menu.
		waitFor("main menu", () -> !GameScreen.splashActive && menu() == 1 && !GameScreen.dialogShown);
	}

	/** Play, Yes to the seconds left, level 1 from the selector: the level intro. */
	void toGame() throws Exception {
		toMenu(false);
		press(FIRE);
		waitFor("seconds left", () -> GameScreen.dialogShown && GameScreen.lastItemId == 20);
		press(FIRE);
		// Confirming the seconds-left dialog opens the level selector, menu 0, where level 1 is
		// preselected.
		waitFor("level selector", () -> menu() == 0 && !GameScreen.dialogShown);
		press(FIRE);
		waitFor("level intro", () -> GameScreen.inGame && GameScreen.state == 8 && GameScreen.lastLevelShown == 1);
	}

	/** At the level intro: an empty board but for the cells given as (row, column, value) triples. */
	static void board(int... cells) throws Exception {
		// The board has 144 cells, 18 rows of 8, at index row * 8 + column. Only values 2..9 are
		// counted in colorCounts[value - 2] and coloredCellsLeft; the rocks (10), bombs (11) and
		// drills (12) that the tests place are not. For example, (17, 0, 2) sets board[136] = 2
		// and adds 1 to colorCounts[0].
		for (int i = 0; i < 144; i++) GameScreen.board[i] = 0;
		for (int i = 0; i < 8; i++) GameScreen.colorCounts[i] = 0;
		GameScreen.coloredCellsLeft = 0;
		for (int i = 0; i < cells.length; i += 3) {
			GameScreen.board[cells[i] * 8 + cells[i + 1]] = cells[i + 2];
			if (cells[i + 2] >= 2 && cells[i + 2] <= 9) {
				GameScreen.colorCounts[cells[i + 2] - 2]++;
				GameScreen.coloredCellsLeft++;
			}
		}
	}

	static int[] row(int row, int value) {
		// Odd rows fill 8 cells and even rows 7, because the even rows are a cell shorter. row(17,
		// 2) therefore gives 24 ints, (17,0,2) through (17,7,2), and row(16, 3) gives 21.
		int[] cells = new int[(row % 2 == 1 ? 8 : 7) * 3];
		for (int c = 0; c < cells.length / 3; c++) {
			cells[c * 3] = row;
			cells[c * 3 + 1] = c;
			cells[c * 3 + 2] = value;
		}
		return cells;
	}

	/**
	 * Sets the three values of the waiting piece, which is the next one to come into play.
	 */
	static void nextPiece(int first, int second, int third) throws Exception {
		set(GameScreen.next, "first", Integer.valueOf(first));
		set(GameScreen.next, "second", Integer.valueOf(second));
		set(GameScreen.next, "third", Integer.valueOf(third));
	}

	static int piece(String name) throws Exception {
		return ((Integer) get(GameScreen.current, name)).intValue();
	}

	// ---- jobs

	@Test
	public void languageChoice() throws Exception {
		// Before any language is chosen the label table already holds "Select Language".
		waitFor("language menu", () -> GameScreen.languageSelectActive && menu() == 7);
		assertEquals("Select Language", GameScreen.labels[0]);
		// Two DOWNs select the third entry, which is stored as options[2] == 2 and then loads its
		// strings.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("language chosen", () -> !GameScreen.languageSelectActive);
		assertEquals(2, GameScreen.options[2]);
		waitFor("strings loaded", () -> GameScreen.dialogShown && GameScreen.lastItemId == 9);
		assertEquals("Loading", GameScreen.labels[29]);
		assertEquals("Enable sound?", GameScreen.currentMessage);
	}

	@Test
	public void soundQuestionStartsAndEndsTheTitleTune() throws Exception {
		waitFor("language menu", () -> GameScreen.languageSelectActive);
		press(FIRE);
		waitFor("sound question", () -> GameScreen.dialogShown && GameScreen.lastItemId == 9);
		assertEquals(0, GameScreen.options[0]);
		final Vector events = new Vector();
		// The tune is looked up through dataTable in the same way the game looks up the player for
		// sound 0.
		Player tune = GameScreen.players[GameScreen.dataTable[104]];
		assertNotNull("tone player of sound 0", tune);
		assertNotNull(GameScreen.toneControls[GameScreen.dataTable[104]]);
		// The listener is attached before yes is pressed, so it records both the tune's start and
		// its end of media.
		tune.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				events.addElement(event);
			}
		});
		press(FIRE);
		assertEquals(1, GameScreen.options[0]);
		waitFor("tune started and ended", () -> events.contains(PlayerListener.END_OF_MEDIA));
		assertEquals(PlayerListener.STARTED, events.elementAt(0));
	}

	@Test
	public void soundNoAndTheSoundToggle() throws Exception {
		toMenu(false);
		assertEquals(0, GameScreen.options[0]);
		press(DOWN);
		assertEquals(2, item());
		press(FIRE);
		waitFor("options", () -> menu() == 2);
		press(FIRE);
		assertEquals(1, GameScreen.options[0]);
		// The toggle writes options to the "ropt" store at once; byte 0 is the sound setting.
		assertEquals(1, ((byte[]) call("readRecord", "ropt"))[0]);
		final Vector events = new Vector();
		GameScreen.players[GameScreen.dataTable[104]].addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				events.addElement(event);
			}
		});
		// Plays sound 0 directly. Once sound is toggled off, the same call must produce no events
		// within 100 ms.
		call("playEffect", Integer.valueOf(0), Integer.valueOf(0));
		waitFor("tune started", () -> events.contains(PlayerListener.STARTED));
		press(FIRE);
		assertEquals(0, GameScreen.options[0]);
		waitFor("the toggle stops the tune", () -> events.contains(PlayerListener.STOPPED));
		events.removeAllElements();
		call("playEffect", Integer.valueOf(0), Integer.valueOf(0));
		Thread.sleep(100);
		assertTrue("silent while off", events.isEmpty());
	}

	@Test
	public void splashShowsItsFramesAndAnyKeySkipsIt() throws Exception {
		waitFor("language menu", () -> GameScreen.languageSelectActive);
		press(FIRE);
		waitFor("sound question", () -> GameScreen.dialogShown);
		press(SOFT2);
		// Frame 0 is shown and the centre pixel is not 0xDD0000. Moving splashStart back by 2000
		// makes the next frame due at once, and that frame has the centre pixel 0xDD0000 and the
		// pixel at y 160 different from it.
		waitFor("splash frame 6", () -> GameScreen.splashActive && GameScreen.splashFrameShown == 0 && pixel(88, 110) != 0xDD0000);
		GameScreen.splashStart -= 2000;
		waitFor("splash frames 7 and 8", () -> GameScreen.splashFrameShown == 1 && pixel(88, 110) == 0xDD0000 && pixel(88, 160) != 0xDD0000);
		// KEY5 is not FIRE, which checks that any key skips the splash.
		press(KEY5);
		waitFor("main menu", () -> !GameScreen.splashActive && menu() == 1);
	}

	@Test
	public void menusNavigateWrapToggleAndGoBack() throws Exception {
		toMenu(true);
		assertEquals("Main menu", GameScreen.labels[GameScreen.menuTitleLabel]);
		// The trial main menu has 7 items, and the first item (id 20) is selected.
		assertEquals("Continue is hidden in the trial", 7, GameScreen.menuItemCount);
		assertEquals(20, item());
		// UP from the first item wraps to the last item, Exit (id 5).
		press(UP);
		assertEquals("wraps to Exit", 5, item());
		press(DOWN);
		press(DOWN);
		assertEquals(2, item());
		press(FIRE);
		waitFor("options", () -> menu() == 2 && GameScreen.menuDepth == 1);
		press(FIRE);
		assertEquals(0, GameScreen.options[0]);
		press(SOFT2);
		waitFor("back in the main menu", () -> menu() == 1 && GameScreen.menuDepth == 0);
		assertEquals("selection kept", 2, item());
		// The title band is expected at y = 13 plus the height of font 0, painted in 0xBB0000.
		final int band = 13 + ((Integer) call("fontHeight", Integer.valueOf(0))).intValue();
		waitFor("title band painted", () -> pixel(5, band) == 0xBB0000);
	}

	@Test
	public void playConfirmSelectorAndLevelIntro() throws Exception {
		toMenu(false);
		press(FIRE);
		waitFor("seconds left", () -> GameScreen.dialogShown);
		assertEquals("90 seconds of play left. Start?", GameScreen.currentMessage);
		// Declining returns to the main menu with Play still selected, so two FIREs reopen the
		// dialog and confirm it.
		press(SOFT2);
		waitFor("no", () -> !GameScreen.dialogShown && menu() == 1);
		press(FIRE);
		press(FIRE);
		waitFor("selector", () -> menu() == 0);
		assertEquals(1, GameScreen.level);
		// RIGHT at level 1 in the trial shows a hint instead of changing the level.
		press(RIGHT);
		assertTrue("hint shown", GameScreen.selectorHintShown);
		press(SOFT2);
		waitFor("back", () -> menu() == 1);
		press(FIRE);
		press(FIRE);
		waitFor("selector", () -> menu() == 0);
		press(FIRE);
		waitFor("level intro", () -> GameScreen.inGame && GameScreen.state == 8);
		// Level 1 asks for 40 cells to be cleared.
		assertEquals(40, GameScreen.cellsToClear);
		waitFor("intro text", () -> "Level 1\n40 cells to clear".equals(GameScreen.lastLabelText));
		press(KEY5);
		waitFor("piece falling", () -> GameScreen.state == 0);
		// The row is captured so the wait below proves the piece falls with no key pressed.
		int row = piece("row");
		waitFor("falls by time", () -> piece("row") > row);
	}

	@Test
	public void pieceMovesRotatesSwapsAndDrops() throws Exception {
		toGame();
		// An empty board leaves nothing under the piece; the piece values 2, 3 and 4 are three
		// different colours.
		board();
		nextPiece(2, 3, 4);
		press(KEY5);
		waitFor("piece", () -> GameScreen.state == 0);
		// The piece enters at column 8, and each LEFT or RIGHT moves it one step.
		assertEquals(8, piece("column"));
		press(LEFT);
		assertEquals(7, piece("column"));
		press(RIGHT);
		press(RIGHT);
		assertEquals(9, piece("column"));
		boolean up = ((Boolean) get(GameScreen.current, "flipped")).booleanValue();
		// UP flips the piece's orientation.
		press(UP);
		assertEquals(!up, ((Boolean) get(GameScreen.current, "flipped")).booleanValue());
		int first = piece("first"), second = piece("second");
		// FIRE swaps the piece's first and second values.
		press(FIRE);
		assertEquals(second, piece("first"));
		assertEquals(first, piece("second"));
		// DOWN drops the piece hard; the next piece appears with hardDropped cleared again. The
		// three landed cells are the only cells in 2..4, and the drop scores 10.
		press(DOWN);
		waitFor("landed, next piece", () -> GameScreen.state == 0 && !GameScreen.hardDropped);
		int cells = 0;
		for (int i = 0; i < 144; i++) if (GameScreen.board[i] >= 2 && GameScreen.board[i] <= 4) cells++;
		assertEquals(3, cells);
		assertEquals(10, GameScreen.score);
	}

	@Test
	public void groupClearsScoresAndClearsTheLevel() throws Exception {
		toGame();
		// Row 17 holds 8 colour-2 cells, and three more land on it. cellsToClear going from 40 to
		// 29 means 11 cells cleared as one group, which empties every colour and ends the level in
		// state 6.
		board(row(17, 2));
		nextPiece(2, 2, 2);
		press(KEY5);
		waitFor("piece", () -> GameScreen.state == 0);
		press(DOWN);
		waitFor("group blinking", () -> GameScreen.state == 4);
		assertEquals(29, GameScreen.cellsToClear);
		waitFor("level cleared", () -> GameScreen.state == 6);
		assertEquals(0, GameScreen.coloredCellsLeft);
		assertEquals(3000 + 300 + 10 + 790, GameScreen.score);
		// Advancing the clock moves the game to the level 2 intro, which has its own target of 45
		// and writes a game save.
		advanceClock("next level", () -> GameScreen.state == 8);
		assertEquals(2, GameScreen.level);
		assertEquals("level 2's own cells to clear", 45, GameScreen.cellsToClear);
		assertNotNull("saved at the new level", call("readRecord", "mrg_pup_sd"));
	}

	@Test
	public void rocksStayBombsBlowThemUpDrillsClearAPath() throws Exception {
		toGame();
		// A full bottom row of rocks. Rocks never clear, so after the three rocks of the first
		// piece land there are 8 + 3 = 11.
		board(row(17, 10));
		nextPiece(10, 10, 10);
		press(KEY5);
		waitFor("rock piece", () -> GameScreen.state == 0);
		nextPiece(11, 10, 10);
		press(DOWN);
		waitFor("bomb piece", () -> GameScreen.state == 0 && piece("first") == 11);
		assertEquals("rocks landed and stay", 11, count(10));
		nextPiece(12, 10, 10);
		press(DOWN);
		// A bomb landing starts state 4: the rocks it blows up become 42 and the bomb itself
		// becomes a single 43.
		waitFor("explosion", () -> GameScreen.state == 4);
		assertTrue("rocks near the bomb blown up", count(42) > 3 && count(43) == 1);
		waitFor("drill piece", () -> GameScreen.state == 0 && piece("first") == 12);
		int rocks = count(10);
		assertTrue(rocks < 11);
		press(DOWN);
		waitFor("drilled", () -> GameScreen.state == 4);
		int drill = 0;
		while (GameScreen.landedValues[drill] != 12) drill++;
		// The drill must leave exactly one path cell (44) in every row below it, down to the
		// bottom row 17.
		for (int r = GameScreen.landedRows[drill] + 1; r <= 17; r++) {
			int path = 0;
			for (int c = 0; c < 8; c++) if (GameScreen.board[r * 8 + c] == 44) path++;
			assertEquals("one cell of row " + r + " drilled", 1, path);
		}
	}

	/**
	 * Counts the board cells holding the given value.
	 */
	static int count(int value) {
		int n = 0;
		for (int i = 0; i < 144; i++) if (GameScreen.board[i] == value) n++;
		return n;
	}

	@Test
	public void gameOverWhenThePileReachesTheTop() throws Exception {
		toGame();
		int[] cells = new int[0];
		// Rocks fill rows 2 to 17, so a piece has no room below the top rows and the game ends
		// (state 7) with the trial's buy question.
		for (int r = 2; r <= 17; r++) {
			int[] more = row(r, 10), all = new int[cells.length + more.length];
			System.arraycopy(cells, 0, all, 0, cells.length);
			System.arraycopy(more, 0, all, cells.length, more.length);
			cells = all;
		}
		board(cells);
		nextPiece(2, 3, 4);
		press(KEY5);
		waitFor("piece", () -> GameScreen.state == 0);
		press(DOWN);
		waitFor("game over", () -> GameScreen.state == 7 && "Game over".equals(GameScreen.lastLabelText));
		advanceClock("back in the menus", () -> !GameScreen.inGame && menu() == 9);
		assertEquals("Buy the full game?", GameScreen.currentMessage);
	}

	@Test
	public void timeUpEndsTheDemo() throws Exception {
		toGame();
		// scrollY is set low before play, so time runs out soon after the intro; at the end it
		// reads 0 and the save is deleted.
		GameScreen.scrollY = 300;
		press(KEY5);
		waitFor("time up", () -> GameScreen.state == 6);
		waitFor("time up shown", () -> "Time up!".equals(GameScreen.lastLabelText));
		advanceClock("demo over", () -> !GameScreen.inGame && menu() == 9);
		assertEquals(0, GameScreen.scrollY);
		assertEquals("Demo over. Buy the full game?", GameScreen.currentMessage);
		assertNull("save deleted", call("readRecord", "mrg_pup_sd"));
		// SOFT2 answers no to the buy question, which exits the midlet.
		press(SOFT2);
		waitFor("exit", () -> GameScreen.gameThread == null && MainMidlet.mainCanvas == null);
	}

	@Test
	public void pauseResumeAndQuitToMenuWithASave() throws Exception {
		toGame();
		press(KEY5);
		waitFor("piece", () -> GameScreen.state == 0);
		// SOFT1 opens the pause menu (3). The game clock, blinkTimer, must not change while
		// paused.
		press(SOFT1);
		waitFor("pause menu", () -> !GameScreen.inGame && menu() == 3);
		int clock = GameScreen.blinkTimer;
		Thread.sleep(100);
		assertEquals("game clock stopped", clock, GameScreen.blinkTimer);
		press(FIRE);
		waitFor("resumed", () -> GameScreen.inGame && GameScreen.state == 0);
		press(SOFT1);
		waitFor("pause menu", () -> menu() == 3);
		// The second pause item quits: the main menu is shown with the trial page, menu 9, on top
		// of it at depth 1, and a save is written.
		press(DOWN);
		press(FIRE);
		waitFor("main menu, then the trial page", () -> !GameScreen.inGame && menu() == 9);
		assertEquals(1, GameScreen.menuDepth);
		assertNotNull(call("readRecord", "mrg_pup_sd"));
		assertTrue(GameScreen.scrollY < 90000);
	}

	@Test
	public void highScoresAndTheirReset() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The table is written in the order the game reads it: 50 ints, then 20 UTF names. The
		// first ten scores are 500 down to 491, all named "Ann", and the other names are empty.
		for (int i = 0; i < 50; i++) out.writeInt(i < 10 ? 500 - i : i < 20 ? i - 9 : 1);
		for (int i = 0; i < 20; i++) out.writeUTF(i < 10 ? "Ann" : "");
		call("writeRecord", "4200", bytes.toByteArray());
		toMenu(false);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("high scores menu", () -> menu() == 11);
		press(FIRE);
		waitFor("high scores", () -> menu() == 6 && GameScreen.textReady);
		assertEquals("1. Ann", GameScreen.lineTexts[0]);
		assertEquals("500", GameScreen.lineValues[0]);
		// SOFT2 returns to the high-scores menu. DOWN and FIRE ask for the reset, FIRE confirms
		// it, and UP with FIRE reopens the table, which now holds the defaults "Player" and 0.
		press(SOFT2);
		press(DOWN);
		press(FIRE);
		waitFor("reset question", () -> GameScreen.dialogShown);
		assertEquals("Reset high scores?", GameScreen.currentMessage);
		press(FIRE);
		press(UP);
		press(FIRE);
		waitFor("high scores", () -> menu() == 6);
		assertEquals("1. Player", GameScreen.lineTexts[0]);
		assertEquals("0", GameScreen.lineValues[0]);
	}

	@Test
	public void helpAndAboutPagesScroll() throws Exception {
		toMenu(false);
		// Three DOWNs from Play reach item 6, which opens help (menu 5).
		for (int i = 0; i < 3; i++) press(DOWN);
		assertEquals(6, item());
		press(FIRE);
		waitFor("help", () -> menu() == 5);
		assertTrue("more lines than a page", GameScreen.maxScrollLine > 0);
		press(DOWN);
		press(DOWN);
		assertEquals(2, GameScreen.textMenuLine);
		press(UP);
		assertEquals(1, GameScreen.textMenuLine);
		// Fifteen DOWNs go beyond the last line, and the position stays at maxScrollLine.
		for (int i = 0; i < 15; i++) press(DOWN);
		assertEquals(GameScreen.maxScrollLine, GameScreen.textMenuLine);
		press(SOFT2);
		press(DOWN);
		press(FIRE);
		waitFor("about", () -> menu() == 4);
		assertEquals("Version 1.0", GameScreen.lineTexts[GameScreen.lineCount - 1]);
	}

	@Test
	public void buyOpensTheDownloadUrl() throws Exception {
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		final Vector requests = new Vector();
		// The proxy answers the Download-URL property itself, records each platformRequest
		// argument and returns false, and forwards every other call to the real emulator. The
		// finally block puts the real emulator back for later tests.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("getAppProperty") && "Download-URL".equals(args[0]))
							return "http://localhost:8080/download";
						if (method.getName().equals("platformRequest")) {
							requests.addElement(args[0]);
							return Boolean.FALSE;
						}
						return method.invoke(emulator, args);
					}
				}));
		try {
			toMenu(false);
			// One UP wraps to Exit, so a second UP reaches the item before it, id 21.
			press(UP);
			press(UP);
			assertEquals(21, item());
			press(FIRE);
			waitFor("url opened", () -> requests.size() == 1);
			assertEquals("http://localhost:8080/download", requests.elementAt(0));
			// After the request the main menu is still shown.
			assertEquals(1, menu());
		} finally {
			MIDletBridge.setMicroEmulator(emulator);
		}
	}

	@Test
	public void exitFromTheMenuAndWithBackAtTheTop() throws Exception {
		toMenu(false);
		// UP wraps to Exit, and FIRE on it destroys the midlet.
		press(UP);
		press(FIRE);
		waitFor("destroyed", () -> GameScreen.gameThread == null && MainMidlet.mainCanvas == null);
		game.join(5000);
		// Boots a second time by hand to check that SOFT2 (back) on the top menu also exits.
		// stop() then joins this second thread, which has already ended.
		start();
		toMenu(false);
		press(SOFT2);
		waitFor("destroyed", () -> GameScreen.gameThread == null && MainMidlet.mainCanvas == null);
	}

	// ---- rules the jobs rest on (the game thread stopped at the level intro, its methods called directly)

	void stoppedAtLevelIntro() throws Exception {
		toGame();
		// With the loop stopped and joined, the methods called below do not race the game thread.
		GameScreen.stopGame();
		game.join(5000);
		board();
	}

	static Object bullet(int i) throws Exception {
		// Reads one of the moving blocks that gravity creates.
		return ((Object[]) GameScreen.movingBlocks)[i];
	}

	@Test
	public void groupsOfFourOrMoreOnTheHexGridAndTheirScores() throws Exception {
		stoppedAtLevelIntro();
		// even row 16 touches (17, x) and (17, x + 1); odd row 17 cells touch (16, x - 1) and (16, x)
		board(17, 0, 2, 17, 1, 2, 17, 2, 2, 16, 0, 2, 16, 5, 3, 17, 5, 3, 17, 6, 3, 15, 7, 4, 16, 6, 4);
		// Only the colour-2 group of four, (17,0), (17,1), (17,2) and (16,0), reaches the size of
		// 4. The colour-3 cells form a group of 3 and the colour-4 cells a group of 2.
		assertEquals("the colour-2 group of 4 only", 4, ((Integer) call("pruneGroups", Integer.valueOf(4))).intValue());
		// Visited marks stay set after a count, so they are cleared before each countGroup(column,
		// row).
		call("clearVisited");
		assertEquals(3, ((Integer) call("countGroup", Integer.valueOf(5), Integer.valueOf(16))).intValue());
		call("clearVisited");
		assertEquals("(15,7) and (16,6) are neighbours", 2, ((Integer) call("countGroup", Integer.valueOf(7), Integer.valueOf(15))).intValue());
		// Points for a single clear at chain count 0, by group size: for example, a group of 9
		// scores 1000.
		int[] sizes = { 3, 4, 5, 6, 7, 8, 9, 10, 12 };
		int[] points = { 40, 40, 60, 100, 180, 250, 1000, 2000, 4000 };
		for (int i = 0; i < sizes.length; i++) {
			GameScreen.score = 0;
			call("awardClear", Integer.valueOf(sizes[i]), Boolean.FALSE);
			assertEquals("group of " + sizes[i], points[i], GameScreen.score);
		}
		GameScreen.score = 0;
		// With chainCount 2 at level 1, a group of 5 scores 460 and posts "Combo!" as the newest
		// message.
		GameScreen.chainCount = 2;
		GameScreen.level = 1;
		call("awardClear", Integer.valueOf(5), Boolean.FALSE);
		assertEquals("second chain link: 60 + 100 * (1 + 2 + 1)", 460, GameScreen.score);
		assertEquals("Combo!", ((String) get(((Object[]) GameScreen.messageSlots)[GameScreen.messageCount - 1], "text")));
	}

	@Test
	public void cellsFallAndRollOnTheHexGrid() throws Exception {
		stoppedAtLevelIntro();
		// getCell returns 14 outside the grid, both at column 7 of an even row and below row 17,
		// and 0 for an empty cell inside.
		assertEquals("even rows are a cell shorter", 14, ((Integer) call("getCell", Integer.valueOf(7), Integer.valueOf(16))).intValue());
		assertEquals(0, ((Integer) call("getCell", Integer.valueOf(7), Integer.valueOf(17))).intValue());
		assertEquals("below the bottom", 14, ((Integer) call("getCell", Integer.valueOf(3), Integer.valueOf(18))).intValue());
		board(17, 3, 5);
		// With one supporting cell below it, the result is direction 0; with two, it is 5, meaning
		// the cell stays.
		assertEquals("resting on one cell below-left: rolls down-right", 0, ((Integer) call("findFallDirection", Integer.valueOf(8), Integer.valueOf(16))).intValue());
		board(17, 3, 5, 17, 4, 5);
		assertEquals("resting on two cells: stays", 5, ((Integer) call("findFallDirection", Integer.valueOf(8), Integer.valueOf(16))).intValue());
		board(10, 3, 6);
		// The floating cell at (10,3) is lifted into one moving block falling straight down
		// (motion 2), and the state becomes 5.
		assertEquals(1, ((Integer) call("applyGravity")).intValue());
		assertEquals("lifted off the board", 0, GameScreen.board[10 * 8 + 3]);
		assertEquals(1, GameScreen.movingCount);
		assertEquals("straight down", 2, ((Integer) get(bullet(0), "motion")).intValue());
		assertEquals(5, GameScreen.state);
		// With frameDelta at 300, each updateGame moves the fall by one step; 20 updates are
		// enough for it to reach row 17.
		GameScreen.frameDelta = 300; // each update one step of the fall
		for (int i = 0; i < 20 && (GameScreen.state == 5 || GameScreen.movingCount > 0); i++) call("updateGame");
		assertEquals("landed, next piece", 0, GameScreen.state);
		assertEquals(1, count(6));
		int bottom = 0;
		for (int c = 0; c < 8; c++) if (GameScreen.board[17 * 8 + c] == 6) bottom++;
		assertEquals("fell to the bottom row", 1, bottom);
		// Values 15 to 17 are the board's reserved markers; none may remain once the block has
		// landed.
		assertEquals("no reservation left", 0, count(15) + count(16) + count(17));
	}

	@Test
	public void bombsBlowUpRocksInRangeDrillsClearAPathDown() throws Exception {
		stoppedAtLevelIntro();
		// The bomb at (12,3) reaches the rocks at (12,0), (12,6) and (7,3), which become 42, but
		// not those at (6,3) or (17,0). The colour cell beside it stays, and the explosion scores
		// 40.
		board(12, 0, 10, 12, 6, 10, 7, 3, 10, 6, 3, 10, 17, 0, 10, 12, 4, 2, 12, 3, 11);
		GameScreen.score = 0;
		call("explodeBomb", Integer.valueOf(3), Integer.valueOf(12));
		assertEquals(43, GameScreen.board[12 * 8 + 3]);
		assertEquals("rocks 3 cells away in the row and 5 rows up", 3, count(42));
		assertEquals(42, GameScreen.board[7 * 8 + 3]);
		assertEquals("6 rows up: out of range", 10, GameScreen.board[6 * 8 + 3]);
		assertEquals("5 rows down, 3 columns off: out of range", 10, GameScreen.board[17 * 8 + 0]);
		assertEquals("colours are not blown up", 2, GameScreen.board[12 * 8 + 4]);
		assertEquals(40, GameScreen.score);
		// Row 15 gives 8 colour-2 cells through board(). Row 16's 7 colour-3 cells are written
		// directly, so their counts are added by hand: coloredCellsLeft becomes 8 + 7 = 15.
		board(row(15, 2));
		int[] more = row(16, 3);
		for (int i = 0; i < more.length; i += 3) GameScreen.board[more[i] * 8 + more[i + 1]] = 3;
		GameScreen.colorCounts[1] = 7;
		GameScreen.coloredCellsLeft += 7;
		GameScreen.board[10 * 8 + 3] = 12;
		// The drill at (10,3) cuts one cell from each of rows 11 to 17. Only rows 15 and 16 hold
		// colours, so each colour count falls by one: 8 to 7, 7 to 6, and the total from 15 to 13.
		call("dropPath", Integer.valueOf(3), Integer.valueOf(10));
		assertEquals("the drill itself goes", 0, GameScreen.board[10 * 8 + 3]);
		for (int r = 11; r <= 17; r++) {
			int path = 0;
			for (int c = 0; c < 8; c++) if (GameScreen.board[r * 8 + c] == 44) path++;
			assertEquals("one cell of row " + r, 1, path);
		}
		assertEquals(7, GameScreen.colorCounts[0]);
		assertEquals(6, GameScreen.colorCounts[1]);
		assertEquals(13, GameScreen.coloredCellsLeft);
	}

	@Test
	public void saveAndRestoreRoundTrip() throws Exception {
		stoppedAtLevelIntro();
		// A colour cell (4), a rock (10) and a value 13 are placed, so that restoring must bring
		// back each kind of cell.
		board(17, 0, 4, 16, 2, 10, 15, 1, 13);
		GameScreen.level = 3;
		GameScreen.state = 0;
		GameScreen.cellsToClear = 12;
		GameScreen.initialTarget = 40;
		GameScreen.fallDuration = 5000;
		GameScreen.speedUpDone = true;
		GameScreen.drillCounter = 7;
		GameScreen.score = 1234;
		GameScreen.coloredCellsLeft = 9;
		GameScreen.colorCounts[2] = 9;
		GameScreen.colorExhausted[0] = true;
		GameScreen.blinkTimer = 50000;
		GameScreen.anchorTime = 20000;
		set(GameScreen.current, "startTick", Integer.valueOf(45000));
		set(GameScreen.current, "flipped", Boolean.FALSE);
		nextPiece(5, 6, 11);
		set(GameScreen.next, "column", Integer.valueOf(6));
		call("saveGame");
		// The board is cloned before the state is scrambled, so the restore can be compared with
		// what was saved.
		int[] board = (int[]) GameScreen.board.clone();
		GameScreen.blinkTimer = 90000;
		GameScreen.level = 1;
		GameScreen.cellsToClear = 40;
		GameScreen.score = 0;
		GameScreen.speedUpDone = false;
		GameScreen.colorExhausted[0] = false;
		board();
		nextPiece(2, 2, 2);
		call("restoreSave");
		assertEquals(3, GameScreen.level);
		assertEquals(12, GameScreen.cellsToClear);
		assertEquals(5000, GameScreen.fallDuration);
		assertTrue(GameScreen.speedUpDone);
		assertEquals(7, GameScreen.drillCounter);
		assertEquals(1234, GameScreen.score);
		assertEquals(1234, GameScreen.displayedScore);
		assertTrue(java.util.Arrays.equals(board, GameScreen.board));
		assertEquals(9, GameScreen.coloredCellsLeft);
		assertTrue(GameScreen.colorExhausted[0]);
		// 25000 is the piece's startTick 45000 minus anchorTime 20000, not blinkTimer 50000 minus
		// it.
		assertEquals("play time so far kept", 25000, GameScreen.blinkTimer - GameScreen.anchorTime);
		assertFalse(((Boolean) get(GameScreen.current, "flipped")).booleanValue());
		assertEquals("the piece starts again at the top", 0, piece("row"));
		assertEquals(5, ((Integer) get(GameScreen.next, "first")).intValue());
		assertEquals(11, ((Integer) get(GameScreen.next, "third")).intValue());
		assertEquals(6, ((Integer) get(GameScreen.next, "column")).intValue());
		// Restoring a save also sets the data-table entry that shows Continue on the main menu.
		assertEquals("Continue shown", 0, GameScreen.dataTable[191 + 2]);
	}

	@Test
	public void optionsAndHighScoresInTheRecordStore() throws Exception {
		stoppedAtLevelIntro();
		GameScreen.options = new byte[] { 0, 1, 3, 5, 2 };
		call("saveOptions");
		GameScreen.options = null;
		call("loadOptions");
		assertTrue(java.util.Arrays.equals(new byte[] { 0, 1, 3, 5, 2 }, GameScreen.options));
		// A 2-byte record is not the 5-byte options length, so loadOptions falls back to {1, 0,
		// -1, 0, 0}.
		call("writeRecord", "ropt", new byte[] { 0, 1 });
		call("loadOptions");
		assertTrue("a record of another length gives the defaults", java.util.Arrays.equals(new byte[] { 1, 0, -1, 0, 0 }, GameScreen.options));
		deleteStore("4200");
		// With no table in the store, loadRecords returns false and fills in the default names.
		assertFalse("no table yet", ((Boolean) call("loadRecords", Integer.valueOf(0))).booleanValue());
		assertEquals("Player", GameScreen.recordNames[0]);
		GameScreen.recordValues[0] = 900;
		GameScreen.recordNames[0] = "Zed";
		assertTrue(((Boolean) call("saveRecords")).booleanValue());
		// freeRecords drops the arrays, so the next loadRecords must read the saved table back
		// from the store.
		call("freeRecords");
		assertNull(GameScreen.recordValues);
		assertTrue(((Boolean) call("loadRecords", Integer.valueOf(0))).booleanValue());
		assertEquals(900, GameScreen.recordValues[0]);
		assertTrue(((String) call("getHighScoresText")).startsWith("\u00141. Zed\u0015900\n"));
		call("resetAllRecords");
		call("freeRecords");
		call("loadRecords", Integer.valueOf(0));
		assertEquals(0, GameScreen.recordValues[0]);
		assertEquals("Player", GameScreen.recordNames[0]);
	}

	@Test
	public void newLevelsStartWithoutReadyGroupsAndReArmEveryColourBonus() throws Exception {
		stoppedAtLevelIntro();
		for (int i = 0; i < 8; i++) GameScreen.colorBonusGiven[i] = true;
		// endRound(true) clears the colour-bonus flag of all 8 colours.
		call("endRound", Boolean.TRUE);
		for (int i = 0; i < 8; i++) assertFalse("colour " + (i + 2), GameScreen.colorBonusGiven[i]);
		for (int level = 0; level < 20; level++) {
			// visitedEnd is reset before each shuffle; each of the 20 boards must have no cell of
			// value 1 and no group of 4 or more.
			GameScreen.visitedEnd = -1;
			call("shuffleBoard");
			assertEquals(0, count(1));
			call("clearVisited");
			assertEquals(0, ((Integer) call("pruneGroups", Integer.valueOf(4))).intValue());
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 140; i++) text.append("line\n");
		// Each "line\n" ends one line, so 140 lines of input give a lineCount of 140.
		call("wrapText", Integer.valueOf(512), text.toString(), Integer.valueOf(166), Integer.valueOf(100), Boolean.FALSE);
		assertEquals(140, GameScreen.lineCount);
	}
}
