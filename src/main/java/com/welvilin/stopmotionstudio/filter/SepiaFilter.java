/*
 * Tints every pixel in place. It computes a weighted gray the same way the grayscale filter does,
 * then adds 40 to red and 20 to green and subtracts 30 from blue, clamping each to 0-255.
 */
package com.welvilin.stopmotionstudio.filter;

public class SepiaFilter implements PixelFilter {
    @Override
    public void apply(PixelBuffer buffer)
    {
        int [] pixels = buffer.getPixels ();
        for (int i=0; i < pixels.length; i++)
        {
            int gray = ((((pixels [i] >> 16) & 0xFF)*77 + ((pixels [i] >>8 ) & 0xFF)*151 + ((pixels [i]) & 0xFF)*28)>>8) ;
            int smlR = gray + 40;
            int smlG = gray + 20;
            int smlB = gray - 30;

            // Example: gray 230 gives red 255 after clamping, green 250 and blue 200; gray 10
            // gives blue 0.
            smlR = smlR > 255 ? 255 : smlR;
            smlG = smlG > 255 ? 255 : smlG;
            gray = gray > 255 ? 255 : gray;
            smlB = smlB < 0 ? 0 : smlB;
            smlB = smlB > 255 ? 255 : smlB;

            pixels [i] = 0xFF000000 | (smlR << 16) | (smlG << 8) | smlB;
        }
    }
}
