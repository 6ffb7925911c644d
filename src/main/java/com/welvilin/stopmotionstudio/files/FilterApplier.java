package com.welvilin.stopmotionstudio.files;

import android.graphics.Bitmap;

import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;

/**
 * Applies a movie filter, by its id (1 to 13, as the project stores it), to a picture.
 */
public class FilterApplier {

    public Bitmap applyFilter(Bitmap image, int filterId) {
        return new FrameImageProducer(null).applyFilter(image, filterId);
    }
}
