/*
 * Shows the pause menu. init builds a Menu with continue (id 0), a sound toggle (id 1) when sound
 * is available, a demo entry (id 3) in demo mode and end game (id 2), and keyPressed acts on the
 * selected id. A sound toggle value of 0 means enabled: init reads it from Sound, keyPressed
 * applies it as soon as it changes, and hide writes it back when the menu closes.
 */
import javax.microedition.lcdui.Graphics;

public final class PauseMenu extends Screen
{
  public Menu menu;

  public final void init(Object param)
  {
    menu = new Menu("basic", Texts.strings[Texts.PAUSED], 1);
    MenuItem continueItem = new MenuItem(0, Texts.strings[Texts.CONTINUE]);
    menu.addItem(continueItem);
    if (Sound.isAvailable())
    {
      MenuItem soundItem;
      (soundItem = new MenuItem(1, Texts.strings[Texts.SOUND])).setStyle(3);
      soundItem.value = Sound.isEnabled() ? 0 : 1;
      menu.addItem(soundItem);
    }
    if (bluelava.isDemo)
    {
      MenuItem demoItem = new MenuItem(3, Texts.strings[Texts.DEMO]);
      menu.addItem(demoItem);
    }
    MenuItem endItem = new MenuItem(2, Texts.strings[Texts.END_GAME]);
    menu.addItem(endItem);
    menu.layout();
    bluelava.canvas.fullRepaint = true;
    System.gc();
  }

  public final void hide()
  {
    if (Sound.isAvailable())
    {
      Sound.setEnabled(menu.getValue(1) == 0);
    }
  }

  public final void dispose()
  {
    menu = null;
  }

  public final void onInterrupt()
  {
    Sound.stopAll();
    menu.reset();
  }

  public final void paint(Graphics graphics, boolean full)
  {
    menu.paint(graphics);
    if (!full)
    {
      bluelava.repaintAll();
    }
  }

  public final boolean keyPressed(int key)
  {
    // When the menu consumes the key, only a change of the sound item is acted on here; other keys
    // fall through to the selection handling below.
    if (menu.handleKey(key))
    {
      // the sound item was toggled
      if (menu.selectedId() == 1 && menu.getValue(1) == 1 && (key == 5 || key == 22 || key == 3 || key == 4))
      {
        Sound.setEnabled(false);
        Sound.play(6);
        bluelava.confirmSelection();
      }
      else if (menu.selectedId() == 1 && menu.getValue(1) == 0 && (key == 5 || key == 22 || key == 3 || key == 4))
      {
        Sound.setEnabled(true);
        bluelava.confirmSelection();
      }
      bluelava.repaint();
      return true;
    }
    // Keys 5 and 22 activate the selected item; the sound item has no action here.
    if (key == 5 || key == 22)
    {
      switch (menu.selectedId())
      {
        case 0:
          bluelava.confirmSelection();
          bluelava.returnToGame();
          break;
        case 2:
          bluelava.confirmSelection();
          bluelava.showDialog("endgameconfirm", null);
          break;
        case 3:
          bluelava.confirmSelection();
          bluelava.openScreen("demosplash", null);
          break;
        default:
          break;
      }
    }
    bluelava.repaintAll();
    return true;
  }

  public final boolean update()
  {
    return true;
  }
}
