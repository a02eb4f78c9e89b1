/**
 * Defines the T piece. Its blocks are (0,0), (0,-1), (-1,0) and (1,0): a three-cell row with one
 * cell above the middle. The constructor sets color 7 and rotations 0 to 3 and builds rotation
 * data through setupStandard and finishSetup. fitsAt checks the column and bottom-row limits first
 * and then the board, using a three-bit mask for a flat row and single cells elsewhere. fitsBelow
 * checks only the cells directly under the lowest blocks.
 */
public final class TShape extends Shape
{
    public static int[] offsetsX = {-1, -2, -1, 0};
    public static int[] offsetsY = {0, -1, -2, -1};
    
    public TShape() {
        super.blocks[0].set(0, 0);
        super.blocks[1].set(0, -1);
        super.blocks[2].set(-1, 0);
        super.blocks[3].set(1, 0);
        super.color = 7;
        super.maxRotation = 3;
        setupStandard();
        finishSetup();
    }
    
    // Checks bounds and the board cells the piece covers at column x, row y in rotation rot
    public final boolean fitsAt(final Board board, final int x, final int y, final int rot) {
        switch (rot) {
            case 0: {
                // Rotation 0 spans columns x-1 to x+1, so x from 1 to 8 keeps it within columns 0
                // to 9.
                if (x < 1) {
                    return false;
                }
                if (x > 8) {
                    return false;
                }
                if (y > 29) {
                    return false;
                }
                if (board.isOccupied(x, y - 1)) {
                    return false;
                }
                // 7 << x - 1 marks three columns starting at x-1: x 5 gives 7 << 4, bits 4 to 6.
                if (board.overlapsRow(7 << x - 1, y)) {
                    return false;
                }
                break;
            }
            case 1: {
                // Rotation 1 is the stem on the right: cells (x,y-1), (x,y), (x+1,y) and (x,y+1),
                // so x runs 0 to 8.
                if (x < 0) {
                    return false;
                }
                if (x > 8) {
                    return false;
                }
                if (y > 28) {
                    return false;
                }
                if (board.isOccupied(x, y - 1)) {
                    return false;
                }
                if (board.overlapsRow(3 << x, y)) {
                    return false;
                }
                if (board.isOccupied(x, y + 1)) {
                    return false;
                }
                break;
            }
            case 2: {
                // Rotation 2 has the row at y and the stem below at (x,y+1), so y may be at most
                // 28.
                if (x < 1) {
                    return false;
                }
                if (x > 8) {
                    return false;
                }
                if (y > 28) {
                    return false;
                }
                if (board.overlapsRow(7 << x - 1, y)) {
                    return false;
                }
                if (board.isOccupied(x, y + 1)) {
                    return false;
                }
                break;
            }
            case 3: {
                // Rotation 3 has the stem on the left at (x-1,y), so x runs 1 to 9.
                if (x < 1) {
                    return false;
                }
                if (x > 9) {
                    return false;
                }
                if (y > 28) {
                    return false;
                }
                if (board.isOccupied(x, y - 1)) {
                    return false;
                }
                if (board.overlapsRow(3 << x - 1, y)) {
                    return false;
                }
                if (board.isOccupied(x, y + 1)) {
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    // Checks whether the piece can move one row down
    public final boolean fitsBelow(final Board board, final int x, final int y, final int rot) {
        switch (rot) {
            case 0: {
                if (y >= 29) {
                    return false;
                }
                // Only the row under the three flat cells matters; the top cell sits on the piece
                // itself.
                if (board.overlapsRow(7 << x - 1, y + 1)) {
                    return false;
                }
                break;
            }
            case 1: {
                if (y >= 28) {
                    return false;
                }
                // Rotation 1's lowest cells are the stem (x+1,y) and the bottom (x,y+1).
                if (board.isOccupied(x + 1, y + 1)) {
                    return false;
                }
                if (board.isOccupied(x, y + 2)) {
                    return false;
                }
                break;
            }
            case 2: {
                if (y >= 28) {
                    return false;
                }
                // Rotation 2 checks the row under the flat cells and also (x,y+2) under the lower
                // stem.
                if (board.overlapsRow(7 << x - 1, y + 1)) {
                    return false;
                }
                if (board.isOccupied(x, y + 2)) {
                    return false;
                }
                break;
            }
            case 3: {
                if (y >= 28) {
                    return false;
                }
                // Rotation 3 mirrors rotation 1: the stem at (x-1,y) and the bottom at (x,y+1).
                if (board.isOccupied(x - 1, y + 1)) {
                    return false;
                }
                if (board.isOccupied(x, y + 2)) {
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    public final int offsetX(final int rot) {
        // Half-cell units: -2 with a cell size of 8 gives -8 pixels.
        return TShape.offsetsX[rot] * Grid.cellSize / 2;
    }
    
    public final int offsetY(final int rot) {
        return TShape.offsetsY[rot] * Grid.cellSize / 2;
    }
}
