import javax.microedition.lcdui.Graphics;

public abstract class Shape
{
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
        this.rotations = new ShapeBlock[this.maxRotation + 1][4];
        for (int i = 0; i < 4; ++i) {
            int x = this.blocks[i].x;
            int y = this.blocks[i].y;
            for (int r = 0; r <= this.maxRotation; ++r) {
                (this.rotations[r][i] = new ShapeBlock()).set(x, y);
                final int t = x;
                x = -y;
                y = t;
            }
        }
    }
    
    public final int kickX(final int n, final int n2) {
        return this.kicksX[n2][n];
    }
    
    public final int kickY(final int n, final int n2) {
        return this.kicksY[n2][n];
    }
    
    // Checks bounds and the board cells the piece covers at column n, row n2 in rotation n3
    public boolean fitsAt(final Board s, final int n, final int n2, final int n3) {
        for (int i = 0; i < 4; ++i) {
            final int x = n + this.rotations[n3][i].x;
            final int y = n2 + this.rotations[n3][i].y;
            if (x < 0 || x > 9 || y > 29 || s.isOccupied(x, y)) {
                return false;
            }
        }
        return true;
    }
    
    // Checks whether the piece can move one row down
    public boolean fitsBelow(final Board s, final int n, final int n2, final int n3) {
        return this.fitsAt(s, n, n2 + 1, n3);
    }
    
    public abstract int offsetX(final int n);
    
    public abstract int offsetY(final int n);
    
    public final boolean isResting(final Board s, final int n, final int n2, final int n3) {
        return !this.fitsBelow(s, n, n2, n3);
    }
    
    public final void draw(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int cell = Grid.cellSize;
        graphics.setColor(Shape.COLORS[n]);
        for (int i = 0; i < 4; ++i) {
            graphics.fillRect(n2 + this.rotations[n4][i].x * cell, n3 + this.rotations[n4][i].y * cell, cell - 1, cell - 1);
        }
    }
    
    public final void drawShadow(final Graphics graphics, final int n, final int n2, final int n3) {
        final int cell = Grid.cellSize;
        graphics.setColor(0x808080);
        for (int i = 0; i < 4; ++i) {
            graphics.drawRect(n + this.rotations[n3][i].x * cell, n2 + this.rotations[n3][i].y * cell, cell - 2, cell - 2);
        }
    }
    
    public final void drawBackground(final Graphics graphics, final int n, final int n2, final int n3) {
        final int cell = Grid.cellSize;
        graphics.setColor(0x000000);
        for (int i = 0; i < 4; ++i) {
            graphics.fillRect(n + this.rotations[n3][i].x * cell - 1, n2 + this.rotations[n3][i].y * cell - 1, cell + 1, cell + 1);
        }
    }
}
