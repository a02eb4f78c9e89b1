/*
 * Copies ARGB pixel arrays into the pixel buffer of one shared Bitmap, optionally mirrored or
 * turned, and paints that buffer onto a MIDP Graphics. drawImage and copyFrom turn their source
 * into an int array and pass it to blendPixels. blendPixels writes into canvas.pixels and checks
 * each destination index with isInClip against the canvas clip rectangle. loadImage and fillRect
 * write the buffer directly and do not use the clip. paint and paintRegion read the buffer back
 * out through drawRGB.
 */
package com.velrerix.PhotoEditor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelRenderer
{
    /**
     * Every method reads or writes this bitmap's pixels array, indexed row by row as y *
     * getWidth() + x.
     */
    private Bitmap canvas;

    public PixelRenderer(Bitmap b)
    {
        canvas = b;
    }

    /**
     * pixels is a width-by-height source array, and (dx, dy) is the top-left corner of the
     * srcwidth-by-srcheight block read from it; (srcx, srcy) is where that block lands on the
     * canvas. When canvas.getAlpha() is false, only pixels with alpha 0xff are written. When it is
     * true, every pixel is copied as is.
     */
    public void blendPixels(int pixels[], int width, int height, int dx, int dy,
                            int srcwidth, int srcheight, int srcx, int srcy,
                            int mode, boolean transparency, int alphaColor) throws Exception
    {
        // Only the right and bottom edges of the source are checked; e.g. dx=10, srcwidth=30,
        // width=32 gives 40 > 32 and throws before anything is written.
        if((dx + srcwidth > width) || (dy + srcheight > height))
            throw new IllegalArgumentException();

        int srcPixel = 0;
        int dstPixel = 0;
        int count = 0;
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        switch(mode)
        {
            case 0:
            {
                // The copy is cut to what fits on the canvas, e.g. srcx=100, srcwidth=50, w=120
                // gives zi=20 columns.
                int zi = (srcx + srcwidth > w)? (w - srcx) : srcwidth;
                int zj = (srcy + srcheight > h)? (h - srcy) : srcheight;
                for(int i = 0; i < zi; i++)
                {
                    for(int j = 0; j < zj; j++)
                    {
                        // A pixel outside the clip is skipped, but the loop goes on, so only the
                        // clipped part of the block changes.
                        if(isInClip((srcy + j) * w + (srcx + i)))
                            if(!canvas.getAlpha())
                            {
                                srcPixel = pixels[(dy + j) * width + (dx + i)];
                                // With transparency on, a pixel exactly equal to alphaColor is
                                // left out, as are non-opaque ones.
                                if(!(transparency && srcPixel == alphaColor))           //transparency
                                    if(((srcPixel >> 24) & 0xff) == 0xff)           //opaque
                                    {
                                        canvas.pixels[(srcy + j) * w + (srcx + i)] = srcPixel;
                                    }
                            }else
                            {
                                srcPixel = pixels[(dy + j) * width + (dx + i)];
                                if(transparency && srcPixel == alphaColor)
                                    srcPixel = 0x00FFFFFF;
                                canvas.pixels[(srcy + j) * w + (srcx + i)] = srcPixel;
                            }
                    }
                }
                break;
            }

            // Source row i goes to canvas column i, and source column zj - j goes to canvas row j.
            // With zj=3, source (row 0, col 0) lands at canvas (0, 3) and source (row 0, col 3)
            // lands at (0, 0), a quarter turn counterclockwise.
            case 1:
            {
                int zi = (srcy + srcwidth > w)? (w - srcy) : srcheight;
                int zj = (srcx + srcheight > h)? (h - srcx) : srcwidth;
                for(int i = zi; i >= 0; i--)
                {
                    for(int j = zj; j >= 0; j--)
                    {
                        if(isInClip((srcy + j) * w + (srcx + i)))
                            if(!canvas.getAlpha())
                            {
                                srcPixel = pixels[(dy + i) * width + (dx + zj - j)];
                                if(((srcPixel >> 24) & 0xff) == 0xff)           //opaque
                                {

                                    canvas.pixels[(srcy + j) * w  + (srcx + i)] = srcPixel;
                                }
                            }else{
                                canvas.pixels[(srcy + j) * w + (srcx + i)] = pixels[(dy + i) * width + (dx + zj - j)];}
                    }
                }
                break;
            }

            case 2:
            {
                // count is the output column within the current row. It rises only for pixels that
                // pass the clip test.
                count = 0;
                int zi = (srcx + srcheight > h)? (h - srcx) : srcwidth;
                int zj = (srcy + srcwidth > w)? (w - srcy) : srcheight;
                // Source column i becomes canvas row i, and the source rows, read bottom to top,
                // fill that row left to right. This is a quarter turn clockwise.
                for(int i = 0; i < zi; i++)
                {
                    for(int j = zj; j >= 0; j--)
                    {

                        if(isInClip((srcy + i) * w + (srcx + j)))
                            if(!canvas.getAlpha())
                            {
                                srcPixel = pixels[(dy + j) * width + (dx + i)];
                                if(((srcPixel >> 24) & 0xff) == 0xff)           //opaque
                                {
                                    canvas.pixels[(srcy + i) * w + (srcx + count)] = srcPixel;
                                }
                                count++;
                            }else
                            {
                                canvas.pixels[(srcy + i) * w + (srcx + count)] = pixels[(dy + j) * width + (dx + i)];
                                count++;
                            }
                    }
                    // Resetting count makes each output row start again at srcx.
                    count = 0;
                }
                break;
            }

            case 3:
            {
                count = 0;
                int zi = (srcy + srcheight > h)? (h - srcy) : srcheight;
                int zj = (srcx + srcwidth > w)? (w - srcx) : srcwidth;
                for(int i = 0; i < zi; i++)
                {
                    // Reading columns right to left while count runs left to right mirrors each
                    // row; with zj=4, source column 3 lands in column 0.
                    for(int j = zj - 1; j >= 0; j--)
                    {
                        if(isInClip((srcy + i) * w + (srcx + j)))
                            if(!canvas.getAlpha())
                            {
                                srcPixel = pixels[(dy + i) * width + (dx + j)];
                                if(((srcPixel >> 24) & 0xff) == 0xff)           //opaque
                                    canvas.pixels[(srcy + i) * w + (srcx + count)] = srcPixel;
                                count++;
                            }else
                            {
                                canvas.pixels[(srcy + i) * w + (srcx + count)] = pixels[(dy + i) * width + (dx + j)];
                                count++;
                            }
                    }
                    count = 0;
                }
                break;
            }

            case 4:
            {
                count = 0;
                int zi = (srcx + srcwidth > w)? w - srcx : srcwidth;
                int zj = (srcy + srcheight > h)? h - srcy : srcheight;
                // Source rows are taken bottom to top while count numbers output rows from the
                // top, so the block is flipped vertically and columns keep their places.
                for(int i = zj - 1; i >= 0; i--)
                {
                    for(int j = 0; j < zi; j++)
                    {

                        if(isInClip((srcy + i) * w + (srcx + j)))
                            if(!canvas.getAlpha())
                            {
                                srcPixel = pixels[(dy + i) * width + (dx + j)];
                                if(((srcPixel >> 24) & 0xff) == 0xff)           //opaque
                                    canvas.pixels[(srcy + count) * w + (srcx + j)] = srcPixel;

                            }else
                            {
                                canvas.pixels[(srcy + count) * w + (srcx + j)] = pixels[(dy + i) * width + (dx + j)];
                            }
                    }
                    count++;
                }
                break;
            }

            case 5:
            {
                count = 0;
                int zi = ((srcx + srcwidth > w)? (w - srcx) : srcwidth);
                int zj = ((srcy + srcheight > h)? (h - srcy): srcheight);

                int row = 0;
                // Rows and columns are both reversed, so the block is turned half a turn. row
                // counts output rows and count counts output columns.
                for(int i = zj - 1; i >= 0; i--)
                {
                    for(int j = zi - 1; j >= 0; j--)
                    {

                        if(isInClip((srcy + i) * w + (srcx + j)))
                            if(!canvas.getAlpha())
                            {
                                srcPixel = pixels[(dy + i) * width + (dx + j)];
                                if(((srcPixel >> 24) & 0xff) == 0xff)           //opaque
                                    canvas.pixels[(srcy + row) * w + (srcx + count)] = srcPixel;
                                count++;
                            }else
                            {
                                canvas.pixels[(srcy + row) * w + (srcx + count)] = pixels[(dy + i) * width + (dx + j)];
                                count++;
                            }
                    }
                    count = 0;
                    row++;
                }
                break;
            }
        }
    }

    
    // true when the pixel index lies inside the canvas clip rectangle
    private boolean isInClip(int index)
    {
        boolean mask = false;
        // The flat index is split back into coordinates; with width 100, index 250 gives x=50,
        // y=2. The clip range is inclusive at its start and exclusive at its end.
        int x = index % canvas.getWidth();
        int y = index / canvas.getWidth();

        if(y >= canvas.clipY && y < canvas.clipY + canvas.clipHeight)
            if(x >= canvas.clipX && x < canvas.clipX + canvas.clipWidth)
                mask = true;

        return mask;
    }
    
    public synchronized void copyFrom(Bitmap bitmap, int width, int height) throws Exception
    {
        // Mode 0 with transparency off copies the bitmap's opaque pixels, or all of them in alpha
        // mode, onto the canvas at the origin.
        blendPixels(bitmap.getPixels(), width, height, 0, 0,
                width, height, 0, 0, 0, false, 0xffffffff);
    }

    public synchronized void loadImage(Image image) throws Exception
    {
        int width = image.getWidth();
        int height = image.getHeight();
        // The image rows are stored with the image's own width as the row length, with no clip or
        // alpha test. getRGB throws if canvas.pixels has fewer than width * height entries.
        image.getRGB(canvas.pixels, 0, width, 0, 0, width, height);
    }

    public synchronized void drawImage(Image image, int dx, int dy, int width, int height,
                                       int x, int y, int mode, boolean transparency, int alphaColor)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        // A buffer for the whole image is built on every call, even when only part of it is drawn.
        int[] pixels = new int[w * h];

        try
        {
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            // Any exception is swallowed. A rejected rectangle draws nothing, and the caller gets
            // no sign of it.
            blendPixels(pixels, w, h, dx, dy, width, height, x, y, mode, transparency, alphaColor);
        }catch(Exception e)
        {}
        pixels = null;
    }

    public void fillRect(int x, int y, int width, int height, int color)
    {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int count = 0;

            // The right and bottom edges are held to the canvas, but the left and top edges and
            // the clip are not checked.
            for(int i = x; i < ((x + width) > w? w : x + width); i++)
                for(int j = y; j < ((y + height) > h? h : y + height); j++)
                    canvas.pixels[j * w + i] = color;
    }
    
    public void paint(Graphics g, int x, int y, int mode)
    {
        //mode is not used

        g.drawRGB(canvas.pixels, 0, canvas.getWidth(), x, y, canvas.getWidth(), canvas.getHeight(), true);
    }

    public void paintRegion(Graphics g, int x, int y, int width, int height, int dx, int dy, int mode)
    {
        int w = canvas.getWidth();
        int count = 0;

        try
        {
            switch(mode)
            {
                case 0:
                {
                    // For dx <= 0 the read start moves right by -dx and the width shrinks by the
                    // same amount, drawn at x 0. With dx=-5 and width 40, 35 columns from x+5 are
                    // drawn.
                    if(dx > 0)
                        g.drawRGB(canvas.pixels, x + y * w, w, dx, dy, width, height, true);
                    else
                        g.drawRGB(canvas.pixels, (-dx + x + y * w), w, 0, dy, width + dx, height, true);
                    break;
                }

                case 1:
                {
                    int[] pixels = new int[width * height];

                    // Each canvas column is read bottom to top into one row of length height.
                    // Drawing with scanlength height and size height by width gives a quarter turn
                    // clockwise.
                    for(int i = 0; i < width; i++)
                    {
                        for(int j = height - 1; j >= 0; j--)
                        {
                            pixels[count] = canvas.pixels[(j + y) * w + x + i];
                            count++;
                        }
                    }

                    try
                    {
                        // A negative dx is clamped to 0 here rather than trimmed as in mode 0.
                        g.drawRGB(pixels, 0, height, (dx > 0)? dx : 0, dy, height, width, true);
                    }catch(Exception e)
                    {}
                    pixels = null;
                    break;
                }
            }
        }catch(Exception e){}
    }
}
