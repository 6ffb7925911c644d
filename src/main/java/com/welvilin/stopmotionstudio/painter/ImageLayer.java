/*
 * Shows a bitmap in a CENTER_CROP ImageView that fills the layer. A filter index and a mirror
 * orientation are applied to the source image again whenever either of them changes. Offset, scale
 * and rotation are held as the ImageView's translation, scale and rotation. saveState turns them
 * into a center point, a scale and radians, and loadState turns those back. The layer reports
 * itself as neither movable nor resizable.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.files.FilterApplier;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

public class ImageLayer extends PainterLayer {

    private Bitmap image;
    /**
     * Cached thumbnail, rebuilt after setImage clears it.
     */
    private Bitmap scaledImage;
    private ImageView imageView;
    private PainterLayer.Orientation orientation;
    private Size2D size;
    private int filter;

    public ImageLayer(Context c, Size2D size) {
        super(c, size);

        this.size = size;
        orientation = Orientation.Up;

        imageView = new ImageView(c);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setEnabled(false);
        this.addView(imageView);

        this.initState();
    }

    @Override
    public LayerType getPainterLayerType() {
        return LayerType.Image;
    }

    @Override
    public Bitmap getThumbnail() {
        if (image == null) return null;

        if (scaledImage == null) {
            // A fixed 284×160 copy without filtering, made from the unfiltered source, so the
            // filter and mirror settings are not shown in it.
            scaledImage = Bitmap.createScaledBitmap(image, 284, 160, false);
        }
        return scaledImage;
    }

    @Override
    public void onStateLoaded(NSDictionary data) {
        // Loading after the fact runs the full loadState.
        loadState(data);
    }

    @Override
    public void loadState(NSDictionary data) {
        super.loadState(data);

        float offsetX = 0;
        float offsetY = 0;
        if (data.containsKey("center")) {
            NSArray center = (NSArray)data.objectForKey("center");
            float percentX = ((NSNumber)center.objectAtIndex(0)).floatValue();
            float percentY = ((NSNumber)center.objectAtIndex(1)).floatValue();
            // The center is stored as a fraction of the layer size and turned into an offset from
            // the middle. For example, 0.75 on a width of 1000 gives (0.75 - 0.5) × 1000 = 250.
            offsetX = (percentX - 0.5f) * (float)size.getWidth();
            offsetY = (percentY - 0.5f) * (float)size.getHeight();
        }
        float scale = 1f;
        if (data.containsKey("scale")) {
            scale = ((NSNumber)data.objectForKey("scale")).floatValue();
        }
        float angle = 0f;
        if (data.containsKey("angle")) {
            // Stored in radians and converted to degrees: 1.5708 becomes about 90.
            angle = (float)(((NSNumber)data.objectForKey("angle")).floatValue() * (180.0/3.14159265358979323846));
            imageView.setRotation (angle);
        }

        // The decoded offset, scale and angle go to the base class's transform, with defaults of
        // 0, 1 and 0 for missing keys.
        this.setTransform (offsetX, offsetY, scale, angle);

        // Load the orientation and filter.
        if (data.containsKey("filter")) {
            filter = ((NSNumber)data.objectForKey("filter")).intValue();
        }
        if (data.containsKey("orientation")) {
            // Stored as the enum ordinal, so a number outside the enum's range throws.
            orientation = Orientation.values()[((NSNumber)data.objectForKey("orientation")).intValue()];
        }
        applyTransforms();
    }

    @Override
    public NSDictionary saveState() {
        NSDictionary data = super.saveState();

        // Reverses the load mapping: the translation plus half the layer size gives the center
        // point, which is then normalized against the layer size.
        data.put("center", new NormalizedPoint(imageView.getTranslationX() + ((float)size.getWidth())* 0.5f, imageView.getTranslationY() + ((float)size.getHeight()) * 0.5f).normalize(size));
        data.put("width", Integer.valueOf(1));
        data.put("height", Integer.valueOf(1));
        // Only X is saved because onPositionChanged always sets X and Y to the same scale.
        data.put("scale", Float.valueOf(imageView.getScaleX()));
        // The rotation is saved in radians; loadState converts it back to degrees.
        data.put("angle", Float.valueOf((float)(imageView.getRotation() * Math.PI/180.0)));

        data.put("filter", Integer.valueOf(filter));
        data.put("orientation", Integer.valueOf(orientation.ordinal()));

        data.put("image", "FRAME");
        return data;
    }

    public void setImage(Bitmap image){
        this.image = image;
        // Shown with the loaded filter and mirror setting.
        applyTransforms();
        // Dropping the cache makes the next getThumbnail build a thumbnail from the new image.
        this.scaledImage = null;
    }

    public void setImageBackgroundColor(int color){
        this.imageView.setBackgroundColor(color);
    }

    @Override
    public void setAngle(float angle) {
        this.imageView.setRotation(angle);
    }

    @Override
    public float getAngle(){
        return imageView.getRotation();
    }

    public void setFilter(int filter) {
        this.filter = filter;
        applyTransforms();
    }

    public int getFilter() {
        return filter;
    }

    public void setOrientation (Orientation orientation) {
        this.orientation = orientation;
        applyTransforms();
    }

    public Orientation getImageOrientation () {
        return orientation;
    }

    private void applyTransforms() {
        // Until an image is set there is nothing to show; setImage applies these then.
        if (image == null) return;
        Bitmap bitmapToTransform = image;
        // Filter 0 means none. Any positive index produces a filtered bitmap, and the source image
        // is kept as it is.
        if (filter > 0) {
            FilterApplier filterApplier = new FilterApplier();
            bitmapToTransform = filterApplier.applyFilter(image, filter);
        }

        Orientation orientationToTransform = orientation;
        Matrix matrix = new Matrix();
        // UpMirrored flips left–right with x scale -1, and DownMirrored flips top–bottom with y
        // scale -1. Up and any other value show the bitmap unflipped.
        switch (orientationToTransform) {
            case UpMirrored:
                matrix.preScale(-1, 1);
                bitmapToTransform = Bitmap.createBitmap(bitmapToTransform, 0, 0, bitmapToTransform.getWidth(), bitmapToTransform.getHeight(), matrix, true);
                break;
            case DownMirrored:
                matrix.preScale(1, -1);
                bitmapToTransform = Bitmap.createBitmap(bitmapToTransform, 0, 0, bitmapToTransform.getWidth(), bitmapToTransform.getHeight(), matrix, true);
                break;
        }
        imageView.setImageBitmap(bitmapToTransform);
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    protected void onPositionChanged(float x, float y, float scale) {
        // The view's translation and uniform scale are set directly, and saveState reads them back
        // from the view.
        imageView.setTranslationX(x);
        imageView.setTranslationY(y);
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
    }
}
