package com.welvilin.stopmotionstudio.painter;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.files.Utils;

/**
 * Base class of the painter layers.
 */
public class PainterLayer extends TouchTransformLayout {

    // Vertical alignment of the layer.
    public enum VerticalAlignment {
        None,
        Center,
        Top,
        Botton
    }

    // Flip state of the layer.
    public enum Orientation {
        Up,
        Down,
        Left,
        Right,
        UpMirrored,
        DownMirrored,
        LeftMirrored,
        RightMirrored
    }

    // Types of layer
    public enum LayerType {
        Drawing,
        Image,
        Text,
        Shape,
        Background,
        Face3D
    }

    // State of the layer
    private NSDictionary currentState = null;
    private NSDictionary defaultState = null;

    public String layerId;

    // Constructor

    /**
     * Constructor.
     *
     * @param context Context of the view.
     * @param layoutSize Size of the painter layout.
     */
    public PainterLayer(Context context, Size2D layoutSize) {
        super(context);

        // Set layer id
        layerId = Utils.randomUuid();
    }

    /**
     * Subclasses call this at the end of their constructor, after their own setup, so that the
     * default captures the configured look.
     */
    protected void initState() {
        defaultState = saveState();
    }

    /**
     * The transform is reset first so a loaded state does not add to the previous one. A loaded
     * state wins over the default. With neither, only the reset happens.
     */
    public void applyState() {
        resetTransform();

        if(currentState != null) {
            loadState(currentState);
        } else if(defaultState != null) {
            loadState(defaultState);
        }
    }

    /**
     * Only the first state loaded is kept as currentState, so applyState always returns to it.
     * Each key has a fallback: a new random id, full opacity, and visible.
     */
    public void loadState(NSDictionary state) {
        if (currentState == null) {
            currentState = state;
        }

        if (state.containsKey("layer-id")) {
            layerId = state.objectForKey("layer-id").toString();
        } else {
            layerId = Utils.randomUuid();
        }

        if (state.containsKey("opacity")) {
            setAlpha(((NSNumber) state.objectForKey("opacity")).floatValue());
        } else {
            setAlpha(1);
        }
        if (state.containsKey("hidden")) {
            if (((NSNumber) state.objectForKey("hidden")).boolValue()) {
                setVisibility(View.INVISIBLE);
            } else {
                setVisibility(View.VISIBLE);
            }
        } else
            setVisibility(View.VISIBLE);
    }

    public void onStateLoaded(NSDictionary state) {}

    /**
     * The layer type is stored as its enum ordinal, so reordering LayerType changes what saved
     * states mean. Only INVISIBLE is saved as hidden; GONE saves as visible.
     */
    public NSDictionary saveState() {
        NSDictionary state = new NSDictionary();
        state.put("layer-type", getPainterLayerType().ordinal());
        state.put("layer-id",this.layerId);
        state.put("opacity",getAlpha());
        state.put("hidden", (getVisibility() == View.INVISIBLE));

        return state;
    }

    public boolean isMovable() {
        return true;
    }

    public boolean isResizable() { return true; }

    public LayerType getPainterLayerType() {
        return LayerType.Drawing;
    }

    /**
     * Set the vertical alignment of the layer.
     *
     * @param verticalAlignment Condition of the alignment.
     */
    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        // None leaves the transform untouched. The offset is a third of the current height in
        // integer pixels, e.g. 300 gives 100. Before layout the height is 0 and nothing shifts.
        switch (verticalAlignment) {
            case Center:
                // No vertical offset.
                setTransform(0, 0, 0, 0);
                break;
            case Botton:
                // Shift down by a third of the layer height.
                setTransform(0, this.getHeight() / 3, 0, 0);
                break;
            case Top:
                // Shift up by a third of the layer height.
                setTransform(0, 0 - this.getHeight() / 3, 0, 0);
                break;
        }
    }

    /**
     * @return Get the vertical alignment: Inside, top, botton.
     */
    public VerticalAlignment getVerticalAlignment() {
        // The base layer always reports None, whatever was set.
        return VerticalAlignment.None;
    }

    /**
     * Does nothing on the base layer. Like setAngle, getThumbnail and getAngle, this is a default
     * for layers without a transform, angle or thumbnail.
     */
    @Override
    public void resetTransform() {
    }

    public void setAngle(float angle) {
    }

    public Bitmap getThumbnail() {
        return null;
    }

    public float getAngle() {
        return 0;
    }
}
