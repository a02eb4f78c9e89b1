/*
 * A box of MenuItems centred on the screen. Build it with addItem, then call layout before paint,
 * which draws with the x, y, width and height that layout sets. handleKey moves the selection or
 * flips on/off items and tells whether it used the key. The owning screen handles the rest and
 * reads results through selectedId and getValue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A titled box of items drawn over the current screen; up/down choose, on/off items toggle. */
public final class Menu
{
  public String type;
  public String title;
  public int align;
  public Vector items = new Vector();
  public int selected;
  public int x;
  public int y;
  public int width;
  public int height;

  public Menu(String type, String title, int align)
  {
    this.type = type;
    this.title = title;
    this.align = align;
  }

  public final void addItem(MenuItem item)
  {
    items.addElement(item);
  }

  public final void layout()
  {
    width = bluelava.screenWidth() - 20;
    // The title and each item take a 16-pixel row, plus 8 pixels of margin: two items give 16*3+8
    // = 56.
    height = 16 * (items.size() + 1) + 8;
    x = 10;
    // On a 208-pixel-high canvas that box starts at (208-56)/2 = 76.
    y = (bluelava.screenHeight() - height) / 2;
  }

  public final void paint(Graphics graphics)
  {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(0x102080);
    graphics.drawRect(x, y, width - 1, height - 1);
    // A centred menu anchors its text at the box middle. Any other align uses a 6-pixel inset from
    // the left edge.
    int textX = align == 1 ? x + width / 2 : x + 6;
    Gfx.headingFont.drawString(graphics, title, textX, y + 18, align);
    for (int i = 0; i < items.size(); i++)
    {
      MenuItem item = (MenuItem) items.elementAt(i);
      String label = item.label;
      if (item.style == 3)
      {
        // A value of 0 reads as on, anything else as off.
        label = label + ": " + Texts.strings[item.value == 0 ? Texts.ON : Texts.OFF];
      }
      (i == selected ? Gfx.highlightFont : Gfx.plainFont).drawString(graphics, label, textX, y + 34 + i * 16, align);
    }
  }

  /** Returns true when the key was used: up/down, or a toggle of an on/off item. */
  public final boolean handleKey(int key)
  {
    if (key == 1)
    {
      if (selected > 0)
      {
        selected--;
      }
      return true;
    }
    if (key == 2)
    {
      if (selected < items.size() - 1)
      {
        selected++;
      }
      return true;
    }
    // The menu needs at least one item here, because elementAt fails on an empty Vector.
    MenuItem item = (MenuItem) items.elementAt(selected);
    if (item.style == 3 && (key == 3 || key == 4 || key == 5 || key == 22))
    {
      // Flips between 0 and 1.
      item.value = 1 - item.value;
      return true;
    }
    return false;
  }

  public final int selectedId()
  {
    return ((MenuItem) items.elementAt(selected)).id;
  }

  public final int getValue(int id)
  {
    for (int i = 0; i < items.size(); i++)
    {
      MenuItem item = (MenuItem) items.elementAt(i);
      if (item.id == id)
      {
        return item.value;
      }
    }
    // An unknown id reads as 0, the same as on.
    return 0;
  }

  /** Starts the menu over at its first item. */
  public final void reset()
  {
    selected = 0;
  }
}
