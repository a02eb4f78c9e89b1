/*
 * Tracks the falling piece: its column x, row y, rotation index and the row shadowY where it would
 * land, all measured against one Board through the Shape's fitsAt and fitsBelow tests. Each
 * sideways move or rotation that succeeds calls updateShadow, so shadowY follows x and rotation.
 * The drop methods add points to a ScoreTracker. isOnGround and canFall report whether the piece
 * rests. lock writes the four blocks into the board in the shape's color.
 */
import javax.microedition.lcdui.Graphics;

public final class ActivePiece
{
    /**
     * Index into shape.rotations, from 0 up to shape.maxRotation.
     */
    public int rotation;
    public int x;
    public int y;
    public int shadowY;
    public Shape shape;
    public Board well;
    
    public ActivePiece(final Shape shape, final Board well) {
        this.shape = shape;
        this.well = well;
        // Spawn cell is column 4, row 10; lock treats rows below 10 as inside the well.
        this.x = 4;
        this.y = 10;
        this.rotation = 0;
        this.updateShadow();
    }
    
    public final void draw(final Graphics graphics, final int wellX, final int wellY, final int cell) {
        final int pieceX = wellX + this.x * cell;
        // Row 0 is drawn ten cells above wellY, so row 10 lands on wellY; with cell 8 and y 12 the
        // piece is drawn at wellY + 16.
        final int rowZeroY = wellY + 10 * -cell;
        if (Settings.showShadow) {
            // The shadow uses the same column and rotation, only the row differs.
            this.shape.drawShadow(graphics, pieceX, rowZeroY + this.shadowY * cell, this.rotation);
        }
        this.shape.draw(graphics, this.shape.color, pieceX, rowZeroY + this.y * cell, this.rotation);
    }
    
    public final void reset() {
        // Only the position is reset; rotation and shadowY keep their values.
        this.x = 4;
        this.y = 10;
    }
    
    public final boolean moveLeft() {
        if (this.canMove(-1, 0, this.rotation)) {
            --this.x;
            this.updateShadow();
            return true;
        }
        return false;
    }
    
    public final boolean moveRight() {
        if (this.canMove(1, 0, this.rotation)) {
            ++this.x;
            this.updateShadow();
            return true;
        }
        return false;
    }
    
    public final boolean rotateClockwise() {
        // Wraps past the last rotation: with maxRotation 3, rotation 3 goes to 0.
        return this.tryRotate((this.rotation >= this.shape.maxRotation) ? 0 : (this.rotation + 1));
    }
    
    public final boolean rotateCounterClockwise() {
        // Wraps the other way: rotation 0 goes to maxRotation.
        return this.tryRotate((this.rotation <= 0) ? this.shape.maxRotation : (this.rotation - 1));
    }
    
    // Tries each kick offset until the piece fits in the new rotation
    public final boolean tryRotate(final int newRotation) {
        for (int i = 0; i < 5; ++i) {
            final int oldKickX = this.shape.kickX(i, this.rotation);
            final int oldKickY = this.shape.kickY(i, this.rotation);
            final int newKickX = this.shape.kickX(i, newRotation);
            final int newKickY = this.shape.kickY(i, newRotation);
            // The shift is the old rotation's kick minus the new one's for the same test i; the
            // first of the five tests that fits is applied, and if none fits nothing changes and
            // false is returned.
            final int dx = oldKickX - newKickX;
            final int dy = oldKickY - newKickY;
            if (this.canMove(dx, dy, newRotation)) {
                this.rotation = newRotation;
                this.x += dx;
                this.y += dy;
                this.updateShadow();
                return true;
            }
        }
        return false;
    }
    
    public final boolean softDrop(final ScoreTracker scoreTracker, final boolean scored) {
        // Returns false without moving when the piece already rests.
        if (!this.shape.fitsBelow(this.well, this.x, this.y, this.rotation)) {
            return false;
        }
        ++this.y;
        if (scored) {
            // One point per row, and only when the caller asks for scoring.
            scoreTracker.addPoints(1);
        }
        // The result says whether a further drop is possible, so false after a move means the
        // piece has just come to rest.
        return this.shape.fitsBelow(this.well, this.x, this.y, this.rotation);
    }
    
    public final void hardDrop(final ScoreTracker scoreTracker) {
        while (this.shape.fitsBelow(this.well, this.x, this.y, this.rotation)) {
            ++this.y;
            // Two points per row fallen: dropping five rows adds 10.
            scoreTracker.addPoints(2);
        }
    }
    
    public final boolean isOnGround() {
        return this.shape.isResting(this.well, this.x, this.y, this.rotation);
    }
    
    // Writes the piece into the well; true when it locked wholly above the visible rows (lock out)
    public final boolean lock() {
        // Stays true only if all four blocks end in rows 0 to 9.
        boolean above = true;
        for (int i = 0; i < 4; ++i) {
            final ShapeBlock block = this.shape.rotations[this.rotation][i];
            this.well.set(this.x + block.x, this.y + block.y, this.shape.color);
            if (this.y + block.y >= 10) {
                above = false;
            }
        }
        return above;
    }
    
    public final boolean canMove(final int dx, final int dy, int rotation) {
        // Passing -1 means the current rotation, so a move can be tested without naming it.
        if (rotation == -1) {
            rotation = this.rotation;
        }
        return this.shape.fitsAt(this.well, this.x + dx, this.y + dy, rotation);
    }
    
    public final boolean canFall() {
        return this.shape.fitsBelow(this.well, this.x, this.y, this.rotation);
    }
    
    public final void updateShadow() {
        // Walks down from the current row until the shape can fall no further.
        this.shadowY = this.y;
        while (this.shape.fitsBelow(this.well, this.x, this.shadowY, this.rotation)) {
            ++this.shadowY;
        }
    }
}
