/**
 * Mutable x, y position of one block, set together.
 */
public final class ShapeBlock
{
    public int x;
    public int y;
    
    public final void set(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
