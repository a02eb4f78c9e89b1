import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas: paints the screens of bluelava and hands them the keys as the game's codes
 * (1 up, 2 down, 3 left, 4 right, 5 fire, 22 select, 23 left soft key, 24 right soft key; other keys as they come).
 */
public final class LavaCanvas extends Canvas
{
  /** The next paint redraws everything, the screens under a dialog too. */
  public boolean fullRepaint;

  public LavaCanvas()
  {
    setFullScreenMode(true);
  }

  public final int translate(int keyCode)
  {
    if (keyCode == -6)
    {
      return 23;
    }
    if (keyCode == -7)
    {
      return 24;
    }
    if (keyCode == -5)
    {
      return 22;
    }
    if (keyCode >= 48 && keyCode <= 57)
    {
      return keyCode;
    }
    switch (getGameAction(keyCode))
    {
      case UP:
        return 1;
      case DOWN:
        return 2;
      case LEFT:
        return 3;
      case RIGHT:
        return 4;
      case FIRE:
        return 5;
      default:
        return keyCode;
    }
  }

  protected final void keyPressed(int keyCode)
  {
    Keys.held = true;
    bluelava.keyPressed(translate(keyCode));
  }

  protected final void keyReleased(int keyCode)
  {
    Keys.held = false;
    bluelava.keyReleased(translate(keyCode));
  }

  protected final void hideNotify()
  {
    bluelava.interrupt();
  }

  protected final void showNotify()
  {
    fullRepaint = true;
  }

  protected final void paint(Graphics graphics)
  {
    boolean full = fullRepaint;
    fullRepaint = false;
    bluelava.paint(graphics, full);
  }
}
