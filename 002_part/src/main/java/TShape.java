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
    
    // Checks bounds and the board cells the piece covers at column n, row n2 in rotation n3
    public final boolean fitsAt(final Board s, final int n, final int n2, final int n3) {
        switch (n3) {
            case 0: {
                if (n < 1) {
                    return false;
                }
                if (n > 8) {
                    return false;
                }
                if (n2 > 29) {
                    return false;
                }
                if (s.isOccupied(n, n2 - 1)) {
                    return false;
                }
                if (s.overlapsRow(7 << n - 1, n2)) {
                    return false;
                }
                break;
            }
            case 1: {
                if (n < 0) {
                    return false;
                }
                if (n > 8) {
                    return false;
                }
                if (n2 > 28) {
                    return false;
                }
                if (s.isOccupied(n, n2 - 1)) {
                    return false;
                }
                if (s.overlapsRow(3 << n, n2)) {
                    return false;
                }
                if (s.isOccupied(n, n2 + 1)) {
                    return false;
                }
                break;
            }
            case 2: {
                if (n < 1) {
                    return false;
                }
                if (n > 8) {
                    return false;
                }
                if (n2 > 28) {
                    return false;
                }
                if (s.overlapsRow(7 << n - 1, n2)) {
                    return false;
                }
                if (s.isOccupied(n, n2 + 1)) {
                    return false;
                }
                break;
            }
            case 3: {
                if (n < 1) {
                    return false;
                }
                if (n > 9) {
                    return false;
                }
                if (n2 > 28) {
                    return false;
                }
                if (s.isOccupied(n, n2 - 1)) {
                    return false;
                }
                if (s.overlapsRow(3 << n - 1, n2)) {
                    return false;
                }
                if (s.isOccupied(n, n2 + 1)) {
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    // Checks whether the piece can move one row down
    public final boolean fitsBelow(final Board s, final int n, final int n2, final int n3) {
        switch (n3) {
            case 0: {
                if (n2 >= 29) {
                    return false;
                }
                if (s.overlapsRow(7 << n - 1, n2 + 1)) {
                    return false;
                }
                break;
            }
            case 1: {
                if (n2 >= 28) {
                    return false;
                }
                if (s.isOccupied(n + 1, n2 + 1)) {
                    return false;
                }
                if (s.isOccupied(n, n2 + 2)) {
                    return false;
                }
                break;
            }
            case 2: {
                if (n2 >= 28) {
                    return false;
                }
                if (s.overlapsRow(7 << n - 1, n2 + 1)) {
                    return false;
                }
                if (s.isOccupied(n, n2 + 2)) {
                    return false;
                }
                break;
            }
            case 3: {
                if (n2 >= 28) {
                    return false;
                }
                if (s.isOccupied(n - 1, n2 + 1)) {
                    return false;
                }
                if (s.isOccupied(n, n2 + 2)) {
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    public final int offsetX(final int n) {
        return TShape.offsetsX[n] * Grid.cellSize / 2;
    }
    
    public final int offsetY(final int n) {
        return TShape.offsetsY[n] * Grid.cellSize / 2;
    }
}
