/*
 * Converts every pixel in place to opaque gray using integer luma weights.
 */
package com.welvilin.stopmotionstudio.filter;

public class GrayscaleFilter implements PixelFilter {
    @Override
    public void apply(PixelBuffer buffer)
    {
        int [] pixels = buffer.getPixels ();
        for (int i=0; i < pixels.length; i++)
        {
            // The weights 77, 151 and 28 sum to 256, so >>8 divides by that sum, and white stays
            // 255.
            int gray = ((int)((pixels [i]>>16 & 0xFF)*77.0 + (pixels [i]>>8 & 0xFF)*151.0 + (pixels [i] & 0xFF)*28.0)>>8) ;
            pixels [i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        }
    }
}
