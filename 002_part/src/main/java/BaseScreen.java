import javax.microedition.lcdui.Graphics;

/**
 * These are the screen lifecycle callbacks. Everything except entering, painting and keys has an
 * empty default.
 */
public abstract class BaseScreen
{
    // onLoad runs before the next paint, drawing into the back buffer
    public boolean needsLoad;
    
    public abstract void onEnter(final Object param);
    
    public void onShow() {
    }
    
    public void onLoad(final Graphics graphics, final int width, final int height) {
    }
    
    public abstract void paint(final Graphics graphics, final boolean full);
    
    public abstract boolean onKey(final int key);
    
    /**
     * By default a screen reports false from every tick.
     */
    public boolean tick() {
        return false;
    }
    
    // The application was interrupted
    public void onInterrupt() {
    }
    
    public void onLeave() {
    }
    
    public void onExit() {
    }
}
