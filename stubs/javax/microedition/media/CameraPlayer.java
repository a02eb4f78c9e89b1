/*
 * Part of the stand-in for MicroEmulator's javax.microedition.media.Manager (see Manager.java):
 * the camera "capture://video", with its VideoControl. The camera sees a plain frame (sky over
 * ground, 160x120); while visible, the viewfinder draws that frame onto the Canvas given to
 * initDisplayMode, at the display location and size, over what the Canvas paints; getSnapshot
 * encodes the frame as JPEG or PNG with the image writers of the host Java SE.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

final class CameraPlayer extends StandInPlayer implements VideoControl, InvocationHandler {

    static final int SOURCE_WIDTH = 160;

    static final int SOURCE_HEIGHT = 120;

    static final int SKY = 0xFF8CC8F0;

    static final int GROUND = 0xFF508C3C;

    private final int[] frame = new int[SOURCE_WIDTH * SOURCE_HEIGHT];

    private Canvas canvas;

    private int x, y, width = SOURCE_WIDTH, height = SOURCE_HEIGHT;

    private boolean fullScreen, visible;

    /** The display access the viewfinder paints over, and the one it put in its place. */
    private DisplayAccess display, viewfinder;

    CameraPlayer() {
        super("video/x-raw");
        for (int i = 0; i < frame.length; i++) {
            frame[i] = i < frame.length * 2 / 3 ? SKY : GROUND;
        }
        controls = new Control[] { this };
    }

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
            throw new IllegalArgumentException("the camera shows only on a Canvas");
        }
        canvas = (Canvas) arg;
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
        repaint();
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        this.width = width;
        this.height = height;
        fullScreen = false;
        repaint();
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        fullScreen = fullScreenMode;
        repaint();
    }

    public int getDisplayWidth() {
        return fullScreen ? canvas.getWidth() : width;
    }

    public int getDisplayHeight() {
        return fullScreen ? canvas.getHeight() : height;
    }

    /** Puts the viewfinder over the Canvas of the running MIDlet's display, or takes it away. */
    public synchronized void setVisible(boolean visible) {
        if (canvas == null) {
            throw new IllegalStateException("initDisplayMode not called");
        }
        this.visible = visible;
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        if (visible && viewfinder == null && midlet != null && midlet.getDisplayAccess() != null) {
            display = midlet.getDisplayAccess();
            viewfinder = (DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                    new Class[] { DisplayAccess.class }, this);
            midlet.setDisplayAccess(viewfinder);
        } else if (!visible && viewfinder != null) {
            if (midlet != null && midlet.getDisplayAccess() == viewfinder) {
                midlet.setDisplayAccess(display);
            }
            viewfinder = null;
        }
        repaint();
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        checkRealized();
        String encoding = "png";
        if (imageType != null) {
            int at = imageType.indexOf("encoding=");
            if (at < 0) {
                throw new MediaException("unsupported snapshot type " + imageType);
            }
            int end = imageType.indexOf('&', at);
            encoding = imageType.substring(at + 9, end < 0 ? imageType.length() : end);
        }
        if (!encoding.equals("jpeg") && !encoding.equals("png")) {
            throw new MediaException("unsupported snapshot encoding " + encoding);
        }
        BufferedImage image = new BufferedImage(SOURCE_WIDTH, SOURCE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, SOURCE_WIDTH, SOURCE_HEIGHT, frame, 0, SOURCE_WIDTH);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, encoding, out);
        } catch (IOException e) {
            throw new MediaException("snapshot not encoded: " + e);
        }
        return out.toByteArray();
    }

    protected void doClose() {
        if (visible) {
            setVisible(false);
        }
    }

    /** The display access's calls, passed on; after paint, the viewfinder is drawn over the Canvas. */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Graphics g = method.getName().equals("paint") ? (Graphics) args[0] : null;
        int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
        if (g != null) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
        }
        Object result;
        try {
            result = method.invoke(display, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        if (g != null && visible && display.getCurrent() == canvas) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            paintViewfinder(g);
        }
        return result;
    }

    /** The frame, scaled to the display size, at the display location. */
    private void paintViewfinder(Graphics g) {
        int w = getDisplayWidth();
        int h = getDisplayHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] scaled = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int column = 0; column < w; column++) {
                scaled[row * w + column] = frame[(row * SOURCE_HEIGHT / h) * SOURCE_WIDTH + column * SOURCE_WIDTH / w];
            }
        }
        g.drawRGB(scaled, 0, w, fullScreen ? 0 : x, fullScreen ? 0 : y, w, h, false);
    }

    private void repaint() {
        if (canvas != null && visible) {
            canvas.repaint();
        }
    }
}
