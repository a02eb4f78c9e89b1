/*
 * Runs one hole of an isometric mini-golf course, keeping its state in static fields, chiefly the
 * shared values array. loadLevel reads a level stream into terrain boxes, walls, sprites and aim
 * hints, and builds a tile height/type map and a light map from them. It then bakes ground, static
 * sprites and walls into one cached background image and preloads images. Each update advances a
 * numbered state machine (aim, charge, swing, roll, hole-out, result) and calls moveBall, whose
 * physics uses heightAt, collideWalls and collideSprites. paint draws background, animated decor,
 * trajectory, sprite layers, ball, golfer and HUD; paint and update rebuild the lookup tables when
 * they are null, and both rely on a completed loadLevel.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CourseRenderer
{
	/*
	values[0] = x position of view on screen
	values[1] = y position of view on screen
	values[2] = width of view
	values[3] = height of view

	values[6] = power of last swing (0 to 1023)
	values[7] = aim angle (0 to 1023)
	values[8] = power of swing in progress
	values[9] = number of shots allowed

	values[10] = width of course map
	values[11] = height of course map

	values[12] = x position where the ball will reset to
	values[13] = y position where the ball will reset to

	values[15], values[16], values[17] = ball position x, y, z
	values[18], values[19], values[20] = ball velocity x, y, z
	values[21] = nonzero while the ball is moving

	values[22] = par value read from the level
	values[23] = number of shots taken

	values[24] = x offset of the map
	values[25] = y offset of the map
	values[26] = width of the background in pixels
	values[27] = height of the background in pixels
	values[28] = start x position read from the level
	values[29] = start y position read from the level

	values[30] = score
	values[31] = time of last score

	values[32] = hole number (hole % 3)
	values[36] = golfer sprite variant
	values[37] = course theme
	values[39] = bonus count of the level's objects
	*/

	public static int state;

	/**
	 * frameTime at which the current state began; update compares frameTime - stateStartTime with
	 * fixed delays such as 150 and 2000, and collideSprites also resets it when the ball drops
	 * into a type 1 sprite.
	 */
	public static int stateStartTime;

	/**
	 * Shared game state indexed as listed above, read directly by every static method. Ball and
	 * map coordinates use 10 fractional bits, so value>>10 is the tile index and value&0x3ff the
	 * position inside the tile (0..1023).
	 */
	public static int[] values = new int[40];

	/**
	 * Camera offset in pixels, subtracted from every projected screen coordinate. updateCamera
	 * clamps it to the background size, buildBackground sets it to the block origin while baking,
	 * and drawDecor negates it while it draws.
	 */
	private static int scrollX;
	private static int scrollY;
	/**
	 * One isometric cell in pixels, measured from a tile image in loadLevel (height plus one); the
	 * half values are the screen step per tile along each map axis.
	 */
	private static int cellWidth;
	private static int cellHeight;
	/**
	 * Evaluated at class load while cellWidth is still 0; loadLevel reassigns both halves from the
	 * measured cell size.
	 */
	private static int halfCellWidth = cellWidth/2;
	private static int halfCellHeight = cellHeight/2;
	/**
	 * Image ids indexed by tile type in tileImageFor; entries for types 1 to 11 are shifted by the
	 * course theme values[37], higher types are used as they stand.
	 */
	public static int[] tileImageIds;
	/**
	 * Sixteen ground image ids chosen per theme in readLevel; tileImageFor indexes them by
	 * (x&3)+(y<<2)&0xf, so the pattern repeats every four tiles in each direction.
	 */
	private static int[] groundImageIds;
	/**
	 * Hole score by shots taken: scoreFor reads entry values[23]-1, so holing with the first shot
	 * gives 1000 and with the ninth 200.
	 */
	public static final int[] SCORE_TABLE = new int[]{ 1000,  900,  800,  700,  600,  500,  400,  300,  200};
	/**
	 * Game clock in the units of update's deltaTime; loadLevel starts it at 65536, and every
	 * animation phase, timer and pseudo-random seed derives from it.
	 */
	public static int frameTime;
	/**
	 * Background images by row and column; buildBackground makes a 1 by 1 grid sized values[26] by
	 * values[27], and paint draws it at the scroll offset.
	 */
	static Image[][] background;
	/**
	 * Indexed [y][x]; each cell packs the ground height in the low byte (one unit is a quarter of
	 * halfCellHeight on screen and 1024 in ball height) and the tile type in the high byte.
	 * buildMaps fills it; unwritten cells stay type 0, height 0.
	 */
	static short[][] tileMap;
	/**
	 * Per-tile brightness 0..127 built in buildMaps from light sprites; drawing turns it into a
	 * palette tint with (light*8>>7)+1, so 0 gives tint 1 and 127 gives tint 8, which loadImage
	 * clamps to 7.
	 */
	static short[][] lightMap;
	/**
	 * Ball position on screen as last drawn by drawBall (readLevel also seeds it for the opening
	 * camera); updateCamera steers by it, so the camera follows one paint behind.
	 */
	private static int ballScreenX;
	private static int ballScreenY;
	/**
	 * Signed aim rotation speed: holding a turn key moves it one step per update toward ±30 and
	 * the angle changes by half of it, so turning accelerates from 0 to 15 units per update;
	 * reversing direction restarts the ramp from 0.
	 */
	private static int turnSpeed;
	/**
	 * Six bytes per box from the level: type, left, top, right, bottom, base height; buildMaps
	 * rasterises them and drawDecor animates types 16 to 20.
	 */
	private static byte[][] terrainObjects;
	/**
	 * Six bytes per object: type in [0], tile x and y in [1] and [2], height lift in [3], a byte
	 * read from the level in [4], and a runtime state byte in [5] that collideSprites and
	 * drawSprites interpret per type. Types can change in play, as 18 becomes 20 when collected.
	 */
	public static byte[][] sprites;
	/**
	 * frameTime at which each sprite's current animation or stage began, parallel to sprites.
	 */
	private static int[] spriteAnimStart;
	/**
	 * Five bytes per wall: a cached length byte that starts at 0, then x1, y1, x2, y2 in tiles.
	 */
	private static byte[][] walls;
	/**
	 * Per hint: target tile x in [0], box left, top, right and bottom in [1..4], target tile y in
	 * [5].
	 */
	private static byte[][] aimHints;
	/**
	 * 256-entry colour ramps built once in loadLevel for sparkles; the fill loops stop at index
	 * 254, so entry 255 keeps 0.
	 */
	public static int[] coinRamp;
	public static int[] meterRamp;
	/**
	 * Open-addressed image cache of 256 slots; imageKeys holds the key owning each slot so
	 * hashSlot can probe past slots of other keys.
	 */
	static Object[] imageCache;
	static int[] imageKeys;
	/**
	 * Eight palettes from one palette resource: row 0 unchanged, rows 1 to 7 progressively
	 * brighter; each colour is packed as r<<24|g<<16|b<<8 for encodePng.
	 */
	static int[][] paletteTints;
	/**
	 * CRC-32 table built on the first call of crc32.
	 */
	private static int[] crcTable;
	/**
	 * sqrtTable[i] = floor(sqrt(i<<8)), which is 16 times the square root of i rounded down; isqrt
	 * seeds its Newton steps from it.
	 */
	private static short[] sqrtTable;
	/** Lookup table of sine values (256 samples per quarter wave) */
	public static short[] sineTable;

	/**
	 * Interpolates each 8-bit channel separately by dStep/steps with truncating division. Example:
	 * start 0x000000, end 0xff0000, steps 8, dStep 4 gives red 255*4/8 = 127, so 0x7f0000. dStep
	 * equal to steps returns end; steps must not be 0.
	 */
	public static final int blendColor(int start, int end, int steps, int dStep)
	{
		int r = (start>>16)&0xff;
		r += (((end>>16)&0xff)-r)*dStep/steps;
		r <<= 16;
		int g = (start>>8)&0xff;
		g += (((end>>8)&0xff)-g)*dStep/steps;
		g <<= 8;
		int b = (start&0xff);
		b += ((end&0xff)-b)*dStep/steps;
		return (r | g | b);
	}

	/**
	 * Prepares hole number hole for drawing and play, returning false when the level stream is
	 * null or any updateLoading checkpoint returns false; a failure before the background is built
	 * leaves state 14. On success state is 13, so update lets the ball settle before aiming. The
	 * order matters: cell size before readLevel and buildMaps, maps before the ball reset (it
	 * calls heightAt), and sprite preloads after the background, because buildBackground empties
	 * the image cache.
	 */
	public final boolean loadLevel(int hole, int golferVariant)
	{
		state = 14;
		ballScreenX = 0;
		ballScreenY = 0;
		// Every level restarts the clock at 65536; timers only ever use differences from it.
		CourseRenderer.frameTime = 65536;
		background = null;
		// Only the hole modulo 3 is kept; drawHud shows it plus one.
		values[32] = hole % 3;
		values[36] = golferVariant;

		// The ramps are built on the first load only and reused afterwards.
		if(CourseRenderer.coinRamp == null)
		{
			meterRamp = new int[256];
			for(int i = 0; i < meterRamp.length-1; i++)
			{
				meterRamp[i] = blendColor(16127198, 16711422, 256, i);
			}
			coinRamp = new int[256];
			for(int i = 0; i < coinRamp.length-1; i++)
			{
				coinRamp[i] = blendColor(16762368, 16774400, 256, i);
			}
		}

		if(!DCMiniGolfLasVegas.updateLoading(5))
			return false;

		// Both calls return the same cached tile image; cellHeight is one pixel taller than it.
		cellWidth = loadImage(-2147483536, 0).getWidth();
		cellHeight = loadImage(-2147483536, 0).getHeight()+1;
		halfCellWidth = cellWidth>>1;
		halfCellHeight = cellHeight>>1;

		if(!DCMiniGolfLasVegas.updateLoading(10))
			return false;

		// The level resource id is a base id plus the hole number.
		DataInputStream level = ResourceLoader.openStream(-2147483442 + hole);
		if(level == null)
			return false;
		readLevel(level);

		ResourceLoader.unload();

		if(!DCMiniGolfLasVegas.updateLoading(20))
			return false;

		if(!buildMaps())
			return false;

		// The restart point begins at the level's start position; shot count, the shot limit of
		// nine and the score are reset.
		values[12] = values[28];
		values[13] = values[29];
		values[23] = 0;
		values[9] = 9;
		values[30] = 0;
		// A last-score time of -10000 makes every HUD digit old on entry: with frameTime 65536,
		// slot 0 sees 65536+10000-300 = 75236, far past the 100-unit highlight, so digits draw
		// plainly.
		values[31] = -10000;
		resetBall();
		if(!DCMiniGolfLasVegas.updateLoading(DCMiniGolfLasVegas.settings[24]+5))
			return false;

		if(!buildBackground())
			return false;

		if(!DCMiniGolfLasVegas.updateLoading(DCMiniGolfLasVegas.settings[24]+5))
			return false;

		// State 13 runs moveBall until the ball stops, then update switches to aiming; the camera
		// starts at the negated screen position readLevel computed, and updateCamera clamps it on
		// the next update.
		state = 13;
		scrollX = -ballScreenX;
		scrollY = -ballScreenY;
		loadSprites();

		if(!DCMiniGolfLasVegas.updateLoading(DCMiniGolfLasVegas.settings[24]+5))
			return false;

		// Preloads the golfer images for this variant so the first paint finds them in the cache.
		loadImage(-2147483639 + values[36], 0);

		if(!DCMiniGolfLasVegas.updateLoading(98))
			return false;

		loadImage(-2147483638 + values[36], 0);
		loadImage(-2147483637 + values[36], 0);

		return true;
	}

	/**
	 * Drops the image cache and both lookup tables; loadImage, and paint or update through
	 * initTables, rebuild them on their next use.
	 */
	public static final void releaseResources()
	{
		imageCache = null;
		ResourceLoader.unload();
		sqrtTable = null;
		sineTable = null;
	}

	/**
	 * Stores the view rectangle and the fixed 48 by 48 map size in the shared values; every
	 * instance writes the same static state.
	 */
	public CourseRenderer(int x, int y, int width, int height)
	{
		values[0] = x;
		values[1] = y;
		values[2] = width;
		values[3] = height;

		values[10] = 48;
		values[11] = 48;

		tileImageIds = new int[]
		{
			-2147483551, -2147483536, -2147483533, -2147483530, -2147483527, -2147483524, -2147483509, 0,
			-2147483521, -2147483518, -2147483515, -2147483512, -2147483508, 0, 0, 0, -2147483507, -2147483506,
			-2147483505, -2147483504, -2147483613, -2147483509, -2147483508,
		};
	}

	/**
	 * Returns the shared array itself, so callers read and can change live game state.
	 */
	public static final int[] getValues() {
		return values;
	}

	/** x : center x of sparkle
	y : center y of sparkle
	size : spread of the sparkles
	progress : animation progress, 0 to 1023
	count : number of sparkles at full progress
	sparkleSize : size in pixels of each sparkle
	counter : random seed
	grad : colour ramp
	g : our graphics object
	*/
	public final static void drawSparkle(int x, int y, int size, int progress, int count, int sparkleSize, int counter, int[] grad, Graphics g)
	{
		// Mixes the seed with a fixed odd multiplier; each sparkle then advances the seed twice,
		// drawing its angle, distance factor c and size jitter from different bits.
		counter += -1644122275;
		// The number of sparkles grows with progress: count 200 at progress 512 gives 100.
		int sparkles = count*progress>>10;
		if(progress < 1024)
		{
			for(int i = 0; i < sparkles; i++)
			{
				int angle = (counter>>16)&0x3ff;
				int next = (counter+1)*-1644122275;
				int c = (next>>16)&0xff;
				counter = (next+1)*-1644122275;
				// Sparkles shrink as progress rises: with sparkleSize 4 and progress 512 the size
				// is 4 minus 4*(1536+jitter)>>12, which is 3 or 2 pixels.
				int s = sparkleSize - (sparkleSize*(progress*3+((counter>>10)&0x3ff))>>12);
				// Subtraction binds before the shift, so dist = (progress*c*size - progress)>>18;
				// e.g. progress 512, c 128, size 96 gives 23 pixels from the centre.
				int dist = progress*c*size-progress>>18;
				// The ramp index falls from 255 as progress and c grow.
				int shade = 255-((progress+(c<<2))*255>>11);
				// The angle indexes sineTable for x and the quarter-turn offset index for y,
				// placing the sparkle on a circle of radius dist.
				int px = x + (dist*sineTable[angle]>>10);
				int py = y + (dist*sineTable[(256-angle)&0x3ff]>>10);
				g.setColor(grad[shade]);
				g.fillRect(px, py, s, s);
			}
		}
	}

	/**
	 * Draws the top bar: four score digits centred on the view, filler images out to both edges,
	 * the shot count after timerSand and the hole number after scoreCone. After a score change
	 * each digit slot flashes and then highlights, the slots following each other 300 time units
	 * apart from left to right.
	 */
	private final static void drawHud(Graphics g)
	{
		Image scoreDigits = loadImage(-2147483497, 0),
			smallDigits = loadImage(-2147483496, 0),
			coneBG = loadImage(-2147483495, 0),
			holeBG2 = loadImage(-2147483494, 0),
			scoreCone = loadImage(-2147483493, 0),
			timerSand = loadImage(-2147483492, 0),
			holeBG3 = loadImage(-2147483491, 0),
			holeBG = loadImage(-2147483490, 0),
			scoreBG = loadImage(-2147483489, 0),
			scoreBGNoTouch = loadImage(-2147483488, 0),
			scoreBGFlash = loadImage(-2147483487, 0);
		int number = values[30],
			separation = holeBG.getWidth(),
			digits = 1000,
			digitWidth = scoreDigits.getWidth()/10,
			i;
		Image bgImg;
		int digitX, digitY;
		// Slot i shows the 1000s, 100s, 10s and 1s in turn. Each later slot's age is 300 smaller,
		// so a slot shows a digit only when all earlier slots do, which keeps digits matched to
		// the slot.
		for(i = 0; i < 4; i++)
		{
			digitX = (values[2]>>1) + (i-2)*separation;
			// Example: score changed at 10000 with frameTime 10350: slot 0 has age 50 (highlight
			// background), slot 1 age -250 (flashing, toggling every 16 units), and slots 2 and 3
			// flash too.
			int scoreAge = frameTime-values[31]-(i+1)*300;
			if(scoreAge < 0)
				if(((scoreAge>>4)&1) == 0)
					bgImg = scoreBGNoTouch;
				else
					bgImg = scoreBGFlash;
			else
			if(scoreAge < 100)
				bgImg = scoreBG;
			else
				bgImg = holeBG;
			g.drawImage(bgImg, digitX, 0, 0x14);
			// Only the two plain backgrounds carry a digit; a flashing slot shows none.
			if(bgImg == holeBG || bgImg == scoreBG)
			{
				digitY = (holeBG.getHeight()-scoreDigits.getHeight()>>1);
				digitX += (separation - digitWidth >> 1);
				// The digit strip holds glyphs 0 to 9 side by side; clipping to one glyph width
				// and shifting the strip left by digit*width shows a single digit, and the clip is
				// then restored to the view.
				g.setClip(digitX, digitY, digitWidth, scoreDigits.getHeight());
				g.drawImage(scoreDigits, digitX
											-((number/digits)%10)*digitWidth,
											digitY, 0x14);
				g.setClip(values[0], values[1], values[2], values[3]);
				digits /= 10;
			}
		}
		// Fillers repeat leftwards from the left end image until they pass x 0, and rightwards
		// from the right end image up to the view width.
		digitX = (values[2]/2) - separation*2 - coneBG.getWidth();
		g.drawImage(coneBG, digitX, 0, 0x14);
		while(digitX >= 0)
		{
			digitX -= holeBG3.getWidth();
			g.drawImage(holeBG3, digitX, 0, 0x14);
		}
		g.drawImage(holeBG2, (values[2]>>1) + separation*2, 0, 0x14);

		for(i = (values[2]>>1) + separation*2 + holeBG2.getWidth(); i < values[2]; i+=holeBG3.getWidth())
			g.drawImage(holeBG3, i, 0, 0x14);

		digitY = holeBG.getHeight()/2;
		digitX = (values[2]>>1) + separation*2 + holeBG2.getWidth()/2;
		g.drawImage(timerSand, digitX, digitY - timerSand.getHeight()/2, 0x14);
		drawNumber(values[23], digitX+timerSand.getWidth()+1, digitY, false, g);

		// values[32] is hole % 3, so a non-negative hole shows as 1 to 3.
		number = values[32]+1;
		digitY = holeBG.getHeight()/2;
		digitX = (values[2]>>1) - separation*2 - coneBG.getWidth()/2;
		digitX -= smallDigits.getWidth()/12;
		g.drawImage(scoreCone,
						digitX - scoreCone.getWidth()-1, digitY - scoreCone.getHeight()/2, 0x14);
		if(number < 10)
		{
			drawNumber(number, digitX, digitY, false, g);
		}
		else //hole numbers of two digits are shown as glyph 11
		{
			drawNumber(-1, digitX, digitY, false, g);
		}
	}
	//draw an integer number on the screen - negative numbers draw glyph 11 instead. This assumes all number glyphs are same width and equally spaced on the sheet
	static final void drawNumber(int num, int numX, int numY, boolean leftAlign, Graphics gfx)
	{
		// Draws num from a 12-glyph strip, centred vertically on numY: glyphs 0 to 9 are digits,
		// 10 is a prefix drawn first when leftAlign is set, 11 marks negative input. Leading zeros
		// are dropped over at most five places: 305 starts at the 100s and draws 3, 0, 5, while 0
		// draws a single 0. Values of 100000 or more show only their low five digits. The clip is
		// reset to the view at the end.
		Image numsImg = loadImage(-2147483496, 0);
		numY -= numsImg.getHeight()/2;
		int digitWidth = numsImg.getWidth()/12;
		if(num >= 0)
		{
			if(leftAlign)
			{
				int digitX = numX - (10*(digitWidth));
				gfx.setClip(numX, numY, digitWidth, numsImg.getHeight());
				gfx.drawImage(numsImg,
						digitX, numY, 0x14);
				numX += digitWidth;
			}
			int digits = 10000;
			while(num/digits == 0 && digits > 1)// skip leading zeros
				digits/=10;
			while(digits > 0)
			{
				int digitX = numX -(((num/digits)%10)*(digitWidth));
				gfx.setClip(numX, numY, digitWidth, numsImg.getHeight());
				gfx.drawImage(numsImg,
						digitX, numY, 0x14);
				numX += digitWidth;
				digits/=10;
			}
		}
		else
		{
			int digitX = numX - (((11)%12)*(digitWidth));
			gfx.setClip(numX, numY, digitWidth, numsImg.getHeight());
			gfx.drawImage(numsImg,
					digitX, numY, 0x14);
		}
		gfx.setClip(values[0], values[1], values[2], values[3]);
	}

	/**
	 * Paints one frame in layer order: background, decor, aim dots (state 0 only), sprites behind
	 * the ball, ball, sprites in front, golfer, score pop-ups, HUD, then the power meter while
	 * charging (state 1). Positions come from the last update, and drawBall records the ball's
	 * screen position for the next one.
	 */
	public final void paint(Object obj)
	{
		if(sineTable == null)
			initTables();
		Graphics g = (Graphics)obj;
		g.setClip(values[0], values[1], values[2], values[3]);
		int blockWidth = values[26];
		int blockHeight = values[27];
		g.setColor(16711422);
		int column, row;
		// A single background block, drawn only when it exists and overlaps the view.
		for(row = 0; row < 1; row++)
			for(column = 0; column < 1; column++)
			{
				int blockX = column*blockWidth - scrollX;
				int blockY = row*blockHeight - scrollY;
				if(0 < blockX+blockWidth && 0 < blockY+blockHeight && values[2] > blockX && values[3] > blockY && background[row][column]!=null)
					g.drawImage(background[row][column], blockX, blockY, 0);
			}

		drawDecor(g);
		if(state == 0)
			drawTrajectory(g);
		drawSprites(2, g);
		drawBall(g);
		drawSprites(1, g);
		drawGolfer(g);
		drawSprites(3, g);
		drawHud(g);
		if(state == 1)
		{
			// The meter spans the middle two thirds of the view near the bottom; e.g. width 240
			// and height 320 give a 160-pixel box at x 40 with base y 300, and gradientSteps 7.
			int boxWidth = values[2]*4/6, gradientSteps = values[2]>>5,
			barX = values[2]/6, barY = values[3]*15>>4;
			// values[6] is the current power, 0 to 1023, scaled to the box with 1000 as full
			// width.
			int powerBarWidth = values[6]*boxWidth/1000;
			int barHeight = 2,
				pixelStep = boxWidth;
			g.setColor(0x010101);
			g.fillRect(barX - 1, barY-2, boxWidth+2 + 1, 4 + 1);
			int i;
			// i counts eighths of a pixel with a step of boxWidth, so the loop makes eight
			// sections of boxWidth/8 pixels. Each section is taller: with the numbers above,
			// section 3 starts at pixel 60 and is 2+60*7/160 = 4 pixels tall.
			for(i = 0; i < boxWidth<<3; i+=pixelStep)
			{
				barHeight = 2 + ((i>>3)*gradientSteps/boxWidth);

				g.setColor(0x444444);
				g.fillRect(barX + (i>>3), barY-barHeight, boxWidth - (i>>3), barHeight);
				if(i>>3 < powerBarWidth + (pixelStep>>3))
				{
					// i/pixelStep is the section index, so colours blend from yellow to red across
					// the eight sections.
					g.setColor(blendColor(0xffff00, 0xff0000, 8, i/pixelStep));

					int barSectionWidth;
					// The section holding the end of the power is cut to the remaining width; full
					// sections are one pixel wider than a step.
					if(i+pixelStep>>3 > powerBarWidth)
						barSectionWidth = powerBarWidth - (i>>3);
					else
						barSectionWidth = 1 + (pixelStep>>3);
					g.fillRect(barX + (i>>3), barY-barHeight, barSectionWidth, barHeight);
					g.setColor(6816018);
					g.fillRect(barX + (i>>3), barY, barSectionWidth, 1);
				}
				g.setColor(16711422);
				g.fillRect(barX + (i>>3), barY-barHeight, 1, barHeight+2);
			}
			g.fillRect(barX, barY+1, boxWidth+1, 1);
			g.fillRect(barX + boxWidth, barY - barHeight, 1, barHeight+2);
		}
	}

	/**
	 * Renders the static scene into the cached background: ground tiles first, then layer 0
	 * sprites and walls on top. The image cache is emptied before, between and after the passes,
	 * so tile images and object images are not cached together and the cache is empty afterwards.
	 * Returns false when drawTiles or updateLoading reports false.
	 */
	private final boolean buildBackground()
	{
		int blockWidth = values[26];
		int blockHeight = values[27];

		releaseResources();

		if(background == null)
		{
			background = new Image[1][1];
			int row, column;
			for(row = 0; row < 1; row++)
				for(column = 0; column < 1; column++)
					background[row][column] = Image.createImage(values[26], values[27]);
		}
		int row, column;
		for(row = 0; row < 1; row++)
			for(column = 0; column < 1; column++)
			{
				Graphics g = background[row][column].getGraphics();
				g.setColor(5068123);
				g.fillRect(0, 0, blockWidth, blockHeight);

				// The scroll is set to the block origin so drawTiles and drawSprites draw in block
				// coordinates; it stays at 0 and loadLevel sets the real camera afterwards.
				scrollX = blockWidth*column;
				scrollY = blockHeight*row;
				if(!drawTiles(g))
					return false;
			}

		//draw the static objects and walls on top of the cached backgrounds
		releaseResources();
		for(row = 0; row < 1; row++)
		for(column = 0; column < 1; column++)
		{
			Graphics g = background[row][column].getGraphics();
			scrollX = blockWidth*column;
			scrollY = blockHeight*row;
			drawSprites(0, g);
			if (!DCMiniGolfLasVegas.updateLoading(DCMiniGolfLasVegas.settings[24]))
				return false;

			drawWalls(walls, g);
			if (!DCMiniGolfLasVegas.updateLoading(DCMiniGolfLasVegas.settings[24]))
				return false;
		}
		releaseResources();

		return true;
	}

	/**
	 * Parses the level stream: counted lists of terrain boxes, walls, sprites and aim hints (each
	 * count one unsigned byte), then start tile x and y, theme, map offsets and par. Any exception
	 * ends parsing silently; lists not yet reached keep their earlier contents and a list cut
	 * short keeps zeroed entries. The ground image set is then chosen by theme.
	 */
	private final void readLevel(DataInputStream stream)
	{
		int i;
		try
		{
			int totalObjects = stream.read();
			terrainObjects = new byte[totalObjects][6];
			for(i = 0; i < totalObjects; i++)
			{
				terrainObjects[i] = new byte[]
				{
				(byte)stream.read(),
				(byte)stream.read(),
				(byte)stream.read(),
				(byte)stream.read(),
				(byte)stream.read(),
				(byte)stream.read()
				};
			}
			// Each wall starts with 0 in [0], the slot collideWalls uses to cache the wall length.
			int totalWalls = stream.read();
			walls = new byte[totalWalls][5];
			for(i = 0; i < totalWalls; i++)
			{
				walls[i] = new byte[]
				{
					0, (byte)stream.read(),
					(byte)stream.read(),
					(byte)stream.read(),
					(byte)stream.read()
				};
			}
			// Bonus total: 9 for each object of type 9, 15 or 16, plus one on the first and one on
			// the fifth object of type 18.
			values[39] = 0;
			int totalSprites = stream.read();
			sprites = new byte[totalSprites][6];
			spriteAnimStart = new int[totalSprites];
			int totalCoins = 0;
			for(i = 0; i < totalSprites; i++)
			{
				byte[] sprite = new byte[]
				{
					0, (byte)stream.read(), (byte)stream.read(), (byte)stream.read(), (byte)stream.read(),0
				};
				// The type is the last byte of each sprite record, read after the four data bytes.
				sprite[0] = (byte)(stream.read());
				switch(sprite[0])
				{
					case 9:
					case 15:
					case 16:
						values[39] += 9;
						// These objects also set the opening camera from their tile position; the
						// last one in the list wins.
						ballScreenX = ((sprite[1] + sprite[2])*halfCellWidth>>10) - halfCellWidth - values[2]/2;
						ballScreenY = ((sprite[1] - sprite[2])*halfCellHeight>>10) + halfCellHeight - values[3]/2;
						break;
					case 18:
						if(++totalCoins == 1)
							values[39]++;
						if(totalCoins == 5)
							values[39]++;
						break;
					default:
						break;
				}
				sprites[i] = sprite;
			}
			int totalHints = stream.read();
			aimHints = new byte[totalHints][6];
			for(i = 0; i < totalHints; i++)
			{
				aimHints[i] = new byte[]
				{
					0, (byte)stream.read(), (byte)stream.read(), (byte)stream.read(), (byte)stream.read(),0,0
				};
				aimHints[i][0] = (byte)stream.read();

				aimHints[i][5] = (byte)stream.read();
			}

			// The start position is the tile corner in fixed point (tile << 10); the map offsets
			// and par are read as signed bytes, with the offsets shifted by +2 and -1.
			values[28] = stream.read()<<10;
			values[29] = stream.read()<<10;
			values[37] = stream.read();
			values[24] = (byte)stream.read() + 2;
			values[25] = (byte)stream.read() - 1;
			values[22] = (byte)stream.read();

			stream.close();
			ResourceLoader.unload();
		} catch(Exception e) {}

		// Themes 0 and 1 have their own ground sets; any other value uses the third.
		switch(values[37])
		{
		case 0:
				groundImageIds = new int[]
				{
					-2147483551, -2147483548, -2147483551, -2147483548, -2147483549, -2147483550,
					-2147483549, -2147483550, -2147483551, -2147483548, -2147483551, -2147483548, -2147483549,
					-2147483550, -2147483549, -2147483550,
				};
			return;
		case 1:
				groundImageIds = new int[]
				{
					-2147483547, -2147483545, -2147483545, -2147483545, -2147483545, -2147483546,
					-2147483547, -2147483546, -2147483545, -2147483546, -2147483546, -2147483547, -2147483545,
					-2147483547, -2147483546, -2147483546,
				};
			return;
		default:
				groundImageIds = new int[]
				{
					-2147483541, -2147483543, -2147483541, -2147483543, -2147483538, -2147483544,
					-2147483542, -2147483540, -2147483537, -2147483543, -2147483541, -2147483539, -2147483542,
					-2147483544, -2147483542, -2147483544,
				};
			return;
		}
	}

	/**
	 * Aims at a hint target when the ball rests inside its box, with the angle from the ball to
	 * the centre (+512) of the target tile. Boxes are half open (left and top included, right and
	 * bottom excluded), and when several contain the ball the last in the list wins. The swing
	 * power is cleared either way.
	 */
	public final static void applyAimHints()
	{
		int tileX = values[15]>>10;
		int tileY = values[16]>>10;
		int len = aimHints.length;
		int i;
		for(i = 0; i < len; i++)
		{
			byte left=aimHints[i][1], right=aimHints[i][3],
			top=aimHints[i][2], bottom=aimHints[i][4];
			if(tileX >= left && tileX < right && tileY >= top && tileY < bottom)
			{
					values[7] = angleOf((aimHints[i][0]<<10)+512 - values[15],
					(aimHints[i][5]<<10)+512 - values[16]);
			}
		}
		values[6] = 0;
	}

	/**
	 * Bounces the ball off line-segment walls after a move from (startX, startY) and reports
	 * whether any wall changed the velocity. Each wall within 400 units counts, split by the
	 * projection t along it into three zones: before the first end, along the segment, past the
	 * second end. At an end the ball bounces as off a point, along the segment as off the line. A
	 * wall responds only when closer than the nearest in-range wall checked before it.
	 */
	private final boolean collideWalls(int startX, int startY)
	{
		boolean bounced = false;
		int nearest = Integer.MAX_VALUE;
		int i, len = walls.length;
		byte[] wall;
		for(i = 0; i < len; i++)
		{
			wall = walls[i];
			int x1 = wall[1]<<10, y1 = wall[2]<<10,
			x2 = wall[3]<<10, y2 = wall[4]<<10;
			// The cached length is read back as (byte)<<8, so it is rounded down to a multiple of
			// 256: a wall of 3000 units is stored as 11 and reused as 2816 on later calls.
			int length = (wall[0]&0xff)<<8;
			int minX = x1 < x2 ? x1 : x2, maxX = x1 < x2 ? x2 : x1,
			minY = y1 < y2 ? y1 : y2, maxY = y1 < y2 ? y2 : y1;

			// Cheap bounding-box test, widened by 600 units, before the exact distance math.
			if(values[15] >= minX - 600 && values[15] <= maxX + 600 &&
				 values[16] >= minY - 600 && values[16] <= maxY + 600)
			{
				int normalX = x2-x1;
				int normalY = y2-y1;

				//the wall length is cached in the first byte
				if(length == 0)
				{
					// |1 keeps the divisor odd and non-zero, even for a zero-length wall.
					length = (isqrt(normalX*normalX + normalY*normalY)|1);
					wall[0] = (byte)(length>>8);
				}

				// normalX and normalY become the unit direction along the wall, scaled to 1024.
				normalX = (normalX<<10)/length;
				normalY = (normalY<<10)/length;

				int radX = values[15]-x1, radY = values[16]-y1;
				// t2 is the signed perpendicular distance of the ball from the wall line and t the
				// distance along it from (x1, y1), both in map units.
				int t2 = (radY*normalX-radX*normalY)>>10;
				int t = (radX*normalX+radY*normalY)>>10;
				if(t < 0)
				{
					radX = values[15]-x1;
					radY = values[16]-y1;
					t = radX*radX + radY*radY;
					// 160000 is 400 squared, the contact radius.
					if(t <= 160000 && t < nearest)
					{
						nearest = t;

						// The bounce normal points from the wall end to the ball's previous
						// position; t is the velocity along it and t3 the velocity across it.
						radX = startX-x1;
						radY = startY-y1;
						t = isqrt(radX*radX + radY*radY)|1;
						normalX = (radX<<10)/t;
						normalY = (radY<<10)/t;

						t = (values[18]*normalX + values[19]*normalY)>>10;
						int t3 = (values[19]*normalX - values[18]*normalY)>>10;
						// Moving toward the end point (t<0), push adds 7/4 of the inward speed, so
						// the ball leaves at 3/4 of it, and sideways speed loses 1/8. Example: t
						// -400 gives push 700 and an outward speed of 300.
						if(t < 0)
						{
							//we flip the velocity along the direction to the wall end (x1, y1)
							//and damp the sideways motion
							int push = -t*7>>2;
							int slide = -t3>>3;
							values[18] += push*normalX - slide*normalY>>10;
							values[19] += push*normalY + slide*normalX>>10;
							bounced=true;
						}
					}
				}
				else
				if(t <= length)
				{
					// Along the segment the squared perpendicular distance decides contact.
					int dist = t2*t2;
					if(dist <= 160000 && dist < nearest)
					{
						nearest = dist;
						int newX = (values[19]*normalX - values[18]*normalY)>>10;
						int newY = (values[18]*normalX + values[19]*normalY)>>10;
						// newX is the velocity across the wall and newY along it; opposite signs
						// of newX and t2 mean the ball is heading toward the line, and it is
						// reflected at 3/4 speed with the along-wall part reduced by 1/8.
						if(newX*t2 < 0)
						{
							//we flip the velocity along the perpendicular to the wall
							//and damp the motion along it
							int push = -newX*7>>2;
							int slide = -newY>>3;
							values[18] += slide*normalX - push*normalY>>10;
							values[19] += slide*normalY + push*normalX>>10;
							bounced=true;
						}
					}
				}
				else
				{
					// Past the far end the same point bounce is made against (x2, y2).
					radX = values[15]-x2;
					radY = values[16]-y2;
					t = radX*radX + radY*radY;
					if(t <= 160000 && t < nearest)
					{
						nearest = t;

						radX = startX-x2;
						radY = startY-y2;
						t = (isqrt(radX*radX + radY*radY)|1);
						normalX = (radX<<10)/t;
						normalY = (radY<<10)/t;

						t = (values[18]*normalX + values[19]*normalY)>>10;
						int t3 = (values[19]*normalX - values[18]*normalY)>>10;
						if(t < 0)
						{
							//we flip the velocity along the direction to the wall end (x2, y2)
							//and damp the sideways motion
							int push = -t*7>>2;
							int slide = -t3>>3;
							values[18] += push*normalX - slide*normalY>>10;
							values[19] += push*normalY + slide*normalX>>10;
							bounced=true;
						}
					}
				}
			}
		}
		return bounced;
	}

	/**
	 * Applies sprite effects to the ball after a move from (startX, startY): pulls into type 1 and
	 * 2 sprites, collectibles, a trigger, timed machines and solid boxes. Returns true only when a
	 * solid box bounced the ball; other effects go on to the next sprite. Machines hold the ball
	 * with zero velocity and values[17] = -1000, which drawBall hides, while their timers run,
	 * then release it at the next type 3 sprite later in the list.
	 */
	private final boolean collideSprites(int startX, int startY)
	{
		//check each sprite to see if we've run into it.
		byte[] sprite;
		int i, len = sprites.length;
		for(i = 0; i < len; i++)
		{
			sprite = sprites[i];
			byte type = sprite[0];
			switch(type)
			{
			// Within 800 units of the tile centre (640000 is 800 squared) the ball is pulled 30
			// units per step toward it; within about 346 units (120000) its speed is cut by 1/32
			// instead, and below speed 500 the effect takes place.
			case 1:
			case 2:
			{
				//1 pulls the ball in and holes it, 2 moves it on to the next type 3 marker
				int radX = (sprite[1]<<10) + 512 - values[15],
				radY = (sprite[2]<<10) + 512 - values[16];
				int distSqr = radX*radX + radY*radY;
				if(distSqr < 640000)
				{
					if(distSqr < 120000)
					{
						values[18] = values[18]*31>>5;
						values[19] = values[19]*31>>5;
						// values[21] holds the speed computed at the start of moveBall.
						if(values[21] < 500)
						{
							if(type == 1)
							{
								values[18] = 0;
								values[19] = 0;
								// Scoring and the switch to state 9 happen only while rolling in
								// state 4, so another contact during state 9 does not score again.
								values[17] = -1000;
								if(state == 4)
								{
									state = 9;
									stateStartTime = frameTime;
									spriteAnimStart[i] = frameTime;
									values[30] += scoreFor(i);
									values[31] = frameTime;
								}
							}
							if(type == 2)
							{
								int j;
								// Only type 3 sprites after this one in the list are targets; with
								// none, the ball stays where it is.
								for(j = i+1; j < len; j++)
								{
									byte[] target = sprites[j];
									if(target[0] == 3)
									{
										values[15] = (target[1]<<10) + 512;
										values[16] = (target[2]<<10) + 512;
										// The ball is placed 256 units above the ground with an
										// upward speed of 10000, so it pops up and lands.
										values[17] = heightAt(values[15], values[16]) + 256;
										values[18] = 0;
										values[19] = 0;
										values[20] = 10000;
										break;
									}
								}
							}
						}
						break;
					}
					// Keeps the moving flag set so update stays in the rolling state.
					values[21] |= 1;
					int distance = (isqrt(radX*radX + radY*radY)|1);
					int dirX = (radX<<10)/distance;
					int dirY = (radY<<10)/distance;
					values[18] += dirX*30>>10;
					values[19] += dirY*30>>10;
				}
				break;
			}
			case 9:
			case 15:
			case 16:
			case 18:
			case 22:
			{
				// tileX and tileY are the ball's tile relative to the object's anchor tile; deltaX
				// and deltaY are the same offset in map units.
				int baseX = sprite[1]<<10;
				int baseY = sprite[2]<<10;
				int tileX = values[15] - baseX >> 10;
				int tileY = values[16] - baseY >> 10;
				int deltaX = values[15] - baseX;
				int deltaY = values[16] - baseY;
				if(type == 18)
				{
					int cx = deltaX - 512;
					int cy = deltaY - 512;
					// Collected within 700 units of its tile centre: +50 score, and the type
					// becomes 20, so it is not collected again and drawSprites plays its sparkle.
					if(cx*cx + cy*cy < 490000)
					{
						values[30] += 50;
						values[31] = frameTime;
						sprite[0] = 20;
						spriteAnimStart[i] = frameTime;
					}
					break;
				}
				if(type == 22)
				{
					// The trigger area is the 2 by 2 tiles at x 0..1 and y -1..0 from the anchor;
					// it starts only the first type 9 object after it in the list, and only when
					// that one is idle.
					if(tileX >= 0 && tileX <= 1 && tileY >= -1 && tileY <= 0)
					{
						sprite[5] = 1;
						//start the next type 9 object
						int j;
						for(j = i+1; j < len; j++)
						{
							byte[] target = sprites[j];
							if(target[0] == 9)
							{
								if(target[5] == 0)
								{
									target[5] = 1;
									spriteAnimStart[j] = frameTime;
								}
								break;
							}
						}
					}
					break;
				}
				if(type == 15)
				{
					// The catch window follows a triangle wave 0..1023..0 with a period of 4096
					// units of frameTime; it is open in the upper half (above 512) or once the
					// object is active.
					int swing = frameTime>>1 & 0x7ff;
					if(swing > 1023)
						swing = 2047 - swing;
					// Capture zone: the anchor's tile column, within 650 units of the row's centre
					// line.
					if(tileX == 0 && deltaY - 512 > -650 && deltaY - 512 < 650 && (swing > 512 || sprite[5] > 0))
					{
						values[21] |= 1;
						if(sprite[5] == 0)
						{
							//the strength depends on the speed of the ball
							spriteAnimStart[i] = frameTime;
							// Power grows with the arriving speed: speed 900 gives 10+900*490/1800
							// = 255, stored as 25 and later scored as 250; the cap is 500.
							int power = 10 + values[21]*490/1800;
							if(power > 500)
								power = 500;
							sprite[5] = (byte)(power/10);
						}
						int elapsed = frameTime - spriteAnimStart[i];
						values[18] = 0;
						values[19] = 0;
						values[20] = 0;
						values[17] = -1000;
						// After 3000 units the ball is released at the next type 3 sprite and the
						// stored power is scored.
						if(elapsed > 3000)
						{
							int j;
							for(j = i+1; j < len; j++)
							{
								byte[] target = sprites[j];
								if(target[0] == 3)
								{
									values[15] = (target[1]<<10) + 512;
									values[16] = (target[2]<<10) + 512;
									values[17] = heightAt(values[15], values[16]) + 256;
									values[18] = 0;
									values[19] = 0;
									values[20] = 10000;
									break;
								}
							}
							values[30] += scoreFor(i);
							values[31] = frameTime;
						}
						break;
					}
				}
				//bounding box in tiles around the object
				int minX = 1;
				// Default solid box relative to the anchor tile: x from -1 to 0, y from -2 to 2;
				// types 16 and 9 replace it below.
				int maxX = 0;
				int maxY = 2;
				int minY = 2;
				if(type == 16)
				{
					// Capture zone: within 650 units of the anchor column's centre, in the anchor
					// row.
					if(deltaX - 512 > -650 && deltaX - 512 < 650 && tileY == 0)
					{
						values[21] |= 1;
						// The two high bits of sprite[5] are the stage (0 idle, 0x80 spinning,
						// 0x40 showing) and the six low bits a result taken from frameTime, 0 to
						// 63, read as base-3 digits by scoreFor and drawSprites.
						if((sprite[5]&0xc0) == 0)
						{
							//start spinning with a random result in the low six bits
							sprite[5] = (byte)(0x80 | 0x3f & frameTime*-1644122275 - 1644122275 >>> 2);
							spriteAnimStart[i] = frameTime;
						}
						int elapsed = frameTime - spriteAnimStart[i];
						values[18] = 0;
						values[19] = 0;
						values[20] = 0;
						values[17] = -1000;
						values[21] |= 1;
						// Spinning lasts 4000 units before scoring; showing lasts 1000 more before
						// the stage clears and the ball moves to the next type 3 sprite.
						if((sprite[5]&0xc0) == 128 && elapsed > 4000)
						{
							sprite[5] = (byte)(0x40 | 0x3f & sprite[5]);
							spriteAnimStart[i] = frameTime;
							values[30] += scoreFor(i);
							values[31] = frameTime;
							break;
						}
						if((sprite[5]&0xc0) == 64 && elapsed > 1000)
						{
							sprite[5] = (byte)(sprite[5]&0x3f);
							int j;
							for(j = i+1; j < len; j++)
							{
								if(sprites[j][0] == 3)
								{
									values[15] = (sprites[j][1]<<10) + 512;
									values[16] = (sprites[j][2]<<10) + 512;
									values[17] = heightAt(values[15], values[16]) + 256;
									values[18] = 0;
									values[19] = 0;
									values[20] = 10000;
									values[21] |= 1;
									break;
								}
							}
						}
						break;
					}
					minX = 2;
					maxX = 2;
					maxY = 1;
					minY = 0;
				}
				// Stages in sprite[5]: 0 idle, 1 started by a type 22 trigger, 3 spinning, 4
				// stopped and scored, 2 finished. Each timed stage waits 2048 units while the ball
				// is in a capture zone.
				if(type == 9)
				{
					// Two capture zones: the anchor column near the row centre, or the row above
					// (tileY -1) from 1.63 to 0.37 tiles left of the anchor's centre.
					if(tileX == 0 && deltaY - 512 > -650 && deltaY - 512 < 650
							|| deltaX - 512 > -1674 && deltaX - 512 < -374 && tileY == -1)
					{
						if(sprite[5] == 1 && frameTime - spriteAnimStart[i] > 2048)
						{
							sprite[5] = 3;
							spriteAnimStart[i] = frameTime;
						}
						if(sprite[5] == 3)
						{
							values[18] = 0;
							values[19] = 0;
							values[17] = -1000;
							values[21] = 1;
							if(frameTime - spriteAnimStart[i] > 2048)
							{
								sprite[5] = 4;
								spriteAnimStart[i] = frameTime;
								values[30] += scoreFor(i);
								values[31] = frameTime;
							}
							break;
						}
						// After the stop delay the ball leaves by the zone it is in: upward (y
						// velocity -500) from the column zone, else to the right (x velocity 500).
						if(sprite[5] == 4)
						{
							if(frameTime - spriteAnimStart[i] >= 2048)
							{
								values[21] = 1;
								if(tileX == 0 && deltaY - 512 > -650 && deltaY - 512 < 650)
								{
									values[15] = (sprite[1]-1<<10) + 512;
									values[16] = sprite[2]-2<<10;
									values[17] = heightAt(values[15], values[16]) + 256;
									values[18] = 0;
									values[19] = -500;
									values[20] = 0;
								}
								else
								{
									values[15] = sprite[1]+1<<10;
									values[16] = (sprite[2]<<10) + 512;
									values[17] = heightAt(values[15], values[16]) + 256;
									values[18] = 500;
									values[19] = 0;
									values[20] = 0;
								}
								sprite[5] = 2;
								break;
							}
							values[18] = 0;
							values[19] = 0;
							values[17] = -1000;
							values[21] = 1;
						}
					}
					minX = 2;
					maxX = 0;
					maxY = 1;
					minY = 1;
				}
				// On entering the solid box, each axis whose previous tile lay outside the box has
				// its coordinate restored and its velocity reversed; a diagonal entry reverses
				// both.
				if(tileY >= -minY && tileY <= maxY && tileX >= -minX && tileX <= maxX)
				{
					//bounce back along each axis on which the ball came from outside the box
					int prevTileX = (startX>>10) - sprite[1];
					int prevTileY = (startY>>10) - sprite[2];
					if(prevTileY < -minY || prevTileY > maxY)
					{
						values[19] = -values[19];
						values[16] = startY;
					}
					if(prevTileX < -minX || prevTileX > maxX)
					{
						values[15] = startX;
						values[18] = -values[18];
					}
					return true;
				}
				break;
			}
			default:
				break;
			}
		}

		return false;
	}

	/**
	 * Moves the camera. While aiming or settling (states 0 and 13) keys 1, 2, 4 and 8 pan
	 * diagonally, only the first pressed counting; without them the camera steps cellWidth/4
	 * toward keeping the ball inside the margins. In other states it jumps by the exact overshoot.
	 * The result is clamped so the view stays inside the background.
	 */
	final void updateCamera(int keys)
	{
		//scroll with the keys while aiming, else keep the ball inside the middle of the screen
		int scrollSpeed = cellWidth>>2;
		// Margins: a fifth of the width from each side, a third of the height from the top and a
		// fifth from the bottom; width 240 gives x 48 to 192.
		int left = values[2]/5, right = left*4,
		bottom = values[3]*4/5, top = values[3]/3;
		int targetX = scrollX;
		int targetY = scrollY;
		if(state == 0 || state == 13)
		{
			if((keys & 1) != 0)
			{
				targetX -= scrollSpeed;
				targetY -= scrollSpeed;
			}
				else
			if((keys & 2) != 0)
			{
				targetX += scrollSpeed;
				targetY -= scrollSpeed;
			}
				else
			if((keys & 4) != 0)
			{
				targetX -= scrollSpeed;
				targetY += scrollSpeed;
			}
				else
			if((keys & 8) != 0)
			{
				targetX += scrollSpeed;
				targetY += scrollSpeed;
			}
			else
			{
			if(ballScreenX > right)
				targetX += scrollSpeed;
			if(ballScreenY > bottom)
				targetY += scrollSpeed;
			if(ballScreenX < left)
				targetX -= scrollSpeed;
			if(ballScreenY < top)
				targetY -= scrollSpeed;
			}
		}
		else
		{
			if(ballScreenX > right)
				targetX += ballScreenX-right;
			if(ballScreenY > bottom)
				targetY += ballScreenY-bottom;
			if(ballScreenX < left)
				targetX -= left-ballScreenX;
			if(ballScreenY < top)
				targetY -= top-ballScreenY;
		}
		// buildMaps makes the background at least the view size, so the upper bounds are never
		// below 0.
		if(targetX < 0)
			targetX = 0;
		if(targetY < 0)
			targetY = 0;
		if(targetX > values[26] - values[2])
			targetX = values[26] - values[2];
		if(targetY > values[27] - values[3])
			targetY = values[27] - values[3];

		scrollX = targetX;
		scrollY = targetY;
	}

	/**
	 * Advances the game by deltaTime and returns the current state, or 11 as soon as an end pause
	 * is over (skipping the camera that update). States: 0 aiming, 1 charging power, 2 club
	 * returning, 3 strike, 4 rolling, 9 holed, 10 and 12 the two end pauses, 13 settling after
	 * load; paint, drawGolfer and collideSprites read the same numbers.
	 */
	public final int update(int keys, int deltaTime)
	{
		// The tables are null after releaseResources and are rebuilt here.
		if(sineTable == null)
			initTables();
		frameTime += deltaTime;
		int i;
		switch(state)
		{
			// While aiming, the restart point follows the ball and the ball is held there at rest.
			case 0:
				values[12] = values[15];
				values[13] = values[16];
				resetBall();
				if((keys & 0x40) != 0)
				{
					if (turnSpeed < 0)
						turnSpeed = 0;
					if (turnSpeed < 30)
						turnSpeed++;
					// The first press adds nothing (1>>1 is 0); after 30 updates the aim turns 15
					// units of 1024 per update.
					values[7] += (turnSpeed >> 1);
				}
				else
				if((keys & 0x80) != 0)
				{
					if (turnSpeed > 0)
						turnSpeed = 0;
					if (turnSpeed > -30)
						turnSpeed--;
					values[7] += (turnSpeed >> 1);
				}
				else
				if((keys & 0x400) != 0)
				{
					state = 1;
					stateStartTime = frameTime;
				}
				else
					turnSpeed = 0;
				//put the ball straight into the hole when enabled in the settings
				if(DCMiniGolfLasVegas.settings[26] == 1 && (keys & 0x1000) != 0)
				{
					// Places the ball on the first type 1 sprite and counts at least one shot;
					// with no such sprite (i reaches len) the hole ends in state 12, otherwise
					// moveBall runs at once in state 4 so collideSprites can take the ball.
					int len = sprites.length;
					for(i = 0; i < len; i++)
					{
						byte[] sprite = sprites[i];
						if(sprite[0] == 1)
						{
							values[15] = (sprite[1]<<10) + 512;
							values[16] = (sprite[2]<<10) + 512;
							values[18] = 0;
							values[19] = 0;
							values[20] = 10;
							break;
						}
					}
					if(values[23] < 1)
						values[23] = 1;
					state = 4;
					stateStartTime = frameTime;
					if(i == len)
						state = 12;
					else
						moveBall();
				}
				break;
			// The first 150 units after pressing are a grace period: releasing then returns to
			// aiming.
			case 1:
				i = frameTime - stateStartTime;
				if(i < 150)//delay by a certain amount, so if we press too fast, it does not use our initial keypress as power
				{
					if((keys & 0x400) == 0)
						state = 0;
					break;
				}
				// Power is a triangle wave: 3/8 per unit of held time, folded so it rises 0..1023
				// and then falls. Example: held 1000 gives 850*3>>3 = 318; held 3000 gives 1068,
				// folded to 979.
				i = (i-150)*3>>3;
				i &= 0x7ff;
				if(i > 1023)
					i = 2047 - i;
				if((keys & 0x400) == 0)//shoot
				{
					state = 2;
					stateStartTime = frameTime;
					break;
				}
				values[6] = values[8] = i;
				break;
			// The club returns at 2 power units per time unit, so power 600 strikes after 300
			// units.
			case 2:
				i = values[6] - (frameTime - stateStartTime)*2;
				if(i < 0)//shoot
				{
					state = 3;
					stateStartTime = frameTime;
					i = 0;
				}
				values[8] = i;
				break;
			// moveBall sees state 3 and adds the launch impulse exactly once.
			case 3:
				moveBall();
				values[23]++;
				state = 4;
				stateStartTime = frameTime;
				break;
			case 4:
			case 13:
				moveBall();
				if(values[21] == 0)
				{
					stateStartTime = frameTime;
					// Once the ball stops: with the shot limit reached the hole ends, in state 10
					// when shots are within par plus one, else 12; otherwise aiming resumes with
					// any hint applied.
					if(values[23] >= values[9])
					{
						if(values[23] <= values[22]+1)
							state = 10;
						else
							state = 12;
					}
					else
					{
						state = 0;
						applyAimHints();
						break;
					}
				}
				break;
			// 2000 units after the ball drops in: state 10 when shots are within par, else 12.
			case 9:
				if(stateStartTime + 2000 < frameTime)
				{
					stateStartTime = frameTime;
					if(values[23] <= values[22])
						state = 10;
					else
						state = 12;
				}
				break;
			// States 10 and 12 last 2000 units and then report 11.
			case 10:
				if(stateStartTime + 2000 < frameTime)
				{
					state = 11;
					return 11;
				}
				break;
			case 12:
				if(stateStartTime + 2000 < frameTime)
				{
					state = 11;
					return 11;
				}
				break;
			}

		updateCamera(keys);

		return state;
	}

	/**
	 * One physics step. Heights share the ball's fixed point: a tile height byte h is h<<10, and
	 * slope tiles add the position inside the tile times 4, up to 4092. The step reads the surface
	 * under the old position, stops slow motion, applies friction, slope and launch forces, moves
	 * by a quarter of the velocity, blocks steep steps per axis, applies gravity or landing by
	 * tile type, then checks walls and, if none bounced, sprites. values[21] ends nonzero while
	 * anything moves.
	 */
	public final void moveBall()
	{
		short[][] map = tileMap;
		int mapW=values[10], mapH=values[11];
		int oldBallX = values[15];
		int oldBallY = values[16];
		int oldHeight = values[17];
		int oldTileX = oldBallX>>10;
		int oldTileY = oldBallY>>10;
		int tileType = 0;
		int oldHeightTile = 0;
		if (oldTileX >= 0 && oldTileY >= 0 && oldTileX < mapW && oldTileY < mapH)
		{
			short cell = map[oldTileY][oldTileX];
			oldHeightTile = (cell&0xff)<<10;
			tileType = cell>>8&0xff;
			// Slope groups by direction: 2, 16, 25, 33 rise with x; 3, 17, 26, 34 rise with y; 4,
			// 18, 27, 35 fall with y; 5, 19, 28, 36 fall with x.
			switch(tileType)//height of the tile we're on, including its slope
			{
				case 2:
				case 16:
				case 25:
				case 33:
					oldHeightTile += (oldBallX&0x3ff)<<2;
					break;
				case 3:
				case 17:
				case 26:
				case 34:
					oldHeightTile += (oldBallY&0x3ff)<<2;
					break;
				case 4:
				case 18:
				case 27:
				case 35:
					oldHeightTile += 1024-(oldBallY&0x3ff)<<2;
					break;
				case 5:
				case 19:
				case 28:
				case 36:
					oldHeightTile += 1024-(oldBallX&0x3ff)<<2;
					break;
				default:
					break;
			}
		}

		// Positive when the ball is above the surface it started on.
		int heightDifference = oldHeight-oldHeightTile;
		values[21] = isqrt(values[18]*values[18]+values[19]*values[19]);

		// Stops when speed is below 30 and vertical speed below 5.
		if(values[21] < 30 && values[20]*values[20] < 25)
		{
			values[21] = 0;
			values[18] = 0;
			values[19] = 0;
			values[20] = 0;
		}

		// A vertical speed above 375 keeps the step counted as moving even with no horizontal
		// speed.
		if(values[20] > 375 || values[20] < -375)
			values[21] |= 1;
		//apply friction
		int fX, fY;
		fX = fY = 0;
		if(values[21] > 0)
		{
			int friction;
			if(tileType == 21)
				friction = 10;
			else
				friction = 4;
			// Friction is 4 units per step (10 on type 21) against the direction of motion,
			// clamped to the velocity itself so it cannot reverse it. Example: vx 300, vy 400,
			// speed 500 give fX -3 and fY -4, since the arithmetic shift rounds down.
			fX = -((values[18]<<10)/values[21])*friction>>10;
			if((fX > 0 && fX > -values[18]) || (fX < 0 && fX < -values[18]))
				fX = -values[18];
			fY = -((values[19]<<10)/values[21])*friction>>10;
			if((fY > 0 && fY > -values[19]) || (fY < 0 && fY < -values[19]))
				fY = -values[19];
		}
		// Only near the surface (less than 256 above it): types 2 to 5 add a pull of 8 along their
		// slope, and types 16 to 19 force at least 400 speed in one axis direction.
		if(heightDifference < 256)
		switch(tileType)
		{
			case 2:
				fX -= 8;
			break;
			case 3:
				fY -= 8;
			break;
			case 4:
				fY += 8;
			break;
			case 5:
				fX += 8;
			break;
			case 16:
				if(values[18] < 400)
					values[18] = 400;
			break;
			case 17:
				if(values[19] < 400)
					values[19] = 400;
			break;
			case 18:
				if(values[19] > -400)
					values[19] = -400;
			break;
			case 19:
				if(values[18] > -400)
					values[18] = -400;
			break;
			default:
			break;
		}

		// Launch impulse is power times the table value over 512; power 1023 at a table value of
		// 1023 gives 2044.
		if(state == 3)
		{
			//add the launch impulse along the aim angle
			fX += values[6]*sineTable[values[7]&0x3ff]>>9;
			fY += values[6]*sineTable[256-values[7]&0x3ff]>>9;
			values[21] |= 1;
		}
		values[18] += fX;
		values[19] += fY;
		// The position moves by a quarter of the velocity each step.
		values[15] = oldBallX + (values[18]>>2);
		values[16] = oldBallY + (values[19]>>2);
		values[17] = oldHeight + (values[20]>>2);

		int newTileX = values[15]>>10;
		int newTileY = values[16]>>10;
		int staticHeight = 0;
		int newTileType = 0;
		if (newTileX >= 0 && newTileY >= 0 && newTileX < values[10] && newTileY < values[11])
		{
			// The x move is tested against the old row, then y against the new column: a tile more
			// than 5 height units above the ball's height in whole units blocks that axis,
			// reversing that velocity at 3/4 and restoring the coordinate.
			int wallCheck = map[oldTileY][newTileX]&0xff;
			int maxStep = (values[17]>>10) + 5;
			if(wallCheck > maxStep)//x is wall
			{
				values[18] = -values[18]*3>>2;
				values[15] = oldBallX;
				newTileX = oldBallX>>10;
			}
			if((staticHeight = map[newTileY][newTileX]&0xff) > maxStep)//y is wall
			{
				values[19] = -values[19]*3>>2;
				values[16] = oldBallY;
				newTileY = oldBallY>>10;
			}
		}
		// Positions outside the map keep type 0 and height 0, so landing there restarts the ball.
		if (newTileX >= 0 && newTileY >= 0 && newTileX < values[10] && newTileY < values[11])
		{
			short cell = map[newTileY][newTileX];
			staticHeight = (cell&0xff)<<10;
			newTileType = cell>>8&0xff;
			switch(newTileType)
			{
				case 2:
				case 16:
					staticHeight += (values[15]&0x3ff)<<2;
					values[21] |= 1;
					break;
				case 3:
				case 17:
					staticHeight += (values[16]&0x3ff)<<2;
					values[21] |= 1;
					break;
				case 4:
				case 18:
					staticHeight += 1023-(values[16]&0x3ff)<<2;
					values[21] |= 1;
					break;
				case 5:
				case 19:
					staticHeight += 1023-(values[15]&0x3ff)<<2;
					values[21] |= 1;
					break;
				default:
					break;
			}
		}

		//fall if above a certain height
		int fallHeight = values[17]-staticHeight;
		// More than 256 above the ground the ball falls with 500 per step; between 1 and 256 it is
		// pulled down by half the gap; at or below it lands according to the tile type.
		if(fallHeight > 256)
		{
			values[20] -= 500;
			values[21] |= 1;
		}
		else
		if(fallHeight > 0)
			values[20] -= fallHeight>>1;
		else
		switch(newTileType)//check the tile we landed on
		{
			// Types 0 and 20 return the ball to its restart point and end the step.
			case 0:
			case 20:
				resetBall();
				return;
			// Flat types reverse downward speed at half strength and snap the ball to the surface.
			case 1:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 22:
				if(values[20] < 0)
					values[20] = -values[20]>>1;
				values[17] = staticHeight;
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 16:
			case 17:
			case 18:
			case 19:
				// On slopes the ball is lifted by four times its depth below the surface, capped
				// at 12384 when deeper than 3096.
				if(fallHeight > -3096)
					values[20] -= fallHeight<<2;
				else
					values[20] += 12384;
				values[17] = staticHeight;
				break;
			// Types 6 and 21 absorb vertical speed.
			case 6:
			case 21:
				values[20] = 0;
				values[17] = staticHeight;
				break;
			default:
				break;
		}
		boolean bounced = false;
		// Walls are tested only while moving and within 8192 units (8 height units) of the ground
		// before and after the step.
		if(values[21] > 0 && heightDifference < 8192 && fallHeight < 8192)
		{
			bounced = collideWalls(oldBallX, oldBallY);
		}
		if(!bounced)
			collideSprites(oldBallX, oldBallY);
	}

	/**
	 * Returns the ball to the restart point values[12..13] on the ground, at rest, with a small
	 * downward speed and the moving flag set, so the rolling states run another moveBall before
	 * accepting a stop.
	 */
	public final void resetBall()
	{
		values[15] = values[12];
		values[16] = values[13];
		values[17] = heightAt(values[15], values[16]);
		values[18] = 0;
		values[19] = 0;
		values[20] = -100;
		values[21] = 1;
	}

	/**
	 * Ground height in ball units at a map point. Row and column 0 and anything outside the map
	 * give 0, which also keeps the index -1 reads in bounds. Exactly on a tile corner it takes the
	 * highest of the four tiles meeting there, adding 4 to a slope tile rising toward that corner;
	 * elsewhere it is the tile base plus slope. Example: height 2, type 2, x fraction 512 gives
	 * 2048 + 512*4 = 4096.
	 */
	public final static int heightAt(int worldX, int worldY)
	{
		int tileX = worldX>>10;
		int tileY = worldY>>10;
		int base = 0;
		if(tileX > 0 && tileX < values[10] &&
			 tileY > 0 && tileY < values[11])
		{
			if((worldX&0x3ff) == 0 && (worldY&0x3ff) == 0)
			{
				//on a tile corner, take the highest of the four tiles that meet there
				short cell = tileMap[tileY][tileX];
				int type = cell>>8&0xff;
				int height = cell&0xff;
				if(type == 5 || type == 4 || type == 19 || type == 18)
					height += 4;
				cell = tileMap[tileY - 1][tileX];
				type = cell>>8&0xff;
				int upHeight = cell&0xff;
				if(type == 5 || type == 3 || type == 19 || type == 17)
					upHeight += 4;
				cell = tileMap[tileY][tileX - 1];
				type = cell>>8&0xff;
				int leftHeight = cell&0xff;
				if(type == 4 || type == 2 || type == 18 || type == 16)
					leftHeight += 4;
				cell = tileMap[tileY - 1][tileX - 1];
				type = cell>>8&0xff;
				int cornerHeight = cell&0xff;
				if(type == 2 || type == 3 || type == 16 || type == 17)
					cornerHeight += 4;
				if(height < upHeight)
					height = upHeight;
				if(height < leftHeight)
					height = leftHeight;
				if(height < cornerHeight)
					height = cornerHeight;
				base = height<<10;
			}
			else
			{
				short cell = tileMap[tileY][tileX];
				int type = cell>>8&0xff;
				base = (cell&0xff)<<10;
				if(type != 0)
				{
					int h = 0;
					switch(type)
					{
						case 2:
						case 16:
							h = worldX&0x3ff;
						break;
						case 3:
						case 17:
							h = worldY&0x3ff;
						break;
						case 4:
						case 18:
							h = 1023-(worldY&0x3ff);
						break;
						case 5:
						case 19:
							h = 1023-(worldX&0x3ff);
						break;
						default:
						break;
					}

					base += h<<2;
				}
			}
		}
		return base;
	}

	/**
	 * Mixes the key with two multiply steps and an xor fold, takes 8 bits from bit 20 up as the
	 * slot, then probes forward, wrapping at 256, past slots held by other keys. The returned slot
	 * is claimed for key even before an image is stored there.
	 */
	final static int hashSlot(int key)
	{
		int hashBase = key*-1644122275-1644122275;
		hashBase ^= hashBase>>16;
		int slot = hashBase*-1644122275-1644122275 >> 20 & 0xff;

		//linear probing until a free slot or the slot of this key
		while(imageCache[slot] != null && imageKeys[slot] != key)
			slot = slot+1 & 0xff;

		imageKeys[slot] = key;
		return slot;
	}

	public static final Image loadImage(int id, int tint)
	{
		if (id == -1)
			return null;
		if(imageCache == null)
		{
			imageCache = new Object[256];
			imageKeys = new int[256];//used to see if two images hashed to the same cache slot
		}

		// The tint is part of the key, so one image at several tints takes several slots; e.g. low
		// id bits 112 give key 412 at tint 0 and 712 at tint 1.
		int cacheSlot = hashSlot((id&0xffff) + ((tint+1)*300));

		if(imageCache[cacheSlot] == null)
		{
			//the data of the image is not cached: we load it in now
			byte[] data = ResourceLoader.loadBytes(id);
			// Data without the PNG tag after its first byte is raw 8-bit palette indices with
			// width and height as big-endian 16-bit values in the last four bytes; it is wrapped
			// into a PNG with the chosen tint.
			if(data[1] != 'P' || data[2] != 'N' || data[3] != 'G')
			{
				//raw palette indices, with the size in the last four bytes
				int w = (data[data.length - 4]&0xff)<<8 | (data[data.length - 3]&0xff);
				int h = (data[data.length - 2]&0xff)<<8 | (data[data.length - 1]&0xff);

				if(paletteTints == null)
				{
					byte[] palette = ResourceLoader.loadBytes(-2147483443);
					ResourceLoader.unload();
					if(palette != null)
					{
						paletteTints = new int[7+1][palette.length/3];
						int p, brightness, u;
						for(p = 1; p < 8; p++)
						{
							// Tint p uses brightness 250*p/8+100 out of 256, so p 1 gives 131 and
							// p 7 gives 318; red uses brightness minus half its excess over 255,
							// e.g. 318-31 = 287, so it brightens less. Channels are clamped to
							// 0..255.
							brightness = 250*p/8 + 100;
							int r, g, b;
							for(u = 0; u < palette.length; u+=3)
							{
								r = palette[u]&0xff;
								g = palette[u+1]&0xff;
								b = palette[u+2]&0xff;
								b = (b * brightness)>>8;
								g = (g * brightness)>>8;
								r = (r * (brightness - (brightness-255)/2))>>8;
								if(b > 0xff)
									b = 0xff;
								if(g > 0xff)
									g = 0xff;
								if(r > 0xff)
									r = 0xff;
								if(b < 0)
									b = 0;
								if(g < 0)
									g = 0;
								if(r < 0)
									r = 0;
								paletteTints[p][u/3] = r<<24 | g<<16 | b<<8;
							}
						}
						for(u = 0; u < palette.length; u+=3)
						{
							int r = palette[u]&0xff;
							int g = palette[u+1]&0xff;
							int b = palette[u+2]&0xff;
							paletteTints[0][u/3] = r<<24 | g<<16 | b<<8;
						}
					}
				}
				// Tints are clamped to the eight rows, 0 to 7.
				if(tint >= paletteTints.length)
					tint = paletteTints.length-1;
				if(tint < 0)
					tint = 0;
				data = encodePng(paletteTints[tint], data, w, h);
			}
			// createImage decodes the PNG bytes, whether loaded or built.
			imageCache[cacheSlot] = Image.createImage(data, 0, data.length);
		}
		return (Image)imageCache[cacheSlot];
	}

	/** Initialize our sine and square root lookup tables.<br><br>
	 */
	public static final void initTables()
		{
		// 256 samples for sqrt table
		sqrtTable = new short[256];
		int i;
		int m;
		// Each sqrt entry is built bit by bit from 256 down, keeping a bit only while x*x stays at
		// most i<<8; i 4 gives 32.
		for(i=0; i<256; i++)
			{
			int mask = i<<8;
			int x = 0;
			for(m=1<<(8); m!=0; m>>=1)
				{
				x ^= m;
				if(x*x > mask) x ^= m;
				}
			sqrtTable[i] = (short)x;
			}

		// 256 samples per quarter for sin table
		sineTable = new short[1024];
		// A rotation recurrence with step 201/32768 (about 2π/1024) traces one quarter wave in 256
		// steps; x>>5 scales it to about 1023 and symmetric copies fill the other quarters, giving
		// 1023 at index 0, 0 at 256, -1023 at 512 and 0 at 768.
		int x=0;
		int s=1<<15;
		for(i=1; i<=256; i++)
		{
			x += (201*s)>>15;
			s -= (201*x)>>15;
				{
				short v = (short)(x>>5);
				if(v > 1023) v = 1023;
				sineTable[256-i] = v;
				sineTable[767+i] = v;
				sineTable[255+i] = (short)-v;
				if(v > 1023)
					v = 1023;
				sineTable[256-i] = v;
				sineTable[767+i] = v;
				sineTable[255+i] = (short)-v;
				sineTable[768-i] = (short)-v;
				}
			}
		// The four quarter points are set exactly after the loop.
		sineTable[0] = 1023;
		sineTable[256] = 0;
		sineTable[512] = -1023;
		sineTable[768] = 0;
		}

	/** Integer square root from the lookup table, refined with Newton steps for large values. */
	public static final int isqrt(int n)
	{
		// Integer square root for non-negative n. Larger n picks a table seed by magnitude band,
		// scaled by a power of two, then takes one or two Newton steps and a final downward
		// correction. Example: n 1000000 seeds sqrt[244]<<2 = 996, one step gives (997+1004)>>1 =
		// 1000, and 1000*1000 does not exceed n.
		final short[] sqrt = sqrtTable;
		int x;
		if(n >= 0x10000)
		{
			if(n >= 0x1000000)
			{
				if(n >= 0x10000000)
				{
					if(n >= 0x40000000)
						x = sqrt[n>>24]<<8;
					else
						x = sqrt[n>>22]<<7;
				}
				else
				if(n >= 0x4000000)
					x = sqrt[n>>20]<<6;
				else
					x = sqrt[n>>18]<<5;
				x = x + 1 + n / x >> 1;
				x = x + 1 + n / x >> 1;
				if(x * x > n)
					x--;
				return x;
			}
			if(n >= 0x100000)
			{
				if(n >= 0x400000)
					x = sqrt[n>>16]<<4;
				else
					x = sqrt[n>>14]<<3;
			}
			else
			if(n >= 0x40000)
				x = sqrt[n>>12]<<2;
			else
				x = sqrt[n>>10]<<1;
			x = x + 1 + n / x >> 1;
			if(x * x > n)
				x--;
			return x;
		}
		if(n >= 0x100)
		{
			if(n >= 0x1000)
			{
				if(n >= 0x4000)
					x = sqrt[n>>8]+1;
				else
					x = (sqrt[n>>6]>>1)+1;
			}
			else
			if(n >= 0x400)
				x = (sqrt[n>>4]>>2)+1;
			else
				x = (sqrt[n>>2]>>3)+1;
			if(x * x > n)
				x--;
			return x;
		}
		// Below 256, sqrt[n] is 16 times the root rounded down, so shifting by 4 gives the whole
		// root; 200 gives 226>>4 = 14.
		return sqrt[n]>>4;
	}

	/**
	 * Returns the 10-bit angle whose table entry matches the x part of (radX, radY), the inverse
	 * of using sineTable[angle] for x and sineTable[256-angle] for y as moveBall does. radX is
	 * normalised to ±1024, a binary search over 0..511 finds the largest index whose entry is at
	 * least radX (entries fall over that range), and a negative radY mirrors the angle. Example:
	 * radX 0 with radY positive gives 256.
	 */
	private static final int angleOf(int radX, int radY)
	{
		int length = isqrt(radX*radX + radY*radY)|1;
		radX = (radX<<10)/length;
		int angle = 0, i;
		for(i = 256; i != 0; i>>=1)
		{
			angle = angle ^ i;
			if(sineTable[angle] < radX)
				angle = angle ^ i;
		}
		if(radY < 0)
			angle = -angle;
		return angle&0x3ff;
	}

	/**
	 * Rasterises each terrain box into tileMap (height plus slope in the low byte, type in the
	 * high byte), later boxes overwriting earlier ones, then accumulates lightMap from light
	 * objects. The background is sized 19 by 28 cells, but at least the view. Returns false as
	 * soon as updateLoading does.
	 */
	private final boolean buildMaps()
	{
		values[26] = cellWidth*38>>1;
		values[27] = cellHeight*56>>1;
		int mapW = values[10];
		int mapH = values[11];
		tileMap = new short[mapH][mapW];
		if(values[27] < values[3])
			values[27] = values[3];
		if(values[26] < values[2])
			values[26] = values[2];
		int len = terrainObjects.length;
		for(int n = 0; n < len; n++)
		{
			// updateLoading is called on every fourth box.
			if((n&3) == 0 && !DCMiniGolfLasVegas.updateLoading(DCMiniGolfLasVegas.settings[24]+1))
				return false;
			byte[] obj = terrainObjects[n];
			byte left = obj[1];
			byte top = obj[2];
			byte right = obj[3];
			byte bottom = obj[4];
			byte height = obj[5];
			byte type = obj[0];
			// Corners may come in either order; boxes are half open, so right and bottom are
			// excluded.
			if(left > right)
			{
				byte swap = left;
				left = right;
				right = swap;
			}
			if(top > bottom)
			{
				byte swap = top;
				top = bottom;
				bottom = swap;
			}
			for(int y = top; y < bottom; y++)
			{
				for(int x = left; x < right; x++)
				{
					int slope = 0;
					// Row and column 0 are never written and stay type 0, height 0.
					if(x > 0 && x < values[10] && y > 0 && y < values[11])
					{
						byte tile = type;
						int halfType = 0;
						// Diagonal types split their box: one half becomes halfType (1, 12 or 13
						// by group), the diagonal keeps the type, and the other half is left as it
						// was because continue skips the write.
						if(type == 11 || type == 10 || type == 9 || type == 8)
							halfType = 1;
						if(type == 32 || type == 31 || type == 30 || type == 29)
							halfType = 12;
						if(type == 40 || type == 39 || type == 38 || type == 37)
							halfType = 13;
						switch(type)
						{
							case 2:
							case 16:
							case 25:
							case 33:
								// Slope tiles rise 4 units per tile from the low side: an x-rising
								// box 3 wide at height 2 gets 2, 6 and 10.
								slope = x - left << 2;
								break;
							case 3:
							case 17:
							case 26:
							case 34:
								slope = y - top << 2;
								break;
							case 4:
							case 18:
							case 27:
							case 35:
								slope = bottom - y - 1 << 2;
								break;
							case 5:
							case 19:
							case 28:
							case 36:
								slope = right - x - 1 << 2;
								break;
							//diagonal pieces: one side gets halfType, the diagonal keeps the type, the other side is left untouched
							case 8:
							case 29:
							case 37:
							{
								// Types 8, 29 and 37 give halfType below the main diagonal
								// (dx<dy), types 9, 30 and 38 above it; types 10 and 11 and their
								// groups use the anti-diagonal dx+dy = width-1 instead.
								int dx = x - left;
								int dy = y - top;
								if(dx - dy < 0)
								{
									tile = (byte)halfType;
									break;
								}
								if(dx - dy == 0)
									break;
								continue;
							}
							case 9:
							case 30:
							case 38:
							{
								int dx = x - left;
								int dy = y - top;
								if(dx - dy > 0)
								{
									tile = (byte)halfType;
									break;
								}
								if(dx - dy == 0)
									break;
								continue;
							}
							case 10:
							case 31:
							case 39:
							{
								int dx = x - left;
								int dy = y - top;
								int diagonal = right - left - 1;
								if(dx + dy > diagonal)
								{
									tile = (byte)halfType;
									break;
								}
								if(dx + dy == diagonal)
									break;
								continue;
							}
							case 11:
							case 32:
							case 40:
							{
								int dx = x - left;
								int dy = y - top;
								int diagonal = right - left - 1;
								if(dx + dy < diagonal)
								{
									tile = (byte)halfType;
									break;
								}
								if(dx + dy == diagonal)
									break;
								continue;
							}
							default:
								break;
						}
						// The height wraps at 8 bits.
						tileMap[y][x] = (short)(slope + height & 0xff | tile << 8);
					}
				}
			}
		}
		//light up (or darken, for type 35) the tiles around the light sources
		lightMap = new short[mapH][mapW];
		for(int n = 0; n < sprites.length; n++)
		{
			int sign = 1;
			int radius;
			// Types 4 and 5 brighten within radius 5 and 8; type 35 darkens within radius 5.
			switch(sprites[n][0])
			{
				case 4:
					radius = 5;
					break;
				case 5:
					radius = 8;
					break;
				case 35:
					radius = 5;
					sign = -1;
					break;
				default:
					continue;
			}
			if((n&7) == 0 && !DCMiniGolfLasVegas.updateLoading(DCMiniGolfLasVegas.settings[24]+1))
				return false;
			for(int dy = -radius; dy <= radius; dy++)
			{
				for(int dx = -radius; dx <= radius; dx++)
				{
					int x = dx + sprites[n][1];
					int y = dy + sprites[n][2];
					int light;
					// Offset (dx, dy) receives (r-1)^2*2 - dx^2 - dy^2 (the first term negated for
					// darkening) plus 1 on top of its current light, clamped to 0..127; only
					// offsets where that value has the right sign count. Radius 5 at the centre
					// adds 33.
					if(x >= 0 && x < mapW && y >= 0 && y < mapH
							&& (light = (radius - 1)*(radius - 1)*2*sign - dx*dx - dy*dy)*sign >= 0)
					{
						int value = light + (lightMap[y][x] + 1);
						if(value > 127)
							value = 127;
						if(value < 0)
							value = 0;
						lightMap[y][x] = (short)value;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Redraws the tiles within radius of (centerX, centerY) on the current frame with extra light
	 * sqrt(r^2-d^2)*strength/r, capped at 127, so the light fades toward the edge.
	 */
	private static void drawGlow(int centerX, int centerY, int radius, int strength, Graphics g)
	{
		int mapW = values[10];
		int mapH = values[11];
		for(int dx = -radius; dx <= radius; dx++)
		{
			for(int dy = radius; dy >= -radius; dy--)
			{
				int x = dx + centerX;
				int y = dy + centerY;
				int inside;
				if(x >= 0 && x < mapW && y >= 0 && y < mapH && (inside = radius*radius - dx*dx - dy*dy) > 0)
				{
					// Example: radius 2, strength 64 gives isqrt(4)*64/2 = 64 at the centre and
					// isqrt(3)*64/2 = 32 one tile away.
					int light = isqrt(inside)*strength/radius;
					if(light > 127)
						light = 127;
					drawTile(x, y, light, g);
				}
			}
		}
	}

	/**
	 * Draws every tile that can fall in the background-sized window at the current scroll, walking
	 * the isometric grid row by row. Each row steps x or y by one, alternately, so rows
	 * interleave; along a row x and y both rise, which moves one cell right on screen. A margin of
	 * 12 rows and 3 columns lies beyond the window. Returns false if tileMap is null or
	 * updateLoading returns false (checked every 16 rows).
	 */
	public final boolean drawTiles(Graphics g)
	{
		if(tileMap == null)
			return false;
		int width = values[26];
		int height = values[27];
		int cellX = scrollX/cellWidth;
		int cellY = scrollY/cellHeight;
		int columns = width/(halfCellWidth<<1) + 3;
		int rows = height/halfCellHeight + 12;
		int rowX = values[24] - 2 + cellX + cellY;
		int rowY = values[25] - 1 + cellX - cellY;
		for(int row = 0; row < rows; row++)
		{
			int y = rowY;
			int x = rowX;
			if((row&1) == 1)
				rowY--;
			else
				rowX++;
			if((row&0xf) == 0 && !DCMiniGolfLasVegas.updateLoading(DCMiniGolfLasVegas.settings[24]+1))
				return false;
			for(int column = 0; column < columns; column++)
			{
				y++;
				x++;
				drawTile(x, y, 0, g);
			}
		}
		return true;
	}

	private static int tileImageFor(int type, int x, int y)
	{
		// Types past the end of tileImageIds fall back to type 0, whose image comes from the
		// ground set by position.
		if(type >= tileImageIds.length)
			type = 0;
		int id;
		if(type == 0)
			id = groundImageIds[(x&3) + (y<<2) & 0xf];
		else
		if(type > 11)
			id = tileImageIds[type];
		else
			id = tileImageIds[type] + values[37];
		return id;
	}

	/**
	 * Draws tile (x, y) at its isometric spot, raised by height*halfCellHeight/4, with side faces
	 * hanging down to the neighbours: the left face to the tile at y-1, the right face to the tile
	 * at x+1. Tiles with x or y of 1 or less, or of the map size minus 1 or more, draw only as
	 * ground at tint 1. Brightness comes from lightMap plus light as tint (l*8>>7)+1; faces always
	 * use it, while most non-ground types draw untinted tops.
	 */
	private static void drawTile(int x, int y, int light, Graphics g)
	{
		int offsetX = values[24];
		int offsetY = values[25];
		// Example: offsets 0, halfCellWidth 16, halfCellHeight 8: tile (3, 1) lands at x 64, y 16
		// before scrolling.
		int screenX = (x + y - offsetX - offsetY)*halfCellWidth - scrollX;
		int screenY = (x - y - offsetX + offsetY)*halfCellHeight - scrollY;
		int imageId = tileImageFor(0, x, y);
		int tint = 1;
		if(x > 1 && x < values[10] - 1 && y > 1 && y < values[11] - 1)
		{
			short cell = tileMap[y][x];
			int wallTint = tint = ((lightMap[y][x] + light)*8>>7) + 1;
			int type = cell>>8&0xff;
			int raise = (cell&0xff)*halfCellHeight>>2;
			int raiseUp = (tileMap[y - 1][x]&0xff)*halfCellHeight>>2;
			int raiseRight = (tileMap[y][x + 1]&0xff)*halfCellHeight>>2;
			screenY -= raise;
			int relX = x - offsetX;
			int relY = y - offsetY;
			// Face edges lie one half cell left and right of the tile, and their bottoms sit at
			// the neighbour's raised level.
			int leftWallX = (relX + relY - 1)*halfCellWidth - scrollX;
			int leftWallBottom = (relX - relY + 1)*halfCellHeight - raiseUp - scrollY;
			int rightWallX = (relX + 1 + relY)*halfCellWidth - scrollX;
			int rightWallBottom = (relX + 1 - relY)*halfCellHeight - raiseRight - scrollY;
			int tileX = relX + offsetX;
			int tileY = relY + offsetY;
			imageId = tileImageFor(type, tileX, tileY);
			int wallY = screenY + halfCellHeight;
			int wallStep = halfCellHeight + halfCellHeight;
			switch(type)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 9:
				case 16:
				case 17:
				case 18:
				case 19:
				case 21:
				case 22:
					tint = 0;
					break;
				// Diagonal pieces draw their ground first. Type 8 replaces both standard faces
				// with its own left face images; type 10 leaves out the left face and type 11 the
				// right face.
				case 8:
				{
					Image image = loadImage(tileImageFor(0, tileX, tileY), wallTint);
					g.drawImage(image, screenX - halfCellWidth, leftWallBottom + halfCellHeight - image.getHeight(), 20);
					Image wall = loadImage(-2147483501, wallTint);
					// Faces are stacked one cell height apart from the top edge down; when the
					// next step reaches the bottom, a closing piece is drawn aligned to it.
					while(wallY < leftWallBottom)
					{
						g.drawImage(wall, leftWallX, wallY, 20);
						if((wallY += wallStep) >= leftWallBottom)
						{
							wall = loadImage(-2147483498, wallTint);
							g.drawImage(wall, leftWallX, leftWallBottom - wall.getHeight(), 20);
						}
					}
					tint = 0;
					break;
				}
				case 10:
				{
					Image image = loadImage(tileImageFor(0, tileX, tileY), wallTint);
					g.drawImage(image, screenX - halfCellWidth, leftWallBottom + halfCellHeight - image.getHeight(), 20);
					tint = 0;
					break;
				}
				case 11:
				{
					Image image = loadImage(tileImageFor(0, tileX, tileY), wallTint);
					g.drawImage(image, screenX - halfCellWidth, rightWallBottom + halfCellHeight - image.getHeight(), 20);
					tint = 0;
					break;
				}
				default:
					break;
			}
			if(type != 8)
			{
				if(type != 10)
				{
					Image wall = loadImage(-2147483503, wallTint);
					while(wallY < leftWallBottom)
					{
						g.drawImage(wall, leftWallX, wallY, 20);
						if((wallY += wallStep) >= leftWallBottom)
						{
							wall = loadImage(-2147483500, wallTint);
							g.drawImage(wall, leftWallX, leftWallBottom + halfCellHeight - wall.getHeight(), 20);
						}
					}
				}
				if(type != 11)
				{
					int rightWallY = screenY + halfCellHeight;
					Image wall = loadImage(-2147483502, wallTint);
					while(rightWallY < rightWallBottom)
					{
						g.drawImage(wall, rightWallX - halfCellWidth, rightWallY, 20);
						if((rightWallY += wallStep) >= rightWallBottom)
						{
							wall = loadImage(-2147483499, wallTint);
							g.drawImage(wall, rightWallX - halfCellWidth, rightWallBottom + halfCellHeight - wall.getHeight(), 20);
						}
					}
				}
			}
		}
		Image image = loadImage(imageId, tint);
		g.drawImage(image, screenX - halfCellWidth, screenY + halfCellHeight + halfCellHeight - image.getHeight(), 20);
	}

	/**
	 * Draws aim dots along the aim every 1024 units, starting 512 to 1535 units out (the start
	 * shifts with frameTime, so the dots march) and ending before 8000. Drawing stops at the map
	 * edge or at a type 0 tile; dot colours blend from start to end between two colours picked by
	 * theme.
	 */
	final void drawTrajectory(Graphics g)
	{
		int ballX = values[15];
		int ballY = values[16];
		int offsetX = values[24]<<10;
		int offsetY = values[25]<<10;
		int mapW = values[10];
		int angle = values[7]&0x3ff;
		short sin = sineTable[angle];
		short cos = sineTable[256 - angle & 0x3ff];
		int start = (frameTime<<1 & 0x3ff) + 512;
		int startColor;
		int endColor;
		switch(values[37])
		{
			case 0:
				startColor = 7143427;
				endColor = 16595228;
				break;
			case 1:
				startColor = 96512;
				endColor = 3078921;
				break;
			default:
				startColor = 4980857;
				endColor = 16413436;
				break;
		}
		for(int dist = start; dist < 8000; dist += 1024)
		{
			int x = ballX + (dist*sin>>10);
			int y = ballY + (dist*cos>>10);
			int raise = heightAt(x, y)*halfCellHeight>>12;
			int tileX = x>>10;
			int tileY = y>>10;
			if(tileY < 0 || tileX < 0 || tileY >= mapW || tileX >= mapW)
				break;
			if((tileMap[tileY][tileX]>>>8) == 0)
				return;
			int relX = x - offsetX;
			int relY = y - offsetY;
			int screenX = ((relX + relY)*halfCellWidth>>10) - halfCellWidth - scrollX;
			int screenY = ((relX - relY)*halfCellHeight>>10) + halfCellHeight - raise - scrollY;
			g.setColor(blendColor(startColor, endColor, 8000 - start, dist - start));
			g.fillRect(screenX - 2, screenY - 2, 3, 3);
		}
	}

	final void drawBall(Graphics g)
	{
		// In state 9 the ball is neither drawn nor its screen position updated.
		if(state == 9)
			return;
		int ballX = values[15];
		int ballY = values[16];
		int relX = ballX - (values[24]<<10);
		int relY = ballY - (values[25]<<10);
		// Map to screen: the (x+y) and (x-y) offsets in tiles, relative to the map offsets, times
		// the half cell; ball-unit heights scale by halfCellHeight/4096, matching the tile raise
		// in drawTile.
		int screenX = ((relX + relY)*halfCellWidth>>10) - halfCellWidth - scrollX;
		int screenY = ((relX - relY)*halfCellHeight>>10) + halfCellHeight - scrollY;
		int groundHeight = heightAt(ballX, ballY);
		int shadowY = screenY - (groundHeight*halfCellHeight>>12);
		int ballScreenPosY = screenY - (values[17]*halfCellHeight>>12);
		ballScreenX = screenX;
		ballScreenY = ballScreenPosY;
		// A negative height (-1000 marks a ball held by a sprite) hides ball and shadow, though
		// the screen position is still recorded for the camera.
		if(0 <= values[17])
		{
			Image shadow = loadImage(-2147483619, 0);
			int radius = shadow.getWidth()>>1;
			if(0 <= groundHeight + 1)
				g.drawImage(shadow, screenX - (radius>>1) - 1, shadowY - radius, 0);
			g.drawImage(loadImage(-2147483620, 0), screenX - (radius>>1), ballScreenPosY - radius - 1, 0);
		}
	}

	/**
	 * Draws the golfer beside the restart point, offset by up to a tile across the aim, on the
	 * side given by the sign of sin+cos. In states 12 and 10 two frames alternate every 256 units
	 * and nothing else is drawn. Otherwise the standing image depends on facing, and the club is a
	 * line from the hands to a head drawn back along the aim by values[8] and lifted with it.
	 */
	final void drawGolfer(Graphics g)
	{
		int baseX = values[12];
		int baseY = values[13];
		int angle = values[7]&0x3ff;
		short sin = sineTable[angle];
		short cos = sineTable[256 - angle & 0x3ff];
		int raise = heightAt(baseX, baseY)*halfCellHeight>>12;
		int standX;
		int standY;
		if(sin + cos > 0)
		{
			standX = baseX - cos;
			standY = baseY + sin;
		}
		else
		{
			standX = baseX + cos;
			standY = baseY - sin;
		}
		int relX = standX - (values[24]<<10);
		int relY = standY - (values[25]<<10);
		int screenX = ((relX + relY)*halfCellWidth>>10) - halfCellWidth - scrollX;
		int screenY = ((relX - relY)*halfCellHeight>>10) + halfCellHeight - raise - scrollY;
		if(state == 12)
		{
			loadImage(-2147483628 + values[36], 0);
			loadImage(-2147483624 + values[36], 0);
			int frame = frameTime>>8 & 1;
			Image image = loadImage(-2147483628 + values[36] + frame*4, 0);
			int height = image.getHeight();
			g.drawImage(image, screenX - (image.getWidth()>>1), screenY - height, 0);
			return;
		}
		if(state == 10)
		{
			loadImage(-2147483636 + values[36], 0);
			loadImage(-2147483632 + values[36], 0);
			int frame = frameTime>>8 & 1;
			Image image = loadImage(-2147483636 + values[36] + frame*4, 0);
			int height = image.getHeight();
			g.drawImage(image, screenX - (image.getWidth()>>1), screenY - height, 0);
			return;
		}
		int imageId = -2147483639 + values[36];
		// The aim, offset by 127 and folded to a half turn, picks one of three images (below 170,
		// 170 to 339, 340 and up); only variant 0 switches to the two extra images.
		int facing = angle + 127 & 0x3ff;
		if(facing >= 512)
			facing -= 512;
		if(imageId == -2147483639 && facing >= 170)
		{
			if(facing < 340)
				imageId = -2147483638;
			else
				imageId = -2147483637;
		}
		Image image = loadImage(imageId, 0);
		int height = image.getHeight();
		g.drawImage(image, screenX - (image.getWidth()>>1), screenY - height, 0);
		int clubX;
		int clubY;
		if(sin + cos > 0)
		{
			clubX = relX + cos;
			clubY = relY - sin;
		}
		else
		{
			clubX = relX - cos;
			clubY = relY + sin;
		}
		//the club head is pulled back with the swing power
		int headX = clubX - (values[8]*sin>>10);
		int headY = clubY - (values[8]*cos>>10);
		int handX = screenX;
		int handY = screenY - (height>>1);
		int headScreenX = ((headX + headY)*halfCellWidth>>10) - halfCellWidth - scrollX;
		int headGroundY = ((headX - headY)*halfCellHeight>>10) + halfCellHeight - (halfCellWidth>>1) - raise - scrollY;
		// The head lift is 1023 minus the table value at values[8]/8: 0 with no backswing, rising
		// as the club is drawn back.
		int headScreenY = headGroundY - ((1023 - sineTable[values[8]>>3 & 0x3ff])*halfCellHeight>>9);
		g.setColor(2236962);
		g.drawLine(handX, handY, headScreenX, headScreenY);
		g.fillRoundRect(headScreenX - (halfCellWidth>>1), headScreenY - (halfCellHeight>>2), halfCellWidth, halfCellHeight>>1, halfCellWidth>>1, halfCellHeight>>2);
	}

	/**
	 * Draws sprites for one layer: 0 static images (baked into the background), 1 and 2 animated
	 * parts in front of and behind the ball, 3 rising score numbers. A sprite whose (x-y) in map
	 * units exceeds the ball's by more than 512 goes to layer 1, otherwise to layer 2; layers 0
	 * and 3 take every sprite. Returns false only when updateLoading fails in layer 0.
	 */
	final boolean drawSprites(int layer, Graphics g)
	{
		int len = sprites.length;
		int[] wheelColors = {16711680, 2605312, 2050234, 16747008, 2050234, 2605312};
		// Each sprite gets its own pseudo-random seed by stepping seed once per sprite from
		// frameTime.
		int seed = frameTime;
		for(int n = 0; n < len; n++)
		{
			byte[] obj = sprites[n];
			byte tileX = obj[1];
			byte tileY = obj[2];
			seed -= 1644122275;
			//layer 1 holds the objects in front of the ball, layer 2 those behind it
			if(tileX - tileY << 10 > values[15] - values[16] + 512 ? layer != 2 : layer != 1)
			{
				byte type = obj[0];
				byte lift = obj[3];
				int height = lift;
				int tint = 0;
				// A sprite outside the map uses tint 0 and no ground height.
				if(tileX >= 0 && tileX < values[10] && tileY >= 0 && tileY < values[11])
				{
					height += tileMap[tileY][tileX]&0xff;
					tint = (lightMap[tileY][tileX]*8>>7) + 1;
				}
				int raise = height*halfCellHeight>>2;
				int relX = tileX - values[24];
				int relY = tileY - values[25];
				int x = (relX + relY)*halfCellWidth - scrollX;
				int y = (relX - relY)*halfCellHeight - raise - scrollY;
				// Types with no case in this switch have no static image.
				if(layer == 0)
				{
					int imageId;
					switch(type)
					{
						case 1:
						case 2:
						case 3:
						{
							int markerId;
							if(type == 1)
								markerId = -2147483618;
							else
							if(type == 3)
								markerId = -2147483616;
							else
								markerId = -2147483617;
							Image image = loadImage(markerId, 0);
							g.drawImage(image, x - (image.getWidth()>>1), y + halfCellHeight - (image.getHeight()>>1), 20);
							continue;
						}
						case 6:
							imageId = -2147483606;
							break;
						case 7:
							imageId = -2147483605;
							break;
						case 8:
							imageId = -2147483604;
							break;
						case 9:
						{
							int drawX = x - (halfCellWidth*4 - (halfCellWidth>>3));
							int drawY = y + (halfCellHeight*3 - (halfCellHeight>>2));
							Image image = loadImage(-2147483612, 0);
							g.drawImage(image, drawX, drawY - image.getHeight(), 20);
							continue;
						}
						case 11:
							imageId = -2147483603;
							break;
						case 12:
							imageId = -2147483602;
							break;
						case 13:
							imageId = -2147483601;
							break;
						case 14:
						{
							Image image = loadImage(-2147483600, tint);
							g.drawImage(image, x - (halfCellWidth*5>>1), y + cellHeight - image.getHeight(), 20);
							continue;
						}
						case 15:
						{
							int drawX = x - (cellWidth<<1);
							int drawY = y + (cellHeight<<1);
							Image image = loadImage(-2147483569, 0);
							g.drawImage(image, drawX, drawY - image.getHeight(), 20);
							continue;
						}
						case 16:
						{
							int drawY = y + halfCellHeight*4;
							int drawX = x - halfCellWidth*3;
							Image image = loadImage(-2147483567, 0);
							g.drawImage(image, drawX, drawY - image.getHeight(), 20);
							continue;
						}
						case 21:
							imageId = -2147483599;
							break;
						case 23:
							imageId = -2147483598;
							break;
						case 24:
							imageId = -2147483597;
							break;
						case 25:
						{
							Image image = loadImage(-2147483596, tint);
							g.drawImage(image, x - 15*halfCellWidth, y + cellHeight - image.getHeight(), 20);
							continue;
						}
						case 26:
						{
							Image image = loadImage(-2147483595, tint);
							g.drawImage(image, x - (halfCellWidth*5>>1), y + cellHeight - image.getHeight(), 20);
							continue;
						}
						case 27:
							imageId = -2147483594;
							break;
						case 28:
						{
							Image image = loadImage(-2147483574, tint);
							g.drawImage(image, x - cellWidth, y - image.getHeight() + cellHeight, 20);
							continue;
						}
						case 29:
						{
							Image image = loadImage(-2147483579, tint);
							g.drawImage(image, x - cellWidth, y - image.getHeight() + cellHeight, 20);
							continue;
						}
						case 30:
							imageId = -2147483593;
							break;
						case 31:
							imageId = -2147483592;
							break;
						case 32:
							imageId = -2147483591;
							break;
						case 33:
							imageId = -2147483590;
							break;
						case 34:
							imageId = -2147483589;
							break;
						default:
							continue;
					}
					if(!DCMiniGolfLasVegas.updateLoading(DCMiniGolfLasVegas.settings[24]))
						return false;
					if(imageId != -1)
					{
						Image image = loadImage(imageId, tint);
						g.drawImage(image, x - (image.getWidth()>>1), y - image.getHeight() + cellHeight,
								20);
					}
					continue;
				}
				else
				if(layer == 3)
				{
					int elapsed;
					// Score pop-ups last 2500 units from the stage start and rise two cell heights
					// per 1024 units, showing the value scoreFor computes.
					if((type == 20 || type == 9 && obj[5] == 4 || type == 16 && ((obj[5]&0xc0) == 0 || (obj[5]&0xc0) == 64)
							|| type == 15 || type == 1 && state != 4) && (elapsed = frameTime - spriteAnimStart[n]) < 2500)
					{
						//rising score above the object
						int rise = (cellHeight<<1)*elapsed>>10;
						drawNumber(scoreFor(n), x - cellWidth, y - rise, true, g);
					}
				}
				else
				{
					if(type == 28)
					{
						// For 3000 units after any score change types 28 and 29 show frame 2 or 3;
						// otherwise frame 1 one time in eight and frame 0 the rest.
						int random = seed - n*n*-1644122275 >>> 8;
						int frame;
						if(values[31] + 3000 > frameTime)
							frame = 2 + (random&1);
						else
						{
							if((frame = (random>>2)&7) > 1)
								frame = 0;
						}
						Image image = loadImage(-2147483573 + frame, tint);
						g.drawImage(image, x - cellWidth, y - cellHeight*3 - image.getHeight(), 20);
					}
					if(type == 29)
					{
						int random = seed - n*n*-1644122275 >>> 8;
						int frame;
						if(values[31] + 3000 > frameTime)
							frame = 2 + (random&1);
						else
						{
							if((frame = (random>>2)&7) > 1)
								frame = 0;
						}
						Image image = loadImage(-2147483578 + frame, tint);
						g.drawImage(image, x - cellWidth, y - halfCellHeight*7 - image.getHeight(), 20);
					}
					if(type == 16)
					{
						y += halfCellHeight*2;
						x -= halfCellWidth*1;
						// The reels show the result's three base-3 digits; while spinning, reel r
						// alternates two images every 256 units until 1000+800r units, so they
						// stop from left to right.
						int result = obj[5]&0x3f;
						int[] reels = new int[3];
						reels[0] = result%3;
						reels[1] = result/3%3;
						reels[2] = result/9%3;
						int elapsed = frameTime - spriteAnimStart[n];
						for(int reel = 0; reel < 3; reel++)
						{
							int imageId;
							if((obj[5]&0xc0) == 128 && elapsed < 1000 + reel*800)
								imageId = -2147483563 + ((frameTime>>8) + reel & 1);
							else
								imageId = -2147483566 + reels[reel];
							Image image = loadImage(imageId, 0);
							g.drawImage(image, x - image.getWidth() + halfCellWidth*reel,
									y - image.getHeight() + reel*halfCellHeight - (cellHeight*7>>1), 20);
						}
					}
					if(type == 15)
					{
						int baseX = x - (cellWidth<<1);
						int baseY = y + (cellHeight<<1);
						tint = 0;
						int elapsed = frameTime - spriteAnimStart[n];
						int climb = 0;
						// The meter climbs to 7 half cells times power/500 and back over 2048
						// units; above power 460 sparkles appear on the way down.
						if(elapsed < 2048)
						{
							int phase = elapsed;
							if(elapsed > 1023)
								phase = 2047 - phase;
							int power = obj[5]*10;
							int reach = halfCellHeight*7*power/500;
							climb = reach*phase>>10;
							if(elapsed > 1024 && power > 460)
								drawSparkle(baseX + (halfCellWidth*8>>1), baseY - halfCellHeight*22, cellWidth*3, elapsed - 1024, 200, 4, 3, meterRamp, g);
						}
						Image image = loadImage(-2147483568, 0);
						g.drawImage(image, baseX + halfCellWidth*3, baseY - halfCellHeight*8 - climb - image.getHeight(), 20);
						int bob = frameTime>>1 & 0x7ff;
						if(bob > 1023)
							bob = 2047 - bob;
						int bobOffset = bob*cellHeight>>10;
						x = baseX + cellWidth*2;
						y = baseY - cellHeight;
						Image topImage = loadImage(-2147483608, 0);
						g.drawImage(topImage, x, y - bobOffset - topImage.getHeight(), 20);
						Image baseImage = loadImage(-2147483610, 0);
						g.drawImage(baseImage, x, y - baseImage.getHeight(), 20);
					}
					if(type == 17)
					{
						// Each type 17 glow pulses with a period of 1024 units, offset by 75 units
						// per index.
						int pulse = (frameTime + n*75 << 1) & 0x7ff;
						if(pulse > 1023)
							pulse = 2047 - pulse;
						drawGlow(tileX, tileY, 2, (1023 - pulse >> 4) + 16, g);
					}
					if(type == 18)
					{
						int frame = seed>>8 & 3;
						int bob = seed & 0x7ff;
						if(bob > 1023)
							bob = 2047 - bob;
						int bobOffset = bob*halfCellHeight>>10;
						Image shadow = loadImage(-2147483557 + frame, 0);
						g.drawImage(shadow, x - (shadow.getWidth()>>1), y + halfCellHeight + (lift*halfCellHeight>>2), 20);
						Image image = loadImage(-2147483561 + frame, 0);
						g.drawImage(image, x - (image.getWidth()>>1), y - image.getHeight() + halfCellHeight - bobOffset,
								20);
					}
					if(type == 22)
					{
						Image image = loadImage(-2147483553 + obj[5], 0);
						g.drawImage(image, x - (image.getWidth()>>1), y + cellHeight*2 - image.getHeight(), 20);
					}
					int sparkleTime;
					// A collected object sparkles for 512 units, with progress running at double
					// the elapsed time.
					if(type == 20 && (sparkleTime = frameTime - spriteAnimStart[n]) < 1024)
					{
						drawSparkle(x + (cellHeight>>2), y - (cellHeight>>1), cellWidth<<1, sparkleTime<<1, 30, 3, tileX*111 + tileY*1231, coinRamp, g);
					}
					if(type == 9)
					{
						int lever = 0;
						tint = 0;
						int wheelX = x - (halfCellWidth - (halfCellWidth>>3));
						y += halfCellHeight*3 - (halfCellHeight>>2);
						int wheelY = y - (halfCellHeight*53>>2);
						int leverY = y - halfCellHeight;
						int elapsed = frameTime - spriteAnimStart[n];
						int wheelRadius = cellWidth*9>>3;
						// Wheel stages follow sprite[5]: in 1 the sectors open after 500 units, in
						// 3 the wheel spins and slows, in 2 and 4 it rests. Angles in 1024ths of a
						// turn are turned into degrees by *360>>10; each sector starts 168 units,
						// about 59 degrees, after the previous one.
						if(obj[5] == 1)
						{
							if(elapsed > 500)
								lever = elapsed - 500;
							if(lever > 1024)
								lever = 1024;
							int sectors = 8*lever>>10;
							for(int c = 0; c < 6; c++)
							{
								g.setColor(wheelColors[c]);
								g.fillArc(wheelX - wheelRadius, wheelY - wheelRadius, wheelRadius<<1, wheelRadius<<1,
										-(frameTime + c*8*21 - 256)*360>>10, -(sectors*21)*360>>10);
							}
						}
						if(obj[5] == 3)
						{
							if((lever = 1024 - elapsed) < 0)
								lever = 0;
							int spin = frameTime - (elapsed*elapsed>>12);
							for(int c = 0; c < 6; c++)
							{
								g.setColor(wheelColors[c]);
								g.fillArc(wheelX - wheelRadius, wheelY - wheelRadius, wheelRadius<<1, wheelRadius<<1,
										-(spin + c*8*21 - 256)*360>>10, -60);
							}
						}
						if(obj[5] == 2 || obj[5] == 4)
						{
							if(obj[5] == 2)
							{
								if((lever = 1024 - elapsed) < 0)
									lever = 0;
							}
							else
							{
								lever = elapsed;
								if(elapsed > 1023)
									lever = 1023;
							}
							// The resting angle comes from the stage start, as in scoreFor; the
							// winning sector flashes white every 256 units.
							int spin = spriteAnimStart[n] - 1024;
							int winner = (-spin & 0x3ff)*6>>10;
							for(int c = 0; c < 6; c++)
							{
								g.setColor(wheelColors[c]);
								g.fillArc(wheelX - wheelRadius, wheelY - wheelRadius, wheelRadius<<1, wheelRadius<<1,
										-(spin + c*8*21 - 256)*360>>10, -60);
							}
							//flash the winning sector
							if((frameTime & 0x100) != 0)
							{
								g.setColor(16711422);
								g.fillArc(wheelX - wheelRadius, wheelY - wheelRadius, wheelRadius<<1, wheelRadius<<1,
										-(spin + winner*8*21 - 256)*360>>10, -60);
							}
						}
						Image image = loadImage(-2147483611, 0);
						g.drawImage(image, wheelX, wheelY + (halfCellHeight*5>>2) - image.getHeight(), 17);
						x = wheelX + halfCellWidth;
						Image leftTopImage = loadImage(-2147483607, 0);
						int leverOffset = lever*cellHeight>>10;
						g.drawImage(leftTopImage, x - halfCellWidth*3, leverY - leverOffset - leftTopImage.getHeight(), 20);
						Image leftBaseImage = loadImage(-2147483609, 0);
						g.drawImage(leftBaseImage, x - halfCellWidth*3, leverY - leftBaseImage.getHeight(), 20);
						Image topImage = loadImage(-2147483608, 0);
						g.drawImage(topImage, x, leverY - leverOffset - topImage.getHeight(), 20);
						Image baseImage = loadImage(-2147483610, 0);
						g.drawImage(baseImage, x, leverY - baseImage.getHeight(), 20);
					}
					if(type == 34)
					{
						Image image = loadImage(-2147483588 + (seed>>8 & 1), tint);
						g.drawImage(image, x - halfCellWidth, y - image.getHeight() - cellHeight, 20);
					}
					if(type == 25)
					{
						Image image = loadImage(-2147483581 + (seed>>8 & 1), 0);
						g.drawImage(image, x - 14*halfCellWidth, y - halfCellHeight - image.getHeight(), 20);
					}
					if(type == 21)
					{
						Image image = loadImage(-2147483582, 0);
						int rise = image.getHeight()*(frameTime & 0x3ff)>>9;
						drawGlow(tileX, tileY, 3, 80*(1023 - (frameTime & 0x3ff))>>10, g);
						g.setColor(78003);
						g.fillRect(x - cellWidth, y - cellHeight*7, cellWidth*2, cellHeight*7);
						g.drawImage(image, x - (image.getWidth()>>1), y - image.getHeight() - rise + halfCellHeight, 20);
						Image image1 = loadImage(-2147483599, tint);
						g.drawImage(image1, x - (image1.getWidth()>>1), y - image1.getHeight() + cellHeight, 20);
					}
					if(type == 14)
					{
						Image image = loadImage(-2147483586 + (seed>>8 & 1), 0);
						g.drawImage(image, x - (halfCellWidth*1>>1), y - 5*halfCellHeight - image.getHeight(), 20);
					}
					if(type == 26)
					{
						Image image = loadImage(-2147483584 + (seed>>8 & 1), 0);
						g.drawImage(image, x - (halfCellWidth*5>>1), y - 3*halfCellHeight - image.getHeight(), 20);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Points for the sprite at index in its current state. Type 1 scores by shots (values[23]).
	 * The wheel scores the sector at its stop time: spriteAnimStart 70000 gives spin 68976,
	 * -68976&1023 = 656, 656*6>>10 = 3, so 300. Type 15 gives its stored power times 10, at most
	 * 500. Type 16 gives 50 when its three base-3 digits all differ, 500 when all match, else 200;
	 * result 13 is 1, 1, 1, so 500. Types 18 and 20 give 50, others 0.
	 */
	public static final int scoreFor(int index)
	{
		int score = 0;
		switch(sprites[index][0])
		{
			case 1:
				score = SCORE_TABLE[values[23] - 1];
				break;
			case 9:
			{
				//the sector of the wheel where it stopped
				int spin = spriteAnimStart[index] - 1024;
				int sector = (-spin & 0x3ff)*6>>10;
				switch(sector)
				{
					case 0:
						score = 500;
						break;
					case 1:
						score = 50;
						break;
					case 2:
						score = 100;
						break;
					case 3:
						score = 300;
						break;
					case 4:
						score = 100;
						break;
					case 5:
						score = 50;
						break;
					default:
						break;
				}
				break;
			}
			case 15:
				if((score = sprites[index][5]*10) > 500)
					score = 500;
				break;
			case 16:
			{
				int result = sprites[index][5]&0x3f;
				int first = result%3;
				int second = result/3%3;
				int third = result/9%3;
				if(first != second && second != third && third != first)
				{
					score = 50;
					break;
				}
				if(first == second && second == third)
				{
					score = 500;
					break;
				}
				score = 200;
				break;
			}
			case 18:
			case 20:
				score = 50;
				break;
			default:
				break;
		}
		return score;
	}

	/**
	 * Draws animated overlays for terrain boxes each frame: type 20 boxes as tiles whose tint runs
	 * in a wave, types 16 to 19 as moving yellow and white stripes every two tiles, each later
	 * stripe 8 height units higher (types 16, 17) or lower from a raised start (18, 19). The
	 * scroll is negated while drawing so positions add it, and restored at the end.
	 */
	final void drawDecor(Graphics g)
	{
		int len = terrainObjects.length;
		scrollX = -scrollX;
		scrollY = -scrollY;
		for(int n = 0; n < len; n++)
		{
			byte[] obj = terrainObjects[n];
			byte type = obj[0];
			if(type == 20)
			{
				int left = obj[1] - values[24];
				int top = obj[2] - values[25];
				int right = obj[3] - values[24];
				int bottom = obj[4] - values[25];
				byte height = obj[5];
				for(int y = top; y < bottom; y++)
				{
					for(int x = left; x < right; x++)
					{
						int worldX = x<<10;
						int worldY = y<<10;
						int raise = (height<<10)*halfCellHeight>>2>>10;
						int isoX = (worldX + worldY)*halfCellWidth>>10;
						int isoY = (worldX - worldY)*halfCellHeight>>10;
						int screenX = isoX + scrollX;
						int screenY = isoY + scrollY;
						//animated tint wave
						int wave = (frameTime>>7) + x + y & 0xf;
						// The wave cycles through 16 steps, one per 128 units of frameTime, and
						// folds to 1..9; tints above 7 are clamped by loadImage.
						if(wave > 7)
							wave = 16 - wave;
						wave++;
						Image image = loadImage(-2147483613, wave);
						g.drawImage(image, screenX - halfCellWidth, screenY + halfCellHeight + halfCellHeight - image.getHeight() - raise, 0);
					}
				}
			}
			else
			if(type == 16 || type == 18 || type == 17 || type == 19)
			{
				int left = obj[1] - values[24];
				int top = obj[2] - values[25];
				int right = obj[3] - values[24];
				int bottom = obj[4] - values[25];
				byte height = obj[5];
				// shift moves the stripes by up to 2047 units, the two-tile spacing between
				// stripes, and then wraps; lift raises them in step with it.
				int shift = frameTime*3 & 0x7ff;
				int lift = shift<<2;
				switch(type)
				{
					case 16:
					{
						int step = 0;
						int from = top<<10;
						int to = bottom<<10;
						for(int x = left; x < right; x += 2)
						{
							int worldX = (x<<10) + shift;
							int worldZ = (step + height<<10) + lift;
							step += 8;
							int raise = worldZ*halfCellHeight>>2>>10;
							int isoX1 = (worldX + from)*halfCellWidth>>10;
							int isoX2 = (worldX + to)*halfCellWidth>>10;
							int isoY1 = (worldX - from)*halfCellHeight>>10;
							int isoY2 = (worldX - to)*halfCellHeight>>10;
							int y1 = isoY1 + halfCellHeight;
							int y2 = isoY2 + halfCellHeight;
							int screenX1 = isoX1 + scrollX;
							int screenY1 = y1 + scrollY;
							int screenX2 = isoX2 + scrollX;
							int screenY2 = y2 + scrollY;
							g.setColor(16777215);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise - 2, screenX2 - halfCellWidth, screenY2 - raise - 2);
							g.setColor(16777096);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise - 1, screenX2 - halfCellWidth, screenY2 - raise - 1);
							g.setColor(16776960);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise, screenX2 - halfCellWidth, screenY2 - raise);
						}
						break;
					}
					case 17:
					{
						int step = 0;
						int from = left<<10;
						int to = right<<10;
						for(int y = top; y < bottom; y += 2)
						{
							int worldY = (y<<10) + shift;
							int worldZ = (step + height<<10) + lift;
							step += 8;
							int raise = worldZ*halfCellHeight>>2>>10;
							int isoX1 = (from + worldY)*halfCellWidth>>10;
							int isoX2 = (to + worldY)*halfCellWidth>>10;
							int isoY1 = (from - worldY)*halfCellHeight>>10;
							int isoY2 = (to - worldY)*halfCellHeight>>10;
							int y1 = isoY1 + halfCellHeight;
							int y2 = isoY2 + halfCellHeight;
							int screenX1 = isoX1 + scrollX;
							int screenY1 = y1 + scrollY;
							int screenX2 = isoX2 + scrollX;
							int screenY2 = y2 + scrollY;
							g.setColor(16777215);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise - 2, screenX2 - halfCellWidth, screenY2 - raise - 2);
							g.setColor(16777096);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise - 1, screenX2 - halfCellWidth, screenY2 - raise - 1);
							g.setColor(16776960);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise, screenX2 - halfCellWidth, screenY2 - raise);
						}
						break;
					}
					case 18:
					{
						int step = 0;
						int from = left<<10;
						int to = right<<10;
						int startHeight = height + (bottom - top - 2 << 2);
						for(int y = top + 2; y < bottom + 2; y += 2)
						{
							int worldY = (y<<10) - shift;
							int worldZ = (step + startHeight<<10) + lift;
							step -= 8;
							int raise = worldZ*halfCellHeight>>2>>10;
							int isoX1 = (from + worldY)*halfCellWidth>>10;
							int isoX2 = (to + worldY)*halfCellWidth>>10;
							int isoY1 = (from - worldY)*halfCellHeight>>10;
							int isoY2 = (to - worldY)*halfCellHeight>>10;
							int y1 = isoY1 + halfCellHeight;
							int y2 = isoY2 + halfCellHeight;
							int screenX1 = isoX1 + scrollX;
							int screenY1 = y1 + scrollY;
							int screenX2 = isoX2 + scrollX;
							int screenY2 = y2 + scrollY;
							g.setColor(16777215);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise - 2, screenX2 - halfCellWidth, screenY2 - raise - 2);
							g.setColor(16777096);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise - 1, screenX2 - halfCellWidth, screenY2 - raise - 1);
							g.setColor(16776960);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise, screenX2 - halfCellWidth, screenY2 - raise);
						}
						break;
					}
					case 19:
					{
						int step = 0;
						int from = top<<10;
						int to = bottom<<10;
						int startHeight = height + (right - left - 2 << 2);
						for(int x = left + 2; x < right + 2; x += 2)
						{
							int worldX = (x<<10) - shift;
							int worldZ = (step + startHeight<<10) + lift;
							step -= 8;
							int raise = worldZ*halfCellHeight>>2>>10;
							int isoX1 = (worldX + from)*halfCellWidth>>10;
							int isoX2 = (worldX + to)*halfCellWidth>>10;
							int isoY1 = (worldX - from)*halfCellHeight>>10;
							int isoY2 = (worldX - to)*halfCellHeight>>10;
							int y1 = isoY1 + halfCellHeight;
							int y2 = isoY2 + halfCellHeight;
							int screenX1 = isoX1 + scrollX;
							int screenY1 = y1 + scrollY;
							int screenX2 = isoX2 + scrollX;
							int screenY2 = y2 + scrollY;
							g.setColor(16777215);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise - 2, screenX2 - halfCellWidth, screenY2 - raise - 2);
							g.setColor(16777096);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise - 1, screenX2 - halfCellWidth, screenY2 - raise - 1);
							g.setColor(16776960);
							g.drawLine(screenX1 - halfCellWidth, screenY1 - raise, screenX2 - halfCellWidth, screenY2 - raise);
						}
						break;
					}
					default:
						break;
				}
			}
		}
		scrollX = -scrollX;
		scrollY = -scrollY;
	}

	/**
	 * Draws each wall as a stack of halfCellHeight lines, two pixels wide, from the projected
	 * ground height at each end upward, shaded from darker to lighter yellow. A null list draws
	 * nothing; returns false when updateLoading does.
	 */
	final boolean drawWalls(byte[][] wallList, Graphics g)
	{
		if(wallList == null)
			return true;
		//each wall is drawn as a stack of lines, one per pixel of height
		for(int layer = 0; layer < halfCellHeight; layer++)
		{
			g.setColor(blendColor(14786560, 16776960, halfCellHeight - 1, layer));
			int len = wallList.length;
			for(int n = 0; n < len; n++)
			{
				if(!DCMiniGolfLasVegas.updateLoading(DCMiniGolfLasVegas.settings[24]) && (n&7) == 0)
					return false;
				byte[] wall = wallList[n];
				int x1 = wall[1]<<10;
				int y1 = wall[2]<<10;
				int x2 = wall[3]<<10;
				int y2 = wall[4]<<10;
				int raise1 = heightAt(x1, y1)*halfCellHeight>>12;
				int relX1 = x1 - (values[24]<<10);
				int relY1 = y1 - (values[25]<<10);
				int screenX1 = (relX1 + relY1 - 1024>>10)*halfCellWidth - scrollX;
				int screenY1 = (relX1 - relY1 + 1024>>10)*halfCellHeight - raise1 - scrollY;
				int raise2 = heightAt(x2, y2)*halfCellHeight>>12;
				int relX2 = x2 - (values[24]<<10);
				int relY2 = y2 - (values[25]<<10);
				int screenX2 = (relX2 + relY2 - 1024>>10)*halfCellWidth - scrollX;
				int screenY2 = (relX2 - relY2 + 1024>>10)*halfCellHeight - raise2 - scrollY;
				// Ends that project to the same point are separated by one pixel diagonally.
				if(screenX2 == screenX1 && screenY2 == screenY1)
				{
					screenX2++;
					screenY2++;
				}
				g.drawLine(screenX1, screenY1 - layer, screenX2, screenY2 - layer);
				g.drawLine(screenX1 + 1, screenY1 - layer, screenX2 + 1, screenY2 - layer);
			}
		}
		return true;
	}

	/** Builds a palette PNG from raw 8 bit pixel indices, using one stored deflate block. */
	public static final byte[] encodePng(int[] palette, byte[] pixels, int width, int height)
	{
		// The size matches the chunks written below exactly (93 bytes plus 3 per palette entry
		// plus the row data); bytes skipped with pos += n stay 0 and supply the high bytes of
		// lengths and sizes.
		byte[] png = new byte[41 + 3*palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 7 + width*height + height + 4 + 4 + 12];
		int pos = 0;
		//signature
		png[pos++] = -119;
		png[pos++] = 80;
		png[pos++] = 78;
		png[pos++] = 71;
		png[pos++] = 13;
		png[pos++] = 10;
		png[pos++] = 26;
		png[pos++] = 10;
		//IHDR
		pos += 3;
		// IHDR has length 13, width and height as 32-bit big-endian (only the low 16 bits
		// written), bit depth 8 and colour type 3 (palette); compression, filter and interlace
		// stay 0.
		png[pos++] = 13;
		png[pos++] = 73;
		png[pos++] = 72;
		png[pos++] = 68;
		png[pos++] = 82;
		pos += 2;
		png[pos++] = (byte)(width>>8);
		png[pos++] = (byte)width;
		pos += 2;
		png[pos++] = (byte)(height>>8);
		png[pos++] = (byte)height;
		png[pos++] = 8;
		png[pos++] = 3;
		pos += 3;
		// The CRC covers the chunk type and data, 17 bytes from offset 12.
		int crc = crc32(png, 12, 17);
		png[pos++] = (byte)(crc>>24);
		png[pos++] = (byte)(crc>>16);
		png[pos++] = (byte)(crc>>8);
		png[pos++] = (byte)crc;
		//PLTE
		int paletteLength = palette.length*3;
		pos += 2;
		png[pos++] = (byte)(paletteLength>>8);
		png[pos++] = (byte)paletteLength;
		png[pos++] = 80;
		png[pos++] = 76;
		png[pos++] = 84;
		png[pos++] = 69;
		for(int i = 0; i < palette.length; i++)
		{
			png[pos++] = (byte)(palette[i]>>24);
			png[pos++] = (byte)(palette[i]>>16);
			png[pos++] = (byte)(palette[i]>>8);
		}
		// The CRC runs from the PLTE type through its entries.
		crc = crc32(png, pos - paletteLength - 4, paletteLength + 4);
		png[pos++] = (byte)(crc>>>24);
		png[pos++] = (byte)(crc>>>16);
		png[pos++] = (byte)(crc>>>8);
		png[pos++] = (byte)crc;
		//tRNS: palette entry 0 is transparent
		pos += 3;
		// tRNS with a single entry.
		png[pos++] = 1;
		png[pos++] = 116;
		png[pos++] = 82;
		png[pos++] = 78;
		png[pos++] = 83;
		png[pos++] = 0;
		crc = crc32(png, pos - 5, 5);
		png[pos++] = (byte)(crc>>>24);
		png[pos++] = (byte)(crc>>>16);
		png[pos++] = (byte)(crc>>>8);
		png[pos++] = (byte)crc;
		//IDAT
		int dataLength = width*height + height;
		// IDAT data: a 2-byte zlib header, a 5-byte stored-block header, the filtered rows and a
		// 4-byte Adler-32.
		int chunkLength = dataLength + 7 + 4;
		pos++;
		png[pos++] = (byte)(chunkLength>>16);
		png[pos++] = (byte)(chunkLength>>8);
		png[pos++] = (byte)chunkLength;
		png[pos++] = 73;
		png[pos++] = 68;
		png[pos++] = 65;
		png[pos++] = 84;
		// zlib header 0x78 0x01 (deflate, 32K window; 0x7801 is a multiple of 31, as the header
		// check requires), then one final stored block with LEN and its complement NLEN
		// little-endian. A stored block holds at most 65535 bytes, so width*height+height must
		// stay within that.
		png[pos++] = 120;
		png[pos++] = 1;
		png[pos++] = 1;
		png[pos++] = (byte)dataLength;
		png[pos++] = (byte)(dataLength>>8);
		int inverseLength = dataLength ^ 0xffff;
		png[pos++] = (byte)inverseLength;
		png[pos++] = (byte)(inverseLength>>8);
		int src = 0;
		for(int y = 0; y < height; y++)
		{
			// Each row starts with filter byte 0, then its palette indices copied as they are.
			png[pos++] = 0;
			for(int x = 0; x < width; x++)
			{
				png[pos++] = pixels[src++];
			}
		}
		// Adler-32 over the uncompressed rows, big-endian, as zlib expects.
		int adler = adler32(png, pos - dataLength, dataLength);
		png[pos++] = (byte)(adler>>>24);
		png[pos++] = (byte)(adler>>>16);
		png[pos++] = (byte)(adler>>>8);
		png[pos++] = (byte)adler;
		// The CRC covers the IDAT type and its data.
		crc = crc32(png, pos - chunkLength - 4, chunkLength + 4);
		png[pos++] = (byte)(crc>>>24);
		png[pos++] = (byte)(crc>>>16);
		png[pos++] = (byte)(crc>>>8);
		png[pos++] = (byte)crc;
		//IEND
		pos += 4;
		// IEND has no data; its CRC is the fixed value for the type alone.
		png[pos++] = 73;
		png[pos++] = 69;
		png[pos++] = 78;
		png[pos++] = 68;
		png[pos++] = -82;
		png[pos++] = 66;
		png[pos++] = 96;
		png[pos] = -126;
		return png;
	}

	/**
	 * Adler-32: a sums the bytes from 1, b sums the running a, both modulo 65521, and the result
	 * is b<<16 + a; empty input gives 1.
	 */
	static final int adler32(byte[] data, int offset, int length)
	{
		int a = 1;
		int b = 0;
		int end = length + offset;
		for(int i = offset; i < end; i++)
		{
			a = (a + (data[i] & 0xff)) % 65521;
			b = (b + a) % 65521;
		}
		return (b << 16) + a;
	}

	/**
	 * Reflected CRC-32 with polynomial 0xEDB88320, initial value all ones and final inversion, as
	 * PNG chunks use.
	 */
	static final int crc32(byte[] data, int offset, int length)
	{
		if(crcTable == null)
		{
			crcTable = new int[256];
			for(int n = 0; n < 256; n++)
			{
				int c = n;
				for(int k = 0; k < 8; k++)
				{
					if((c & 1) != 0)
						c = 0xedb88320 ^ c >>> 1;
					else
						c >>>= 1;
					crcTable[n] = c;
				}
			}
		}
		int crc = -1;
		int end = length + offset;
		for(int i = offset; i < end; i++)
		{
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
		}
		return ~crc;
	}

	/**
	 * Loads the animated images for each sprite type into the cache ahead of painting, using the
	 * tint drawSprites derives from lightMap so the cache keys match. loadLevel calls it after
	 * buildBackground, which empties the cache.
	 */
	final void loadSprites()
	{
		int len = sprites.length;
		for(int n = 0; n < len; n++)
		{
			byte[] obj = sprites[n];
			byte tileX = obj[1];
			byte tileY = obj[2];
			byte type = obj[0];
			int tint = 0;
			if(tileX >= 0 && tileX < values[10] && tileY >= 0 && tileY < values[11])
			{
				tint = (lightMap[tileY][tileX]*8>>7) + 1;
			}
			switch(type)
			{
				case 9:
					loadImage(-2147483611, 0);
					loadImage(-2147483607, 0);
					loadImage(-2147483609, 0);
					loadImage(-2147483608, 0);
					loadImage(-2147483610, 0);
					break;
				case 14:
					loadImage(-2147483586, 0);
					loadImage(-2147483585, 0);
					break;
				case 15:
					loadImage(-2147483568, 0);
					loadImage(-2147483608, 0);
					loadImage(-2147483610, 0);
					break;
				case 16:
					loadImage(-2147483566, 0);
					loadImage(-2147483565, 0);
					loadImage(-2147483564, 0);
					loadImage(-2147483562, 0);
					loadImage(-2147483563, 0);
					break;
				case 18:
					loadImage(-2147483561, 0);
					loadImage(-2147483560, 0);
					loadImage(-2147483559, 0);
					loadImage(-2147483558, 0);
					loadImage(-2147483557, 0);
					loadImage(-2147483556, 0);
					loadImage(-2147483555, 0);
					loadImage(-2147483554, 0);
					break;
				case 21:
					loadImage(-2147483582, 0);
					loadImage(-2147483599, tint);
					break;
				case 22:
					loadImage(-2147483553, 0);
					loadImage(-2147483552, 0);
					break;
				case 25:
					loadImage(-2147483581, 0);
					loadImage(-2147483580, 0);
					break;
				case 26:
					loadImage(-2147483584, 0);
					loadImage(-2147483583, 0);
					break;
				case 28:
					loadImage(-2147483573, tint);
					loadImage(-2147483572, tint);
					loadImage(-2147483571, tint);
					loadImage(-2147483570, tint);
					break;
				case 29:
					loadImage(-2147483578, tint);
					loadImage(-2147483577, tint);
					loadImage(-2147483576, tint);
					loadImage(-2147483575, tint);
					break;
				case 34:
					loadImage(-2147483588, tint);
					loadImage(-2147483587, tint);
					break;
				default:
					break;
			}
		}
	}
}
