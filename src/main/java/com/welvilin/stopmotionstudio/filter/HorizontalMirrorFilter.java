/*
 * Makes the right half of the image a reflection of the left half, in place, reading every source
 * from a snapshot of the original pixels.
 */
package com.welvilin.stopmotionstudio.filter;

import com.welvilin.stopmotionstudio.files.Point2;
import com.welvilin.stopmotionstudio.files.Size2D;

public class HorizontalMirrorFilter implements PixelFilter {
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
        double ny = y;
        // Columns past the middle read width-x. For width 100, x 60 reads column 40, x 99 reads
        // column 1, and x 50 keeps its own value.
        double nx = x > size.getWidth ()/2.0 ? size.getWidth ()-x : x ;
        return new Point2 (nx,ny);
    }

}
