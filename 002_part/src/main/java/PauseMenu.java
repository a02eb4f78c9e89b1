import javax.microedition.lcdui.Graphics;

public final class PauseMenu extends Screen
{
  public Menu menu;

  public final void init(Object param)
  {
    menu = new Menu("basic", Text.strings[Text.PAUSED], 1);
    MenuItem continueItem = new MenuItem(0, Text.strings[Text.CONTINUE]);
    menu.add(continueItem);
    if (Sound.isAvailable())
    {
      MenuItem soundItem;
      (soundItem = new MenuItem(1, Text.strings[Text.SOUND])).setStyle(3);
      soundItem.value = Sound.isEnabled() ? 0 : 1;
      menu.add(soundItem);
    }
    if (bluelava.demo)
    {
      MenuItem demoItem = new MenuItem(3, Text.strings[Text.DEMO]);
      menu.add(demoItem);
    }
    MenuItem endItem = new MenuItem(2, Text.strings[Text.END_GAME]);
    menu.add(endItem);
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
      bluelava.refresh();
    }
  }

  public final boolean keyPressed(int key)
  {
    if (menu.handleKey(key))
    {
      // the sound item was toggled
      if (menu.getSelected() == 1 && menu.getValue(1) == 1 && (key == 5 || key == 22 || key == 3 || key == 4))
      {
        Sound.setEnabled(false);
        Sound.play(6);
        bluelava.confirmSelection();
      }
      else if (menu.getSelected() == 1 && menu.getValue(1) == 0 && (key == 5 || key == 22 || key == 3 || key == 4))
      {
        Sound.setEnabled(true);
        bluelava.confirmSelection();
      }
      bluelava.repaint();
      return true;
    }
    if (key == 5 || key == 22)
    {
      switch (menu.getSelected())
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
    bluelava.refresh();
    return true;
  }

  public final boolean update()
  {
    return true;
  }
}
