package com.velrerix.PhotoEditor;

import static com.velrerix.PhotoEditor.PhotoEditorJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystemRegistryImpl;

/**
 * The camera and voice memo jobs, on the editor booted as PhotoEditorJobsTest boots it, with the
 * camera and microphone stand-ins of stubs/.
 */
public class MediaJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		// Cleared before this class's editor starts and again after it stops, so every editor gets
		// handlers of its own.
		forgetScreenHandlers();
		startEditor();
	}

	@AfterClass
	public static void stop() throws Exception {
		stopEditor();
		forgetScreenHandlers();
	}

	/**
	 * The state handlers are created once per run and keep their editor: a new editor needs new ones.
	 * The file system registry is also set once per run: its roots are kept where no test deletes them.
	 */
	static void forgetScreenHandlers() throws Exception {
		Class[] handlers = { NavigationController.class, ScreenNavigator.class, StateMachine.class };
		for (int i = 0; i < handlers.length; i++) {
			Field instance = handlers[i].getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// A fixed folder under the temp directory. stopEditor deletes only its own root, so these
		// roots remain, and mkdirs does nothing when they already exist.
		File roots = new File(System.getProperty("java.io.tmpdir"), "pe-roots");
		new File(roots, "fs").mkdirs();
		new File(roots, "efs-pictures").mkdirs();
		new File(roots, "mmc-pictures").mkdirs();
		// The registry keeps its implementation in the private field impl, so it is replaced by
		// reflection.
		Field registry = FileSystemRegistry.class.getDeclaredField("impl");
		registry.setAccessible(true);
		registry.set(null, new FileSystemRegistryImpl(roots.getAbsolutePath(), null));
	}

	/** Paints the screen as the display would, for about the given time. */
	static void run(long millis) throws Exception {
		// Runs at least millis; the last 20 ms sleep may take it a little past.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			paint();
	}

	static void select(List list, String item, int state) throws Exception {
		waitState(state, 5000);
		pick(list, item);
		(list == app.mainMenu ? (CommandListener) app.mainMenu : app.fileBrowser).commandAction(List.SELECT_COMMAND, list);
	}

	@Test
	public void takesAPictureWithTheCameraAndEditsIt() throws Exception {
		home();
		select(app.mainMenu, app.mainMenu.startMenuItems[4], 18);
		// the viewfinder runs; fire takes the snapshot, which is stored and opened
		waitState(653, 5000);
		press(Canvas.FIRE);
		waitState(2, 10000);
		// The snapshot is written as fs/camera.jpg under the editor's root.
		assertTrue(new File(root, "fs/camera.jpg").length() > 0);
		assertEquals("camera.jpg", app.fileName);
		assertEquals(160, app.editorCanvas.width);
		assertEquals(120, app.editorCanvas.height);
		// the stand-in's frame: sky above, ground below
		assertTrue(near(pixel(80, 5), 0x8cc8f0));
		assertTrue(near(pixel(80, 115), 0x508c3c));
		assertEquals(null, app.camera);
	}

	@Test
	public void aPictureNotTakenOrNotStoredGoesBackToWhereTheCameraStarted() throws Exception {
		// the bluebox's Camera source; the camera stops before fire: no snapshot, back to the source list
		home();
		select(app.mainMenu, app.mainMenu.startMenuItems[1], 18);
		waitState(647, 20000);
		select(app.mainMenu, app.mainMenu.photoSourceOptions[1], 647);
		waitState(653, 5000);
		// With its player closed, the camera can take no snapshot when fire comes.
		app.camera.cameraPlayer.close();
		press(Canvas.FIRE);
		waitState(647, 10000);
		// a folder where the picture is stored: the snapshot is taken but not written
		File inTheWay = new File(root, "fs/camera.jpg");
		inTheWay.delete();
		// A folder named camera.jpg blocks the file write. delete() removes it only while it is
		// empty.
		inTheWay.mkdir();
		try {
			select(app.mainMenu, app.mainMenu.photoSourceOptions[1], 647);
			waitState(653, 5000);
			press(Canvas.FIRE);
			waitState(647, 10000);
			assertEquals(null, app.camera);
		} finally {
			inTheWay.delete();
		}
	}

	@Test
	public void recordsPlaysAndKeepsAVoiceMemo() throws Exception {
		load("red.jpg");
		AudioRecorder memo = app.recorder;
		command(app.insertCommand);
		// a list may hand back a copy of its item's text
		waitState(696, 5000);
		app.mainMenu.set(5, new String(app.mainMenu.toolItems[5]), null);
		select(app.mainMenu, app.mainMenu.toolItems[5], 696);
		select(app.mainMenu, app.mainMenu.memoItems[0], 901);
		waitState(764, 5000);
		// record, pause with fire, resume, stop
		memo.commandAction(memo.recordCommand, app.canvas);
		waitState(767, 5000);
		run(1200);
		press(Canvas.FIRE);
		waitState(772, 5000);
		memo.commandAction(memo.recordCommand, app.canvas);
		waitState(767, 5000);
		run(1200);
		memo.commandAction(memo.stopCommand, app.canvas);
		waitState(774, 5000);
		// Two runs of 1200 ms give at least 2 whole seconds.
		assertTrue(memo.totalSeconds >= 2);
		// play, pause and resume with fire; the end of the memo brings the player back
		press(Canvas.FIRE);
		waitState(776, 5000);
		press(Canvas.FIRE);
		waitState(779, 5000);
		press(Canvas.FIRE);
		waitState(776, 5000);
		waitState(774, 5000);
		// kept under the picture's name; the temporary recording is gone
		memo.commandAction(memo.openCommand, app.canvas);
		waitState(2, 5000);
		File kept = new File(root, "fs/MyStuff/Pictures/PhotoEditor/imagememos/red.amr");
		// Longer than the 6-byte AMR header, so some audio was written.
		assertTrue(kept.length() > 6);
		assertTrue(!new File(root, "fs/MyStuff/Pictures/PhotoEditor/red.amr").exists());
		// opened again from the browser: it becomes the picture's memo
		command(app.insertCommand);
		select(app.mainMenu, app.mainMenu.toolItems[5], 696);
		// the picture has its memo now: Voice memo asks first, Yes goes on to the memo menu
		waitState(903, 5000);
		app.popupAlert.commandAction(app.popupAlert.confirmCommand, app.popupAlert);
		select(app.mainMenu, app.mainMenu.memoItems[1], 901);
		select(app.fileBrowser.list, "red.amr", 832);
		waitState(2, 5000);
		assertTrue(memo.getActive());
		assertEquals("file:///fs/MyStuff/Pictures/PhotoEditor/imagememos/red.amr", memo.getRecordPath());
	}
}
