/*
 * Offers a choice between cropping the picked pictures and keeping them whole, using the first
 * picked URI as a preview. The constructor loads that preview, a frame for video or a bitmap for a
 * picture. It clears cropEnabled when there are no URIs, the picture can't be read or the preview
 * is already near 16:9. ImagePickerView reads cropEnabled right after construction and pushes this
 * view only when it is still true. Either preview stores the choice under IMAGEPICKER_CROP_IMAGES
 * and passes all URIs on; cancel goes back.
 */
package com.welvilin.stopmotionstudio.ui.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudiopro.R;

import java.io.IOException;
import java.util.ArrayList;

public class ImageCropView extends RelativeLayout {
    protected ImageChooserView.ImageChooserListener listener;
    public boolean cropEnabled = true;

    public ImageCropView(Context context, AttributeSet attributeSet, final ArrayList<Uri> uris,final boolean videoMode) {
        super(context, attributeSet);

        LayoutInflater.from(context).inflate(R.layout.caselectcroppingview, this);
        Localization.localizeViews((ViewGroup) findViewById(R.id.caselectcropview_root));

        // default is crop images.
        Preferences.getInstance().setBoolean("IMAGEPICKER_CROP_IMAGES", true);

        if (uris == null || uris.size() == 0) {
            cropEnabled = false;
            return;
        }

        final Bitmap bitmap;
        // Only the first URI is previewed; the choice applies to all of them.
        Uri uri = uris.get(0);
        if (videoMode) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getContext(), uri);
            // Takes a frame chosen by the retriever; the result can be null.
            bitmap = retriever.getFrameAtTime();
            try {
                retriever.release();
            } catch (IOException exc) {
                Logger.logException(exc);
            }
        } else {
            try {
                // Loaded within a 300 x 170 bound for the preview only.
                bitmap = FileManager.getInstance().loadBitmapFromUri(getContext(), uri, new Size2D(300.0, 170.0));
            } catch (IOException exc) {
                Logger.logException(exc);
                cropEnabled = false;
                return;
            }
        }

        // When no bitmap came back, cropEnabled stays true but neither preview gets an image or a
        // click listener, leaving only cancel working.
        if (bitmap != null) {
            double ratio = ((double) bitmap.getWidth()) / ((double) bitmap.getHeight());
            // Open interval around 16:9, which is about 1.78: 1920 x 1080 gives 1.78 and skips the
            // choice, while 4:3 gives 1.33 and shows it.
            if (ratio > 1.7 && ratio < 1.8) {
                Logger.log("No need to crop.");
                cropEnabled = false;
                return;
            }

            final ImageView cropView = (ImageView) findViewById(R.id.caselectcropview_cropimage);
            cropView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read later by ImagePickerView.loadPicture: true cuts to the target shape,
                    // false keeps the whole picture.
                    Preferences.getInstance().setBoolean("IMAGEPICKER_CROP_IMAGES", true);
                    if (listener != null) {
                        listener.onImagesPicked(uris);
                    }
                }
            });

            final ImageView regularImageView = (ImageView) findViewById(R.id.caselectcropview_regularimage);
            regularImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Preferences.getInstance().setBoolean("IMAGEPICKER_CROP_IMAGES", false);
                    if (listener != null) {
                        listener.onImagesPicked(uris);
                    }
                }
            });

            cropView.setImageBitmap(bitmap);
            regularImageView.setImageBitmap(bitmap);
        }

        findViewById(R.id.caselectcropview_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBack();
                }
            }
        });

        final View root = findViewById(R.id.caselectcropview_root);
        // Runs after layout, when the root's size is known. Example: root 1000 x 600 gives size
        // 600, then 270 after the compound multiply truncates, and height 270 * 9 / 16 = 151, so
        // both previews are 270 x 151.
        root.post(new Runnable() {
            @Override
            public void run() {
                int size = root.getWidth();
                if (root.getHeight() < size) {
                    size = root.getHeight();
                }
                size *= 0.45;
                int height = (size * 9 / 16);
                ImageView imageView;
                imageView = (ImageView) findViewById(R.id.caselectcropview_cropimage);
                imageView.getLayoutParams().width = size;
                imageView.getLayoutParams().height = height;
                imageView.requestLayout();

                imageView = (ImageView) findViewById(R.id.caselectcropview_regularimage);
                imageView.getLayoutParams().width = size;
                imageView.getLayoutParams().height = height;
                imageView.requestLayout();
            }
        });
    }

    public void setImagePickerImageListener(ImageChooserView.ImageChooserListener listener) {
        this.listener = listener;
    }
}
