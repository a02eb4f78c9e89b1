/*
 * Supplies pieces from a preview of four upcoming shapes. init fills the preview from a
 * seven-shape bag; next removes the front shape, appends a new draw and wraps the removed shape in
 * an ActivePiece on the given board; paint draws the preview from top to bottom. dirty is set
 * whenever the preview changes or is hidden and cleared on paint, and loading keeps paint from
 * drawing until init has filled the preview.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PieceQueue
{
  public Random random = new Random();
  public Bag bag = new Bag();
  public Vector upcoming = new Vector(4);
  public boolean dirty;
  public boolean hidden = false;
  public boolean loading;

  /** Hands out each of the seven shapes once before refilling. */
  public final class Bag
  {
    private Vector pool = new Vector(7);
    public Shape[] shapes = new Shape[7];

    public final void init()
    {
      shapes[0] = new IPiece();
      shapes[1] = new JShape();
      shapes[2] = new LShape();
      shapes[3] = new OShape();
      shapes[4] = new SShape();
      shapes[5] = new TShape();
      shapes[6] = new ZShape();
    }

    public final Shape draw(int seed)
    {
      int size;
      if ((size = pool.size()) == 0)
      {
        // The pool is refilled only when empty, so each batch of seven draws holds every shape
        // once.
        refill();
        size = pool.size();
      }
      // nextInt can be negative, so the remainder is made positive: seed -9 with 7 left gives -2,
      // then index 2.
      int index = seed % size;
      if (index < 0)
      {
        index = -index;
      }
      Shape shape = (Shape) pool.elementAt(index);
      pool.removeElementAt(index);
      return shape;
    }

    private void refill()
    {
      for (int i = 0; i < 7; i++)
      {
        pool.addElement(shapes[i]);
      }
    }
  }

  public PieceQueue()
  {
    markDirty();
    loading = true;
  }

  /**
   * Must run before next or paint, since both read entries of the four-shape preview.
   */
  public final void init()
  {
    bag.init();
    for (int i = 0; i < 4; i++)
    {
      upcoming.addElement(bag.draw(random.nextInt()));
    }
    markDirty();
    loading = false;
  }

  public final void paint(Graphics graphics, int x, int y, int spacing)
  {
    clearDirty();
    if (!hidden && !loading)
    {
      for (int i = 0; i < 4; i++)
      {
        Shape shape;
        (shape = (Shape) upcoming.elementAt(i)).drawBackground(graphics, x + shape.offsetX(0), y + shape.offsetY(0), 0);
        shape.draw(graphics, shape.color, x + shape.offsetX(0), y + shape.offsetY(0), 0);
        y += spacing;
      }
      return;
    }
  }

  public final ActivePiece next(Board board)
  {
    Shape shape = (Shape) upcoming.elementAt(0);
    upcoming.removeElementAt(0);
    upcoming.addElement(bag.draw(random.nextInt()));
    markDirty();
    return new ActivePiece(shape, board);
  }

  public final void markDirty()
  {
    dirty = true;
  }

  public final void clearDirty()
  {
    dirty = false;
  }

  public final void setHidden(boolean hidden)
  {
    this.hidden = hidden;
    markDirty();
  }
}
