/*
 * Drives the bluelava MIDlet headlessly through its screens and its falling-block game by feeding
 * key codes straight into bluelava.keyPressed and polling the current screen name. Each test
 * starts in boot, which resets the static screen stack, settings and sound switch, and swaps the
 * emulator for a proxy that answers the buy URI, records platformRequest and flags
 * notifyDestroyed. stop restores the real emulator and quits any game thread still running. Game
 * tests reach a falling piece through startGame, often pause it so only the keys move pieces, and
 * then read GameThread and ScoreTracker fields directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Each job of bluelava, driven through its canvas keys (game codes) and the screens it registers. */
public class BluelavaJobsTest {

	private bluelava midlet;
	/**
	 * The real emulator, kept so every call the proxy does not answer can be forwarded to it, and
	 * so it can be put back after the test.
	 */
	private MicroEmulator emulator;
	/**
	 * Set by the proxy to the URL last passed to platformRequest.
	 */
	private String requested;
	/**
	 * Set by the proxy once the MIDlet calls notifyDestroyed.
	 */
	private boolean destroyed;

	@Before
	public void boot() throws Exception {
		HeadlessDevice.boot(176, 208);
		// bluelava keeps its canvas, screens and settings in static fields that outlive a test;
		// clearing them makes every test begin at the splash screen in the demo, with game mode 0
		// and shadows and sound on.
		bluelava.canvas = null;
		bluelava.stack.removeAllElements();
		bluelava.names.removeAllElements();
		bluelava.dialogs.removeAllElements();
		bluelava.isDemo = true;
		Settings.gameMode = 0;
		Settings.showShadow = true;
		Sound.setEnabled(true);
		// the suite's app property and the phone's answers to platformRequest / notifyDestroyed
		emulator = MIDletBridge.getMicroEmulator();
		// Only the three calls below are answered here; any other MicroEmulator method goes to the
		// saved emulator, so the MIDlet otherwise runs as usual.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("getAppProperty") && "Buy-URI".equals(args[0])) {
							return "http://localhost:8080/buy";
						}
						if (method.getName().equals("platformRequest")) {
							requested = (String) args[0];
							// Returning false tells the MIDlet it need not exit for the request;
							// the test only checks the URL.
							return Boolean.FALSE;
						}
						if (method.getName().equals("notifyDestroyed")) {
							destroyed = true;
							return null;
						}
						return method.invoke(emulator, args);
					}
				}));
		// The proxy is in place before the MIDlet is created and started, so even calls made
		// during startup reach it.
		midlet = (bluelava) HeadlessDevice.start(bluelava.class);
		midlet.startApp();
	}

	@After
	public void stop() {
		// The game runs on its own thread, and quitting it keeps a leftover game from running on
		// into the next test's shared statics.
		bluelava.stopAnimation();
		TetrisScreen tetris = (TetrisScreen) bluelava.screens.get("tetris");
		if (tetris.game != null) {
			tetris.game.quit();
		}
		MIDletBridge.setMicroEmulator(emulator);
	}

	private static void key(int key) {
		bluelava.keyPressed(key);
	}

	private static void waitFor(String screen) throws InterruptedException {
		// Screen changes happen on other threads, so this polls every 25 ms for up to 320 rounds,
		// about 8 seconds; on failure the message lists the screen names.
		for (int i = 0; i < 320 && !bluelava.isCurrentScreen(screen); i++) {
			Thread.sleep(25);
		}
		assertTrue("screen " + screen + " shown, not " + bluelava.names, bluelava.isCurrentScreen(screen));
	}

	private static void paint() {
		// Paints one frame into an off-screen image the size of the booted display, 176 x 208, so
		// each screen's drawing code runs without a real display.
		bluelava.canvas.paint(Image.createImage(176, 208).getGraphics());
	}

	private static GameThread startGame() throws InterruptedException {
		// Loads the texts that the language screen would otherwise load, then jumps straight to
		// the game screen and waits until its thread has a piece falling.
		Texts.load();
		bluelava.showScreen("tetris", null);
		GameThread game = ((TetrisScreen) bluelava.screens.get("tetris")).game;
		waitForFall(game);
		return game;
	}

	private static void waitForFall(GameThread game) throws InterruptedException {
		// Waits up to 400 rounds of 10 ms for the fall state with a current piece, the point from
		// which the keys act on a piece.
		for (int i = 0; i < 400 && (game.state != game.fallState || game.currentPiece == null); i++) {
			Thread.sleep(10);
		}
		assertTrue("a piece falls", game.state == game.fallState && game.currentPiece != null);
	}

	@Test
	public void splashLanguageLogoMainMenu() throws Exception {
		assertTrue(bluelava.isCurrentScreen("splash"));
		paint();
		// Key 5 selects on each screen; the splash and language screens move on only after it,
		// while the logo passes to the main menu by itself.
		key(5);
		waitFor("languageselect");
		paint();
		key(5);
		assertNotNull(Texts.strings);
		waitFor("logo");
		paint();
		waitFor("mainmenu");
		paint();
	}

	@Test
	public void everyMainMenuEntry() throws Exception {
		Texts.load();
		bluelava.showScreen("mainmenu", null);
		MainMenuScreen menu = (MainMenuScreen) bluelava.screens.get("mainmenu");
		paint();
		assertTrue("soft-key labels drawn", menu.showHints);
		assertEquals(0, menu.selectedIndex);
		key(5); // Buy
		assertEquals("http://localhost:8080/buy", requested);
		// Key 2 moves the selection one entry down and key 1 one entry up; from Buy at index 0,
		// two steps reach Game select at index 2.
		key(2);
		key(2);
		key(5); // Game select
		waitFor("gameselect");
		paint();
		// Two steps down from mode 0 choose game mode 2, which the screen stores in
		// Settings.gameMode.
		key(2);
		key(2);
		key(5);
		assertEquals(2, Settings.gameMode);
		waitFor("mainmenu");
		assertTrue("labels back after Game select", menu.showHints);
		key(2);
		key(5); // Records: not in the demo
		waitFor("unavail");
		paint();
		// Key 23 leaves a sub-screen for the main menu, where the selection stays on the entry
		// just used, so one step down reaches the next entry.
		key(23);
		key(2);
		key(5); // Help
		waitFor("help");
		paint();
		key(23);
		key(2);
		key(5); // Options
		waitFor("options");
		// The Sound entry exists only when the device can play sound; it then comes first, which
		// puts the shadow switch one step further down.
		if (Sound.isAvailable()) {
			key(5);
			assertFalse(Sound.isEnabled());
			key(5);
			assertTrue(Sound.isEnabled());
			key(2);
		}
		key(5);
		assertFalse(Settings.showShadow);
		paint();
		key(23);
		assertTrue("labels back after Options", menu.showHints);
		key(2);
		key(5); // About
		waitFor("about");
		paint();
		key(23);
		waitFor("mainmenu");
		// The selection is on About at index 6 (Buy 0, Play demo 1, Game select 2, Records 3, Help
		// 4, Options 5), so six steps up bring it back to Buy.
		for (int i = 0; i < 6; i++) {
			key(1);
		}
		assertEquals(0, menu.selectedIndex);
		key(2);
		key(5); // Play demo
		waitFor("demosplash");
		paint();
		key(24);
		waitFor("tetris");
		waitForFall(((TetrisScreen) bluelava.screens.get("tetris")).game); // keys wait while the game loads
		// The main menu is shown directly; key 23 there ends the MIDlet through notifyDestroyed,
		// which the proxy records.
		bluelava.showScreen("mainmenu", null);
		key(23); // Exit
		assertTrue(destroyed);
	}

	@Test
	public void theFallTimerWaitsWhileAKeyMovesThePiece() throws Exception {
		final GameThread game = startGame();
		final int[] drop = new int[2]; // [0]: 1 while the key's hard drop runs, [1]: the game thread's moves meanwhile
		// A standard shape whose fitsBelow tells which thread is asking: any call from the game
		// thread adds drop[0] to drop[1], so a call made while the key's drop sleeps adds 1.
		game.currentPiece = new ActivePiece(new Shape() {
			{
				setupStandard();
				finishSetup();
			}

			public int offsetX(int n) {
				return 0;
			}

			public int offsetY(int n) {
				return 0;
			}

			public boolean fitsBelow(Board well, int x, int y, int rotation) {
				if (Thread.currentThread() == game) {
					drop[1] += drop[0];
				} else if (drop[0] == 0 && game.busy) {
					drop[0] = 1;
					try {
						Thread.sleep(300); // the fast fall timer expires meanwhile
					} catch (InterruptedException e) {
					}
					drop[0] = 2;
				}
				return super.fitsBelow(well, x, y, rotation);
			}
		}, game.board);
		game.fastDrop = true;
		game.wakeUp(); // the fall timer runs at the fast drop's pace
		key(48); // hard drop
		// drop[0] of 2 proves the key's drop reached the check while the game was busy; drop[1] of
		// 0 proves the game thread asked nothing in those 300 ms, so the key kept the fall step
		// off the piece for the whole drop.
		assertEquals(2, drop[0]);
		assertEquals("the game thread moved the piece during the hard drop", 0, drop[1]);
		assertNull(game.currentPiece);
	}

	@Test
	public void moveRotateBothWaysWithWallKickSoftDropHardDropHold() throws Exception {
		GameThread game = startGame();
		// A piece is counted as soon as it appears.
		assertEquals(1, game.stats.pieces);
		game.pauseGame(); // stops gravity; the keys still act
		ActivePiece first = game.currentPiece;
		key(51); // hold
		assertTrue(game.heldPiece == first);
		ActivePiece second = game.currentPiece;
		assertTrue(second != null && second != first);
		key(51); // once per piece
		assertTrue(game.currentPiece == second);
		ActivePiece t = new ActivePiece(new TShape(), game.board);
		game.currentPiece = t;
		key(1); // rotate right
		assertEquals(1, t.rotation);
		// The T is at column 4 here, so four moves reach the left wall and the fifth is refused,
		// leaving x at 0.
		for (int i = 0; i < 5; i++) {
			key(3);
		}
		assertEquals(0, t.x);
		key(49); // rotate left, kicked off the wall
		assertEquals(0, t.rotation);
		assertEquals(1, t.x);
		key(4);
		assertEquals(2, t.x);
		key(2); // soft drop
		// Soft drop moves the T from row 10 to row 11 for 1 point and sets fastDrop, which lasts
		// until the key is released.
		assertEquals(11, t.y);
		assertEquals(1, game.stats.points);
		assertTrue(game.fastDrop);
		bluelava.keyReleased(2);
		assertFalse(game.fastDrop);
		paint();
		key(48); // hard drop
		assertNull(game.currentPiece);
		// The hard drop falls 18 rows, from 11 to 29, at 2 points a row: 1 + 36 = 37.
		assertEquals(1 + 2 * 18, game.stats.points);
		assertTrue(game.board.isOccupied(1, 29) && game.board.isOccupied(2, 28));
		paint();
	}

	@Test
	public void lineClearScoresAndTheLevelSpeedsUp() throws Exception {
		bluelava.isDemo = false;
		GameThread game = startGame();
		// Six lines already cleared plus the four cleared below make ten, enough for level 2.
		game.stats.lines = 6;
		dropIntoFourLines(game);
		// So far only the hard drop has scored, 17 rows at 2 points each; the clear is scored once
		// the resumed game thread handles it.
		assertEquals(2 * 17, game.stats.points);
		game.resumeGame();
		waitForFall(game);
		assertEquals(10, game.stats.lines);
		// The four lines add 800, the level-1 rate (the rules test gets 1600 at level 2), so the
		// points use the level from before the clear raises it to 2.
		assertEquals(2 * 17 + 800, game.stats.points);
		assertEquals(2, game.stats.level);
		for (int row = 26; row < 30; row++) {
			assertEquals(0, game.board.rows[row]);
		}
		// dropDelay is read by reflection from the fall state's class; at level 2 it is 900 ms.
		Field delay = game.fallState.getClass().getField("dropDelay");
		delay.setAccessible(true);
		assertEquals(900L, delay.getLong(game.fallState));
		paint();
	}

	/** Rows 26-29 full but for column 0, where a standing I is hard dropped. */
	private static void dropIntoFourLines(GameThread game) {
		game.pauseGame();
		for (int row = 26; row < 30; row++) {
			for (int c = 1; c < 10; c++) {
				game.board.set(c, row, 2);
			}
		}
		ActivePiece i = new ActivePiece(new IPiece(), game.board);
		i.rotation = 1;
		i.x = 0;
		game.currentPiece = i;
		key(48);
	}

	@Test
	public void goalOfALimitedModeEndsInTheRecords() throws Exception {
		bluelava.isDemo = false;
		Settings.gameMode = 1;
		GameThread game = startGame();
		// In mode 1, the 36 lines plus the four cleared here make 40, which ends the game in the
		// records with a record of that mode and line count.
		game.stats.lines = 36;
		dropIntoFourLines(game);
		game.resumeGame();
		waitFor("records");
		Record record = ((RecordsScreen) bluelava.screens.get("records")).record;
		assertEquals(1, record.mode);
		assertEquals(40, record.lines);
		paint();
	}

	@Test
	public void pauseMenuContinueSoundDemoAndEndGame() throws Exception {
		GameThread game = startGame();
		// Keys 23 and 24 both open the pause menu, and key 5 on its first entry, Continue, resumes
		// the game.
		key(23);
		waitFor("paused");
		assertTrue(game.isPaused());
		paint();
		key(5); // Continue
		waitFor("tetris");
		assertFalse(game.isPaused());
		key(24);
		waitFor("paused");
		// items is the number of steps down the loop below takes to reach End game, one more when
		// the Sound entry is listed.
		int items = 3;
		if (Sound.isAvailable()) {
			items = 4;
			key(2);
			key(5);
			assertFalse(Sound.isEnabled());
			key(5);
			assertTrue(Sound.isEnabled());
		}
		for (int i = 0; i < items; i++) {
			key(2);
		}
		key(5); // End game
		waitFor("endgameconfirm");
		paint();
		// In the confirm box Yes is selected first; one step down picks No, which returns to the
		// pause menu with End game still selected.
		key(2);
		key(5); // No
		waitFor("paused");
		key(5);
		waitFor("endgameconfirm");
		key(5); // Yes
		waitFor("mainmenu");
		// Ending the game stops its thread; join waits up to 2 seconds for that.
		game.join(2000);
		assertFalse(game.isAlive());

		game = startGame();
		key(23);
		waitFor("paused");
		// Two steps fewer than for End game reach the Demo entry.
		for (int i = 0; i < items - 2; i++) {
			key(2);
		}
		key(5); // Demo
		waitFor("demosplash");
		paint();
	}

	@Test
	public void gameOverGoesToTheRecords() throws Exception {
		bluelava.isDemo = false;
		GameThread game = startGame();
		game.pauseGame();
		// 0x1FF fills columns 0 to 8 of rows 10 to 29 (bit c is column c), so an O at row 9 has no
		// room to fall.
		for (int row = 10; row < 30; row++) {
			game.board.rows[row] = 0x1FF;
		}
		ActivePiece o = new ActivePiece(new OShape(), game.board);
		o.y = 9;
		game.currentPiece = o;
		// A score that is looked for again in the new record and in the table.
		game.stats.points = 1234;
		key(48); // locks out
		game.resumeGame();
		waitFor("records");
		paint();
		RecordsScreen records = (RecordsScreen) bluelava.screens.get("records");
		assertEquals(1234, records.record.points);
		assertEquals(1234, ((Record) records.table.elementAt(0)).points);
		key(5);
		waitFor("mainmenu");
		key(2);
		key(2);
		key(5); // Records
		waitFor("records");
		// Opened from the menu, the screen shows the stored table with no new record.
		assertNull(records.record);
		assertEquals(1234, ((Record) records.table.elementAt(0)).points);
		paint();
		key(23);
		waitFor("mainmenu");
	}

	@Test
	public void demoEndsAfterFourteenPieces() throws Exception {
		GameThread game = startGame();
		for (int dropped = 0; dropped < 14;) {
			waitForFall(game);
			// Emptying the board before each drop means a full well can never end the demo, so
			// only the piece count can.
			for (int row = 0; row < 30; row++) {
				game.board.rows[row] = 0;
			}
			key(48);
			// Only drops that locked the piece are counted, and the loop runs until fourteen have.
			if (game.currentPiece == null) {
				dropped++;
			}
		}
		waitFor("demoover");
		assertEquals(14, game.stats.pieces);
		paint();
		// One step down and key 5 open the paused form of the demo-over screen; there key 24 buys
		// and key 23 goes back.
		key(2);
		key(5);
		waitFor("demooverpaused");
		paint();
		key(24); // Buy
		assertEquals("http://localhost:8080/buy", requested);
		key(23);
		waitFor("demoover");
		// One step up and key 5 go to the demo splash; the game's thread then has to end within 4
		// seconds, off its own screen.
		key(1);
		key(5);
		waitFor("demosplash");
		game.join(4000);
		assertFalse("the game ends off its screen", game.isAlive());
	}
}
