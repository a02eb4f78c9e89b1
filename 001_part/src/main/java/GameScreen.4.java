import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * LCDUI GameCanvas implementation of the game.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
	public static int[] imagePixels;
	public static int imageWidth;
	public static int imageHeight;

	public static final byte[] CHUNK_IDAT = "IDAT".getBytes();

	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] resourceData = new byte[15967];
	public static int resourceOffset;
	public static int resourceLength;
	public static int resourceIndex;

	public static Image[] tiles = new Image[65];
	public static boolean[] tileLoaded;

	// proportional bold small font
	public static Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	// proportional plain medium font
	public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	// proportional bold large font
	public static Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

	// system plain small font
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int textStyle;

	public static Graphics screenGraphics = null;

	public static int originX = 0;
	public static int canvasWidth = 176;
	public static int canvasHeight = 220;

	/** Current game time in milliseconds. */
	public static int gameTime;
	public static int frameCount;

	public static boolean textChanged;
	public static boolean needsRepaint;
	public static int[] keyStates = new int[4];
	public static byte[] settings;
	public static short[] stringOffsets;
	public static boolean paused;
	public static boolean resourcesLoaded;
	public static String[] texts;
	public static int[] textColors;
	public static boolean[] keyHeld;
	public static boolean[] keyPressed;

	/** Graphics used by all drawing operations. */
	public static Graphics graphics;

	// streams used for record store writing
	public static ByteArrayOutputStream recordBytesOut;
	public static DataOutputStream saveWriter;

	// streams used for record store reading
	public static ByteArrayInputStream inputStream;
	public static DataInputStream loadReader;

	public static boolean gameStarted;
	public static boolean gameVisible;
	public static boolean exitRequested;

	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int menuSelection;
	public static int menuCount;

	/** Index of the record store slot currently held in recordValues / recordNames. */
	public static int recordSlot;
	public static int[] recordValues;
	public static String[] recordNames;

	// wrapped text state
	public static int linesPerPage;
	public static int lineCount;
	public static int pageCount;
	public static int maxScroll;
	public static int[] lineAnchors;
	public static String[] lineTexts;
	public static String[] lineValues;
	public static byte[] lineParagraphs;
	public static int highlightParagraph;
	public static int highlightColor;
	public static boolean textReady;

	// text box state
	public static int textBoxX;
	public static int textBoxY;
	public static int textBoxWidth;
	public static int textBoxHeight;
	public static int textX;
	public static int textY;
	public static int maxLineWidth;
	public static int textFont;
	public static int scrollLine;
	public static int wrapWidth;
	public static int lastTextFont;
	public static int lastWrapWidth;
	public static int lastWrapHeight;
	public static String lastText;

	// text input state
	public static String inputText;
	public static int inputMaxLength;
	public static int lastInputKey;
	public static int lastInputTime;
	public static int inputCharIndex;
	public static byte[] keyCharOffsets;
	public static byte[] keyChars;

	// loading screen state
	public static int loadingStart;
	public static int lastAnimateTime;
	public static int loadingProgress;
	public static boolean redrawBackground;

	public static Random random;

	/** Sine table in 1/16384 units, one entry per degree. */
	public static short[] sineTable;

	// selector arrows
	public static int arrowSize;
	public static int arrowY;
	public static int arrowSpan;
	public static int leftArrowX;
	public static int rightArrowX;

	public static boolean softKeyPressed;
	public static int softKeyTime;
	public static int selectedValue;

	private static boolean loadRecords(int slot)
	{
		if (recordValues == null)
		{
			recordValues = new int[50];
			recordNames = new String[20];
		}
		recordSlot = slot;
		byte[] data;
		if ((data = readRecord(new StringBuffer("420").append(recordSlot).toString())) != null)
		{
			try
			{
				inputStream = new ByteArrayInputStream(data);
				loadReader = new DataInputStream(inputStream);
				for (int i = 0; i < recordValues.length; i++)
				{
					recordValues[i] = loadReader.readInt();
				}
				for (int i = 0; i < recordNames.length; i++)
				{
					recordNames[i] = loadReader.readUTF();
				}
				inputStream = null;
				loadReader = null;
				return true;
			}
			catch (Exception e)
			{
			}
			return true;
		}
		resetRecords(slot);
		return false;
	}

	private static boolean saveRecords()
	{
		if (recordSlot < 0)
		{
			return false;
		}
		boolean saved = false;
		try
		{
			recordBytesOut = new ByteArrayOutputStream();
			saveWriter = new DataOutputStream(recordBytesOut);
			for (int i = 0; i < recordValues.length; i++)
			{
				saveWriter.writeInt(recordValues[i]);
			}
			for (int i = 0; i < recordNames.length; i++)
			{
				saveWriter.writeUTF(recordNames[i]);
			}
			byte[] data = recordBytesOut.toByteArray();
			recordBytesOut = null;
			saveWriter = null;
			return writeRecord(new StringBuffer("420").append(recordSlot).toString(), data);
		}
		catch (Exception e)
		{
		}
		return saved;
	}

	private static void resetAllRecords()
	{
		int previousSlot = recordSlot;
		for (int slot = 0; slot < 1; slot++)
		{
			resetRecords(slot);
		}
		recordSlot = previousSlot;
	}

	/**
	 * Fills the slot with default entries and saves it.
	 * Values: 0-9 scores, 10-19 ranks, 20-29 levels, 30-39 timestamps, 40-49 flags.
	 * Names: 0-9 player names, 10-19 extra texts.
	 */
	private static void resetRecords(int slot)
	{
		if (recordValues == null)
		{
			recordValues = new int[50];
			recordNames = new String[20];
		}
		recordSlot = slot;
		for (int i = 0; i < 10; i++)
		{
			recordValues[i + 10] = i + 1;
			recordValues[i] = defaultScore();
			recordValues[i + 20] = defaultLevel();
			recordNames[i] = defaultName();
			recordValues[i + 40] = 0;
			recordValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
			recordNames[i + 10] = "";
		}
		saveRecords();
	}

	private static void freeRecords()
	{
		if (recordValues != null)
		{
			for (int i = 0; i < 20; i++)
			{
				recordNames[i] = null;
			}
			recordValues = null;
			recordNames = null;
			return;
		}
	}

	private static String getRecordsText(int slot)
	{
		if (recordSlot != slot)
		{
			loadRecords(slot);
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++)
		{
			buffer.append('\u0014');
			buffer.append(recordValues[i + 10]);
			buffer.append(' ');
			buffer.append(recordNames[i]);
			buffer.append('\u0015');
			buffer.append(recordValues[i]);
		}
		return buffer.toString();
	}

	/**
	 * Splits the text into lines fitting the given width.
	 * '\n' starts a new paragraph, '\u0014' and '\u0016' change the anchor of the following lines,
	 * '\u0015' separates a label from a right aligned value.
	 */
	private static void wrapText(int font, String text, int width, int height, boolean remember)
	{
		if (remember)
		{
			lastTextFont = font;
			lastText = text;
			lastWrapWidth = width;
			lastWrapHeight = height;
		}
		int pos = 0;
		int lineStart = -1;
		int lastSpace = -1;
		int anchor = 17;
		for (int i = 0; i < 140; i++)
		{
			lineTexts[i] = null;
			lineValues[i] = null;
		}
		System.gc();
		wrapWidth = width;
		linesPerPage = height / getFontHeight(font);
		if (linesPerPage < 1)
		{
			linesPerPage = 1;
		}
		lineCount = 0;
		String label = null;
		int valueStart = -1;
		int hasText = 0;
		highlightParagraph = -1;
		int paragraph = 0;
		lineParagraphs = new byte[140];
		int lastFlush = (int) System.currentTimeMillis();
		textReady = false;
		for (; pos < text.length(); pos++)
		{
			// keep the screen alive while long texts are wrapped
			if ((!gameStarted || !gameVisible && gameStarted) && (int) (System.currentTimeMillis() - lastFlush) > 250)
			{
				flushScreen();
				lastFlush = (int) System.currentTimeMillis();
			}
			int breakLine = 1;
			int stepBack = 0;
			int lineEnd = pos;
			int nextAnchor = -1;
			char ch;
			if ((ch = text.charAt(pos)) == '\n')
			{
				paragraph++;
			}
			else if (ch == '\u0014')
			{
				nextAnchor = 20;
			}
			else if (ch == '\u0016')
			{
				nextAnchor = 17;
			}
			else if (ch == '\u0015')
			{
				if (anchor == 20 && valueStart < 0)
				{
					label = text.substring(lineStart + 1, pos);
					valueStart = pos;
					breakLine = 0;
					ch = ' ';
				}
				else
				{
					nextAnchor = 24;
				}
			}
			else
			{
				hasText = 1;
				breakLine = 0;
			}
			if (hasText == 0 && nextAnchor != -1)
			{
				anchor = nextAnchor;
				breakLine = 0;
				nextAnchor = -1;
				lineStart++;
			}
			else if (breakLine == 0 && getTextWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth)
			{
				breakLine = 1;
				if (valueStart >= 0)
				{
					lineEnd = valueStart;
					valueStart = -1;
					nextAnchor = 24;
				}
				else if (lastSpace != -1)
				{
					lineEnd = lastSpace;
				}
				else
				{
					lineEnd = pos - 1;
					stepBack = 1;
				}
			}
			if (ch == ' ')
			{
				lastSpace = pos;
			}
			if (breakLine == 0 && pos == text.length() - 1)
			{
				breakLine = 1;
				lineEnd = text.length();
			}
			if (breakLine != 0)
			{
				if (valueStart >= 0)
				{
					lineTexts[lineCount] = label;
					lineValues[lineCount] = text.substring(valueStart + 1, lineEnd);
					lineAnchors[lineCount] = -65535;
					valueStart = -1;
				}
				else
				{
					lineTexts[lineCount] = text.substring(lineStart + 1, lineEnd);
					lineAnchors[lineCount] = anchor;
				}
				lineStart = lineEnd;
				pos = lineEnd;
				if (stepBack != 0)
				{
					lineStart--;
				}
				lineCount++;
				lastSpace = -1;
				hasText = 0;
				if (nextAnchor != -1)
				{
					anchor = nextAnchor;
				}
				lineParagraphs[lineCount] = (byte) paragraph;
				int lineWidth;
				if ((lineWidth = getTextWidth(font, lineTexts[lineCount - 1])) > maxLineWidth)
				{
					maxLineWidth = lineWidth;
				}
			}
		}
		pageCount = 0;
		while (pageCount * linesPerPage < lineCount)
		{
			pageCount++;
		}
		maxScroll = lineCount - linesPerPage;
		textReady = true;
		System.gc();
	}

	private static void drawWrappedText(int font, int x, int y, int firstLine)
	{
		if (!textReady)
		{
			return;
		}
		int line = firstLine;
		int color = graphics.getColor();
		while (line < firstLine + linesPerPage && line < lineCount)
		{
			if (line >= 0 && line < 140)
			{
				int anchor = lineAnchors[line];
				int lineX = x;
				int hasValue = 0;
				if (anchor == -65535)
				{
					anchor = 20;
					hasValue = 1;
				}
				if ((anchor & 1) != 0)
				{
					lineX = x + (wrapWidth >> 1);
				}
				if ((anchor & 8) != 0)
				{
					lineX = x + wrapWidth;
				}
				if (lineParagraphs[line] == highlightParagraph)
				{
					graphics.setColor(highlightColor);
				}
				else
				{
					graphics.setColor(color);
				}
				drawText(font, lineTexts[line], lineX, y, anchor);
				if (hasValue != 0)
				{
					drawText(font, lineValues[line], lineX + wrapWidth, y, 24);
				}
				y += getFontHeight(font);
				line++;
				continue;
			}
			line++;
		}
		graphics.setColor(color);
	}

	private static void setupTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember)
	{
		wrapText(font, text, width - (padX << 1), height - (padY << 1), remember);
		textBoxX = x + padX;
		textBoxY = y + padY;
		textBoxWidth = width - (padX << 1);
		textBoxHeight = height - (padY << 1);
		textX = textBoxX;
		textY = textBoxY;
		int textHeight;
		if ((textHeight = lineCount * getFontHeight(font)) < textBoxHeight)
		{
			textY = textY + (textBoxHeight >> 1) - (textHeight >> 1);
		}
		if (align != 0)
		{
			// shrink the box to the text when everything fits on one page
			if (pageCount == 1)
			{
				int spareHeight = height - (padY << 1) - textHeight;
				if ((align & 4) != 0 && (align & 8) != 0)
				{
					textBoxY += spareHeight >> 1;
					textBoxHeight -= spareHeight;
				}
				else if ((align & 4) != 0)
				{
					textY = textBoxY + textBoxHeight - textHeight;
					textBoxY = textY;
					textBoxHeight = textHeight;
				}
				else if ((align & 8) != 0)
				{
					textY = textBoxY;
					textBoxHeight = textHeight;
				}
			}
			int spareWidth = width - (padX << 1) - maxLineWidth;
			if ((align & 1) != 0 && (align & 2) != 0)
			{
				textBoxX += spareWidth >> 1;
				textBoxWidth -= spareWidth;
			}
			else if ((align & 1) != 0)
			{
				textBoxX += spareWidth >> 1;
				textBoxWidth -= spareWidth >> 1;
			}
			else if ((align & 2) != 0)
			{
				textBoxWidth -= spareWidth >> 1;
			}
		}
		textBoxX -= padX;
		textBoxY -= padY;
		textBoxWidth += padX << 1;
		textBoxHeight += padY << 1;
		textFont = font;
		scrollLine = 0;
	}

	private static boolean scrollByLine(int direction)
	{
		if (direction == 2 && ++scrollLine > maxScroll)
		{
			scrollLine = maxScroll;
			return false;
		}
		if (direction == 4 && --scrollLine < 0)
		{
			scrollLine = 0;
			return false;
		}
		return true;
	}

	private static boolean scrollByPage(int direction)
	{
		if (direction == 1 && (scrollLine += linesPerPage) > maxScroll + linesPerPage - 1)
		{
			scrollLine -= linesPerPage;
			return false;
		}
		if (direction == 3 && (scrollLine -= linesPerPage) < 0)
		{
			scrollLine += linesPerPage;
			return false;
		}
		return true;
	}

	private static void handleTextInput(int key)
	{
		if (isKeyAction(key, 11))
		{
			lastInputKey = -1;
			return;
		}
		int digit;
		if ((digit = getKeyDigit(key)) != -1)
		{
			if (lastInputKey == digit && gameTime - lastInputTime < 1000)
			{
				// same key pressed again quickly: cycle through its characters
				if (++inputCharIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit])
				{
					inputCharIndex = 0;
				}
				if (inputText.length() > 0)
				{
					inputText = inputText.substring(0, inputText.length() - 1);
				}
				String previous = inputText;
				inputText = new StringBuffer().append(previous).append((char) keyChars[keyCharOffsets[digit] + inputCharIndex]).toString();
			}
			else if (lastInputKey != digit || gameTime - lastInputTime >= 1000)
			{
				inputCharIndex = 0;
				if (inputText.length() == inputMaxLength)
				{
					inputText = inputText.substring(0, inputText.length() - 1);
				}
				String previous = inputText;
				inputText = new StringBuffer().append(previous).append((char) keyChars[keyCharOffsets[digit] + inputCharIndex]).toString();
			}
			lastInputTime = gameTime;
			lastInputKey = digit;
			return;
		}
		if (isKeyAction(key, 196612))
		{
			return;
		}
		if (isKeyAction(key, 8))
		{
			if (inputText.length() > 0)
			{
				inputText = inputText.substring(0, inputText.length() - 1);
				inputCharIndex = 0;
				textChanged = true;
			}
			lastInputTime = gameTime;
			lastInputKey = -1;
		}
	}

	private static int min(int first, int second)
	{
		if (first <= second)
		{
			return first;
		}
		return second;
	}

	private static int max(int first, int second)
	{
		if (first >= second)
		{
			return first;
		}
		return second;
	}

	private static int sin(int angle, int radius)
	{
		return sineTable[angle % 360] * radius >> 14;
	}

	private static int cos(int angle, int radius)
	{
		return sin(angle + 90, radius);
	}

	/** Formats the number with a dot between every group of three digits. */
	private static String formatNumber(int value)
	{
		String digits = new StringBuffer().append(value).toString();
		String result = "";
		int length = digits.length();
		for (int i = 0; i < length; i++)
		{
			result = new StringBuffer().append(digits.charAt(length - i - 1)).append(result).toString();
			if (i % 3 == 2 && i < length - 1)
			{
				result = new StringBuffer(".").append(result).toString();
			}
		}
		return result;
	}

	private static void updateLoading()
	{
		if (gameTime - lastAnimateTime >= 1000)
		{
			redrawBackground = true;
		}
		if (gameTime - lastAnimateTime >= 100)
		{
			tickAnimation();
			lastAnimateTime = gameTime;
		}
	}

	private static void drawLoading()
	{
		if (resourcesLoaded && gameTime >= 1000)
		{
			if (redrawBackground)
			{
				loadingStart = gameTime;
				drawBackground();
				redrawBackground = false;
			}
		}
		else
		{
			graphics.setColor(14483456);
			graphics.fillRect(0, 0, 176, 220);
		}
		// the progress bar fills up every three seconds
		loadingProgress = 88 * (gameTime - loadingStart) / 3000;
		if (loadingProgress >= 88)
		{
			loadingProgress = 0;
			loadingStart = gameTime;
		}
		if (resourcesLoaded)
		{
			graphics.setColor(16763904);
			textStyle = 0;
			drawText(512, texts[29], 88, 110, 33);
		}
		int barHeight = min(getFontHeight(512), 27);
		graphics.setColor(16776960);
		graphics.drawRect(43, 111, 90, barHeight);
		graphics.setColor(0);
		graphics.drawRect(44, 112, 88, barHeight - 2);
		graphics.fillRect(44, 112, 88, barHeight - 2);
		graphics.setColor(16776960);
		graphics.drawRect(44, 112, loadingProgress, barHeight - 2);
		graphics.fillRect(44, 112, loadingProgress, barHeight - 2);
	}

	private static int abs(int value)
	{
		if (value < 0)
		{
			return -value;
		}
		return value;
	}

	private static int nextRandom()
	{
		if (random == null)
		{
			random = new Random();
		}
		return abs(random.nextInt());
	}

	/** Width of the text when drawn with the digit images. */
	private static int getDigitsWidth(String text)
	{
		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			int space = 0;
			if (ch == ' ')
			{
				space = 1;
			}
			if (ch >= '0' && ch <= '9')
			{
				width += getFrameWidth(49 + (ch - 48));
			}
			else if (ch == '.')
			{
				width += 2;
			}
			else if (space != 0)
			{
				width += 3;
			}
			if (space == 0 && i < text.length() - 1)
			{
				width++;
			}
		}
		return width;
	}

	/** Draws digits, dots and spaces of the text with the digit images. */
	private static void drawDigits(String text, int x, int y, int anchor)
	{
		y += 8;
		int width = getDigitsWidth(text);
		if ((anchor & 8) != 0)
		{
			x -= width;
		}
		else if ((anchor & 1) != 0)
		{
			x -= width >> 1;
		}
		if ((anchor & 0x20) != 0)
		{
			y -= 8;
		}
		else if ((anchor & 2) != 0)
		{
			y -= 4;
		}
		for (int i = 0; i < text.length(); i++)
		{
			int frame = -1;
			char ch;
			if ((ch = text.charAt(i)) >= '0' && ch <= '9')
			{
				width = getFrameWidth(frame = 49 + (ch - 48));
			}
			else if (ch == ' ')
			{
				x += 3;
			}
			else if (ch == '.')
			{
				frame = 59;
				width = 2;
			}
			if (frame != -1)
			{
				drawFrame(frame, x, y, 36, 0);
				x += width + 1;
			}
		}
	}

	/** Builds the sine table with the cosine recurrence in 2^30 fixed point. */
	private static void initSineTable()
	{
		Object none = null;
		if (sineTable != null)
		{
			return;
		}
		int[] cosines = new int[360];
		long previous = 1073741824L;
		long current = 1073578287L;
		cosines[0] = (int) (previous >> 14);
		cosines[1] = (int) (current >> 14);
		for (int i = 2; i < 90; i++)
		{
			long next = (current * 2147156574L >> 30) - previous;
			cosines[i] = (int) (next >> 14);
			previous = current;
			current = next;
		}
		cosines[90] = 0;
		for (int i = 89; i > 0; i--)
		{
			cosines[i + 90] = -cosines[90 - i];
		}
		cosines[180] = -65536;
		for (int i = 179; i > 0; i--)
		{
			cosines[i + 180] = cosines[180 - i];
		}
		sineTable = new short[360];
		for (int i = 0; i < 360; i++)
		{
			sineTable[i] = (short) (cosines[(i + 270) % 360] >> 2);
		}
	}

	private static void handleSoftKeys(int key)
	{
		if (isKeyDown(131087))
		{
			softKeyPressed = true;
			softKeyTime = gameTime;
		}
		else if (isKeyDown(131085))
		{
			softKeyPressed = true;
			softKeyTime = gameTime;
		}
		if (isKeyAction(key, 196612))
		{
			exitRequested = true;
			return;
		}
		if (isKeyAction(key, 8))
		{
			changeState(12, 1);
			return;
		}
	}

	/** Draws the title, the selected value and the arrows on both sides of it. */
	private static void drawSelector()
	{
		drawBackground();
		int titleWidth = getTextWidth(513, texts[8]);
		graphics.setColor(16763904);
		textStyle = 0;
		drawText(513, texts[8], 88 - (titleWidth >> 1), 13 + getFontHeight(0), 20);
		int value;
		if ((value = selectedValue) < 1)
		{
			value = 1;
		}
		int leftEnabled = 0;
		if (settings[4] > 1)
		{
			leftEnabled = 1;
		}
		int rightEnabled = 0;
		if (settings[4] > 1)
		{
			rightEnabled = 1;
		}
		int arrowHeight = arrowSize - arrowSize % 2;
		int tipX = leftArrowX;
		int tipY = arrowY + (arrowHeight >> 1);
		int baseX = leftArrowX + (arrowHeight >> 1);
		int topY = arrowY;
		int bottomY = arrowY + arrowHeight;
		graphics.setColor(0);
		fillTriangle(tipX - 1, tipY + 1, baseX - 1, topY + 1, baseX - 1, bottomY + 1);
		if (leftEnabled == 0)
		{
			graphics.setColor(5592405);
		}
		else
		{
			graphics.setColor(16777215);
		}
		fillTriangle(tipX, tipY, baseX, topY, baseX, bottomY);
		String valueText = new StringBuffer().append(value).toString();
		graphics.setColor(16763904);
		textStyle = 0;
		drawText(512, valueText, leftArrowX + (arrowSpan >> 1), arrowY + (arrowSize >> 3), 17);
		tipX = rightArrowX;
		tipY = arrowY + (arrowHeight >> 1);
		baseX = rightArrowX - (arrowHeight >> 1);
		topY = arrowY;
		bottomY = arrowY + arrowHeight;
		graphics.setColor(0);
		fillTriangle(tipX - 1, tipY + 1, baseX - 1, topY + 1, baseX - 1, bottomY + 1);
		if (rightEnabled == 0)
		{
			graphics.setColor(5592405);
		}
		else
		{
			graphics.setColor(16777215);
		}
		fillTriangle(tipX, tipY, baseX, topY, baseX, bottomY);
		drawSoftKeys(3, 16);
	}

	private static String getHighScoresText()
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 10; i++)
		{
			String[] values = {new StringBuffer().append(recordValues[i + 10]).toString(), recordNames[i], formatNumber(recordValues[i]),
					new StringBuffer().append(recordValues[i + 20]).toString()};
			buffer.append(formatText(texts[40], values));
		}
		return buffer.toString();
	}

	private static int defaultScore()
	{
		return 0;
	}

	private static int defaultLevel()
	{
		return 0;
	}

	private static String defaultName()
	{
		return texts[41];
	}
}
