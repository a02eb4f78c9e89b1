/*
 * Keeps the well as one bitmask per row plus a colour index per cell, so collision and full-line
 * checks are single integer tests. set writes both arrays, removeFullLines compacts them, and
 * paint reads both, drawing full rows in grey while flash is positive.
 */
import javax.microedition.lcdui.Graphics;

/** The well: 10 columns, rows 0..29 of which the top 10 are hidden. Bit i of a row is column i. */
public final class Board
{
  public int[] rows = new int[30];
  public int[] colors = new int[300];
  public int flash;
  public boolean hidden;

  public final boolean overlapsRow(int mask, int row)
  {
    // Rows above the top of the array count as free, so a block at a negative row never collides.
    if (row < 0)
    {
      return false;
    }
    return (rows[row] & mask) != 0;
  }

  public final boolean isOccupied(int column, int row)
  {
    return overlapsRow(1 << column, row);
  }

  public final void set(int column, int row, int color)
  {
    if (row >= 0)
    {
      rows[row] |= 1 << column;
      colors[row * 10 + column] = color;
    }
  }

  public final int countFullLines()
  {
    int lines = 0;
    for (int row = 0; row < 30; row++)
    {
      // 0x3FF has the ten low bits set, one per column, so only a completely filled row matches.
      if (rows[row] == 0x3FF)
      {
        lines++;
      }
    }
    return lines;
  }

  public final void removeFullLines()
  {
    // Walks up from the bottom row and copies each non-full row down to the next free slot. With
    // rows 29 and 28 full, row 27 lands in 29, and rows 0 and 1 end up zeroed.
    int to = 29;
    for (int row = 29; row >= 0; row--)
    {
      if (rows[row] != 0x3FF)
      {
        rows[to] = rows[row];
        System.arraycopy(colors, row * 10, colors, to * 10, 10);
        to--;
      }
    }
    for (; to >= 0; to--)
    {
      // Colours of the zeroed rows stay in colors but are never drawn, because paint checks the
      // bitmask first.
      rows[to] = 0;
    }
  }

  public final void resetFlash()
  {
    flash = 0;
  }

  public final void setFlash(int flash)
  {
    this.flash = flash;
  }

  public final void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }

  /** Draws the 20 visible rows with their top-left corner at x, y. */
  public final void paint(Graphics graphics, int x, int y, int cell)
  {
    graphics.setColor(0x000000);
    graphics.fillRect(x, y, cell * 10, cell * 20);
    if (hidden)
    {
      return;
    }
    for (int row = 10; row < 30; row++)
    {
      for (int column = 0; column < 10; column++)
      {
        if (isOccupied(column, row))
        {
          if (flash > 0 && rows[row] == 0x3FF)
          {
            // flash is used as the level of all three colour components, so it must stay within
            // 0..255.
            graphics.setColor(flash, flash, flash);
          }
          else
          {
            graphics.setColor(Shape.COLORS[colors[row * 10 + column]]);
          }
          graphics.fillRect(x + column * cell, y + (row - 10) * cell, cell - 1, cell - 1);
        }
      }
    }
  }
}
