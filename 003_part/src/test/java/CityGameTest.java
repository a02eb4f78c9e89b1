/*
 * Plays the city-building game of GameMIDlet through its canvas keys and its tick method, reading
 * and writing CityGame's private statics by reflection, and seeding or inspecting its RMS save.
 * Before each test the save is deleted and two statics that survive a restart are reset; enter
 * then repeats what GameMIDlet.run does before its loop, loading resources and rebuilding the city
 * from the save. A save is 25 cells of a type byte, a value int and a frame byte, followed by 46
 * boolean flags; writeSave builds one, and readSave reads record 1. Time passes only through tick,
 * counted as 50 ms each.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The city game as GameMIDlet runs it: keys into its canvas, its loop ticks, saves in RMS "citymode". */
public class CityGameTest {

	private GameMIDlet midlet;

	@Before
	public void start() throws Exception {
		HeadlessDevice.boot(240, 320);
		try {
			// When no store exists yet the exception is ignored, so each test starts without a
			// save.
			RecordStore.deleteRecordStore("citymode");
		} catch (Exception e) {
		}
		set("cheatEnabled", Boolean.FALSE); // static fields as a restart of the program leaves them
		set("storePending", Boolean.TRUE);
		midlet = (GameMIDlet) HeadlessDevice.start(GameMIDlet.class);
	}

	// GameMIDlet.run() up to its loop
	private void enter() {
		assertTrue(CityGame.loadResources());
		CityGame.reset();
	}

	private void ticks(int ms) {
		// One tick for each 50 ms asked for, so ticks(3100) runs 62 ticks.
		for (int t = 0; t < ms; t += 50) midlet.tick();
	}

