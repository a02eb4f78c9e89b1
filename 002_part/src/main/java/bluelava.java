import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and hub of the game: the canvas, the back buffer and the screens by name. Shown screens
 * form a stack: openScreen and showDialog push (a dialog is drawn over the screen under it), dismiss pops,
 * showScreen starts a new stack. Screens are BaseScreen or Screen objects, whose hooks pair as: onEnter/init (with
 * onLoad for a BaseScreen asking for it), onShow/show (shown), onKey/keyPressed, tick/update (the timer),
 * onInterrupt in both (the canvas was hidden), onLeave/hide (out of sight), onExit/dispose (closed).
 */
public final class bluelava extends MIDlet
{
  public static bluelava instance;
  public static LavaCanvas canvas;
  public static Image backBuffer;
  /** The trial version: 14 pieces a game, no records, a Buy entry. */
  public static boolean isDemo = true;
  /** A game is loading. */
  public static boolean busy;
  public static Hashtable screens = new Hashtable();
  /**
   * stack, names and dialogs run in parallel, one entry per shown screen at the same index; they
   * change only together, under the lock on stack.
   */
  public static Vector stack = new Vector();
  public static Vector names = new Vector();
  public static Vector dialogs = new Vector();
  public static Timer timer;

  public bluelava()
  {
    instance = this;
  }

  protected final void startApp()
  {
    // A later startApp, after pauseApp, keeps the screens and only forces a full repaint.
    if (canvas != null)
    {
      canvas.fullRepaint = true;
      return;
    }
    canvas = new LavaCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    // After the canvas is created: screenWidth and screenHeight read its size.
    backBuffer = Image.createImage(screenWidth(), screenHeight());
    screens.put("splash", new SplashScreen());
    screens.put("languageselect", new LanguageScreen());
    screens.put("logo", new LogoSplashScreen());
    screens.put("mainmenu", new MainMenuScreen());
    screens.put("demosplash", new TitleScreen());
    // Each name has its own object, so "demoover" and "demooverend" share no state; the same
    // object is reused every time its name is shown.
    screens.put("demoover", new DemoScreen());
    screens.put("demooverend", new DemoScreen());
    screens.put("demooverpaused", new IntroScreen());
    screens.put("paused", new PauseMenu());
    screens.put("tetris", new TetrisScreen());
    screens.put("records", new RecordsScreen());
    screens.put("gameselect", new GameSelectScreen());
    screens.put("options", new OptionsScreen());
    screens.put("help", new TextScreen(Texts.MENU_HELP, Texts.HELP_TEXT));
    screens.put("about", new TextScreen(Texts.MENU_ABOUT, Texts.ABOUT_TEXT));
    screens.put("unavail", new TextScreen(Texts.DEMO_LABEL, Texts.UNAVAILABLE_TEXT));
    screens.put("endgameconfirm", new ConfirmScreen());
    showScreen("splash", null);
  }

  protected final void pauseApp()
  {
  }

  protected final void destroyApp(boolean unconditional)
  {
    stopAnimation();
    Sound.stopAll();
  }

  public static int screenWidth()
  {
    return canvas.getWidth();
  }

  public static int screenHeight()
  {
    return canvas.getHeight();
  }

  /** Paints at once. */
  public static void repaint()
  {
    canvas.repaint();
    canvas.serviceRepaints();
  }

  /** Repaints everything, the screens under a dialog too. */
  public static void repaintAll()
  {
    canvas.fullRepaint = true;
    canvas.repaint();
  }

  /** Called at the end of a paint that must reach the display before a long step: a Canvas shows it as paint returns. */
  public static void flush()
  {
  }

  public static void loadingStep()
  {
    busy = true;
  }

  public static void loadingDone()
  {
    busy = false;
  }

  public static Object current()
  {
    // Locked because the timer thread reads the stack while other threads change it.
    synchronized (stack)
    {
      return stack.isEmpty() ? null : stack.lastElement();
    }
  }

  public static boolean isCurrentScreen(String name)
  {
    synchronized (stack)
    {
      return !names.isEmpty() && names.lastElement().equals(name);
    }
  }

  public static void showScreen(String name, Object param)
  {
    while (!stack.isEmpty())
    {
      pop();
    }
    push(name, param, false);
  }

  public static void openScreen(String name, Object param)
  {
    // The screen below gets onLeave or hide before the new one enters.
    cover();
    push(name, param, false);
  }

  public static void showDialog(String name, Object param)
  {
    cover();
    push(name, param, true);
  }

  public static void replaceScreen(String name, Object param)
  {
    // The replaced screen is covered and closed; the one beneath gets no calls.
    pop();
    push(name, param, false);
  }

  public static void dismiss()
  {
    pop();
    reveal();
  }

  /** Closes the dialogs over the game and goes on with it. */
  public static void returnToGame()
  {
    // Expects "tetris" on the stack.
    while (!stack.isEmpty() && !isCurrentScreen("tetris"))
    {
      pop();
    }
    reveal();
    ((TetrisScreen) screens.get("tetris")).game.resumeGame();
  }

