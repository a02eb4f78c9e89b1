import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.vodafone.util.ImageEncoder;

/** The Vodafone ImageEncoder stand-in (stubs/): PNG and JPEG bytes of an Image's area decode back to its pixels. */
public class ImageEncoderTest {

	@Test
	public void pngAndJpegOfAnAreaDecodeToItsPixels() throws Exception {
		HeadlessDevice.boot(176, 220);
		Image image = Image.createImage(40, 30);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 40, 30);
		g.setColor(0xC02020);
		g.fillRect(8, 4, 16, 16);
		g.setColor(0x2040C0);
		g.fillRect(24, 4, 16, 16);
		int[] given = new int[32 * 24];
		// The 32 x 24 area from (8, 4) covers red at x 8..23, blue at x 24..39, and white rows y
		// 20..27 below both.
		image.getRGB(given, 0, 32, 8, 4, 32, 24);

		// Type 0 asks for PNG, type 1 for JPEG.
		byte[] png = ImageEncoder.createEncoder(0).encodeOffscreen(image, 8, 4, 32, 24);
		byte[] jpeg = ImageEncoder.createEncoder(1).encodeOffscreen(image, 8, 4, 32, 24);
		assertEquals("PNG signature", (byte) 0x89, png[0]);
		assertEquals("JPEG SOI", (byte) 0xFF, jpeg[0]);
		assertEquals("JPEG SOI", (byte) 0xD8, jpeg[1]);
		// PNG is lossless, so every channel must match exactly.
		assertPixels(given, ImageIO.read(new ByteArrayInputStream(png)), 0, 0);
		// JPEG: lossy, colour is kept at half resolution, so edges between colours blur
		assertPixels(given, ImageIO.read(new ByteArrayInputStream(jpeg)), 80, 6);
	}

	/** Each channel of each pixel within tolerance, and on average within meanTolerance. */
	static void assertPixels(int[] given, BufferedImage decoded, int tolerance, int meanTolerance) {
		assertEquals(32, decoded.getWidth());
		assertEquals(24, decoded.getHeight());
		long total = 0;
		for (int i = 0; i < given.length; i++) {
			// given is row-major with scanlength 32, so index i is pixel (i % 32, i / 32).
			int got = decoded.getRGB(i % 32, i / 32);
			// Shifts 0, 8 and 16 take blue, green and red; alpha is not compared.
			for (int shift = 0; shift < 24; shift += 8) {
				int difference = Math.abs((got >> shift & 0xFF) - (given[i] >> shift & 0xFF));
				assertTrue("pixel " + i + ": " + Integer.toHexString(got) + " for " + Integer.toHexString(given[i]),
						difference <= tolerance);
				total += difference;
			}
		}
		// The mean is checked in integers: for JPEG, total <= 6 x 3 channels x 768 pixels = 13824.
		assertTrue("mean difference " + total / (3.0 * given.length), total <= meanTolerance * 3L * given.length);
	}
}
