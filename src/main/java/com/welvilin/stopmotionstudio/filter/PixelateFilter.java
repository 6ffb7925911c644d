/*
 * Pixelates the image in place: each pixel takes the color of the top-left pixel of its square
 * block. Blocks are 16 pixels for images wider than 1000 pixels and 8 pixels otherwise.
 */
package com.welvilin.stopmotionstudio.filter;

import com.welvilin.stopmotionstudio.files.Point2;

public class PixelateFilter implements PixelFilter {
    public PixelateFilter ()
    {

    }

    @Override
    public void apply (PixelBuffer buffer)
    {
        int[] pixels = buffer.getPixels ();
        int width = buffer.getWidth ();
        int height = buffer.getHeight ();

        int size = width > 1000 ? 16 : 8;

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                Point2 source = mapCoordinates(x,y,size);
                int sourceIndex = (int)source.getY () * width + (int)source.getX ();
                int targetIndex = y * width + x;
                // No snapshot is needed, because a block's top-left pixel maps to itself and is
                // visited before the rest of its block.
                pixels [targetIndex] = pixels[sourceIndex];
            }
        }
    }

    private Point2 mapCoordinates (int x, int y, int size)
    {
        // Integer division rounds down to the block edge; with size 8, x 13 maps to 8.
        double nx = (x/size)*size;
        double ny = (y/size)*size;
        return new Point2 (nx,ny);
    }
}
