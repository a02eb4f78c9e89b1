/**
 * Defines the straight four-cell piece: the constructor places its blocks in a row from column -1
 * to 2, sets color 5 and rotations 0 to 3, then builds rotation data through Shape's setupLong and
 * finishSetup. fitsAt and fitsBelow are written out per rotation. They test the column range and
 * the bottom-row limit first, then the board, using a row bit mask for a flat piece and single
 * cells for an upright one. offsetX and offsetY turn half-cell tables into pixel offsets.
 */
public final class IPiece extends Shape
{
    public static int[] offsetsX = {-2, -1, 0, -1};
    public static int[] offsetsY = {-1, -2, 0, 0};
    
    public IPiece() {
        super.blocks[0].set(0, 0);
        super.blocks[1].set(1, 0);
        super.blocks[2].set(2, 0);
        super.blocks[3].set(-1, 0);
        super.color = 5;
        super.maxRotation = 3;
        setupLong();
        finishSetup();
    }
    
    // Checks bounds and the board cells the piece covers at column x, row y in rotation rot
    public final boolean fitsAt(final Board board, final int x, final int y, final int rot) {
        // Row 29 is the lowest row any rotation may reach.
        switch (rot) {
            case 0: {
                // Flat rotation 0 covers columns x-1 to x+2, so x from 1 to 7 keeps it within
                // columns 0 to 9.
                if (x < 1) {
                    return false;
                }
                if (x > 7) {
                    return false;
                }
                if (y > 29) {
                    return false;
                }
                // The mask is four set bits moved to the piece's first column: x 3 gives 15 << 2,
                // bits 2 to 5.
                if (board.overlapsRow(15 << x - 1, y)) {
                    return false;
                }
                break;
            }
            case 1: {
                if (x < 0) {
                    return false;
                }
                if (x > 9) {
                    return false;
                }
                // Upright rotation 1 covers rows y-1 to y+2, so y may be at most 27.
                if (y > 27) {
                    return false;
                }
                if (board.isOccupied(x, y - 1)) {
                    return false;
                }
                if (board.isOccupied(x, y)) {
                    return false;
                }
                if (board.isOccupied(x, y + 1)) {
                    return false;
                }
                if (board.isOccupied(x, y + 2)) {
                    return false;
                }
                break;
            }
            case 2: {
                // Flat rotation 2 sits one column further left, covering x-2 to x+1, hence x from
                // 2 to 8.
                if (x < 2) {
                    return false;
                }
                if (x > 8) {
                    return false;
                }
                if (y > 29) {
                    return false;
                }
                if (board.overlapsRow(15 << x - 2, y)) {
                    return false;
                }
                break;
            }
            case 3: {
                if (x < 0) {
                    return false;
                }
                if (x > 9) {
                    return false;
                }
                // Upright rotation 3 covers rows y-2 to y+1, so y may be at most 28.
                if (y > 28) {
                    return false;
                }
                if (board.isOccupied(x, y - 2)) {
                    return false;
                }
                if (board.isOccupied(x, y - 1)) {
                    return false;
                }
                if (board.isOccupied(x, y)) {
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
                // A flat piece can fall only if all four cells in the row below are free.
                if (board.overlapsRow(15 << x - 1, y + 1)) {
                    return false;
                }
                break;
            }
            case 1: {
                if (y >= 27) {
                    return false;
                }
                // An upright piece needs just the cell under its lowest block, row y+3 here.
                if (board.isOccupied(x, y + 3)) {
                    return false;
                }
                break;
            }
            case 2: {
                if (y >= 29) {
                    return false;
                }
                if (board.overlapsRow(15 << x - 2, y + 1)) {
                    return false;
                }
                break;
            }
            case 3: {
                if (y >= 28) {
                    return false;
                }
                // For rotation 3 the lowest block is at y+1, so the cell checked is y+2.
                if (board.isOccupied(x, y + 2)) {
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    public final int offsetX(final int rot) {
        // The tables are in half cells: -2 with a cell size of 8 gives -8 pixels.
        return IPiece.offsetsX[rot] * Grid.cellSize / 2;
    }
    
    public final int offsetY(final int rot) {
        return IPiece.offsetsY[rot] * Grid.cellSize / 2;
    }
}
