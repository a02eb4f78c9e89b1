import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The media stand-ins (stubs/javax/microedition/media): camera, microphone, tone device, stream players. */
public class MediaStandInTest {

	/**
	 * An empty MIDlet whose only job is to own a Display for the test canvas; its lifecycle
	 * methods do nothing.
	 */
	public static class Host extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/**
	 * Paints the whole canvas black, so any viewfinder pixel drawn outside its location would show
	 * up against it.
	 */
	static class Black extends Canvas {
		protected void paint(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	/** The events a listener was sent, and a wait for one of them. */
	static class Events implements PlayerListener {
		/**
		 * Events in arrival order; the MIDI test compares their toString against the expected
		 * sequence.
		 */
		final Vector names = new Vector();

		public synchronized void playerUpdate(Player player, String event, Object data) {
			names.addElement(event);
			notifyAll();
		}

		/**
		 * Returns on timeout without failing, so the caller's later asserts must catch a missing
		 * event; wait(20) makes the deadline get rechecked even if a notification is missed.
		 */
		synchronized void await(String event, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			while (!names.contains(event) && System.currentTimeMillis() < end) {
				wait(20);
			}
		}
	}

	@Test
	public void cameraSnapshotIsAJpegOfTheViewfinderFrame() throws Exception {
		HeadlessDevice.boot(176, 220);
		MIDlet midlet = HeadlessDevice.start(Host.class);
		Canvas canvas = new Black();
		Display display = Display.getDisplay(midlet);
		display.setCurrent(canvas);
		// At most 200 sleeps of 5 ms, about one second.
		for (int i = 0; i < 200 && display.getCurrent() != canvas; i++) {
			Thread.sleep(5); // the emulator shows the canvas on its event thread
		}
		Player camera = Manager.createPlayer("capture://video");
		camera.realize();
		VideoControl video = (VideoControl) camera.getControl("VideoControl");
		video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
		// No setDisplaySize call follows, so the display size stays at the camera's 160x120 source
		// and the viewfinder covers x 8..167, y 20..139.
		video.setDisplayLocation(8, 20);
		camera.start();
		// setVisible swaps the MIDlet's display access for the viewfinder proxy; it throws if
		// initDisplayMode has not been called first.
		video.setVisible(true);

		Image screen = Image.createImage(176, 220);
		// Paints through the current display access, which is now the proxy: the canvas paints
		// black, then the frame is drawn over it.
		MIDletBridge.getMIDletAccess().getDisplayAccess().paint(screen.getGraphics());
		int width = video.getDisplayWidth(), height = video.getDisplayHeight();
		int[] shown = new int[width * height];
		screen.getRGB(shown, 0, width, 8, 20, width, height);
		int[] outside = new int[1];
		// Pixel (7, 19) lies one step left of and above the viewfinder's corner, so it must still
		// be the canvas's black.
		screen.getRGB(outside, 0, 1, 7, 19, 1, 1);
		assertEquals("the canvas around the viewfinder", 0, outside[0] & 0xFFFFFF);

		BufferedImage snapshot = ImageIO.read(new ByteArrayInputStream(video.getSnapshot("encoding=jpeg")));
		assertEquals(width, snapshot.getWidth());
		assertEquals(height, snapshot.getHeight());
		// JPEG is lossy: at the edge between two colours a channel can be off by about 26
		for (int i = 0; i < shown.length; i += 7) {
			int got = snapshot.getRGB(i % width, i / width);
			for (int shift = 0; shift < 24; shift += 8) {
				assertTrue("pixel " + i, Math.abs((got >> shift & 0xFF) - (shown[i] >> shift & 0xFF)) <= 32);
			}
		}
		camera.close();
		// close reaches doClose, which calls setVisible(false) and restores the original display
		// access, so it is no longer a proxy.
		assertTrue("viewfinder gone", !java.lang.reflect.Proxy.isProxyClass(MIDletBridge.getMIDletAccess().getDisplayAccess().getClass()));
	}

	@Test
	public void recordingBetweenStartRecordAndCommitWritesAmrThatPlaysForItsLength() throws Exception {
		Player microphone = Manager.createPlayer("capture://audio");
		microphone.realize();
		RecordControl record = (RecordControl) microphone.getControl("RecordControl");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		record.setRecordStream(out);
		record.startRecord();
		microphone.start();
		Thread.sleep(120);
		record.stopRecord(); // paused: the time until startRecord is not recorded
		microphone.stop();
		// These 300 ms fall between stopRecord and startRecord, so they are not recorded; about
		// 120 + 60 = 180 ms are kept.
		Thread.sleep(300);
		microphone.start();
		record.startRecord();
		Thread.sleep(60);
		record.commit();
		microphone.close();
		byte[] amr = out.toByteArray();
		assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
		// Counts one byte per frame after the 6-byte header; 180 ms at 20 ms a frame is about 9,
		// and the upper bound of 20 leaves room for sleeps that overrun.
		int frames = amr.length - 6;
		assertTrue(frames + " frames of 20 ms", frames >= 9 && frames < 20);

		Player player = Manager.createPlayer(new ByteArrayInputStream(amr), "audio/amr");
		player.realize();
		// Duration is in microseconds: frames × 20 ms × 1000.
		assertEquals(frames * 20000L, player.getDuration());
	}

	@Test
	public void playedMidiGoesThroughItsStatesToEndOfMedia() throws Exception {
		// one track, 96 ticks a quarter, tempo 100 ms a quarter, a note from tick 0 to tick 192: 200 ms
		byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 20, 0, (byte) 0xFF, 0x51, 3, 0x01, (byte) 0x86, (byte) 0xA0,
				0, (byte) 0x90, 60, 100, (byte) 0x81, 0x40, 60, 0, 0, (byte) 0xFF, 0x2F, 0 };
		Player player = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
		Events events = new Events();
		player.addPlayerListener(events);
		assertEquals(Player.UNREALIZED, player.getState());
		player.realize();
		assertEquals(Player.REALIZED, player.getState());
		assertEquals(200000L, player.getDuration());
		player.prefetch();
		assertEquals(Player.PREFETCHED, player.getState());
		long started = System.currentTimeMillis();
		player.start();
		assertEquals(Player.STARTED, player.getState());
		events.await(PlayerListener.END_OF_MEDIA, 2000);
		// 190 rather than 200 allows 10 ms of slack in the clock.
		assertTrue("took the media's length", System.currentTimeMillis() - started >= 190);
		assertEquals("[started, endOfMedia]", events.names.toString());
		// Reaching the end of media returns the player to PREFETCHED, not REALIZED.
		assertEquals(Player.PREFETCHED, player.getState());
		player.close();
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void toneSequenceSetsTheToneDevicesLength() throws Exception {
		Player tone = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
		tone.realize();
		// tempo 30*4 = 120 bpm, resolution 64 (64 units = 4 beats = 2 s):
		// a block of two 16-unit notes played twice, then a 32-unit silence: 96 units = 3 s
		((ToneControl) tone.getControl("ToneControl")).setSequence(new byte[] { ToneControl.VERSION, 1,
				ToneControl.TEMPO, 30, ToneControl.BLOCK_START, 0, ToneControl.C4, 16, 62, 16, ToneControl.BLOCK_END, 0,
				ToneControl.PLAY_BLOCK, 0, ToneControl.PLAY_BLOCK, 0, ToneControl.SILENCE, 32 });
		// 96 units at 64 units per 2 s is 3 s, or 3,000,000 µs.
		assertEquals(3000000L, tone.getDuration());
		try {
			((ToneControl) tone.getControl("ToneControl")).setSequence(new byte[] { ToneControl.VERSION, 1, ToneControl.PLAY_BLOCK, 5 });
			// An AssertionError is not an IllegalArgumentException, so it escapes the catch and
			// fails the test.
			throw new AssertionError("a block never defined was accepted");
		} catch (IllegalArgumentException expected) {
		}
		tone.close();
	}
}
