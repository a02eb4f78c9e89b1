/*
 * Checks the game's rules on the model classes alone, with no screens or keys: the bag of seven
 * shapes, wall kicks on rotation, clearing and scoring full lines, lock out, the points for drops
 * and the fall delay for each level. Board rows are bit masks in which bit c is column c of a
 * ten-column row, and the tests mix direct writes to fields with calls to the methods under test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The rules the falling-block game rests on. */
public class BluelavaRulesTest {

	@Test
	public void bagHandsOutEachShapeOnceInEverySeven() {
		PieceQueue queue = new PieceQueue();
		queue.bag.init();
		// The seeds include both int extremes, negatives and zero; each round shifts which seed
		// goes with which draw, and every run of seven draws must give seven different shapes from
		// the bag's array.
		int[] seeds = {Integer.MIN_VALUE, -7, 3, 0, Integer.MAX_VALUE, -1, 12345};
		for (int round = 0; round < 3; round++) {
			boolean[] seen = new boolean[7];
			for (int i = 0; i < 7; i++) {
				Shape shape = queue.bag.draw(seeds[(i + round) % 7]);
				for (int s = 0; s < 7; s++) {
					if (queue.bag.shapes[s] == shape) {
						assertFalse("shape " + s + " twice in one bag", seen[s]);
						seen[s] = true;
					}
				}
			}
		}
	}

	@Test
	public void rotationKicksOffTheWallsAndIsRefusedWhenNoTestFits() {
		Board board = new Board();
		// T (class TShape): rotated right, pushed to the left wall; turning back needs the kick (+1, 0)
		ActivePiece t = new ActivePiece(new TShape(), board);
		t.y = 20;
		assertTrue(t.rotateClockwise());
		assertEquals(1, t.rotation);
		// After rotating at spawn the T is at column 4, four moves from the left wall.
		assertEquals(4, t.x);
		while (t.moveLeft()) {
		}
		assertEquals(0, t.x);
		assertTrue(t.rotateCounterClockwise());
		assertEquals(0, t.rotation);
		assertEquals(1, t.x);
		assertEquals(20, t.y);

		// I at the right wall, vertical (rotation 1 at column 9); back to flat needs the I table
		ActivePiece i = new ActivePiece(new IPiece(), board);
		i.y = 20;
		assertTrue(i.rotateClockwise());
		assertEquals(5, i.x);
		while (i.moveRight()) {
		}
		assertEquals(9, i.x);
		assertTrue(i.rotateCounterClockwise());
		assertEquals(0, i.rotation);
		assertTrue(i.canMove(0, 0, -1));
		assertEquals(7, i.x);

		// boxed in: no test fits, nothing changes
		for (int row = 0; row < 30; row++) {
			board.rows[row] = 0x3FF & ~(1 << 5);
		}
		ActivePiece stuck = new ActivePiece(new IPiece(), board);
		stuck.rotation = 1;
		stuck.x = 5;
		stuck.y = 20;
		assertFalse(stuck.rotateClockwise());
		assertEquals(1, stuck.rotation);
		assertEquals(5, stuck.x);
	}

	@Test
	public void fullLinesAreCountedRemovedAndScored() {
		Board board = new Board();
		for (int c = 0; c < 10; c++) {
			board.set(c, 29, 1);
			board.set(c, 27, 2);
		}
		// The stray cells in rows 28 and 26 must fall one and two rows as the full rows 29 and 27
		// are removed, and must keep their colours.
		board.set(3, 28, 5);
		board.set(7, 26, 4);
		assertEquals(2, board.countFullLines());
		board.removeFullLines();
		assertEquals(0, board.countFullLines());
		assertTrue(board.isOccupied(3, 29));
		assertEquals(5, board.colors[29 * 10 + 3]);
		assertTrue(board.isOccupied(7, 28));
		assertEquals(1 << 7, board.rows[28]);
		assertEquals(0, board.rows[27]);

		ScoreTracker stats = new ScoreTracker();
		stats.level = 2;
		stats.addLines(4);
		assertEquals(1600, stats.points);
		stats.addLines(1);
		assertEquals(1800, stats.points);
		assertEquals(5, stats.lines);
	}

	@Test
	public void lockingWhollyAboveTheVisibleRowsIsALockOut() {
		Board board = new Board();
		ActivePiece low = new ActivePiece(new OShape(), board);
		low.hardDrop(new ScoreTracker());
		// An O hard dropped on an empty board rests on rows 28-29 at columns 4-5 and is no lock
		// out; with rows 10 to 29 full, an O at row 9 locks wholly above them and is one.
		assertFalse(low.lock());
		assertTrue(board.isOccupied(4, 29) && board.isOccupied(5, 28));

		for (int row = 10; row < 30; row++) {
			board.rows[row] = 0x3FF;
		}
		ActivePiece high = new ActivePiece(new OShape(), board);
		high.y = 9;
		assertTrue(high.lock());

		// the hard drop of the game ends it on a lock out
		GameThread game = new GameThread();
		for (int row = 10; row < 30; row++) {
			game.board.rows[row] = 0x3FF;
		}
		game.currentPiece = new ActivePiece(new OShape(), game.board);
		game.currentPiece.y = 9;
		game.state = game.fallState;
		game.hardDrop();
		assertTrue(game.state == game.gameOverState);
	}

	@Test
	public void softDropScoresOneAndHardDropTwoPerRow() {
		ScoreTracker stats = new ScoreTracker();
		ActivePiece piece = new ActivePiece(new JShape(), new Board());
		// The piece starts at row 10; the soft drop that scores adds 1, the other adds nothing;
		// the hard drop from 12 to 29 adds 2 x 17; and a soft drop at the bottom fails without
		// scoring.
		assertTrue(piece.softDrop(stats, true));
		assertTrue(piece.softDrop(stats, false));
		assertEquals(12, piece.y);
		assertEquals(1, stats.points);
		piece.hardDrop(stats);
		assertEquals(29, piece.y);
		assertEquals(1 + 2 * 17, stats.points);
		assertFalse(piece.softDrop(stats, true));
		assertEquals(35, stats.points);
	}

	@Test
	public void fallDelayShrinksWithTheLevel() throws Exception {
		GameThread game = new GameThread();
		Field delay = game.fallState.getClass().getField("dropDelay");
		delay.setAccessible(true);
		int[] levels = {1, 2, 9, 10, 11, 14, 15, 30};
		// The delay falls 100 ms a level to 100 at level 10, then 15 ms a level, with a floor of
		// 25 from level 15 on.
		long[] delays = {1000, 900, 200, 100, 85, 40, 25, 25};
		for (int i = 0; i < levels.length; i++) {
			game.stats.level = levels[i];
			game.fallState.enter(game);
			assertEquals("level " + levels[i], delays[i], delay.getLong(game.fallState));
		}
		ScoreTracker stats = game.stats;
		stats.reset();
		// Eight lines keep level 1; two more make ten, and onLinesCleared then raises the level to
		// 2.
		stats.addLines(4);
		stats.addLines(4);
		stats.onLinesCleared(game);
		assertEquals(1, stats.level);
		stats.addLines(2);
		stats.onLinesCleared(game);
		assertEquals(2, stats.level);
	}
}
