public final class Grid
{
    // 20 visible rows fill the 208 pixel high screen
    public static int cellSize = 10;
}
