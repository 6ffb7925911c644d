/*
 * Swaps the red and blue channels of every pixel in place, keeping green and forcing alpha to
 * opaque.
 */
package com.welvilin.stopmotionstudio.filter;

public class ChannelSwapFilter implements PixelFilter
{
    public ChannelSwapFilter ()
    {

    }

    @Override
    public void apply (PixelBuffer buffer)
    {
        int [] pixels = buffer.getPixels ();
        for (int i=0; i < pixels.length; i++)
        {
            // Example: 0x80112233 becomes 0xFF332211.
            int aux = ((pixels[i] & 0xff) << 16) | ((pixels [i]>>16)  & 0xff) ;
            pixels [i] = 0xFF000000 | aux | (pixels[i] & 0x0000FF00);
        }
    }
}
