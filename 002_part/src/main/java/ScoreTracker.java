/**
 * Keeps score for one game: level, lines, points, pieces, mode and play time. Points come from
 * addLines (table value times level) and addBonus, and each change asks the attached GameThread to
 * repaint. onLinesCleared recomputes the level from the line total. The timer pair adds up play
 * time across pauses, and createRecord takes a snapshot for the records table.
 */
public final class ScoreTracker
{
    public static final int[] LINE_POINTS = {0, 100, 300, 500, 800};
    public int level;
    public int lines;
    public int points;
    public int pieces;
    public int mode;
    public long playTime;
    public long startTime;
    public GameThread thread;
    
    public ScoreTracker() {
        this.reset();
    }
    
    public final void reset() {
        this.level = 1;
        this.lines = 0;
        this.points = 0;
        this.pieces = 0;
        this.playTime = 0L;
        this.startTime = 0L;
        // The mode is copied at reset, so a later settings change doesn't alter isFinished during
        // a game.
        this.mode = Settings.gameMode;
    }
    
    public final void attach(final GameThread thread) {
        this.thread = thread;
    }
    
    public final void countPiece() {
        ++this.pieces;
    }
    
    public final void onSpawn(final GameThread gameThread) {
        gameThread.requestRepaint();
    }
    
    public final void addPoints(final int amount) {
        this.points += amount;
        // Before attach the thread is null, so points still add but nothing repaints.
        if (this.thread != null) {
            this.thread.requestRepaint();
        }
    }
    
    public final void addBonus(final int amount) {
        this.addPoints(amount);
    }
    
    // Points for 1 to 4 lines at once, times the level
    public final void addLines(final int count) {
        this.lines += count;
        // count must be 0 to 4 to index the table. Four lines at level 3 give 800*3 = 2400.
        this.addPoints(ScoreTracker.LINE_POINTS[count] * this.level);
    }
    
    // A level for every 10 lines
    public final void onLinesCleared(final GameThread gameThread) {
        // The level follows the total: 25 lines give 25/10+1 = 3.
        this.level = this.lines / 10 + 1;
        gameThread.requestRepaint();
    }
    
    public final void startTimer() {
        this.startTime = System.currentTimeMillis();
    }
    
    public final void stopTimer() {
        // A startTime of 0 means stopped, so a second stop adds nothing.
        if (this.startTime != 0L) {
            this.playTime += System.currentTimeMillis() - this.startTime;
            this.startTime = 0L;
        }
    }
    
    public final long getTime() {
        if (this.startTime != 0L) {
            // While running, the current stretch is added without stopping the timer.
            return this.playTime + System.currentTimeMillis() - this.startTime;
        }
        return this.playTime;
    }
    
    // Mode 1 ends after 40 lines, mode 2 after 150; mode 0 is endless
    public final boolean isFinished() {
        if (this.mode == 1) {
            return this.lines >= 40;
        }
        if (this.mode == 2) {
            return this.lines >= 150;
        }
        return false;
    }
    
    public final Record createRecord() {
        return new Record(this.mode, this.points, this.lines, this.level, this.getTime());
    }
}
