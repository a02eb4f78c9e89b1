/**
 * The J piece has four blocks around a pivot, colour index 4, rotations 0 to 3 and the standard
 * kicks, and its blocks and maxRotation are set before finishSetup reads them. Offsets are half
 * cells: offsetX(1) is -2*10/2 = -10 pixels at cellSize 10.
 */
public final class JShape extends Shape
{
    public static int[] offsetsX = {-1, -2, -1, 0};
    public static int[] offsetsY = {0, -1, -2, -1};
    
    public JShape() {
        super.blocks[0].set(0, 0);
        super.blocks[1].set(-1, -1);
        super.blocks[2].set(-1, 0);
        super.blocks[3].set(1, 0);
        super.color = 4;
        super.maxRotation = 3;
        setupStandard();
        finishSetup();
    }
    
    public final int offsetX(final int rot) {
        return JShape.offsetsX[rot] * Grid.cellSize / 2;
    }
    
    public final int offsetY(final int rot) {
        return JShape.offsetsY[rot] * Grid.cellSize / 2;
    }
}
