package com.velrerix.PhotoEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

/**
 * The photo editor's jobs, driven as a user drives them: menu picks, list selections,
 * commands and keys, with the screen painted into an image between the steps.
 */
public class PhotoEditorJobsTest {

	static File root;
	static PhotoEditor midlet;
	static EditorApp app;
	static Image screen;

	@BeforeClass
	public static void startEditor() throws Exception {
		// A class in the default package cannot be imported from a named package, so the device is
		// reached by reflection.
		Class device = Class.forName("HeadlessDevice"); // the shared test device, in the default package
		device.getMethod("boot", new Class[] { int.class, int.class }).invoke(null, new Object[] { new Integer(240), new Integer(320) });
		// The nanoTime suffix gives each editor its own root, and stopEditor deletes it.
		root = new File(System.getProperty("java.io.tmpdir"), "pe-fs-" + System.nanoTime());
		new File(root, "fs/MyStuff/Pictures/PhotoEditor/Frames").mkdirs();
		new File(root, "fs/MyStuff/Pictures/PhotoEditor/Icons").mkdirs();
		new File(root, "fs/MyStuff/Pictures/PhotoEditor/Bluebox").mkdirs();
		new File(root, "efs-pictures").mkdirs();
		new File(root, "mmc-pictures").mkdirs();
		// a JPEG (left half red, right half green) and a PNG (blue), of two sizes
		BufferedImage jpg = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 160; x++)
			for (int y = 0; y < 120; y++)
				jpg.setRGB(x, y, x < 80 ? 0xd02020 : 0x20d020);
		ImageIO.write(jpg, "jpg", new File(root, "efs-pictures/red.jpg"));
		BufferedImage png = new BufferedImage(96, 128, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 96; x++)
			for (int y = 0; y < 128; y++)
				png.setRGB(x, y, 0x2040e0);
		ImageIO.write(png, "png", new File(root, "efs-pictures/blue.png"));
		HashMap params = new HashMap();
		params.put("fsRoot", root.getAbsolutePath());
		new FileSystem().registerImplementation(params);
		System.setProperty("microedition.locale", "en-US");
		System.setProperty("supports.video.capture", "true");
		System.setProperty("contents.efs.pictures", "efs-pictures/");
		System.setProperty("contents.mmc.pictures", "mmc-pictures/");
		screen = Image.createImage(240, 320);
		midlet = (PhotoEditor) device.getMethod("start", new Class[] { Class.class }).invoke(null, new Object[] { PhotoEditor.class });
		// start only creates the MIDlet here; startApp is called on it directly.
		midlet.startApp();
		// The editor is held in a private field of the MIDlet.
		Field game = PhotoEditor.class.getDeclaredField("game");
		game.setAccessible(true);
		app = (EditorApp) game.get(midlet);
		waitState(18, 20000);
	}

	@AfterClass
	public static void stopEditor() throws Exception {
		midlet.destroyApp(true);
		// the screen loop ends too before another editor may start in this run
		app.playThread.join(5000);
		delete(root);
	}

	/**
	 * Children are deleted first, since File.delete fails on a folder that is not empty. listFiles
	 * is null for a plain file, which ends the loop.
	 */
	static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	/** Paints the screen as the display would, until the state machine reaches the state. */
	static void waitState(int state, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		int last = -2;
		while (EditorApp.currentState != state) {
			// Printed only when the trace property is set, and only once for each state change.
			if (EditorApp.currentState != last && System.getProperty("trace") != null) System.out.println("STATE " + (last = EditorApp.currentState));
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + state + " not reached, now " + EditorApp.currentState);
			paint();
			Thread.sleep(10);
		}
		// One more paint, so the screen shows the state just reached.
		paint();
	}

	static void paint() {
		try {
			// Nothing is painted until the canvas and its small font exist, and any exception from
			// painting is dropped.
			if (app != null && app.canvas != null && app.smallFont != null)
				app.canvas.paint(screen.getGraphics());
		} catch (Exception e) {
		}
	}

	/**
	 * Matches by equals and selects the first match. A missing item fails the test with the list's
	 * title.
	 */
	static void pick(List list, String item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError(item + " not in " + list.getTitle());
	}

	/** Back to the main menu, as after a finished job. */
	static void home() throws Exception {
		if (EditorApp.currentState != 18) {
			// Asks the state machine for 158 from the current state, then waits for the main menu
			// (18).
			EditorApp.changeState((short) 158, EditorApp.currentState);
			waitState(18, 5000);
		}
		waitCurrent(app.mainMenu);
	}

	/** The display shows screens a little after they are set: waits for it. */
	static void waitCurrent(javax.microedition.lcdui.Displayable d) throws Exception {
		// Waits up to 300 × 10 ms, 3 s in all.
		for (int i = 0; i < 300 && Display.getDisplay(midlet).getCurrent() != d; i++)
			Thread.sleep(10);
		assertEquals(d, Display.getDisplay(midlet).getCurrent());
	}

	/** Main menu, Open picture, then the picture named in the phone memory list. */
	static void openPicture(String name) throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[0]);
		waitState(832, 5000);
		pickFile(name);
		waitState(2, 10000);
	}

	/** The picture loaded as after its pick in the browser (the browsing itself is tested with the open job). */
	static void load(String name) throws Exception {
		home();
		app.imagePath = "efs-pictures/" + name;
		app.fileName = name;
		// the header read that the browser's pick does
		javax.microedition.io.file.FileConnection file = (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open("file:///" + app.imagePath);
		app.fileBrowser.probeImageType(file);
		file.close();
		// 55 is entered from 18, as the browser's pick enters it.
		EditorApp.changeState((short) 55, (short) 18);
		waitState(2, 10000);
	}

	static int pixel(int x, int y) {
		// The alpha is masked off, so colours compare as 0xRRGGBB.
		return app.editorCanvas.buffer.getPixel(x, y) & 0xffffff;
	}

	static boolean near(int rgb, int expected) {
		// Each channel may be off by up to 40. For example, 0xc81e28 is near 0xd02020 (off by 8, 2
		// and 8).
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((rgb >> s & 0xff) - (expected >> s & 0xff)) > 40)
				return false;
		return true;
	}

	@Test
	public void startShowsTheMainMenu() throws Exception {
		home();
		assertEquals(app.mainMenu, Display.getDisplay(midlet).getCurrent());
		assertEquals(9, app.mainMenu.size());
		assertEquals(app.mainMenu.startMenuItems[0], app.mainMenu.getString(0));
	}

	/** A command of the current screen, as its soft key gives it. */
	static void command(javax.microedition.lcdui.Command c) {
		// The command is delivered to whatever screen is current, as a soft key would deliver it.
		app.commandAction(c, Display.getDisplay(midlet).getCurrent());
	}

	/** The popup's No, as its soft key gives it. */
	static void answerNo() throws Exception {
		// The No command is private to PopupAlert.
		Field no = PopupAlert.class.getDeclaredField("cancelCommand");
		no.setAccessible(true);
		app.popupAlert.commandAction((javax.microedition.lcdui.Command) no.get(app.popupAlert), app.popupAlert);
	}

	/** The item of the menu list, taken with its Select. */
	static void choose(String item) {
		pick(app.mainMenu, item);
		app.mainMenu.commandAction(List.SELECT_COMMAND, app.mainMenu);
	}

	/** The named entry of the browser's list, taken with its Select. */
	static void pickFile(String name) {
		pick(app.fileBrowser.list, name);
		app.fileBrowser.commandAction(List.SELECT_COMMAND, app.fileBrowser.list);
	}

	/** Picks an item of the menu list shown now and waits until the edit view is back. */
	static void menuPick(int listState, String item) throws Exception {
		waitState(listState, 5000);
		choose(item);
		waitState(2, 15000);
	}

	@Test
	public void opensAJpegThenRotatesLeftAndFlips() throws Exception {
		openPicture("red.jpg");
		// opened at the 160 x 120 picture size preset
		assertEquals(app.canvas, Display.getDisplay(midlet).getCurrent());
		assertEquals(160, app.editorCanvas.width);
		assertEquals(120, app.editorCanvas.height);
		assertTrue(near(pixel(10, 60), 0xd02020));
		assertTrue(near(pixel(150, 60), 0x20d020));
		command(app.rotateCommand);
		menuPick(624, app.mainMenu.effectItems[0]);
		assertEquals(120, app.editorCanvas.width);
		assertEquals(160, app.editorCanvas.height);
		// turned right: the left (red) half is now on top, the right (green) half at the bottom
		assertTrue(near(pixel(60, 10), 0xd02020));
		assertTrue(near(pixel(60, 150), 0x20d020));
		command(app.rotateCommand);
		menuPick(624, app.mainMenu.effectItems[4]);
		assertTrue(near(pixel(60, 10), 0x20d020));
		assertTrue(near(pixel(60, 150), 0xd02020));
		// Back from the edited picture asks to save it; No goes on to the browser
		command(app.backCommand);
		waitState(803, 5000);
		answerNo();
		waitState(832, 5000);
		// a picture just opened is left without the question
		pickFile("red.jpg");
		waitState(2, 10000);
		command(app.backCommand);
		waitState(832, 5000);
	}

	/** The file connections open now: the file system's connector keeps each until it is closed. */
	static int openFiles() throws Exception {
		// The count comes from the connector's private openConnection list.
		Object files = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///");
		Field open = files.getClass().getDeclaredField("openConnection");
		open.setAccessible(true);
		return ((java.util.List) open.get(files)).size();
	}

	@Test
	public void browsesIntoAFolderAndBackLeavingNoFileOpen() throws Exception {
		new File(root, "efs-pictures/album").mkdirs();
		home();
		choose(app.mainMenu.startMenuItems[0]);
		waitState(832, 5000);
		// the folder's entry listed, chosen, then Back to the parent: each leaves no connection open
		int open = openFiles();
		pickFile("album");
		waitState(832, 5000);
		assertEquals("album", app.fileBrowser.list.getTitle());
		app.fileBrowser.commandAction(app.fileBrowser.backCommand, app.fileBrowser.list);
		waitState(832, 5000);
		assertEquals(open, openFiles());
		new File(root, "efs-pictures/album").delete();
	}

	@Test
	public void colourAdjustAndFilters() throws Exception {
		load("blue.png");
		// brightness +50 on the colour gauges
		command(app.effectsListCommand);
		waitState(8, 5000);
		choose(app.mainMenu.filterItems[0]);
		waitState(9, 5000);
		app.optionsForm.channelGauges[0].setValue(150);
		app.optionsForm.commandAction(app.optionsForm.okCommand, app.optionsForm);
		waitState(2, 10000);
		// 0x2040e0 plus 0x32 in each channel gives 0x52, 0x72, and 0xff, the blue clamped from
		// 0x112.
		assertTrue(near(pixel(48, 64), 0x5272ff));
		command(app.effectsListCommand);
		menuPick(8, app.mainMenu.filterItems[5]);
		// The inverted colour is 0xad8d00.
		assertTrue(near(pixel(48, 64), 0xffffff - 0x5272ff));
		command(app.effectsListCommand);
		menuPick(8, app.mainMenu.filterItems[6]);
		int p = pixel(48, 64);
		// Grey: all three channels are equal.
		assertTrue((p >> 16 & 0xff) == (p & 0xff) && (p >> 8 & 0xff) == (p & 0xff));
	}

	/** Save from the edit view: the save form, a name and a format, then OK on the name field. */
	static void saveAs(String name, int format) throws Exception {
		// After a refused name the save form is still shown (state 60), so Save is not given
		// again.
		if (EditorApp.currentState != 60) {
			command(app.saveCommand);
			waitState(60, 10000);
		}
		app.optionsForm.fileNameField.setString(name);
		app.optionsForm.imageFormatChoice.setSelectedIndex(format, true);
		// The name field's item command acts as the form's OK.
		app.optionsForm.commandAction(app.optionsForm.editItemCommand, app.optionsForm.fileNameField);
	}

	@Test
	public void savesAsPngAndJpegThatReopen() throws Exception {
		load("blue.png");
		// an empty name and a name with a reserved character are refused: the form comes back
		saveAs("", 1);
		waitState(60, 10000);
		saveAs("a*b", 1);
		waitState(60, 10000);
		assertTrue(!new File(root, "efs-pictures/a*b.png").exists());
		app.optionsForm.fileNameField.setString("copy");
		app.optionsForm.imageFormatChoice.setSelectedIndex(1, true);
		app.optionsForm.commandAction(app.optionsForm.editItemCommand, app.optionsForm.fileNameField);
		waitState(2, 15000);
		// the 96 x 128 picture was opened fitted into the 160 x 120 preset
		BufferedImage png = ImageIO.read(new File(root, "efs-pictures/copy.png"));
		// 96 × 128 fitted into 160 × 120 is scaled by 120/128: 96 × 0.9375 = 90 wide and 120 high.
		assertEquals(90, png.getWidth());
		assertEquals(120, png.getHeight());
		assertEquals(0x2040e0, png.getRGB(40, 60) & 0xffffff);
		saveAs("copy", 0);
		waitState(2, 15000);
		BufferedImage jpg = ImageIO.read(new File(root, "efs-pictures/copy.jpg"));
		assertEquals(90, jpg.getWidth());
		// JPEG is lossy, so the colour is only near.
		assertTrue(near(jpg.getRGB(40, 60) & 0xffffff, 0x2040e0));
		openPicture("copy.png");
		assertEquals(90, app.editorCanvas.width);
		assertTrue(near(pixel(40, 60), 0x2040e0));
	}


	/** Main menu, Settings, the picture size given, then OK: back at the main menu. */
	static void applyPictureSize(int index) throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[5]);
		waitState(10, 5000);
		app.optionsForm.resolutionChoice.setSelectedIndex(index, true);
		app.optionsForm.commandAction(app.optionsForm.applyItemCommand, app.optionsForm.resolutionChoice);
		waitState(18, 5000);
	}

	@Test
	public void settingsAreKeptInTheRecordStore() throws Exception {
		applyPictureSize(0);
		assertEquals(320, app.targetWidth);
		assertEquals(240, app.targetHeight);
		RecordStore store = RecordStore.openRecordStore("PEsettings", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The record is 6 bytes, with the picture size index at byte 3.
		assertEquals(6, record.length);
		assertEquals(0, record[3]);
		// as after a restart: the values read back from the record store
		app.setResolutionIndex((byte) 4);
		app.optionsForm.loadSettings();
		assertEquals(0, app.getResolutionIndex());
		applyPictureSize(1);
		assertEquals(160, app.targetWidth);
		assertEquals(120, app.targetHeight);
	}

	@Test
	public void helpShowsItsTextOnceAndReturns() throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[6]);
		waitState(789, 5000);
		// 300 ms of ticks, to show the state stays and help is not asked for again.
		Thread.sleep(300);
		// help was asked for once: it is not shown again on every tick
		assertEquals(789, EditorApp.currentState);
		assertTrue(!app.optionsRequested);
		assertEquals(app.progressForm, Display.getDisplay(midlet).getCurrent());
		assertTrue(app.progressForm.size() > 0);
		app.optionsForm.commandAction(app.optionsForm.backCommand, app.progressForm);
		waitState(18, 5000);
		waitCurrent(app.mainMenu);
	}

	@Test
	public void aboutShowsTheVersionUntilAKey() throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[7]);
		waitState(348, 5000);
		assertEquals(app.canvas, Display.getDisplay(midlet).getCurrent());
		// getKeyCode turns the game action into the key code keyPressed expects.
		app.canvas.keyPressed(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		waitState(18, 5000);
	}

	@Test
	public void resizeKeepsTheAspectRatio() throws Exception {
		load("red.jpg");
		command(app.resizeCommand);
		waitState(15, 5000);
		assertEquals("160", app.optionsForm.widthField.getString());
		app.optionsForm.widthField.setString("80");
		// The height is worked out only on this notification: 80 × 120 / 160 = 60.
		app.optionsForm.widthField.notifyStateChanged();
		assertEquals("60", app.optionsForm.heightField.getString());
		app.optionsForm.commandAction(app.optionsForm.applyItemCommand, app.optionsForm.widthField);
		waitState(2, 10000);
		assertEquals(80, app.editorCanvas.width);
		assertEquals(60, app.editorCanvas.height);
		assertTrue(near(pixel(5, 30), 0xd02020));
		assertTrue(near(pixel(75, 30), 0x20d020));
	}

	@Test
	public void textIsTypedPlacedAndRendered() throws Exception {
		load("blue.png");
		command(app.insertCommand);
		waitState(696, 5000);
		choose(app.mainMenu.toolItems[2]);
		waitState(77, 5000);
		waitCurrent(app.textBox);
		app.textBox.setString("HELLO");
		app.commandAction(app.acceptCommand, app.textBox);
		waitState(5, 5000);
		assertTrue(app.editorCanvas.textLayout.hasText());
		// the placing view offers the text's own commands: font size, colour, box size
		for (int i = 0; i < 40 && !shown(app.boxSizeCommand); i++)
			Thread.sleep(50);
		assertTrue(shown(app.fontSizeCommand) && shown(app.textColorCommand) && shown(app.boxSizeCommand));
		app.canvas.keyPressed(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		waitState(2, 10000);
		app.canvas.keyReleased(0);
		// the text was drawn into the picture: some pixels are no longer the plain blue
		int changed = 0;
		for (int x = 0; x < app.editorCanvas.width; x++)
			for (int y = 0; y < app.editorCanvas.height; y++)
				if (pixel(x, y) != pixel(0, 0))
					changed++;
		assertTrue(changed > 0);
	}

	@Test
	public void exitAsksFirstAndNoKeepsTheEditor() throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[8]);
		waitState(815, 5000);
		waitCurrent(app.popupAlert);
		assertEquals("Exit", app.popupAlert.getTitle());
		answerNo();
		waitState(18, 5000);
	}

	static void press(int gameAction) throws Exception {
		app.canvas.keyPressed(app.canvas.getKeyCode(gameAction));
		// Waits up to 30 × 10 ms for action to return to -1 before the release.
		for (int i = 0; i < 30 && app.canvas.action != -1; i++) {
			paint();
			Thread.sleep(10);
		}
		app.canvas.keyReleased(0);
	}

	static int[] pixels() {
		int[] p = new int[app.editorCanvas.width * app.editorCanvas.height];
		for (int i = 0; i < p.length; i++)
			p[i] = pixel(i % app.editorCanvas.width, i / app.editorCanvas.width);
		return p;
	}

	static int changedPixels(int[] before) {
		int[] now = pixels();
		int changed = 0;
		for (int i = 0; i < now.length; i++)
			if (now[i] != before[i])
				changed++;
		return changed;
	}

	@Test
	public void drawsAPathThenUndoes() throws Exception {
		load("red.jpg");
		int[] before = pixels();
		command(app.drawCommand);
		waitState(669, 5000);
		press(javax.microedition.lcdui.Canvas.FIRE);
		// Waits until a path point is recorded and the state is back at 669.
		while (app.pathPointCount == 0 || EditorApp.currentState != 669)
			waitState(669, 5000);
		for (int i = 0; i < 6; i++)
			press(javax.microedition.lcdui.Canvas.RIGHT);
		press(javax.microedition.lcdui.Canvas.FIRE);
		// a white path of 3 pixel squares along the cursor's way
		assertTrue(changedPixels(before) > 100);
		// The path is 3 pixels wide, so 2 pixels left of the cursor is white.
		assertEquals(0xffffff, pixel(app.editorCanvas.cursorX - 2, app.editorCanvas.cursorY));
		command(app.skipCommand);
		waitState(255, 5000);
		waitState(669, 5000);
		assertEquals(0, changedPixels(before));
	}

	@Test
	public void browsesThumbnailsAndOpensFromTheGrid() throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[0]);
		waitState(832, 5000);
		// Thumbnails: the page of nine is loaded by the worker, then the grid takes the keys
		app.fileBrowser.commandAction(app.fileBrowser.thumbnailsCommand, app.fileBrowser.list);
		waitState(831, 5000);
		waitState(832, 10000);
		assertTrue(app.canvas.imagesLoaded);
		int blue = -1;
		// If blue.png is not listed, blue stays -1, the loop below does not run, and the name
		// check fails.
		for (int i = 0; i < app.fileBrowser.getEntryCount(); i++)
			if (app.fileBrowser.getEntryName(i).equals("blue.png"))
				blue = i;
		while (app.selectedIndex < blue) {
			press(javax.microedition.lcdui.Canvas.RIGHT);
			waitState(832, 5000);
		}
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(2, 10000);
		assertEquals("blue.png", app.fileName);
		assertTrue(near(pixel(10, 10), 0x2040e0));
		// back to the list view for the other jobs
		app.fileBrowser.commandAction(app.fileBrowser.listCommand, app.fileBrowser.list);
		assertTrue(!app.isThumbnailView());
	}

	@Test
	public void insertsAnIconAndPlacesItWithFire() throws Exception {
		BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++)
			icon.setRGB(i % 16, i / 16, 0xf0f000);
		// Written before the insert, so the browser lists it in the Icons folder.
		ImageIO.write(icon, "png", new File(root, "fs/MyStuff/Pictures/PhotoEditor/Icons/star.png"));
		load("blue.png");
		command(app.insertCommand);
		waitState(696, 5000);
		choose(app.mainMenu.toolItems[1]);
		waitState(832, 5000);
		pickFile("star.png");
		waitState(2, 10000);
		// the icon is an item over the picture, which keeps its size, until fire places it at the cursor
		assertTrue(app.editorCanvas.layer.isActive());
		// blue.png opens fitted to 90 × 120, and the icon does not change that.
		assertEquals(90, app.editorCanvas.width);
		int[] before = pixels();
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(446, 5000);
		waitState(2, 10000);
		assertTrue(!app.editorCanvas.layer.isActive());
		assertTrue(near(pixel(app.editorCanvas.cursorX, app.editorCanvas.cursorY), 0xf0f000));
		// The icon has 16 × 16 = 256 pixels, and at least 200 of them must land.
		assertTrue(changedPixels(before) >= 200);
	}

	@Test
	public void selectsAnAreaCutsItAndReverts() throws Exception {
		load("red.jpg");
		int[] before = pixels();
		// fire starts the rectangle at the cursor, the keys stretch it
		press(javax.microedition.lcdui.Canvas.FIRE);
		assertTrue(app.editorCanvas.hasRectSelection());
		// The anchor stays where fire was pressed; four left and four up steps stretch the
		// rectangle away from it.
		int x = app.editorCanvas.anchorX, y = app.editorCanvas.anchorY;
		for (int i = 0; i < 4; i++) {
			press(javax.microedition.lcdui.Canvas.LEFT);
			press(javax.microedition.lcdui.Canvas.UP);
		}
		command(app.selectionCommand);
		waitState(6, 5000);
		choose(com.velrerix.Framework.utils.TextLoader.getText(41));
		waitState(2, 10000);
		// the area went to the layer and is white in the picture
		assertTrue(app.editorCanvas.layer.isValid());
		assertEquals(0xffffff, pixel(x, y));
		assertEquals(0xffffff, pixel(app.editorCanvas.cursorX, app.editorCanvas.cursorY));
		// Indexed by the 160-pixel width of red.jpg.
		assertTrue(near(pixel(x + 2, y), before[y * 160 + x + 2]));
		command(app.selectionCommand);
		waitState(6, 5000);
		choose(com.velrerix.Framework.utils.TextLoader.getText(38));
		waitState(2, 10000);
		assertEquals(0, changedPixels(before));
	}

	@Test
	public void blueboxMakesThePickedColourTransparent() throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[1]);
		menuPickState(647, app.mainMenu.photoSourceOptions[0], 832);
		pickFile("red.jpg");
		waitState(681, 10000);
		press(javax.microedition.lcdui.Canvas.FIRE);
		// pick the key colour under the cursor, on the right (green) half
		menuPickState(659, app.mainMenu.keyColorOptions[0], 661);
		for (int i = 0; i < 5; i++)
			press(javax.microedition.lcdui.Canvas.RIGHT);
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(2, 20000);
		int w = app.editorCanvas.width, h = app.editorCanvas.height;
		// The alpha is 0 on the green half and 255 on the red half.
		assertEquals(0, app.editorCanvas.buffer.getPixel(w - 10, h / 2) >>> 24);
		assertEquals(0xff, app.editorCanvas.buffer.getPixel(10, h / 2) >>> 24);
		assertTrue(near(pixel(10, h / 2), 0xd02020));
	}

	@Test
	public void seedDetectionCutsOutTheBackgroundAroundACornerSquare() throws Exception {
		// blue with a red 6 x 6 square in the top left: the first 8 x 8 cell without edges is the one below it
		BufferedImage png = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		// x = i % 160, y = i / 160; the square is x < 6, y < 6.
		for (int i = 0; i < 160 * 120; i++)
			png.setRGB(i % 160, i / 160, i % 160 < 6 && i / 160 < 6 ? 0xd02020 : 0x2040e0);
		ImageIO.write(png, "png", new File(root, "efs-pictures/corner.png"));
		load("corner.png");
		// the picture saved and copied into the layer, as the bluebox job 907 prepares them
		EditorCanvas c = app.editorCanvas;
		// The order matters: the saved copy and the layer must exist before pickSeedColor reads
		// them.
		c.saveCopy(true);
		c.layer.resizeBuffer(c.width, c.height);
		c.layer.buffer.getGraphics().copyFrom(c.buffer, c.width, c.height);
		c.pickSeedColor();
		// the background around the square is cut out, the square kept
		assertEquals(0, c.buffer.getPixel(80, 60) >>> 24);
		assertEquals(0xff, c.buffer.getPixel(2, 2) >>> 24);
	}

	static void menuPickState(int listState, String item, int state) throws Exception {
		waitState(listState, 20000);
		choose(item);
		waitState(state, 15000);
	}

	/** Main menu, Morph: the first picture, then the second, each taken with fire; then the point pairs are placed. */
	static void startMorph() throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[2]);
		String[] names = { "red.jpg", "blue.png" };
		for (int i = 0; i < 2; i++) {
			waitState(832, 20000);
			pickFile(names[i]);
			waitState(701, 10000);
			press(javax.microedition.lcdui.Canvas.FIRE);
		}
		waitState(707, 15000);
	}

	/** The command is among the soft key commands of the canvas. */
	static boolean shown(javax.microedition.lcdui.Command c) throws Exception {
		java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		return ((java.util.Vector) m.invoke(app.canvas, new Object[0])).contains(c);
	}

	@Test
	public void morphsTwoPicturesWithOnePointPair() throws Exception {
		startMorph();
		// a point on the first picture, its match on the second: the form that follows offers Morph now
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(707, 5000);
		for (int i = 0; i < 3; i++)
			press(javax.microedition.lcdui.Canvas.RIGHT);
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(709, 5000);
		app.optionsForm.commandAction(app.optionsForm.morphNowCommand, app.optionsForm);
		waitState(2, 20000);
		// the edit view shows the two pictures blended half and half (the first one cut to the second's size)
		waitCurrent(app.canvas);
		// Half and half: (0xd0 + 0x20) / 2 = 0x78, (0x20 + 0x40) / 2 = 0x30, (0x20 + 0xe0) / 2 =
		// 0x80. On the green half this gives 0x208880.
		assertTrue(near(pixel(5, 5), 0x783080));
		assertTrue(near(pixel(app.editorCanvas.width - 5, 5), 0x208880));
	}

	@Test
	public void morphsWithoutPairsThenAtAnotherLevel() throws Exception {
		startMorph();
		// no pair placed: Morph now is offered and blends the pictures half and half
		assertTrue(shown(app.morphNowCommand));
		command(app.morphNowCommand);
		waitState(2, 20000);
		assertTrue(near(pixel(5, 5), 0x783080));
		// Morph level, 75 %: the blend is made again, three quarters of it the second picture
		assertTrue(shown(app.morphLevelCommand));
		command(app.morphLevelCommand);
		menuPick(716, com.velrerix.Framework.utils.TextLoader.getText(136));
		assertEquals(75, app.morphLevel);
		// A quarter red and three quarters blue: 0x34 + 0x18 = 0x4c, 0x08 + 0x30 = 0x38, and 0x08
		// + 0xa8 = 0xb0.
		assertTrue(near(pixel(5, 5), 0x4c38b0));
	}

	/** Paints the view and counts the pixels of the red and green picture. */
	static int pictureArea() {
		paint();
		// The screen image is 240 × 320.
		int[] a = new int[240 * 320];
		screen.getRGB(a, 0, 240, 0, 0, 240, 320);
		int n = 0;
		for (int i = 0; i < a.length; i++)
			if (near(a[i] & 0xffffff, 0xd02020) || near(a[i] & 0xffffff, 0x20d020))
				n++;
		return n;
	}

	@Test
	public void zoomsTheViewToTheGaugeLevel() throws Exception {
		load("red.jpg");
		command(app.effectsListCommand);
		menuPickState(8, app.mainMenu.filterItems[1], 7);
		int area = pictureArea();
		float fit = app.editorCanvas.zoom;
		// Zoom level 2 on the gauge, then fire twice (the first marks the place): two picture pixels to a screen pixel
		assertTrue(shown(app.zoomCommand));
		command(app.zoomCommand);
		waitState(188, 5000);
		app.optionsForm.levelGauge.setValue(2);
		app.optionsForm.commandAction(app.optionsForm.okCommand, app.optionsForm);
		waitState(7, 5000);
		// Up to nine presses, until the zoom is exactly 2.
		for (int i = 0; i < 9 && app.editorCanvas.zoom != 2f; i++)
			press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(7, 10000);
		// painted at fit/2 of the size it had
		int zoomed = pictureArea();
		// The area scales by the square of fit / zoom, so zoom 2 gives area × fit² / 4, within
		// 10%.
		assertTrue(Math.abs(zoomed - area * fit * fit / 4) < area / 10);
		// OK: the edit view keeps the zoom, without the zoom view's commands
		command(app.acceptCommand);
		waitState(2, 5000);
		assertTrue(!shown(app.zoomCommand));
		assertTrue(Math.abs(pictureArea() - zoomed) < area / 10);
	}

	@Test
	public void collagePutsAPictureInARegionAndSavesIt() throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[3]);
		waitState(854, 20000);
		pick(app.collageScreen.list, app.collageScreen.layoutNames[0]);
		app.collageScreen.commandAction(List.SELECT_COMMAND, app.collageScreen.list);
		waitState(857, 5000);
		// the blank 320 x 320 collage; fire on the first region picks its picture
		assertEquals(0xffffff, EditorApp.bitmap.getPixel(60, 40) & 0xffffff);
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(832, 5000);
		pickFile("red.jpg");
		waitState(859, 10000);
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(857, 10000);
		// region 0 (0, 0, 120 x 80) shows the whole width of the picture: red on its left, green on its right
		Bitmap collage = EditorApp.bitmap;
		assertTrue(near(collage.getPixel(10, 40), 0xd02020));
		assertTrue(near(collage.getPixel(70, 40), 0x20d020));
		assertEquals(0xffffff, collage.getPixel(130, 40) & 0xffffff);
		assertEquals(0xffffff, collage.getPixel(10, 100) & 0xffffff);
		// the screen shows the whole collage scaled as its grid is (240 / 320 across)
		int[] shown = new int[2];
		// Screen x 80 is collage x 107, inside the 120-wide region's green half. Screen x 100 is
		// collage x 133, outside the region.
		app.editorCanvas.viewImage.getRGB(shown, 0, 1, 80, 20, 1, 1);
		app.editorCanvas.viewImage.getRGB(shown, 1, 1, 100, 20, 1, 1);
		assertTrue(near(shown[0] & 0xffffff, 0x20d020));
		assertEquals(0xffffff, shown[1] & 0xffffff);
		app.collageScreen.commandAction(app.collageScreen.doneCommand, app.canvas);
		waitState(2, 15000);
		saveAs("collage", 1);
		waitState(2, 15000);
		BufferedImage png = ImageIO.read(new File(root, "efs-pictures/collage.png"));
		// The collage is saved at the 240 / 320 scale it was shown at.
		assertEquals(240, png.getWidth());
		assertTrue(near(png.getRGB(80, 30) & 0xffffff, 0x20d020));
		assertEquals(0xffffff, png.getRGB(100, 30) & 0xffffff);
		openPicture("collage.png");
		assertTrue(near(pixel(5, 20), 0xd02020));
	}

	/** Fire starts a rectangle at the cursor, the keys stretch it four steps up and left, then the Selection item given. */
	static void selectionItem(int text) throws Exception {
		press(javax.microedition.lcdui.Canvas.FIRE);
		for (int i = 0; i < 4; i++) {
			press(javax.microedition.lcdui.Canvas.LEFT);
			press(javax.microedition.lcdui.Canvas.UP);
		}
		command(app.selectionCommand);
		menuPick(6, com.velrerix.Framework.utils.TextLoader.getText(text));
	}

	@Test
	public void deletesASelectedAreaThenCropsToOne() throws Exception {
		load("red.jpg");
		int x = app.editorCanvas.cursorX, y = app.editorCanvas.cursorY;
		// Delete fills the area with white; the picture keeps its size
		selectionItem(40);
		waitCurrent(app.canvas);
		assertEquals(0xffffff, pixel(x, y));
		assertEquals(0xffffff, pixel(x - 2, y - 2));
		assertTrue(pixel(x + 2, y) != 0xffffff);
		assertEquals(160, app.editorCanvas.width);
		// Crop keeps only the area
		load("red.jpg");
		selectionItem(39);
		assertTrue(app.editorCanvas.width < 160 && app.editorCanvas.width > 1);
		assertTrue(app.editorCanvas.height < 120 && app.editorCanvas.height > 1);
		assertTrue(near(pixel(0, 0), 0xd02020));
	}

	@Test
	public void framePutsATiledBorderAroundThePicture() throws Exception {
		load("blue.png");
		int[] before = pixels();
		command(app.insertCommand);
		waitState(696, 5000);
		choose(app.mainMenu.toolItems[0]);
		waitState(832, 5000);
		pickFile("frame_0.jpg");
		waitState(151, 10000);
		waitState(2, 10000);
		// edge1 tiles (maroon) along the four sides, the middle stays blue
		int w = app.editorCanvas.width, h = app.editorCanvas.height;
		assertTrue(near(pixel(0, 0), 0x800000) && near(pixel(w - 1, h / 2), 0x800000) && near(pixel(w / 2, h - 1), 0x800000));
		assertTrue(near(pixel(w / 2, h / 2), 0x2040e0));
		// A 13-pixel border covers 2 × 13 × (w + h) − 4 × 13 × 13 pixels. For 90 × 120, that is
		// 5460 − 676 = 4784.
		assertTrue(changedPixels(before) >= 2 * 13 * (w + h) - 4 * 13 * 13);
	}

	@Test
	public void blueboxPutsTheCutOutOverABackgroundPictureAndMerges() throws Exception {
		BufferedImage sky = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 160 * 120; i++)
			sky.setRGB(i % 160, i / 160, 0x40c0f0);
		ImageIO.write(sky, "png", new File(root, "fs/MyStuff/Pictures/PhotoEditor/Bluebox/sky.png"));
		// This test's steps leave the cut-out that the rest of this test uses.
		blueboxMakesThePickedColourTransparent();
		// Use: on to the background picture, from the Bluebox folder
		assertTrue(shown(app.closeCommand) && shown(app.previousCommand));
		command(app.closeCommand);
		waitState(832, 10000);
		pickFile("sky.png");
		waitState(681, 10000);
		// the cut-out is the item over the background; Use keeps it for placing; fire merges it after the question
		assertTrue(app.editorCanvas.layer.isActive());
		command(app.closeCommand);
		waitState(684, 5000);
		waitState(681, 10000);
		assertTrue(shown(app.mergeCommand));
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(801, 5000);
		app.popupAlert.commandAction(app.popupAlert.confirmCommand, app.popupAlert);
		waitState(2, 10000);
		int w = app.editorCanvas.width, h = app.editorCanvas.height;
		assertTrue(!app.editorCanvas.layer.isActive());
		assertTrue(near(pixel(w - 10, h / 2), 0x40c0f0));
		assertTrue(near(pixel(10, h / 2), 0xd02020));
		// Exit leaves the bluebox, without saving the merged picture
		command(app.leaveModeCommand);
		waitState(799, 5000);
		app.popupAlert.commandAction(app.popupAlert.confirmCommand, app.popupAlert);
		waitState(804, 5000);
		answerNo();
		waitState(18, 10000);
		// Leaving resets both modes.
		assertTrue(!app.blueboxMode && !app.multiSelect);
	}

	@Test
	public void aResizeLeavesTheOpeningSizeOfTheSettings() throws Exception {
		load("red.jpg");
		command(app.resizeCommand);
		waitState(15, 5000);
		app.optionsForm.widthField.setString("80");
		app.optionsForm.widthField.notifyStateChanged();
		app.optionsForm.commandAction(app.optionsForm.applyItemCommand, app.optionsForm.widthField);
		waitState(2, 10000);
		// the resize form's bounds (320x240 at the aspect) are not the size the next picture opens at
		load("red.jpg");
		// The next picture opens at the 160 × 120 preset again, not at the resized width.
		assertEquals(160, app.editorCanvas.width);
	}

	@Test
	public void eachViewOffersTheCommandsOfItsMode() throws Exception {
		// the edit view: its own Exit, not the modes' Start over and Exit
		load("red.jpg");
		assertTrue(shown(app.exitCommand) && !shown(app.startOverCommand) && !shown(app.leaveModeCommand));
		// the bluebox view, back from a menu: Start over, Help, Exit, not the text tool's Font size
		blueboxMakesThePickedColourTransparent();
		command(app.insertCommand);
		waitState(696, 5000);
		app.mainMenu.commandAction(app.mainMenu.backCommand, app.mainMenu);
		waitState(2, 5000);
		assertTrue(shown(app.startOverCommand) && shown(app.optionsCommand) && shown(app.leaveModeCommand) && !shown(app.fontSizeCommand));
	}

	/** Collage, layout 1, with red.jpg put into its first region (0, 0, 120 x 80). */
	static void collageWithAPicture() throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[3]);
		waitState(854, 20000);
		pick(app.collageScreen.list, app.collageScreen.layoutNames[0]);
		app.collageScreen.commandAction(List.SELECT_COMMAND, app.collageScreen.list);
		waitState(857, 5000);
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(832, 5000);
		pickFile("red.jpg");
		waitState(859, 10000);
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(857, 10000);
	}

	@Test
	public void collageTurnsARegionAQuarterEitherWay() throws Exception {
		collageWithAPicture();
		// the first Rotate item turns the red half (left) to the top of the region
		app.collageScreen.commandAction(app.collageScreen.rotateCommand, app.canvas);
		waitState(885, 5000);
		pick(app.collageScreen.list, app.mainMenu.effectItems[0]);
		app.collageScreen.commandAction(List.SELECT_COMMAND, app.collageScreen.list);
		waitState(857, 10000);
		assertTrue(near(EditorApp.bitmap.getPixel(60, 10), 0xd02020) && near(EditorApp.bitmap.getPixel(60, 70), 0x20d020));
		// Undo puts the picture back unturned; the third item turns it the other way (a turn, not a mirror)
		app.collageScreen.commandAction(app.collageScreen.undoCommand, app.canvas);
		waitState(857, 10000);
		assertTrue(near(EditorApp.bitmap.getPixel(10, 40), 0xd02020) && near(EditorApp.bitmap.getPixel(110, 40), 0x20d020));
		app.collageScreen.commandAction(app.collageScreen.rotateCommand, app.canvas);
		waitState(885, 5000);
		pick(app.collageScreen.list, app.mainMenu.effectItems[2]);
		app.collageScreen.commandAction(List.SELECT_COMMAND, app.collageScreen.list);
		waitState(857, 10000);
		assertTrue(near(EditorApp.bitmap.getPixel(60, 10), 0x20d020) && near(EditorApp.bitmap.getPixel(60, 70), 0xd02020));
		// Save takes it into the editor at the view level the editor had before (job 917)
		app.collageScreen.commandAction(app.collageScreen.doneCommand, app.canvas);
		waitState(2, 15000);
	}

	@Test
	public void finishedCollageOffersExit() throws Exception {
		collageWithAPicture();
		app.collageScreen.commandAction(app.collageScreen.doneCommand, app.canvas);
		waitState(2, 15000);
		// the collage taken into the editor shows Save and Exit; Exit asks, then leaves the collage
		assertTrue(shown(app.saveCommand) && shown(app.leaveModeCommand));
		command(app.leaveModeCommand);
		waitState(799, 5000);
		app.popupAlert.commandAction(app.popupAlert.confirmCommand, app.popupAlert);
		waitState(804, 5000);
		answerNo();
		waitState(18, 10000);
		assertTrue(!app.collageMode);
	}

	@Test
	public void collageSaveFormRefusesAnEmptyName() throws Exception {
		home();
		choose(app.mainMenu.startMenuItems[3]);
		waitState(854, 20000);
		// the collage's own save form; no name: the file name alert, then the save form asks again
		EditorApp.changeState((short) 868, (short) 854);
		waitState(869, 5000);
		app.collageScreen.fileNameField.setString("");
		app.collageScreen.commandAction(app.collageScreen.itemSaveCommand, app.collageScreen.fileNameField);
		waitState(60, 10000);
	}

	@Test
	public void collageShowsItsIntroWhenConfirmationsAreOn() throws Exception {
		home();
		app.confirmationsOn = true;
		try {
			choose(app.mainMenu.startMenuItems[3]);
			waitState(852, 20000);
			waitCurrent(app.collageScreen.form);
			assertEquals(com.velrerix.Framework.utils.TextLoader.getText(234), app.collageScreen.textItem.getText());
			// its OK goes on to the layout list
			app.collageScreen.commandAction(app.collageScreen.okCommand, app.collageScreen.form);
			waitState(854, 5000);
		} finally {
			app.confirmationsOn = false;
		}
	}

	/** Holds the right key until the cursor is at the picture's right edge; the step it had reached. */
	static float holdRight() throws Exception {
		app.canvas.keyPressed(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
		for (int i = 0; i < 300 && app.editorCanvas.cursorX < app.editorCanvas.width - 1; i++)
			Thread.sleep(10);
		// Read while the key is still held; the speed may be reset on release.
		float step = app.canvas.moveSpeed;
		Thread.sleep(100);
		app.canvas.keyReleased(0);
		return step;
	}

	@Test
	public void cursorSpeedsUpWhileHeldAndStopsAtTheEdge() throws Exception {
		load("red.jpg");
		// The cursor starts in the middle of the 160-wide picture.
		assertEquals(80, app.editorCanvas.cursorX);
		assertTrue(holdRight() > 1f);
		assertEquals(159, app.editorCanvas.cursorX);
		press(javax.microedition.lcdui.Canvas.LEFT);
		assertTrue(app.editorCanvas.cursorX < 159);
	}

	@Test
	public void fullScreenUntilAKey() throws Exception {
		load("red.jpg");
		// fullScreenMode is a private field of Displayable.
		Field full = javax.microedition.lcdui.Displayable.class.getDeclaredField("fullScreenMode");
		full.setAccessible(true);
		command(app.fullScreenCommand);
		waitState(513, 5000);
		// the picture alone, without soft keys, until any key (held as a user holds it)
		assertTrue(full.getBoolean(app.canvas) && !shown(app.fullScreenCommand));
		app.canvas.keyPressed(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
		waitState(2, 5000);
		app.canvas.keyReleased(0);
		assertTrue(!full.getBoolean(app.canvas) && shown(app.fullScreenCommand));
	}

	/** Paints the view: where the green half starts on the picture's first row on screen. */
	static int greenStart() {
		paint();
		int[] a = new int[240 * 320];
		screen.getRGB(a, 0, 240, 0, 0, 240, 320);
		// The first green pixel in a row-major scan; i % 240 is its column.
		for (int i = 0; i < a.length; i++)
			if (near(a[i] & 0xffffff, 0x20d020))
				return i % 240;
		return -1;
	}

	@Test
	public void viewModeFitOrActualSize() throws Exception {
		// the Settings' 320 x 240 picture size, wider than the screen: fit shows it at 3/4 of its size
		int w = app.targetWidth, h = app.targetHeight;
		app.targetWidth = 320;
		app.targetHeight = 240;
		try {
			load("red.jpg");
			// 160 picture columns fitted to 240 screen pixels place the green edge at 160 × 3 / 4
			// = 120.
			assertTrue(Math.abs(greenStart() - 120) <= 2);
			for (int item = 1; item >= 0; item--) {
				command(app.viewModeCommand);
				waitState(626, 5000);
				pick(app.secondMenu, app.secondMenu.viewModeItems[item]);
				app.secondMenu.commandAction(app.secondMenu.okCommand, app.secondMenu);
				waitState(2, 5000);
				// actual size: the picture's middle at 160, one screen pixel to a picture pixel; fit again: at 120
				assertTrue(Math.abs(greenStart() - (item == 1 ? 160 : 120)) <= 3);
			}
		} finally {
			// Restored even on failure, since the following tests open at this size.
			app.targetWidth = w;
			app.targetHeight = h;
		}
	}

	@Test
	public void copiesAnAreaAndPicksAPenColour() throws Exception {
		load("red.jpg");
		int[] before = pixels();
		int x = app.editorCanvas.cursorX, y = app.editorCanvas.cursorY;
		// Copy: the area goes to the clipboard, the picture stays as it was
		selectionItem(42);
		assertEquals(com.velrerix.Framework.utils.TextLoader.getText(48), app.popupAlert.getString());
		assertEquals(0, changedPixels(before));
		int lw = app.editorCanvas.layer.width, lh = app.editorCanvas.layer.height;
		assertTrue(app.editorCanvas.layer.isValid() && lw > 1 && lh > 1);
		for (int i = 0; i < lw * lh; i++)
			assertEquals(before[(y - lh + 1 + i / lw) * 160 + x - lw + 1 + i % lw], app.editorCanvas.layer.buffer.getPixel(i % lw, i / lw) & 0xffffff);
		// Pen colour: fire on the palette strip picks the colour the next path is drawn in
		command(app.selectionCommand);
		waitState(6, 5000);
		choose(com.velrerix.Framework.utils.TextLoader.getText(43));
		waitState(735, 5000);
		holdRight();
		app.canvas.keyPressed(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		waitState(668, 5000);
		app.canvas.keyReleased(0);
		press(javax.microedition.lcdui.Canvas.FIRE);
		for (int i = 0; i < 6; i++)
			press(javax.microedition.lcdui.Canvas.LEFT);
		press(javax.microedition.lcdui.Canvas.FIRE);
		// a path in the picked red (the strip's right end) along the cursor's way, kept on Back
		assertEquals(0xff0000, app.editorCanvas.paintColor & 0xffffff);
		command(app.backCommand);
		waitState(2, 5000);
		int[] now = pixels();
		int red = 0;
		for (int i = 0; i < now.length; i++)
			if (now[i] != before[i])
				red += now[i] == 0xff0000 ? 1 : -1000;
		assertTrue(red > 100);
	}

	@Test
	public void warpDrawsTheFirstPointAtTheSecondThenUndoes() throws Exception {
		load("red.jpg");
		int[] before = pixels();
		command(app.selectionCommand);
		menuPickState(6, com.velrerix.Framework.utils.TextLoader.getText(207), 734);
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(667, 5000);
		// the first point at the green half's left edge, the second on the red half left of it
		press(javax.microedition.lcdui.Canvas.FIRE);
		int x = app.editorCanvas.anchorX, y = app.editorCanvas.anchorY;
		for (int i = 0; i < 6; i++)
			press(javax.microedition.lcdui.Canvas.LEFT);
		int cx = app.editorCanvas.cursorX, d = x - cx;
		press(javax.microedition.lcdui.Canvas.FIRE);
		waitState(667, 10000);
		// the first point's colour is drawn at the second, where the picture was red; nothing changed outside the square of half side d around it
		assertTrue(near(before[y * 160 + cx], 0xd02020));
		assertEquals(before[y * 160 + x], pixel(cx, y));
		int[] now = pixels();
		for (int i = 0; i < now.length; i++)
			assertTrue(now[i] == before[i] || Math.abs(i % 160 - cx) <= d && Math.abs(i / 160 - y) <= d);
		// Undo takes it back
		assertTrue(shown(app.skipCommand));
		command(app.skipCommand);
		waitState(667, 5000);
		assertEquals(0, changedPixels(before));
	}
}
