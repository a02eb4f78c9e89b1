/**
 * The O piece is a 2x2 square with maxRotation 0, so finishSetup builds one layout and only index
 * 0 of its offset tables exists. offsetX(0) is -2*10/2 = -10 pixels.
 */
public final class OShape extends Shape
{
    public static int[] offsetsX = {-2};
    public static int[] offsetsY = {0};
    
    public OShape() {
        super.blocks[0].set(0, 0);
        super.blocks[1].set(0, -1);
        super.blocks[2].set(1, -1);
        super.blocks[3].set(1, 0);
        super.color = 6;
        super.maxRotation = 0;
        setupStandard();
        finishSetup();
    }
    
    public final int offsetX(final int rot) {
        return OShape.offsetsX[rot] * Grid.cellSize / 2;
    }
    
    public final int offsetY(final int rot) {
        return OShape.offsetsY[rot] * Grid.cellSize / 2;
    }
}
