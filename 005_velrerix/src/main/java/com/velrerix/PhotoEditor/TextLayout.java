package com.velrerix.PhotoEditor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Partitions a string into multiple lines according to the dimensions provided. 
 * The limit on the number of lines is also a constructor parameter
 */
class TextLayout {
	
	private EditorApp owner;
	
	/**
	 * the image of the cached text
	 */
	Image snapshot = null;
	/**
	 * a flag indicating whether the image of the text has been cached in a
	 * particular transformed case or not
	 */
	boolean cached = false;
	/**
	 * an integer indicating a possible cached transformation applied to the text
	 * displayed
	 */
	int transform = 0;
	
	
	/**
	 * The width of the text region
	 */
	public short width;

	/**
	 * The height of the text region
	 */
	public short height;

	
	/**
	 * Holds the currently processed chars
	 */
	char[] chars;

	/**
	 * The number of input chars entered by the user
	 */
	short charCount;

	/**
	 * The number of lines that the text was distributed into
	 */
	short lineCount;

	/**
	 * The locations of the text lines in the chars buffer (from index)
	 */
	short[] lineStart;

	/**
	 * The lengths of the text lines in the chars buffer
	 */
	short[] lineLength;
	
	/**
	 * Color index
	 */
	static byte colorIndex;
	
	/**
	 * Padding around the text in pixels
	 */
	short padding = 2;
	
	/**
	 * The target font for the text
	 */
	Font font = null;

	/**
	 * Flag used to indicate that the layout needs to be recalculated
	 */
	boolean dirty;

	/**
	 * Creates a text layout instance
	 * @param size The maximum number of lines 
	 * @param tFont The font used to render the text
	 */
	public TextLayout (EditorApp app, short size, Font tFont) {
		// colorIndex is static, so creating a layout resets the color for every instance.
		chars = null;
		owner = app;
		lineStart = new short[size];
		lineLength = new short[size];
		reset();
		font = tFont;
		colorIndex = 0;
		width = (short)50;
		height = (short)50;
		
	}
	
