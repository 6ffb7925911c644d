/*
 * Stacks the picker steps in a NavigationControllerView and forwards the final URIs or a cancel to
 * an ImagePickerListener. Choosing an album pushes a chooser for it. Picking URIs builds a crop
 * view, which is pushed only when its cropEnabled is set; otherwise the URIs go straight to the
 * listener. Back in the chooser or crop view pops that view, while cancel in the album view or the
 * controller's own back reports onCancel. The static loadPicture applies the stored crop-or-fit
 * choice when a picked URI is loaded.
 */
package com.welvilin.stopmotionstudio.ui.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.ui.NavigationControllerView;

import java.io.IOException;
import java.util.ArrayList;

//
// This controller uses 3 views:
//
// - AlbumView
// - ImageChooserView
// - ImageCropView
//

public class ImagePickerView extends NavigationControllerView {

    public interface ImagePickerListener {
        void onImagesPicked(ArrayList<Uri> uris);
        void onCancel();
    }

    protected ImagePickerListener listener;

    /**
     * Photo mode unless videoMode is given.
     */
    public ImagePickerView(Context context, AttributeSet attributeSet, final Boolean multiSelect) {
        this(context, attributeSet, multiSelect, false);
    }

    public ImagePickerView(final Context context, AttributeSet attributeSet, final Boolean multiSelect,final Boolean videoMode) {
        super(context, attributeSet);

        // Push the first view: 'AlbumView'.
        final AlbumView albumView = new AlbumView(context, null,videoMode);
        pushView(albumView);

        // Gives the anonymous listeners a name for the controller, since this inside them refers
        // to the listener.
        final ImagePickerView picker = this;

        // Enable selection listener from album view.
        albumView.setImagePickerAlbumListener(new AlbumView.AlbumListener() {

            @Override
            public void onAlbumSelected(Album album) {
                // A new chooser is built on each album selection, so selection starts empty every
                // time.
                final ImageChooserView chooserView = new ImageChooserView(context, null, album,multiSelect,videoMode);
                picker.pushView(chooserView);

                // Enable selection listener from image chooser view.
                chooserView.setImagePickerImageListener(new ImageChooserView.ImageChooserListener() {
                    @Override
                    public void onImagesPicked(ArrayList<Uri> uris) {

                        // Constructed before any push only to read cropEnabled; when it is false
                        // the URIs skip this step.
                        final ImageCropView cropView = new ImageCropView(context, null,uris,videoMode);
                        if (!cropView.cropEnabled) {
                            if (listener != null) {
                                listener.onImagesPicked(uris);
                            }
                            return;
                        }
                        cropView.setImagePickerImageListener(new ImageChooserView.ImageChooserListener() {
                            @Override
                            public void onImagesPicked(ArrayList<Uri> uris) {
                                if (listener != null) {
                                    listener.onImagesPicked(uris);
                                }
                            }

                            @Override
                            public void onBack() {
                                picker.popView(cropView);
                            }
                        });
                        picker.pushView(cropView);
                    }

                    @Override
                    public void onBack() {
                        picker.popView(chooserView);
                    }
                });
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    @Override
    protected void onBack() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * A picked picture at no more than size: cut to the size's shape around its centre when the
     * crop view's choice (IMAGEPICKER_CROP_IMAGES) is Crop, whole when it is Fit.
     */
    public static Bitmap loadPicture(Context context, Uri uri, Size2D size) throws IOException {
        Bitmap image = FileManager.getInstance().loadBitmapFromUri(context, uri, size);
        if (!Preferences.getInstance().getBoolean("IMAGEPICKER_CROP_IMAGES", true))
            return image;
        // Example: a 320 x 270 picture with size 160 x 90 gives scale min(2, 3) = 2, a 320 x 180
        // region and offsets (0, 45), so the centred strip of the target shape is returned.
        double scale = Math.min(image.getWidth() / size.getWidth(), image.getHeight() / size.getHeight());
        int width = (int) Math.round(size.getWidth() * scale), height = (int) Math.round(size.getHeight() * scale);
        return Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
    }

    public void setImagePickerListener(ImagePickerListener listener) {
        this.listener = listener;
    }
}
