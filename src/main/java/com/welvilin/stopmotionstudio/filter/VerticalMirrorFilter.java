/*
 * Makes the lower half of the image a reflection of the upper half, in place, reading every source
 * from a snapshot of the original pixels.
 */
package com.welvilin.stopmotionstudio.filter;

import com.welvilin.stopmotionstudio.files.Point2;
import com.welvilin.stopmotionstudio.files.Size2D;

public class VerticalMirrorFilter implements PixelFilter {
    @Override
    public void apply(PixelBuffer buffer)
    {
        int[] pixels = buffer.getPixels ();

        // Copy data
        int [] pixelsCopy = new int [pixels.length];
        System.arraycopy (pixels, 0, pixelsCopy, 0, pixels.length);

        int width = buffer.getWidth ();
        int height = buffer.getHeight ();
        final Size2D size = new Size2D (width, height);

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                Point2 source = mapCoordinates(x,y,size);
                int sourceIndex = (int)source.getY () * width + (int)source.getX ();
                int targetIndex = y * width + x;
                pixels [targetIndex] = pixelsCopy[sourceIndex];
            }
        }
    }

    private Point2 mapCoordinates (int x, int y, Size2D size)
    {
        double nx = x;
        // Rows past the middle read height-y. For height 100, y 60 reads row 40, y 99 reads row 1,
        // and y 50 keeps its own value.
        double ny = y > size.getHeight ()/2.0 ? size.getHeight ()-y : y ;
        return new Point2 (nx,ny);
    }

}