	/**
	 * Sets the font size for the text
	 * @param size
	 */
	public void setFontSize (int size) {
		// The cast keeps only the low byte, so 256 selects the small font. Values outside 0 to 2
		// keep the current font.
		switch ((byte)size) {
			case (0):font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL); break;
			case (1):font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM); break;
			case (2):font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE); break;
		}
		
		//Reload the text so that the layout is recalculated
		short length = (short)owner.textBox.getChars(owner.textChars);
		// setText also resets width and height to 75, so a font change discards any size
		// adjustment.
		setText(owner.textChars, length);
	}
	
	public void nextColor() {
		colorIndex = (byte)((colorIndex+1)%EditorApp.colorTable.length);
	}
	public void prevColor() {
		if (colorIndex > 0) colorIndex--;
		else colorIndex = (byte)(EditorApp.colorTable.length-1);
	}
	
	/**
	 * Adjusts the desired text width by the value specified 
	 * @param dX
	 */
	public void adjustWidth (short dX) {
		// A step that would leave the 15 to 150 range is ignored, not clamped: a width of 145 plus
		// 10 stays 145.
		if ((width+dX)>=15 && (width+dX)<=150) {
			width = (short)(width+dX);
			dirty = true;
		}
	}
	/**
	 * Adjusts the desired text height by the value specified 
	 * @param dY
	 */
	public void adjustHeight(short dY) {
		if ((height+dY)>=15 && (height+dY)<=150) {
			height = (short)(height+dY);
			dirty = true;
		}
	}
	
	/**
	 * Replaces the current text by the input text
	 * @param text holds the input text
	 * @param length the number of characters to use
	 * @return the number of added characters to the buffer
	 */
	public synchronized short setText (char[] text, short length) {
		lineCount = 0;
		// The caller's array is kept, not copied, and layoutLines later rewrites its newlines as
		// spaces.
		chars = text;
		charCount = (short)(text.length < length ? text.length : length);
		width = (short)75;
		height = (short)75;
		dirty = true;
		return charCount;
	}
	
	/**
	 * Splits text into lines based on the maximum line width and line count.
	 */
	synchronized void layoutLines() throws Exception {
		try {
			dirty = false;
			lineCount = 0; 
			if (charCount > 0) {
				// Padding counts on both sides, because a line starts at padding and may reach
				// width minus padding.
				short lineWidth = padding;
				short lastSpace = -1;
				short i = 0;
				while ((i < charCount) && !dirty) {
					
					// A line may break after a space, comma, semicolon, period or newline. The
					// break character stays on the earlier line.
					if ( (chars[i] == ' ' || chars[i] == ',' || chars[i] == ';' || chars[i] == '.' || chars[i] == '\n')) {
						// set the last space to the current character
						if (chars[i] == '\n') chars[i] = ' ';
						lastSpace = i;
					}
					lineWidth += font.charWidth(chars[i]);
	
					// if we're out of bounds of the line width
					// or we're at the last character
					
					if (lineWidth > (width-padding)
						|| i >= charCount - 1)
					
					 {
	
						// the line starts where the previous one ended
						lineStart[lineCount] = (short)(lineCount <= 0 ? 0
								: lineStart[lineCount - 1] + lineLength[lineCount - 1]);
	
						if (i >= charCount - 1 && lineWidth <= (width-padding))
							
							lineLength[lineCount] = (short)(i - lineStart[lineCount] + 1);
						
						// if there is no break character on the line, just split up the
						// word
						else if (lastSpace < 0 ) {
							// With no break character, the line ends before the overflowing
							// character, and i-- with the i++ below restarts the next line on it.
							lineLength[lineCount] = (short) (i - lineStart[lineCount]);
							// back up so that the current character starts the next line
							
							i--;
						} else {
							lineLength[lineCount] = (short)(lastSpace - lineStart[lineCount] + 1);
							// The loop's i++ then resumes on the character after the break.
							i = lastSpace;							
						}
	
						// advance the line count
						lineCount++;
						if (( ((lineCount+1)*font.getHeight() + 2*padding) <= 150) && (((lineCount+1)*font.getHeight() + 2*padding) > height) && EditorApp.currentState != 40)
							height = (short) ((lineCount+1)*font.getHeight() + 2*padding);
						
						if (EditorApp.currentState == 40) {
							if (height < (font.getHeight()+2))
								height = (short) (font.getHeight()+2);
						}
						//Stop when the line buffers or the text height are exhausted
						if (lineCount >= lineStart.length || (((lineCount+1)*font.getHeight() + 2*padding) > height))
							
							return;
						
						// set the line width
						lineWidth = padding;
						
						lastSpace = -1;
					}
					i++;
	
				}
			}
		} catch (Exception ex) {
			
			throw ex;
		}
	}

	/**
	 * Measures the width of a string in the medium bold system font, which
	 * also becomes the layout font
	 * 
	 * @param text
	 *            the text to measure
	 * @return the width of the text, or 20 if it could not be measured
	 */
	public int measureText(String text) {
		int w = 0;
		// A null text throws here, outside the try, instead of returning 20.
		int count = text.length();
		try {
			
			// As a side effect, the layout font switches to medium bold and stays so for later
			// layouts.
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			char[] letters = new char[count];
			text.getChars(0, count, letters, 0);
			for (int i=0;i<text.length();i++)
				w += font.charWidth(letters[i]);
			
		} catch (Exception e) {
			
			return 20;
		}
		return w;
	}

	/**
	 * Returns whether there is any text set in this layout current display
	 * 
	 * @return whether text has been set or not
	 */
	public boolean hasText() {
		return chars != null && charCount > 0;

	}

	/**
	 * Clears all data and resets the object to a known default state (useful for
	 * pooling)
	 * 
	 */
	public synchronized void reset() {
		lineCount = 0;
		charCount = 0;
		dirty = false;
		cached = false;
		if (snapshot != null)
			snapshot = null;
	}

	/**
	 * Paints the text lines out to the specified graphics context
	 * 
	 * @param g
	 *            The graphics context to paint the lines to
	 * @param left
	 *            The left edge of each text line to be printed
	 * @param top
	 *            The top of the first text line
	 */
	public void paint(Graphics g, short left, short top) throws Exception {
		try {
			if (!cached) {
				//Recalculate the layout if necessary
				if (dirty) {
					// A dirty layout is only recomputed on this call, and nothing is drawn until
					// the next paint.
					layoutLines();
					return;
				}
				
				int col = g.getColor();
				g.setColor(EditorApp.colorTable[colorIndex]);
				g.setFont(font);
				for (int i = 0; i < lineCount; i++) {
					g.drawChars(chars, lineStart[i], lineLength[i], left
							+ padding, top + padding + i
							* font.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(col);
				return;
			} else {
				// The snapshot is drawn as a square of the larger side, so it must be at least
				// that size in both directions.
				g.drawRegion(snapshot, 0, 0, (width > height ? (int)width : (int)height), (width > height ? (int)width : (int)height),
					transform, left, top, Graphics.TOP|Graphics.LEFT);
				return;
			}
		} catch (Exception ex) {
			throw ex;
		}
		
	}
	/**
	 * Paints the text lines out to the specified bitmap
	 * 
	 * @param buffer
	 *            The bitmap to paint the text to
	 * @param left
	 *            The left edge of the text in the bitmap
	 * @param top
	 *            The top of the text in the bitmap
	 */
	public void renderTo (Bitmap buffer, int left, int top) throws Exception {
		try {
			Image texture = Image.createImage((int)width, (int)height);
			Graphics gr = texture.getGraphics();
			gr.setColor(0xff0f0f00);
			gr.fillRect(0, 0, width, height);
			paint(gr, (short)0, (short)0);
			// read back the background colour as stored by the image
			int[] c = new int[1];
			// Pixel (0,0) still holds the fill because padding keeps text 2 pixels in. A dirty
			// layout draws no text at all.
			texture.getRGB(c, 0, width, 0, 0, 1, 1);
			buffer.getGraphics().drawImage(texture, 0, 0, width, height, left, top, 0, true, c[0]);
		} catch (Exception e) {
			throw e;
		}
		
		
	}
}
