import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test helper: boots MicroEmulator's device with no window, so that Image, Graphics, Font and
 * RecordStore work in tests, and creates MIDlets the way the emulator does.
 */
public final class HeadlessDevice {

	/**
	 * The size last booted; both start at 0, so the first boot at any nonzero size always runs.
	 */
	private static int width, height;

	private HeadlessDevice() {
	}

	/** Boots (or re-boots at another size) a width x height device with an in-memory record store. */
	public static synchronized void boot(int w, int h) {
		// A repeat at the size already booted does nothing, so tests share one device.
		if (w == width && h == height) return;
		try {
			Headless headless = new Headless();
			// The Common that Headless made is read from its private field named emulator; if that
			// field is absent, getDeclaredField throws and the boot fails.
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			Common common = (Common) field.get(headless);
			Vector params = new Vector();
			params.addElement("--rms");
			params.addElement("memory");
			params.addElement("--resizableDevice");
			// --resizableDevice takes the width and then the height as its next two arguments.
			params.addElement(String.valueOf(w));
			params.addElement(String.valueOf(h));
			common.initParams(params, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
			display.setDisplayRectangle(new Rectangle(0, 0, w, h));
			display.setDisplayPaintable(new Rectangle(0, 0, w, h));
			// The size is kept only after every step succeeded, so a failed boot runs again on the
			// next call.
			width = w;
			height = h;
		} catch (Exception e) {
			// Any failure, reflection included, becomes one unchecked exception that keeps only
			// the cause's text.
			throw new IllegalStateException("MicroEmulator did not boot: " + e);
		}
	}

	/** Creates a MIDlet of the class given in its own MIDlet context, as the emulator's launcher does. */
	public static MIDlet start(Class midletClass) throws Exception {
		// The context is set on the calling thread before the constructor runs; newInstance needs
		// an accessible no-argument constructor.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDlet midlet = (MIDlet) midletClass.newInstance();
		MIDletBridge.setCurrentMIDlet(midlet);
		return midlet;
	}
}
