/*
 * Reduces each RGB channel to `levels` evenly spaced values through a 256-entry lookup table,
 * forcing alpha to opaque.
 */
package com.welvilin.stopmotionstudio.filter;

public class PosterizeFilter implements PixelFilter {
    int levels;
    int [] lookup;

    public PosterizeFilter (int levels)
    {
        this.levels = levels;
        this.lookup = new int [256];
        // With one level the table stays all zeros, so every pixel becomes opaque black.
        if (this.levels==1) return;
        for (int i=0; i!=256; i++)
        {
            // Example with 4 levels: 100 gives 4*100/256 = 1, then 1*255/3 = 85.
            this.lookup[i] = ((levels*i)/256)*255/(levels-1);
        }
    }

    @Override
    public void apply (PixelBuffer buffer)
    {
        int [] pixels = buffer.getPixels ();
        for (int i=0; i!=pixels.length; i++)
        {
            int r = (pixels[i]>>16) & 0xFF;
            int g = (pixels[i]>>8) & 0xFF;
            int b = pixels[i] & 0xFF;
            int c = 0xFF000000 | this.lookup[r]<<16 | this.lookup[g]<<8 | this.lookup[b];
            pixels[i] = c;
        }
    }
}