  private static void push(String name, Object param, boolean dialog)
  {
    // onEnter or init runs before the screen is on the stack, so current() still returns the
    // screen below during it.
    Object screen = screens.get(name);
    if (screen instanceof Screen)
    {
      ((Screen) screen).init(param);
    }
    else
    {
      ((BaseScreen) screen).onEnter(param);
      load((BaseScreen) screen);
    }
    synchronized (stack)
    {
      stack.addElement(screen);
      names.addElement(name);
      dialogs.addElement(dialog ? Boolean.TRUE : Boolean.FALSE);
    }
    if (screen instanceof Screen)
    {
      ((Screen) screen).show();
    }
    else
    {
      ((BaseScreen) screen).onShow();
    }
    repaintAll();
  }

  private static void pop()
  {
    if (stack.isEmpty())
    {
      return;
    }
    // The leaving screen gets onLeave or hide before onExit or dispose.
    cover();
    Object screen;
    synchronized (stack)
    {
      screen = stack.lastElement();
      stack.removeElementAt(stack.size() - 1);
      names.removeElementAt(names.size() - 1);
      dialogs.removeElementAt(dialogs.size() - 1);
    }
    if (screen instanceof Screen)
    {
      ((Screen) screen).dispose();
    }
    else
    {
      ((BaseScreen) screen).onExit();
    }
  }

  /** The current screen goes out of sight. */
  private static void cover()
  {
    Object screen = current();
    if (screen instanceof Screen)
    {
      ((Screen) screen).hide();
    }
    else if (screen != null)
    {
      ((BaseScreen) screen).onLeave();
    }
  }

  /** The screen under the one that went away is shown again. */
  private static void reveal()
  {
    Object screen = current();
    if (screen instanceof Screen)
    {
      ((Screen) screen).show();
    }
    else if (screen != null)
    {
      ((BaseScreen) screen).needsLoad = true;
      // Always reloads: the single back buffer may hold the background of the screen that covered
      // this one.
      load((BaseScreen) screen);
      ((BaseScreen) screen).onShow();
    }
    repaintAll();
  }

  /** A screen that asks for it loads its images and draws its background into the back buffer. */
  private static void load(BaseScreen screen)
  {
    if (screen.needsLoad)
    {
      // Cleared before onLoad, so an onLoad that throws is not retried by a later push.
      screen.needsLoad = false;
      screen.onLoad(backBuffer.getGraphics(), screenWidth(), screenHeight());
    }
  }

  public static void paint(Graphics graphics, boolean full)
  {
    Object[] shown;
    int first;
    synchronized (stack)
    {
      // Copied under the lock and painted outside it, so a slow paint does not hold up changes to
      // the stack.
      shown = new Object[stack.size()];
      stack.copyInto(shown);
      first = shown.length - 1;
      // A full paint starts at the nearest non-dialog screen below the top: [game, dialog, dialog]
      // paints all three, otherwise only the top. Index 0 is painted even as a dialog; an empty
      // stack paints nothing.
      while (full && first > 0 && dialogs.elementAt(first) == Boolean.TRUE)
      {
        first--;
      }
    }
    for (int i = Math.max(first, 0); i < shown.length; i++)
    {
      Object screen = shown[i];
      try
      {
        if (screen instanceof Screen)
        {
          ((Screen) screen).paint(graphics, full);
        }
        else
        {
          ((BaseScreen) screen).paint(graphics, full);
        }
      }
      catch (RuntimeException e)
      {
        // a screen closed by another thread while this paint began; the screens shown now repaint
        if (stack.contains(screen))
        {
          throw e;
        }
      }
    }
  }

  public static void keyPressed(int key)
  {
    Object screen = current();
    // Keys go to the top screen only.
    if (screen instanceof Screen)
    {
      ((Screen) screen).keyPressed(key);
    }
    else if (screen != null)
    {
      ((BaseScreen) screen).onKey(key);
    }
  }

  public static void keyReleased(int key)
  {
    Object screen = current();
    if (screen instanceof Screen)
    {
      ((Screen) screen).keyReleased(key);
    }
  }

  public static void interrupt()
  {
    Object screen = current();
    if (screen instanceof Screen)
    {
      ((Screen) screen).onInterrupt();
    }
    else if (screen != null)
    {
      ((BaseScreen) screen).onInterrupt();
    }
  }

  /** The periodic tick of the current screen. */
  public static void startAnimation()
  {
    // Stopped first so at most one timer runs.
    stopAnimation();
    timer = new Timer();
    timer.schedule(new TimerTask()
    {
      public final void run()
      {
        // Runs on the timer thread every 100 ms after a first 100 ms delay; repaint here does not
        // wait for the paint.
        Object screen = current();
        boolean changed;
        if (screen instanceof Screen)
        {
          changed = ((Screen) screen).update();
        }
        else
        {
          changed = screen != null && ((BaseScreen) screen).tick();
        }
        if (changed)
        {
          canvas.repaint();
        }
      }
    }, 100L, 100L);
  }

  public static void stopAnimation()
  {
    if (timer != null)
    {
      timer.cancel();
      timer = null;
    }
  }

  /** The feedback of a chosen menu entry. */
  public static void confirmSelection()
  {
    Sound.play(6);
  }

  public static void openUrl(String url)
  {
    if (url == null)
    {
      return;
    }
    try
    {
      instance.platformRequest(url);
    }
    catch (Exception e)
    {
    }
  }

  public static void quit()
  {
    while (!stack.isEmpty())
    {
      // Every screen gets its exit hooks before the timer and sound stop.
      pop();
    }
    stopAnimation();
    Sound.stopAll();
    // notifyDestroyed does not call destroyApp, so its steps are repeated above.
    instance.notifyDestroyed();
  }
}
