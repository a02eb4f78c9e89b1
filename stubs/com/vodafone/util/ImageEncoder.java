/*
 * Stand-in for Vodafone's vendor class com.vodafone.util.ImageEncoder (not served for
 * MicroEmulator): encodes an area of an Image as PNG (type 0) or JPEG (type 1) bytes,
 * made from the Image's pixels by the image writers of the host Java SE.
 */
package com.vodafone.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

public class ImageEncoder {

    private final boolean jpeg;

    private ImageEncoder(boolean jpeg) {
        this.jpeg = jpeg;
    }

    /** 0 gives a PNG encoder, 1 a JPEG encoder. */
    public static ImageEncoder createEncoder(int type) {
        return new ImageEncoder(type == 1);
    }

    /** The area (x, y, width, height) of the image, encoded. */
    public byte[] encodeOffscreen(Image image, int x, int y, int width, int height) throws IOException {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        BufferedImage buffer = new BufferedImage(width, height, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        buffer.setRGB(0, 0, width, height, rgb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(buffer, jpeg ? "jpeg" : "png", out)) {
            throw new IOException("no image writer for " + (jpeg ? "jpeg" : "png"));
        }
        return out.toByteArray();
    }
}
