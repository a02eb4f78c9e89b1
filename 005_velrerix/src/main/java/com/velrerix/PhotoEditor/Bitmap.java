package com.velrerix.PhotoEditor;

/**
 * A custom image resource built on the pixel renderer
 */
public class Bitmap {
	/**
	 * Bitmap dimensions
	 */
	private int width, height;
	
	/**
	 * The bitmap clipping area
	 */
	public int clipX, clipY, clipWidth, clipHeight;
	
	/**
	 * The pixel data of the bitmap
	 */
	public int[] pixels;
	
	/**
	 * The custom graphics context
	 */
	public PixelRenderer graphics;
	
	/**
	 * A flag indicating whether the bitmap supports transparency
	 */
	private boolean alpha;
	
	/**
	 * Instantiates a bitmap resource
	 * 
	 * @param rWidth	The bitmap width
	 * @param rHeight	The bitmap height
	 * @param aAlpha	Whether the bitmap supports transparency
	 */
	public Bitmap (int rWidth, int rHeight, boolean aAlpha) {
		alpha = aAlpha;
		pixels = new int[rWidth*rHeight];
		width = rWidth;
		height = rHeight;
		setClip(0, 0, width, height);
		graphics = new PixelRenderer(this);
	}
	
	/**
	 * Defines a clipping area
	 * 
	 * @param cx
	 * @param cy
	 * @param cw
	 * @param ch
	 */
	public synchronized void setClip (int cx, int cy, int cw, int ch) {
		// Only the origin and size are checked against the bitmap. A rejected request keeps the
		// previous clip.
		if ((cx >= 0) && (cy >= 0) && (cw <= width) && (ch <= height)) {
			clipX = cx;
			clipY = cy;
			clipWidth = cw;
			clipHeight = ch;
		}
	}
	
	/**
	 * Resets the clipping area
	 */
	public synchronized void resetClip () {
		clipX = 0;
		clipY = 0;
		clipWidth = width;
		clipHeight = height;
	}
	
	/**
	 * Returns the bitmap width
	 */
	public int getWidth () {
		return width;
	}
	/**
	 * Returns the bitmap height
	 */
	public int getHeight () {
		return height;
	}
	
	/**
	 * Clears the bitmap with a specific color
	 * 
	 * @param aColor
	 */
	public void clear (int aColor) {
		getGraphics().fillRect(0, 0, width, height, aColor);
		resetClip();
	}
		
/**
 * Changes the bitmap dimensions within the existing pixel array, cropping
 * or padding with white pixels. Sizes above 321 pixels are refused.
 * 
 * @param newWidth
 * @param newHeight
 * @return whether the bitmap was resized
 */
	public boolean resize (int newWidth, int newHeight) {		
		boolean resized = true;
		int lastRow;		//Row adjustment value
		int[] whitePixels = null;
		int padStart;
		int rowCount = 0;
		
		// The pixel array is never reallocated, so the new size must fit in the length given at
		// construction. A refused size still resets the clip below.
		if (newWidth > 321 || newHeight > 321)
			resized = false;
		else {
			/////////////Adjust bitmap columns///////////
			if ((newWidth > width)) {
				//Initialize the array that will hold the pixels making up the 
				//columns added 
				whitePixels = new int[newWidth - width];
				
				//Fill the array elements with white pixels
				for (int i=0;i<whitePixels.length;i++)
					whitePixels[i] = -1;
				
				//Adjust the insert row index (necessary if vertical shrinking also requested)
				lastRow = (newHeight > height) ? (height-1) : (newHeight-1);
				
				// Widening moves rows to higher offsets, so rows are copied from the bottom up and
				// none is overwritten before it has moved. Example: width 4 to 6 moves row 2 from
				// index 8 to 12, where row 3 lay until it moved. Rows past the new height are
				// dropped.
				for (int i=lastRow;i>=0;i--)  {
					////////	mutate each row by adding the necessary width	////////////////////
					
						//Part 1 copy the preexisting elements
						System.arraycopy(pixels, (i*width), pixels, (i*newWidth), (newWidth > width) ? width : newWidth);
				
						//Part 2 copy the extra necessary columns
						padStart = (i*newWidth)+width;
						
						//Add the new columns at the end of the row
						System.arraycopy (whitePixels, 0, pixels, padStart, whitePixels.length);
				}
				whitePixels = null;
			}
			/////////////Shrink bitmap columns///////////
			else {
				rowCount = (newHeight > height) ? (height)
						: (newHeight);
				// Narrowing moves rows to lower offsets, so top-down order is safe.
				for (int i = 0; i < rowCount; i++) {
					//Shift each row to the left by the shrinked width
					System.arraycopy (pixels, (i*width), pixels, (i*newWidth), newWidth);
				}
			}
			
			
			///////////Adjust bitmap rows////////////////////
			
			//More rows are added at the bottom
			if (newHeight > height) {
				
				rowCount = 0;
				// Only rows past the old height are filled, because the existing rows were already
				// widened above.
				for (int j = height	 ;j < newHeight;j++) {
					for (int i = 0;i<newWidth;i++) {
						pixels[j*newWidth+i] = -1;
					}
				}
				
			}
			
			// These are updated last because every copy above computes its offsets from the old
			// width.
			width = newWidth;
			height = newHeight;
		}
		
		resetClip();
		
		return resized;
	}

	/**
	 * Sets a pixel.
	 * 
	 * @param x
	 * @param y
	 * @param pColor
	 */
	public void setPixel(int x, int y, int pColor) {
		pixels[(y * width) + x] = pColor; 
	}
	public int getPixel (int x, int y) {
			return pixels[(y*width)+x]; 
	}
	
	public int[] getPixels() {
		return pixels;
	}

	/**
	 * Gets the graphics context object.
	 */
	public PixelRenderer getGraphics() {
		return graphics;
	}
	
	public boolean getAlpha () {
		return alpha;
	}
	
}
