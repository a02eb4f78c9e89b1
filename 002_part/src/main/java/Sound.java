/*
 * Plays short tone sequences through one shared Player, probing only once whether the tone device
 * exists. It does nothing when sound is disabled or unavailable, and it drops a sound silently on
 * failure. play and stopAll are synchronized on the class and both replace player, so at most one
 * sequence plays at a time.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

/** The game's sounds as tone sequences on the MMAPI tone device: 0 start, 1 game over, 4 goal, 6 piece locked. */
public final class Sound
{
  public static final byte[][] TONES = {
      {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 60, 8, 64, 8, 67, 8, 72, 16},
      {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 67, 16, 64, 16, 60, 32},
      {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 72, 4},
      {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 76, 4},
      {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 72, 8, 76, 8, 79, 8, 84, 32},
      {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 79, 4},
      {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 48, 2}};
  public static boolean enabled = true;
  /**
   * -1 until the first isAvailable call probes the device; after that it is 1 if a tone player
   * could be created, else 0, and it is never probed again.
   */
  public static int available = -1;
  public static Player player;

  public static boolean isAvailable()
  {
    if (available < 0)
    {
      available = 0;
      try
      {
        Player test = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
        if (test != null)
        {
          test.close();
          available = 1;
        }
      }
      catch (Exception e)
      {
      }
    }
    return available == 1;
  }

  public static boolean isEnabled()
  {
    return enabled;
  }

  public static void setEnabled(boolean on)
  {
    enabled = on;
    if (!on)
    {
      // Turning sound off also cuts any tone that is already playing.
      stopAll();
    }
  }

  public static synchronized void play(int sound)
  {
    if (!enabled || !isAvailable())
    {
      return;
    }
    stopAll();
    try
    {
      player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
      // The player must be realized before its ToneControl can take a sequence; any exception just
      // skips the sound.
      player.realize();
      ((ToneControl) player.getControl("ToneControl")).setSequence(TONES[sound]);
      player.start();
    }
    catch (Exception e)
    {
    }
  }

  public static synchronized void stopAll()
  {
    if (player != null)
    {
      player.close();
      player = null;
    }
  }
}