	private void keys(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			((GameMIDlet.CityCanvas) GameMIDlet.canvas).keyPressed(digits.charAt(i));
			midlet.tick();
		}
	}

	private static String message() {
		// The message lines are joined with single spaces so they can be compared against a whole
		// formatted string.
		return House.messageLines == null ? null : join(House.messageLines);
	}

	private static String join(String[] lines) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) text.append(i > 0 ? " " : "").append(lines[i]);
		return text.toString();
	}

	private static String hint() throws Exception {
		return join((String[]) get("currentText"));
	}

	private static Object get(String name) throws Exception {
		Field field = CityGame.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static int num(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	private static void set(String name, Object value) throws Exception {
		Field field = CityGame.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static int[] grid() throws Exception {
		return (int[]) get("grid");
	}

	/** (cell, type, value) triples; frame 3 */
	private static int[] cells(int... triples) {
		int[] grid = new int[75];
		for (int i = 0; i < triples.length; i += 3) {
			// Cell n takes slots 3n to 3n+2: type, value, and frame 3. For example cells(12, 1,
			// 50) puts 1 at index 36 and 50 at 37; cells not named stay 0.
			grid[triples[i] * 3] = triples[i + 1];
			grid[triples[i] * 3 + 1] = triples[i + 2];
			grid[triples[i] * 3 + 2] = 3;
		}
		return grid;
	}

	private static boolean[] flagsExcept(int... open) {
		// Every flag is set except those listed; the tests clear flags to let their messages
		// appear.
		boolean[] flags = new boolean[46];
		java.util.Arrays.fill(flags, true);
		for (int i : open) flags[i] = false;
		return flags;
	}

	private static void writeSave(int[] grid, boolean[] flags) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// 6 bytes per cell, 150 in all, then one byte per flag: 196 bytes, the length saveFormat
		// checks.
		for (int i = 0; i < 25; i++) {
			out.writeByte(grid[i * 3]);
			out.writeInt(grid[i * 3 + 1]);
			out.writeByte(grid[i * 3 + 2]);
		}
		for (int i = 0; i < flags.length; i++) out.writeBoolean(flags[i]);
		RecordStore store = RecordStore.openRecordStore("citymode", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}

	private static byte[] readSave() throws Exception {
		RecordStore store = RecordStore.openRecordStore("citymode", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	/** from the menu, type number selection 0..3: choose it and wait for GameMIDlet to hand it to placement */
	private void build(int selection) throws Exception {
		// Four 2s move the selection back to its start, then one 8 per step down: substring(3 -
		// selection) of "888" gives none for 0 and all three for 3.
		keys("2222" + "888".substring(3 - selection));
		keys("5");
		ticks(600);
		// After 600 ms, mode 1 shows that placing has begun; the further 700 ms lets the tower
		// slide in before any key moves it.
		assertEquals(1, num("mode"));
		ticks(700); // the tower slides in
	}

	private void closeMessage() {
		while (House.messageLines != null) keys("5");
		midlet.tick();
	}

	@Test
	public void enteringShowsTheWelcomePagesOnce() throws Exception {
		enter();
		// One frame is updated and painted before any tick, as happens right after entering.
		CityGame.update(0, 0); // a paint right after entering
		CityGame.paint(Image.createImage(240, 320).getGraphics(), false);
		int[] welcome = { 33, 34, 35 };
		for (int i = 0; i < welcome.length; i++) {
			midlet.tick();
			assertEquals(Resources.getString(welcome[i]), message());
			closeMessage();
		}
		assertNull(message());
		// A second start over the same save shows no welcome, since closing the pages saved their
		// flags.
		midlet = (GameMIDlet) HeadlessDevice.start(GameMIDlet.class);
		enter();
		ticks(200);
		assertNull(message());
	}

	@Test
	public void choosingATypeShowsLockedUnlockedAndBonusHints() throws Exception {
		writeSave(cells(0, 1, 1400), flagsExcept()); // level 8: types 1-3 and the bonus residential
		enter();
		midlet.tick();
		assertEquals(Resources.formatString(59, new String[] { Resources.getString(80), "" + House.bonusPoints[0] }), hint());
		// The first hint is the bonus one, at level 5; each key 8 moves to another choice with its
		// own hint, and choosing the still locked one (hint 60, 2200 points) starts no placing, so
		// the mode stays 0.
		assertEquals(5, CityGame.getSelectedLevel());
		keys("8");
		assertEquals(Resources.getString(97), hint());
		assertEquals(2, CityGame.getSelectedLevel());
		keys("88");
		assertEquals(Resources.formatString(60, new String[] { "2200" }), hint());
		keys("5");
		ticks(600);
		assertFalse(CityGame.isFinished());
		assertEquals(0, num("mode"));
		keys("222");
		build(0);
		assertEquals(1, num("currentType"));
		// The chosen tower is type 1, worth 50 plus the first bonus.
		assertEquals(50 + House.bonusPoints[0], num("currentValue"));
	}

	@Test
	public void placingTowersRaisesPopulationLevelAndProgress() throws Exception {
		writeSave(new int[75], flagsExcept(4, 5));
		enter();
		build(0);
		// Hint 62 is the one neighbourRules sees on a cell that takes the tower; the cursor starts
		// on cell 12, the middle of the 5 x 5 grid.
		assertEquals(Resources.getString(62), hint());
		keys("5");
		// After 62 ticks the tower is placed: score 50, and cell 12 holds type 1, value 50, frame
		// 3.
		ticks(3100);
		assertEquals(50, CityGame.score);
		assertEquals(1, grid()[12 * 3]);
		assertEquals(50, grid()[12 * 3 + 1]);
		assertEquals(3, grid()[12 * 3 + 2]);
		assertEquals(Resources.getString(37), message());
		closeMessage();
		ticks(1500);
		assertEquals(0, num("mode"));
		build(0);
		// Key 6 moves the cursor one cell to the right before the second tower is placed.
		keys("6");
		keys("5");
		ticks(3100);
		assertEquals(100, CityGame.score);
		// Two towers make 100, past the 75 of level 1; message 38 names 75, and cell 17, just
		// below 12, now has level 1.
		assertEquals(1, num("level"));
		assertEquals(Resources.formatString(38, new String[] { "75" }), message());
		assertEquals(1, ((int[]) get("cellLevels"))[12 + 5]);
		int[] bar = new int[240];
		GameMIDlet.screen.getRGB(bar, 0, 240, 0, 26, 240, 1);
		// The progress bar starts at x 3 and spans 234 pixels between this level's 75 and the next
		// 150: 3 + 25 x 234 / 75 = 81, so pixel 81 on row 26 is filled and pixel 83 is not.
		int end = 3 + (100 - 75) * 234 / (150 - 75);
		assertEquals(0xFEA100, bar[end] & 0xFFFFFF);
		assertTrue((bar[end + 2] & 0xFFFFFF) != 0xFEA100);
	}

	@Test
	public void unlockRankAndLevelMessagesComeOneAfterAnother() throws Exception {
		writeSave(cells(0, 1, 600), flagsExcept(9, 24, 25, 34, 37)); // level 5, rank 2, type 2 open
		enter();
		midlet.tick();
		// The messages queue up: each appears only after the one before has been closed, in the
		// order asserted.
		assertEquals(Resources.formatString(55, new String[] { "600" }), message());
		closeMessage();
		assertEquals(Resources.formatString(41, new String[] { Resources.getString(68), Resources.getString(69) }), message());
		assertNotNull(House.messageIcon);
		closeMessage();
		assertEquals(Resources.getString(44), message());
		closeMessage();
		assertEquals(Resources.getString(45), message());
		closeMessage();
		assertNull(message());
		// Flag 37, at byte 150 + 37, is saved as set after the messages.
		assertTrue(readSave()[150 + 37] == 1);
	}

	@Test
	public void replacingATowerCountsTheDifference() throws Exception {
		writeSave(cells(12, 1, 50, 13, 1, 200), flagsExcept()); // 250: level 3
		enter();
		build(1);
		keys("5");
		ticks(200);
		// Replacing a 50 with a 150 counts only the difference, 100, in the hint and in the score:
		// 250 + 100 = 350.
		assertEquals(Resources.formatString(64, new String[] { "100" }), hint());
		ticks(2900);
		assertEquals(350, CityGame.score);
		assertEquals(2, grid()[12 * 3]);
		assertEquals(150, grid()[12 * 3 + 1]);
	}

	@Test
	public void discardingATowerOnThePadChangesNothing() throws Exception {
		writeSave(new int[75], flagsExcept());
		enter();
		build(0);
		// Three moves left from column 2 reach column -1, off the grid, where the tower is
		// discarded.
		keys("444");
		assertEquals(-1, num("cursorX"));
		assertEquals(Resources.getString(61), hint());
		keys("5");
		ticks(3100);
		assertEquals(0, CityGame.score);
		assertArrayEquals(new int[75], grid());
		ticks(1500);
		assertEquals(0, num("mode"));
		// reset reloads from the save, which still holds the empty city.
		CityGame.reset();
		assertArrayEquals(new int[75], grid());
	}

	@Test
	public void pagingTheMessageBox() throws Exception {
		enter();
		// The first welcome page has more than four lines, so it is split into pages: key 8 goes
		// down a page, key 2 goes up and stops at 0, key 5 also moves on, and key 8 on the last
		// page closes the box.
		assertTrue(House.messageLines.length > 4);
		keys("8");
		assertEquals(1, House.messagePage);
		keys("22");
		assertEquals(0, House.messagePage);
		keys("5");
		assertEquals(1, House.messagePage);
		keys("8");
		assertNull(House.messageLines);
		assertTrue(readSave()[150] == 1); // closing saves
	}

	@Test
	public void theCitySurvivesARestart() throws Exception {
		writeSave(new int[75], flagsExcept());
		enter();
		build(0);
		keys("5");
		ticks(3100);
		// A new start over the saved city brings back the score and the grid and shows no welcome,
		// because the flags were saved.
		midlet = (GameMIDlet) HeadlessDevice.start(GameMIDlet.class);
		enter();
		assertEquals(50, CityGame.score);
		assertEquals(1, grid()[12 * 3]);
		assertNull(message());
		RecordStore.deleteRecordStore("citymode");
		CityGame.reset(); // no record: an empty city, not the last one
		assertEquals(0, CityGame.score);
		assertArrayEquals(new int[75], grid());
		assertEquals(Resources.getString(33), message());
	}

	@Test
	public void fillingAllPlotsCompletesTheCity() throws Exception {
		int[] grid = new int[75];
		// Every cell but 12 holds a type-1 tower, and cell 0 is worth 240, so the score is 290
		// after one more 50 tower.
		for (int i = 0; i < 25; i++) if (i != 12) grid[i * 3] = 1;
		grid[1] = 240;
		// Flags 44 and 45 are the only ones cleared.
		writeSave(grid, flagsExcept(44, 45));
		enter();
		build(0);
		keys("5");
		ticks(3200);
		assertEquals(Resources.formatString(50, new String[] { Resources.getString(68) }), message());
		closeMessage();
		assertEquals(Resources.formatString(51, new String[] { "19000" }), message());
	}

	@Test
	public void theCheatOpensEverythingAndStopsSaving() throws Exception {
		writeSave(new int[75], flagsExcept());
		byte[] before = readSave();
		enter();
		// Typing this digit sequence turns the cheat on.
		keys("626428826");
		assertTrue(CityGame.isCheatEnabled());
		assertEquals(3, num("unlockedHouses"));
		assertEquals(3, num("unlockedBonus"));
		build(3);
		// Under the cheat, selection 3 gives type 4, worth 1000 plus the fourth bonus.
		assertEquals(8 - 4, num("currentType"));
		assertEquals(1000 + House.bonusPoints[3], num("currentValue"));
		keys("5");
		ticks(3100);
		assertEquals(4, grid()[12 * 3]);
		// The save bytes are unchanged after the tower is placed, so with the cheat on nothing was
		// saved.
		assertArrayEquals(before, readSave());
	}

	@Test
	public void neighbourRules() throws Exception {
		// r0: 1 . 2 . .   r1: . 3 . . 4   r2: . . . 4 .   r3: 2 . . . 2   r4: . 3 . 1 .
		writeSave(cells(0, 1, 50, 2, 2, 50, 6, 3, 50, 9, 4, 50, 13, 4, 50, 15, 2, 50, 19, 2, 50, 21, 3, 50, 23, 1, 50),
				flagsExcept());
		enter();
		// Cell n is row n / 5, column n % 5; each expected level below sits next to the types of
		// that cell's orthogonal neighbours.
		int[] levels = (int[]) get("cellLevels");
		assertEquals(3, levels[1]); // 1, 2, 3
		assertEquals(1, levels[5]); // 1, 3
		assertEquals(2, levels[18]); // 1, 2, 4
		assertEquals(0, levels[7]); // 2, 3
		assertEquals(0, levels[14]); // 4, 4, 2
		build(1);
		keys("2"); // cell 7: a commercial tower needs level 1
		assertEquals(Resources.getString(63), hint());
		keys("5");
		assertFalse(((Boolean) get("placing")).booleanValue());
		// From cell 7, up and then left reach cell 1, at level 3, where the tower is accepted and
		// placing starts.
		keys("24");
		assertEquals(Resources.getString(62), hint());
		keys("5");
		assertTrue(((Boolean) get("placing")).booleanValue());
	}

	@Test
	public void levelThresholdsOpenTypesBonusesAndRanks() throws Exception {
		// score, level, types open - 1, bonus open, rank
		int[][] cases = { { 74, 0, 0, -1, 0 }, { 75, 1, 0, -1, 1 }, { 249, 2, 0, -1, 1 }, { 250, 3, 1, -1, 1 },
				{ 400, 4, 1, -1, 2 }, { 800, 6, 2, -1, 2 }, { 1400, 8, 2, 0, 3 }, { 2200, 10, 3, 0, 4 },
				{ 4000, 12, 3, 1, 5 }, { 6500, 14, 3, 2, 6 }, { 9500, 16, 3, 3, 7 }, { 18999, 19, 3, 3, 8 },
				{ 19000, 20, 3, 3, 9 }, { 90000, 20, 3, 3, 9 } };
		for (int i = 0; i < cases.length; i++) {
			// Each case seeds one cell whose value is the score; the store is deleted afterwards
			// so the next case writes record 1 again.
			writeSave(cells(0, 1, cases[i][0]), flagsExcept());
			enter();
			String at = "score " + cases[i][0];
			assertEquals(at, cases[i][1], num("level"));
			assertEquals(at, cases[i][2], num("unlockedHouses"));
			assertEquals(at, cases[i][3], num("unlockedBonus"));
			assertEquals(at, cases[i][4], num("rank"));
			RecordStore.deleteRecordStore("citymode");
		}
	}

	@Test
	public void saveFormat() throws Exception {
		writeSave(new int[75], flagsExcept(4));
		enter();
		build(0);
		keys("5");
		ticks(3100);
		closeMessage(); // 37, which closing saves
		byte[] data = readSave();
		assertEquals(25 * 6 + 46, data.length);
		// Cell 12's six bytes start at offset 12 x 6 = 72.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 12 * 6, 6));
		assertEquals(1, in.readByte());
		assertEquals(50, in.readInt());
		assertEquals(3, in.readByte());
		for (int i = 0; i < 25 * 6; i++) if (i / 6 != 12) assertEquals(0, data[i]);
		// All 46 flags are saved as 1, including flag 4 once its message has been closed.
		for (int i = 0; i < 46; i++) assertEquals("flag " + i, 1, data[150 + i]);
	}
}
