/*
 * Plays the mini-golf MIDlet headlessly by calling its canvas's tick and paint directly, once each
 * per 50 ms tick, and reads the shared state it exposes: CourseRenderer.state, the values array,
 * the sprites table and DCMiniGolfLasVegas.settings. Most tests start a hole with start, aim or
 * charge with hold, and play out a stroke with shot, which reports every state seen as a bit mask.
 * Positions are in fixed point with TILE units per tile, so n*TILE + 512 is the middle of tile n.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The jobs of the mini-golf holes, played through DCMiniGolfLasVegas and its canvas, 50 ms a tick. */
public class DCMiniGolfLasVegasTest
{
	private static final int TILE = 1024;
	private DCMiniGolfLasVegas.GolfCanvas canvas;
	private Image screen;
	/**
	 * A reference to the renderer's static array, so every read sees the latest tick.
	 */
	private final int[] values = CourseRenderer.values;

	/** Starts the MIDlet at a hole: the first tick loads it, then the intro runs until the golfer aims. */
	private void start(int hole) throws Exception
	{
		HeadlessDevice.boot(176, 220);
		HeadlessDevice.start(DCMiniGolfLasVegas.class);
		canvas = DCMiniGolfLasVegas.canvas;
		canvas.hole = hole;
		step();
		assertTrue(canvas.loaded);
		until(0);
	}

	private void until(int state)
	{
		// Up to 2000 ticks, 100 seconds of game time, before the assertion reports the state it is
		// stuck in.
		for(int i = 0; i < 2000 && CourseRenderer.state != state; i++)
			step();
		assertEquals(state, CourseRenderer.state);
	}

	/** One tick of the loop, and its repaint (the camera follows the ball where it was drawn). */
	private void step()
	{
		canvas.tick();
		if(screen == null)
			screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
	}

	private void hold(int key, int ticks)
	{
		canvas.keyPressed(key);
		for(int i = 0; i < ticks; i++)
			step();
		canvas.keyReleased(key);
	}

	/** Holds 5 for some ticks, then plays until the ball rests or the hole is done; returns the states seen as bits. */
	private int shot(int ticks)
	{
		hold(Canvas.KEY_NUM5, ticks);
		// Bit n set means state n was seen; the loop stops at state 0, the next aim, or at 11, the
		// hole done.
		int seen = 1<<CourseRenderer.state;
		for(int i = 0; i < 2000 && CourseRenderer.state != 0 && CourseRenderer.state != 11; i++)
		{
			step();
			seen |= 1<<CourseRenderer.state;
		}
		return seen;
	}

	private Image paint()
	{
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		return image;
	}

