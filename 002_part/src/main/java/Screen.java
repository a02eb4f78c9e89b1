/*
 * Base of each screen: subclasses must supply init, paint, keyPressed, update and hide, while
 * show, keyReleased, onInterrupt and dispose default to nothing.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
  public boolean fullScreen;

  public abstract void init(Object param);

  public void show()
  {
  }

  public abstract void paint(Graphics graphics, boolean full);

  public abstract boolean keyPressed(int key);

  public void keyReleased(int key)
  {
  }

  public abstract boolean update();

  /** The application was interrupted. */
  public void onInterrupt()
  {
  }

  public abstract void hide();

  public void dispose()
  {
  }
}
