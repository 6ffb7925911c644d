/*
 * Mirrors the image left to right in place: each target pixel at column x takes the pixel at
 * column width-1-x of the same row.
 */
package com.welvilin.stopmotionstudio.filter;

import com.welvilin.stopmotionstudio.files.Point2;
import com.welvilin.stopmotionstudio.files.Size2D;

public class HorizontalFlipFilter implements PixelFilter {
    @Override
    public void apply(PixelBuffer buffer)
    {
        int[] pixels = buffer.getPixels ();

        // Copy data
        int [] pixelsCopy = new int [pixels.length];
        // Sources are read from this snapshot because the loop overwrites pixels. Reading the live
        // array would copy already-flipped values back into the right half.
        System.arraycopy (pixels, 0, pixelsCopy, 0, pixels.length);

        int width = buffer.getWidth ();
        int height = buffer.getHeight ();
        final Size2D size = new Size2D (width, height);

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                Point2 source = mapCoordinates(x, y, size);
                int sourceIndex = (int)source.getY () * width + (int)source.getX ();
                int targetIndex = y * width + x;

                // Targets whose computed index falls outside the array are left unchanged.
                if (sourceIndex < pixels.length && targetIndex < pixels.length)
                {
                    pixels[targetIndex] = pixelsCopy[sourceIndex];
                }
            }
        }
    }

    private Point2 mapCoordinates(int x, int y, Size2D size) {
        // Example: width 100, x = 10 reads column 89.
        double nx = size.getWidth () - 1 - x;
        double ny = y;
        return new Point2 (nx, ny);
    }
}