	private static int[] pixels(Image image)
	{
		int[] rgb = new int[image.getWidth()*image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	@Test
	public void loadingAHoleShowsItsProgress() throws Exception
	{
		HeadlessDevice.boot(176, 220);
		HeadlessDevice.start(DCMiniGolfLasVegas.class);
		canvas = DCMiniGolfLasVegas.canvas;
		// settings[24] is the loading progress: 50 fills the bar from its left end to the middle,
		// so a point at a quarter of the width is yellow and one at three quarters is black.
		DCMiniGolfLasVegas.settings[24] = 50;
		int[] loading = pixels(paint());
		int w = canvas.getWidth(), y = (canvas.getHeight()>>1) + 4;
		assertEquals(0xffff00, loading[y*w + w/4] & 0xffffff);   //the bar is filled to 50%
		assertEquals(0, loading[y*w + w*3/4] & 0xffffff);
		step();
		assertTrue(canvas.loaded);
		assertEquals(13, CourseRenderer.state);
		// After the load the progress reads 98 and the state is 13, the intro.
		assertEquals(98, DCMiniGolfLasVegas.settings[24]);
		assertEquals(3, values[22]);
	}

	@Test
	public void quittingCancelsTheLoading() throws Exception
	{
		HeadlessDevice.boot(176, 220);
		DCMiniGolfLasVegas midlet = (DCMiniGolfLasVegas) HeadlessDevice.start(DCMiniGolfLasVegas.class);
		// destroyApp before the first tick cancels the load: nothing is loaded, and the state is
		// 14.
		midlet.destroyApp(true);
		DCMiniGolfLasVegas.canvas.tick();
		assertFalse(DCMiniGolfLasVegas.canvas.loaded);
		assertEquals(14, CourseRenderer.state);
	}

	private static int scroll(String name) throws Exception
	{
		java.lang.reflect.Field field = CourseRenderer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(null);
	}

	@Test
	public void theIntroPansAndTheKeysScrollTheView() throws Exception
	{
		HeadlessDevice.boot(176, 220);
		HeadlessDevice.start(DCMiniGolfLasVegas.class);
		canvas = DCMiniGolfLasVegas.canvas;
		canvas.hole = 2;
		step();
		assertEquals(13, CourseRenderer.state);
		int x = scroll("scrollX");
		until(0);
		step();
		assertTrue(scroll("scrollX") > x);   //towards the ball, from where the door is
		x = scroll("scrollX");
		int y = scroll("scrollY");
		hold(Canvas.KEY_NUM1, 3);
		// Key 1 scrolls 6 units a tick up and to the left, so 3 ticks take 18 from both; key 9
		// brings both back the same way.
		assertEquals(x - 18, scroll("scrollX"));
		assertEquals(y - 18, scroll("scrollY"));
		hold(Canvas.KEY_NUM9, 3);
		assertEquals(x, scroll("scrollX"));
		assertEquals(y, scroll("scrollY"));
	}

	@Test
	public void aimingTurnsTheShotAndShowsThePreviewLine() throws Exception
	{
		start(0);
		int aim = values[7];
		hold(Canvas.KEY_NUM4, 6);
		assertEquals(aim + 9, values[7]);   //0+1+1+2+2+3 as the turn speeds up
		hold(Canvas.KEY_NUM6, 6);
		// Six ticks of key 6 turn the aim back by 12.
		assertEquals(aim + 9 - 12, values[7]);
		// Strongly red pixels (red over 100, green and blue under 80) count as dots of the preview
		// line.
		int dots = 0;
		for(int c : pixels(paint()))
			if((c>>16&0xff) > 100 && (c>>8&0xff) < 80 && (c&0xff) < 80)
				dots++;
		assertTrue(dots > 10);
	}

	@Test
	public void holdingFireChargesAndReleasingSwings() throws Exception
	{
		start(0);
		hold(Canvas.KEY_NUM5, 2);   //released within 150 ms: no swing
		step();
		assertEquals(0, CourseRenderer.state);
		// After ten ticks, 500 ms, the state is 1, charging, in which each tick raises the power
		// in values[6].
		canvas.keyPressed(Canvas.KEY_NUM5);
		for(int i = 0; i < 10; i++)
			step();
		assertEquals(1, CourseRenderer.state);
		int power = values[6];
		step();
		assertTrue(values[6] > power);
		canvas.keyReleased(Canvas.KEY_NUM5);
		// Releasing the key starts the swing, state 2; by state 4 the stroke is counted in
		// values[23], and the next tick takes the ball past tile 11 in x.
		step();
		assertEquals(2, CourseRenderer.state);
		for(int i = 0; i < 10 && CourseRenderer.state != 4; i++)
			step();
		assertEquals(1, values[23]);
		step();
		assertTrue(values[15] > 11*TILE);
	}

	@Test
	public void theBallRollsOverSlopesStopsInSandAndComesBackFromWater() throws Exception
	{
		start(0);
		int top = 0;
		// A 15-tick charge sends the ball up the hill: values[17] peaks above 5 tiles, then the
		// ball rolls back and rests short of tile 15.
		hold(Canvas.KEY_NUM5, 15);
		for(int i = 0; i < 2000 && CourseRenderer.state != 0; i++)
		{
			step();
			top = Math.max(top, values[17]);
		}
		assertTrue(top > 5*TILE);           //up the hill,
		assertTrue(values[15] < 15*TILE);   //and back down
		shot(18);                           //over the hill into the sand
		assertTrue(values[15] >= 20*TILE && values[15] < 22*TILE);
		start(0);
		hold(Canvas.KEY_NUM4, 26);          //aim into the water
		shot(12);
		// From the water the ball is put at tile (11, 15), with one stroke counted.
		assertEquals(11*TILE, values[15]);
		assertEquals(15*TILE, values[16]);
		assertEquals(1, values[23]);
	}

	@Test
	public void theBallBouncesOffAWall() throws Exception
	{
		start(0);
		hold(Canvas.KEY_NUM6, 26);
		hold(Canvas.KEY_NUM5, 20);
		// Counts turns of values[19] from negative to positive: there must be exactly one bounce
		// off the wall, and y must never go below tile 12.
		int least = values[16], turned = 0;
		for(int i = 0; i < 2000 && CourseRenderer.state != 0; i++)
		{
			int vy = values[19];
			step();
			least = Math.min(least, values[16]);
			if(vy < 0 && values[19] > 0)
				turned++;
		}
		assertEquals(1, turned);
		assertTrue(least >= 12*TILE);
	}

	@Test
	public void theCupScoresByShots() throws Exception
	{
		start(0);
		int seen = shot(26);
		// The cup state 9 was seen during the stroke, and the hole ends in state 11.
		assertTrue((seen & 1<<9) != 0);
		assertEquals(11, CourseRenderer.state);
		assertEquals(1000 + 50, values[30]);   //a hole in one, and the coin on the way
		assertEquals(1, values[23]);
	}

	@Test
	public void theTeleportMovesTheBallToItsExit() throws Exception
	{
		start(1);
		shot(18);
		// The teleport's exit puts the ball in the middle of tile (23, 11).
		assertEquals(23*TILE + 512, values[15]);
		assertEquals(11*TILE + 512, values[16]);
	}

	@Test
	public void aCoinIsCollectedOnce() throws Exception
	{
		start(0);
		shot(15);
		assertEquals(50, values[30]);
		assertEquals(20, CourseRenderer.sprites[1][0]);
		paint();   //its sparkle
	}

	@Test
	public void theSwitchArmsTheWheelOfFortuneThatPaysAndThrowsTheBallOut() throws Exception
	{
		start(1);
		shot(18);
		assertEquals(1, CourseRenderer.sprites[3][5]);   //switch on
		assertEquals(1, CourseRenderer.sprites[4][5]);   //wheel armed
		hold(Canvas.KEY_NUM5, 20);
		int paid = 0;
		for(int i = 0; i < 2000 && CourseRenderer.state != 0 && CourseRenderer.state != 9; i++)
		{
			int score = values[30];
			step();
			// A payment is taken only while the wheel is in its state 4; in state 3 every frame is
			// painted, so the wheel's drawing code runs.
			if(CourseRenderer.sprites[4][5] == 4 && values[30] > score)
				paid = values[30] - score;
			if(CourseRenderer.sprites[4][5] == 3)
				paint();
		}
		// The wheel pays 50, 100, 300 or 500; afterwards its state is 2 and the ball is in state
		// 9.
		assertTrue(paid == 50 || paid == 100 || paid == 300 || paid == 500);
		assertEquals(2, CourseRenderer.sprites[4][5]);
		assertEquals(9, CourseRenderer.state);   //thrown out towards the cup
	}

	@Test
	public void theDoorMeasuresTheStrikeOnItsMeter() throws Exception
	{
		start(2);
		shot(20);
		// The meter reading times 10 is the strength, and it must equal the score.
		int strength = CourseRenderer.sprites[0][5]*10;
		assertTrue(strength > 10 && strength <= 500);
		assertEquals(strength, values[30]);
		assertEquals(20*TILE + 512, values[15]);   //at the next exit
		assertEquals(18*TILE + 512, values[16]);
	}

	@Test
	public void theSlotMachinePaysByItsReels() throws Exception
	{
		start(2);
		shot(20);
		int score = values[30];
		shot(16);
		int paid = values[30] - score;
		int reels = CourseRenderer.sprites[2][5]&0x3f;
		// The reels are three base-3 digits in the low 6 bits: 13 gives 1, 1, 1 and pays 500;
		// three different digits pay 50; a pair pays 200.
		int a = reels%3, b = reels/3%3, c = reels/9%3;
		assertEquals(a == b && b == c ? 500 : a != b && b != c && a != c ? 50 : 200, paid);
		assertEquals(12*TILE + 512, values[15]);
		assertEquals(21*TILE + 512, values[16]);
	}

	@Test
	public void theNinthShotEndsTheHole() throws Exception
	{
		start(0);
		int seen = 0;
		for(int i = 0; i < 9; i++)
			seen |= shot(5);
		assertEquals(9, values[23]);
		assertEquals(11, CourseRenderer.state);
		assertTrue((seen & 1<<12) != 0);
		assertTrue((seen & (1<<9 | 1<<10)) == 0);
	}

	@Test
	public void parOrBetterCelebratesElseTheGolferIsDisappointed() throws Exception
	{
		start(0);
		// Hole 0 has par 3: two short strokes and then the holing one give bit 10, the
		// celebration, while a fourth stroke gives bit 12 instead.
		shot(4);
		shot(4);
		int seen = shot(26);   //in at par
		assertTrue((seen & 1<<10) != 0 && (seen & 1<<12) == 0);
		start(0);
		shot(4);
		shot(4);
		shot(4);
		seen = shot(26);       //one over par
		assertTrue((seen & 1<<12) != 0 && (seen & 1<<10) == 0);
	}

	@Test
	public void theResultsShowAndFireGoesOnToTheNextHole() throws Exception
	{
		start(1);
		DCMiniGolfLasVegas.settings[26] = 1;   //the cheat key holes the ball
		try
		{
			// Key 0 holes the ball only when settings[26] is set; the finally clears it, because
			// settings is static and would carry into other tests.
			hold(Canvas.KEY_NUM0, 1);
			until(11);
			int[] results = pixels(paint());
			// On the results screen, the point 30 pixels in on the middle row is black.
			assertEquals(0, results[(canvas.getHeight()>>1)*canvas.getWidth() + 30] & 0xffffff);
			hold(Canvas.KEY_NUM5, 1);
			step();
			assertEquals(2, canvas.hole);
			// values[37] follows the hole number.
			assertEquals(2, values[37]);
			until(0);
			hold(Canvas.KEY_NUM0, 1);
			until(11);
			hold(Canvas.KEY_NUM5, 1);
			step();   //there is no fourth level file: the course starts again
			assertTrue(canvas.loaded);
			assertEquals(0, canvas.hole);
			assertEquals(0, values[37]);
		}
		finally
		{
			DCMiniGolfLasVegas.settings[26] = 0;
		}
	}

	@Test
	public void theCheatKeyDoesNothingUnlessTheSettingAllowsIt() throws Exception
	{
		start(0);
		hold(Canvas.KEY_NUM0, 3);
		assertEquals(0, CourseRenderer.state);
		assertEquals(0, values[23]);
	}

	@Test
	public void aMissingLevelFileFailsCleanly() throws Exception
	{
		start(0);
		// loadLevel reports a missing file by returning false.
		assertFalse(canvas.course.loadLevel(9, 0));
	}

	@Test
	public void anImageLoadsAgainFromTheCacheWithItsColours() throws Exception
	{
		start(0);
		// Asking twice with the same id and argument returns the same Image object from the cache.
		Image ground = CourseRenderer.loadImage(0x80000000 + 109, 12);
		assertSame(ground, CourseRenderer.loadImage(0x80000000 + 109, 12));
		int[] carpet = pixels(CourseRenderer.loadImage(0x80000000 + 113, 0));   //palette entry 7: red
		assertEquals(0xdc2828, carpet[0] & 0xffffff);
	}

	@Test
	public void drawWallsDrawsTheWallsItIsGiven() throws Exception
	{
		start(0);
		Image one = Image.createImage(values[26], values[27]);
		Image other = Image.createImage(values[26], values[27]);
		// The same wall drawn at rows 12 and 18 must give different pixels, which shows the walls
		// passed in are the ones drawn.
		canvas.course.drawWalls(new byte[][]{{0, 10, 12, 26, 12}}, one.getGraphics());
		canvas.course.drawWalls(new byte[][]{{0, 10, 18, 26, 18}}, other.getGraphics());
		assertFalse(java.util.Arrays.equals(pixels(one), pixels(other)));
	}
}
