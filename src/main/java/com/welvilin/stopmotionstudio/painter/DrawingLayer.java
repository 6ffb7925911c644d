/*
 * Hosts a DrawingView that fills the layer and passes it the thumbnail, brush, masking image,
 * enabled state and persistence. Saved state is the base layer's dictionary merged with the view's
 * stroke data. Loading runs the base load and then replaces the strokes. A drag moves the view
 * only by its display translation while the gesture runs. Once the gesture settles, the offset is
 * written into the strokes and the translation is reset to zero.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.files.Size2D;
import com.dd.plist.NSDictionary;

public class DrawingLayer extends PainterLayer {

    private DrawingView drawingView;

    public DrawingLayer(Context c, Size2D size) {
        super(c, size);

        drawingView = new DrawingView(c, size);

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        drawingView.setLayoutParams(params);
        this.addView(drawingView);

        this.initState();
    }

    @Override
    public Bitmap getThumbnail() {
        return drawingView.getThumbnail();
    }

    @Override
    public LayerType getPainterLayerType() {
        return LayerType.Drawing;
    }

    @Override
    public void onStateLoaded(NSDictionary data) {
        // Unlike loadState, this appends the read strokes to the ones already held, because
        // readStrokes does not clear the lists or the bitmap.
        drawingView.readStrokes(data);
    }

    @Override
    public void loadState(NSDictionary data) {
        super.loadState(data);
        drawingView.loadData(data);
    }

    @Override
    public NSDictionary saveState() {
        NSDictionary newState = super.saveState();
        // The view's "strokes" entry is added on top of whatever keys the base layer saved.
        newState.putAll(drawingView.toData());
        return newState;
    }

    void setMaskingImage(Bitmap image) {
        drawingView.setMaskingImage(image);
    }

    public void setBrush(BrushSettings brush) {
        drawingView.setBrush(brush);
    }

    // -------------------------------------------------------------------------
    // MARK: Properties
    // -------------------------------------------------------------------------

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        drawingView.setEnabled(b);
    }

    //----------------------------------------------------------------------------------------------
    // MARK: - Drag & Drop Gesture
    //----------------------------------------------------------------------------------------------
    float dragStartX;
    float dragStartY;
    NormalizedPoint dragOrigin;

    @Override
    protected void onTouchDown(float x, float y, float scale) {
        // Cleared for the length of the drag and set back to true in onTransformSettled.
        dispatchOnDown = false;
        dragOrigin = new NormalizedPoint(x, y);
        dragStartX = x;
        dragStartY = y;
    }

    @Override
    protected void onPositionChanged(float x, float y, float scale) {
        // The offset is measured from the touch-down point. For example, down at (10, 20) and now
        // at (40, 25) shifts the view by (30, 5) without touching the strokes.
        float offsetX = x - dragOrigin.x;
        float offsetY = y - dragOrigin.y;

        drawingView.setTranslationX(offsetX);
        drawingView.setTranslationY(offsetY);
    }

    @Override
    protected void onTransformSettled(float x, float y, float scale) {
        // dragStartX/Y hold the same point as dragOrigin, so this is the total offset the view
        // showed during the drag.
        float offsetX = x - dragStartX;
        float offsetY = y - dragStartY;

        // The offset is written into the stroke data before the translation is reset. Resetting
        // first would make the drawing jump back, and keeping the translation would show the shift
        // twice.
        drawingView.translateStrokes(offsetX, offsetY);

        drawingView.setTranslationX(0);
        drawingView.setTranslationY(0);

        dispatchOnDown = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawingView.brush.brushType == BrushSettings.BrushType.CABrushTypeMove) {
            return super.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }
}
