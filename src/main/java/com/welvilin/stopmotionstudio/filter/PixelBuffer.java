/*
 * Holds a mutable ARGB_8888 copy of a bitmap together with its pixels unpacked into a row-major
 * int array, indexed y*width+x. Filters edit that array through getPixels, and toBitmap writes it
 * back into the copied bitmap.
 */
package com.welvilin.stopmotionstudio.filter;

import android.graphics.Bitmap;

public class PixelBuffer
{
    Bitmap bitmap;

    int [] pixels;

    /**
     * The caller's bitmap is copied and left untouched; width and height always come from the
     * copy.
     */
    public PixelBuffer (Bitmap bitmap)
    {
        // Copy the bitmap as a mutable ARGB_8888 bitmap.
        this.bitmap = bitmap.copy (Bitmap.Config.ARGB_8888, true);

        // Allocate the pixel array.
        this.pixels = new int [this.bitmap.getWidth()*this.bitmap.getHeight()];

        // Get pixels.
        this.bitmap.getPixels (this.pixels,0,this.bitmap.getWidth(),0,0,this.bitmap.getWidth(),this.bitmap.getHeight ());
    }

    public Bitmap toBitmap ()
    {
        // Edits to the array show in the bitmap only after this call, and the same bitmap object
        // is returned each time.
        this.bitmap.setPixels(this.pixels, 0,this.bitmap.getWidth(), 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight ());
        return this.bitmap;
    }

    public int getHeight () {
        return this.bitmap.getHeight();
    }

    public int getWidth ()
    {
        return this.bitmap.getWidth ();
    }

    public int [] getPixels ()
    {
        return this.pixels;
    }
}
