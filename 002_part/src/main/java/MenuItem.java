public final class MenuItem
{
  public int id;
  public String label;
  public int style;
  /** For on/off items (style 3): 0 on, 1 off. */
  public int value;

  public MenuItem(int id, String label)
  {
    this.id = id;
    this.label = label;
  }

  public final void setStyle(int style)
  {
    this.style = style;
  }
}
