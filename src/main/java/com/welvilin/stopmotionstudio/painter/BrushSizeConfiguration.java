/*
 * Configuration panel with a single tab: a slider that sets the size of an eraser brush owned by
 * this panel. The brush object is handed to the drawing layer in setDrawLayer. Each slider move
 * resizes the brush and pushes it to the brush preview, so setBrushPreview has to be called before
 * the slider is used.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;

public class BrushSizeConfiguration extends ConfigurationContentView {

    //
    // Variables.
    //
    private DrawingLayer drawLayer;
    private CAPainterBrushPreview brushPreview;

    //
    // Views.
    //
    private CASelectionSliderView sizeView;

    //
    // Default brush setings.
    //
    private BrushSettings brush = new BrushSettings();

    /**
     * Constructor.
     *
     * @param context Context of the view.
     * @param attrs Atributes.
     */
    public BrushSizeConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Default brush settings.
        brush.setColor(Color.parseColor("#e44913"));
        brush.setAlpha(1);
        brush.setSize(10);
        // The brush starts as an eraser of size 10 at full alpha; the slider later reads this size
        // to place its knob.
        brush.setType(BrushSettings.BrushType.CABrushTypeEraser);
    }

    /**
     *
     * @param brushPreview Brush preview object.
     */
    public void setBrushPreview(CAPainterBrushPreview brushPreview) {
        this.brushPreview = brushPreview;
    }

    /**
     *
     * @param drawLayer Layer to paint.
     */
    public void setDrawLayer(DrawingLayer drawLayer) {
        this.drawLayer = drawLayer;
        // The layer receives this panel's own brush object, the same one the slider resizes; if
        // the layer keeps that reference, later size changes reach it without another call.
        drawLayer.setBrush(brush);
    }

    @Override
    public int getTabCount() {
        // A single tab: the brush size.
        return 1;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Mask";
    }

    @Override
    public int getTabIconRes(int index) {

        List<Integer> icons = new ArrayList<>();

        icons.add(R.drawable.ic_brush_size);

        // Only index 0 exists; any other index makes get throw IndexOutOfBoundsException.
        return icons.get(index);
    }

    @Override
    public ViewGroup createContentView(int index) {

        switch(index) {
            case 0:
                // Create brush view if does not exist.
                if(sizeView == null) {
                    sizeView = new CASelectionSliderView(getContext(),null);
                    // Sizes run from 0 to 100 in steps of 5; the start value 0 lasts only until
                    // the setCurrentValue call below.
                    sizeView.minValue = 0;
                    sizeView.maxValue = 100;
                    sizeView.stepSize = 5;
                    sizeView.currentValue = 0;
                    sizeView.selectionLabel = Localization.translate("Size");
                    sizeView.continuousUpdate = true;
                    sizeView.setSelectionViewListener(new CASelectionView.OnValueChangeListener() {
                        @Override
                        public void onValueChanged(float val) {
                            // Set size of the brush
                            brush.setSize((int)val);
                            // Update the preview.
                            brushPreview.setBrush(brush);
                        }
                    });
                    sizeView.rebuildItems();
                }

                // Runs on every call, also for the cached slider, so the knob shows the current
                // brush size, 10 before any change.
                sizeView.setCurrentValue(brush.size,false);

                return sizeView;
        }

        // Indexes other than 0 produce no content view.
        return null;
    }
}
