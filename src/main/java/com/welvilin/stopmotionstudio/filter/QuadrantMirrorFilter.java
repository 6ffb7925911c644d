/*
 * Tiles four half-size copies of the image into its quadrants and recolors each copy with its own
 * palette. Each quadrant samples every second pixel of the whole original, reading from a snapshot
 * so that in-place writes never feed later reads. For each quadrant and channel, a 256-entry table
 * places the channel value in one of three bands (0-84, 85-184 and 185-255) and gives a fixed
 * output for each band. As a result, every output channel takes one of three values.
 */
package com.welvilin.stopmotionstudio.filter;

import com.welvilin.stopmotionstudio.files.Size2D;

public class QuadrantMirrorFilter implements PixelFilter
{
    /**
     * Lookup tables indexed by the same channel's input value, one set of three per quadrant,
     * filled once by the constructor.
     */
    private int [] palette1Red;
    private int [] palette1Green;
    private int [] palette1Blue;
    private int [] palette2Red;
    private int [] palette2Green;
    private int [] palette2Blue;
    private int [] palette3Red;
    private int [] palette3Green;
    private int [] palette3Blue;
    private int [] palette4Red;
    private int [] palette4Green;
    private int [] palette4Blue;

    /**
     * The four initializers are independent of each other, so their order does not matter.
     */
    public QuadrantMirrorFilter ()
    {
        this.initPalette1 ();
        this.initPalette2 ();
        this.initPalette3 ();
        this.initPalette4 ();
    }

    private void initPalette1()
    {
        int[] r = new int[256];
        int[] g = new int[256];
        int[] b = new int[256];

        // The bands are 0-84, 85-184 and 185-255 here and in every palette; only the output values
        // differ.
        for (int i=0; i<85; i++)
        {
            r[i] = 255;
            g[i] = 0;
            b[i] = 0;
        }
        for (int i=85; i<185; i++)
        {
            r[i] = 125;
            g[i] = 165;
            b[i] = 135;
        }
        for (int i=185; i<256; i++)
        {
            r[i] = 255;
            g[i] = 255;
            b[i] = 0;
        }
        // Example: in quadrant I, a pixel with red 50, green 200 and blue 100 comes out with red
        // 255, green 255 and blue 135.
        this.palette1Red = r;
        this.palette1Green = g;
        this.palette1Blue = b;
    }

    private void initPalette2()
    {
        int[] r = new int[256];
        int[] g = new int[256];
        int[] b = new int[256];

        for (int i=0; i<85; i++)
        {
            r[i] = 70;
            g[i] = 165;
            b[i] = 0;
        }
        for (int i=85; i<185; i++)
        {
            r[i] = 255;
            g[i] = 160;
            b[i] = 155;
        }
        for (int i=185; i<256; i++)
        {
            r[i] = 255;
            g[i] = 255;
            b[i] = 175;
        }
        this.palette2Red = r;
        this.palette2Green = g;
        this.palette2Blue = b;
    }

    private void initPalette3()
    {
        int[] r = new int[256];
        int[] g = new int[256];
        int[] b = new int[256];

        for (int i=0; i<85; i++)
        {
            r[i] = 25;
            g[i] = 30;
            b[i] = 50;
        }
        for (int i=85; i<185; i++)
        {
            r[i] = 225;
            g[i] = 135;
            b[i] = 130;
        }
        for (int i=185; i<256; i++)
        {
            r[i] = 160;
            g[i] = 200;
            b[i] = 230;
        }
        this.palette3Red = r;
        this.palette3Green = g;
        this.palette3Blue = b;
    }

    private void initPalette4()
    {
        int[] r = new int[256];
        int[] g = new int[256];
        int[] b = new int[256];

        for (int i=0; i<85; i++)
        {
            r[i] = 20;
            g[i] = 10;
            b[i] = 255;
        }
        for (int i=85; i<185; i++)
        {
            r[i] = 255;
            g[i] = 160;
            b[i] = 125;
        }
        for (int i=185; i<256; i++)
        {
            r[i] = 220;
            g[i] = 255;
            b[i] = 75;
        }
        this.palette4Red = r;
        this.palette4Green = g;
        this.palette4Blue = b;
    }

    @Override
    public void apply(PixelBuffer buffer)
    {
        int[] pixels = buffer.getPixels ();

        // Sources come from this snapshot because the lower quadrants read rows that the loop has
        // already overwritten.
        int [] pixelsCopy = new int [pixels.length];
        System.arraycopy (pixels, 0, pixelsCopy, 0, pixels.length);

        int width = buffer.getWidth ();
        int height = buffer.getHeight ();
        final Size2D size = new Size2D (width, height);

        int middleX = (int)size.getWidth ()/2;
        int middleY = (int)size.getHeight ()/2;

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int realX = x;
                int realY = y;
                int Q = 0;

                // Quadrant I.
                if (x <= middleX && y <= middleY)
                {
                    // The tests overlap on the middle row and column, and each later test
                    // overrides an earlier one. So a pixel with x equal to middleX belongs to a
                    // right quadrant, and one with y equal to middleY to a lower quadrant.
                    Q = 0;
                    realX = x*2;
                    realY = y*2;
                }

                // Quadrant II.
                if (x >= middleX && y <= middleY)
                {
                    Q = 1;
                    realX = (x-middleX)*2;
                    realY = y*2;
                }

                // Quadrant III.
                if (x <= middleX && y >= middleY)
                {
                    Q = 2;
                    realX = x*2;
                    realY = (y-middleY)*2;
                }

                // Quadrant IV.
                if (x >= middleX && y >= middleY)
                {
                    Q = 3;
                    realX = (x-middleX)*2;
                    realY = (y-middleY)*2;
                }

                // Doubling spreads each quadrant's coordinates across the full image, so the
                // quadrant shows every second pixel of the whole frame.
                int sourceIndex = realY*width + realX;
                int targetIndex = y*width+x;

                // Pixels whose index falls outside the array keep their original value.
                if (sourceIndex < pixels.length && targetIndex < pixels.length)
                {
                    pixels [targetIndex] = pixelsCopy[sourceIndex];

                    // Channels come from the unaltered source pixel in the snapshot, not from the
                    // value just written.
                    int red = (pixelsCopy[sourceIndex]>>16 & 0xFF);
                    int green = (pixelsCopy[sourceIndex]>>8 & 0xFF);
                    int blue = (pixelsCopy[sourceIndex] & 0xFF);

                    // Q only takes values 0 to 3, so exactly one palette set applies to each
                    // pixel.
                    switch(Q)
                    {
                        case 0:
                            red = this.palette1Red[red];
                            green = this.palette1Green[green];
                            blue = this.palette1Blue[blue];
                            break;
                        case 1:
                            red = this.palette2Red[red];
                            green = this.palette2Green[green];
                            blue = this.palette2Blue[blue];
                            break;
                        case 2:
                            red = this.palette3Red[red];
                            green = this.palette3Green[green];
                            blue = this.palette3Blue[blue];
                            break;
                        case 3:
                            red = this.palette4Red[red];
                            green = this.palette4Green[green];
                            blue = this.palette4Blue[blue];
                            break;
                    }

                    // Packed back in the order the channels were read in.
                    int combined = 0xFF000000 | red<<16 | green<<8 | blue;
                    pixels[targetIndex] = combined;
                }
            }
        }
    }


}
