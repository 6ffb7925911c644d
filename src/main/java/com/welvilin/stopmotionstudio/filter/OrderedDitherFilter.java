/*
 * Applies ordered dithering with a 4x4 threshold matrix tiled over the image, reducing each pixel
 * to one of four output values: 0, 85, 170 and 255. The constructor precomputes, for each input
 * value, its lower level and a threshold on the matrix's 0 to 16 scale. apply raises a value one
 * level when its threshold exceeds the matrix entry at that pixel's position. With useLookup
 * false, each pixel is dithered from the average of its channels and comes out gray.
 */
package com.welvilin.stopmotionstudio.filter;

public class OrderedDitherFilter implements PixelFilter
{
    private int[] matrix;
    private int matrixWidth = 4;
    private int matrixHeight = 4;
    private int levels = 4;
    private int [] levelValues;
    private int [] lowIndex;
    private int [] thresholds;
    private boolean useLookup = false;

    public OrderedDitherFilter ()
    {
        int [] data = {0, 14, 3, 13, 11, 5, 8, 6, 12, 2, 15, 1, 7, 9, 4, 10};
        this.matrix = new int [16];
        for (int i=0; i<this.matrix.length; i++)
        {
            this.matrix[i] = data[i];
        }
        // The side is the square root of the entry count, so the matrix must hold a square number
        // of entries.
        this.matrixWidth = this.matrixHeight = (int) Math.sqrt (this.matrix.length);

        // Initialize levels.
        this.levelValues = new int [this.levels];
        for (int i = 0; i < this.levels; i++)
        {
            this.levelValues[i] = i * 255 / (this.levels - 1);
        }
        this.lowIndex = new int [256];
        this.thresholds = new int [256];
        // This is 17, so thresholds span 0 to 16 against matrix entries 0 to 15. lowIndex stays at
        // most 2, so r1+1 never passes the last of the four levels.
        int m2 = this.matrixHeight*this.matrixWidth+1;
        for (int i = 0; i < 256; i++)
        {
            this.lowIndex[i] = (levels - 1) * i/256;
            this.thresholds[i] = m2*i/256;
        }
    }

    @Override
    public void apply(PixelBuffer buffer)
    {
        int[] pixels = buffer.getPixels();
        for (int y = 0; y < buffer.getHeight(); ++y)
        {
            for (int x = 0; x < buffer.getWidth(); ++x)
            {
                int ind = y * buffer.getWidth() + x;
                int r= (pixels[ind] >> 16) & 0xff;
                int g= (pixels[ind] >> 8 ) & 0xff;
                int b= (pixels[ind]      ) & 0xff;

                int mx = x % this.matrixWidth;
                int my = y % this.matrixHeight;
                int mindex = my * this.matrixWidth + mx;
                int threshold = this.matrix[mindex];

                int outputR = 0x00;
                int outputG = 0x00;
                int outputB = 0x00;
                if(this.useLookup)
                {
                    int r1 = this.lowIndex[r];
                    int r2 = this.thresholds[r] > threshold ? r1+1 : r1;
                    outputR = this.levelValues[r2];

                    int g1 = this.lowIndex[g];
                    int g2 = this.thresholds[g] > threshold ? g1+1 : g1;
                    outputG = this.levelValues[g2];

                    int b1 = this.lowIndex[b];
                    int b2 = this.thresholds[b] > threshold ? b1+1 : b1;
                    outputB = this.levelValues[b2];

                }
                else
                {
                    int gray = (r+g+b)/3;

                    int r1 = this.lowIndex[gray];
                    // Example: gray 128 has lowIndex 1 and threshold 8. At a matrix entry of 3 it
                    // rises to 170; at 12 it stays 85.
                    int r2 = this.thresholds[gray] > threshold ? r1+1 : r1;
                    outputR = this.levelValues[r2];

                    outputG = outputR;
                    outputB = outputR;
                }
                // outputR fills the lowest byte and outputB bits 16-23; in the gray path all three
                // are equal.
                pixels [ind] = 0xFF000000 | (outputR) | (outputG << 8) | (outputB << 16);
            }
        }
    }
}
