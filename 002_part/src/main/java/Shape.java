/*
 * The base of the falling pieces. A subclass fills the four blocks with offsets around a pivot and
 * sets colour and maxRotation. It then calls setupStandard or setupLong for kicks, and finishSetup
 * to precompute each rotation. fitsAt, fitsBelow and isResting test those rotations against a
 * 10-column board with rows up to 29. The draw methods paint the same blocks as filled cells, a
 * grey outline or a black erase.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Shape
{
    /**
     * Indexed by a piece's color value, and index 0 is black.
     */
    public static final int[] COLORS = {0x000000, 0xE02020, 0xF08000, 0x20C020, 0x2040F0, 0x00D0E0, 0xF0E000, 0xA020D0};
    public ShapeBlock[] blocks;
    public ShapeBlock[][] rotations;
    public int color;
    public int maxRotation;
    public int[][] kicksX;
    public int[][] kicksY;
    
    public Shape() {
        this.blocks = new ShapeBlock[4];
        for (int i = 0; i < 4; ++i) {
            this.blocks[i] = new ShapeBlock();
        }
    }
    
    // SRS offsets of J, L, S, T and Z per rotation (y pointing down)
    public final void setupStandard() {
        // Indexed [rot][test]: kickX and kickY read test 0 to 4 for rotation rot.
        this.kicksX = new int[][] {{0, 0, 0, 0, 0}, {0, 1, 1, 0, 1}, {0, 0, 0, 0, 0}, {0, -1, -1, 0, -1}};
        this.kicksY = new int[][] {{0, 0, 0, 0, 0}, {0, 0, 1, -2, -2}, {0, 0, 0, 0, 0}, {0, 0, 1, -2, -2}};
    }
    
    // SRS offsets of I per rotation (y pointing down)
    public final void setupLong() {
        this.kicksX = new int[][] {{0, -1, 2, -1, 2}, {-1, 0, 0, 0, 0}, {-1, 1, -2, 1, -2}, {0, 0, 0, 0, 0}};
        this.kicksY = new int[][] {{0, 0, 0, 0, 0}, {0, 0, 0, -1, 2}, {-1, -1, -1, 0, 0}, {-1, -1, -1, 1, -2}};
    }
    
    // Turns the blocks a quarter clockwise for each rotation: (x, y) -> (-y, x)
    public final void finishSetup() {
        // There is one row per rotation. Each step turns the previous point a quarter, so J's
        // (-1,-1) becomes (1,-1), then (1,1), then (-1,1).
        this.rotations = new ShapeBlock[this.maxRotation + 1][4];
        for (int i = 0; i < 4; ++i) {
            int x = this.blocks[i].x;
            int y = this.blocks[i].y;
            for (int r = 0; r <= this.maxRotation; ++r) {
                (this.rotations[r][i] = new ShapeBlock()).set(x, y);
                // t keeps the old x, because x is overwritten before y needs it.
                final int t = x;
                x = -y;
                y = t;
            }
        }
    }
    
    public final int kickX(final int test, final int rot) {
        return this.kicksX[rot][test];
    }
    
    public final int kickY(final int test, final int rot) {
        return this.kicksY[rot][test];
    }
    
    // Checks bounds and the board cells the piece covers at column x, row y in rotation rot
    public boolean fitsAt(final Board board, final int x, final int y, final int rot) {
        for (int i = 0; i < 4; ++i) {
            final int column = x + this.rotations[rot][i].x;
            final int row = y + this.rotations[rot][i].y;
            // There is no lower bound on row, so negative rows reach board.isOccupied.
            if (column < 0 || column > 9 || row > 29 || board.isOccupied(column, row)) {
                return false;
            }
        }
        return true;
    }
    
    // Checks whether the piece can move one row down
    public boolean fitsBelow(final Board board, final int x, final int y, final int rot) {
        return this.fitsAt(board, x, y + 1, rot);
    }
    
    public abstract int offsetX(final int rot);
    
    public abstract int offsetY(final int rot);
    
    public final boolean isResting(final Board board, final int x, final int y, final int rot) {
        return !this.fitsBelow(board, x, y, rot);
    }
    
    public final void draw(final Graphics graphics, final int colorIndex, final int x, final int y, final int rot) {
        final int cell = Grid.cellSize;
        graphics.setColor(Shape.COLORS[colorIndex]);
        for (int i = 0; i < 4; ++i) {
            // Each block is cell-1 pixels wide, leaving a one-pixel gap. At cellSize 10, block
            // (1,0) with pivot x 50 covers pixels 60 to 68.
            graphics.fillRect(x + this.rotations[rot][i].x * cell, y + this.rotations[rot][i].y * cell, cell - 1, cell - 1);
        }
    }
    
    public final void drawShadow(final Graphics graphics, final int x, final int y, final int rot) {
        final int cell = Grid.cellSize;
        graphics.setColor(0x808080);
        for (int i = 0; i < 4; ++i) {
            // drawRect with cell-2 spans cell-1 pixels, the same extent as a filled block.
            graphics.drawRect(x + this.rotations[rot][i].x * cell, y + this.rotations[rot][i].y * cell, cell - 2, cell - 2);
        }
    }
    
    public final void drawBackground(final Graphics graphics, final int x, final int y, final int rot) {
        final int cell = Grid.cellSize;
        graphics.setColor(0x000000);
        for (int i = 0; i < 4; ++i) {
            // Starts one pixel up and left and is cell+1 wide, so it covers the block plus a
            // one-pixel margin on every side.
            graphics.fillRect(x + this.rotations[rot][i].x * cell - 1, y + this.rotations[rot][i].y * cell - 1, cell + 1, cell + 1);
        }
    }
}
