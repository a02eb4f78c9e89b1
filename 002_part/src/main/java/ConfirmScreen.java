/*
 * Shows a two-item Yes/No menu that asks whether to end the game, and acts on the choice once it
 * is confirmed.
 */
import javax.microedition.lcdui.Graphics;

/** The "endgameconfirm" dialog: Yes ends the game and goes to the main menu, No goes back. */
public final class ConfirmScreen extends Screen
{
  public Menu menu;

  public final void init(Object param)
  {
    menu = new Menu("basic", Texts.strings[Texts.END_GAME_QUESTION], 1);
    menu.addItem(new MenuItem(0, Texts.strings[Texts.YES]));
    menu.addItem(new MenuItem(1, Texts.strings[Texts.NO]));
    menu.layout();
  }

  public final void hide()
  {
  }

  public final void dispose()
  {
    menu = null;
  }

  public final void paint(Graphics graphics, boolean full)
  {
    menu.paint(graphics);
  }

  public final boolean keyPressed(int key)
  {
    // Navigation keys go to the menu first; only keys the menu does not take can confirm.
    if (menu.handleKey(key))
    {
      bluelava.repaint();
      return true;
    }
    // Fire (5) or select (22) confirms: id 0, Yes, opens the main menu and any other id closes the
    // dialog. Every key is reported as handled.
    if (key == 5 || key == 22)
    {
      bluelava.confirmSelection();
      if (menu.selectedId() == 0)
      {
        bluelava.showScreen("mainmenu", null);
      }
      else
      {
        bluelava.dismiss();
      }
    }
    return true;
  }

  public final boolean update()
  {
    return false;
  }
}
