/*
 * Runs a five-tab panel that edits an ImageLayer: rotation, mirroring, vertical alignment, filter
 * and opacity. The view for each tab is created lazily and kept. Every call to createContentView
 * refreshes that view from the layer's current value and attaches a new listener that writes
 * changes straight back to the layer. imageLayer must be assigned before any tab is requested,
 * because every case reads it.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.frameeditor.configuration.FilterSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;

public class ImageConfiguration extends ConfigurationContentView {

    private CASelectionSliderView rotationConfiguration;
    private ImageOrientationConfiguration orientationConfiguration;
    private VerticalAlignmentView alignmentConfiguration;
    private FilterSelectionView effectConfiguration;
    private OpacitySelectionView opacityConfiguration;
    /**
     * Public and assigned from outside; nothing here sets it.
     */
    public ImageLayer imageLayer;

    public ImageConfiguration(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    @Override
    public int getTabIconRes(int tab) {
        // List positions match the tab numbers in createContentView, so a tab outside 0–4 throws
        // IndexOutOfBoundsException.
        final ArrayList<Integer> icons = new ArrayList<Integer>();
        icons.add(R.drawable.ic_rotate_left);
        icons.add(R.drawable.ic_image_flip);
        icons.add(R.drawable.ic_vertical_align);
        icons.add(R.drawable.ic_ios_filter);
        icons.add(R.drawable.ic_opacity);
        return icons.get(tab);
    }

    @Override
    public ViewGroup createContentView(int tab) {
        switch(tab){
            case 0:
            {
                // The slider covers -180 to 180 in steps of 10 and starts at 0. rebuildItems runs
                // once, after these settings are in place.
                if (this.rotationConfiguration == null){
                    this.rotationConfiguration = new CASelectionSliderView(this.getContext(), null);
                    this.rotationConfiguration.minValue = -180;
                    this.rotationConfiguration.maxValue = 180;
                    this.rotationConfiguration.stepSize = 10;
                    this.rotationConfiguration.currentValue = 0;
                    this.rotationConfiguration.selectionLabel = Localization.translate("Rotate");
                    this.rotationConfiguration.continuousUpdate = true;
                    this.rotationConfiguration.rebuildItems();
                }

                // Refreshed on every call with the layer's rotation in degrees, because the view
                // is reused between openings.
                this.rotationConfiguration.setCurrentValue(imageLayer.getAngle(), false);
                this.rotationConfiguration.setSelectionViewListener(new CASelectionView.OnValueChangeListener() {
                    @Override
                    public void onValueChanged(float value) {
                        // The slider value is in degrees and becomes the image view's rotation.
                        imageLayer.setAngle(value);
                    }
                });

                return rotationConfiguration;
            }
            case 1:
            {
                if (this.orientationConfiguration == null){
                    this.orientationConfiguration = new ImageOrientationConfiguration(this.getContext(), null);
                }

                // Highlights the layer's current mirror setting; the listener re-applies the
                // filter and mirror on each change.
                this.orientationConfiguration.setImageOrientation(imageLayer.getImageOrientation());
                this.orientationConfiguration.setImageOrientationSelectionViewListener(new ImageOrientationConfiguration.OrientationListener() {
                    @Override
                    public void onOrientationSelected(PainterLayer.Orientation value) {
                        imageLayer.setOrientation(value);
                    }
                });

                return orientationConfiguration;
            }
            case 2:
            {
                if (this.alignmentConfiguration == null){
                    this.alignmentConfiguration = new VerticalAlignmentView(this.getContext(), null);
                }

                this.alignmentConfiguration.setVerticalAlignment(imageLayer.getVerticalAlignment());
                this.alignmentConfiguration.setVerticalAlignmentSelectionViewListener(new VerticalAlignmentView.VerticalAlignmentListener() {
                    @Override
                    public void onVerticalAlignmentSelected(PainterLayer.VerticalAlignment value) {
                        imageLayer.setVerticalAlignment(value);
                    }
                });

                return alignmentConfiguration;
            }
            case 3:
            {
                if (this.effectConfiguration == null){
                    this.effectConfiguration = new FilterSelectionView(this.getContext(), null);
                }

                // The preview is the layer's cached thumbnail, which is null until the layer has
                // an image.
                this.effectConfiguration.previewImage = imageLayer.getThumbnail();
                this.effectConfiguration.setEffect(imageLayer.getFilter());
                this.effectConfiguration.setMovieEffectSelectionViewListener(new FilterSelectionView.Listener() {
                    @Override
                    public void onEffectSelected(int index) {
                        imageLayer.setFilter(index);
                    }
                });
                return effectConfiguration;
            }
            case 4:
            {
                if (this.opacityConfiguration == null){
                    this.opacityConfiguration = new OpacitySelectionView(this.getContext(), null);
                }

                // Starts from the layer's current view alpha.
                this.opacityConfiguration.setOpacity(imageLayer.getAlpha());
                this.opacityConfiguration.setOpacitySelectionViewListener(new OpacitySelectionView.OpacityListener() {
                    @Override
                    public void onOpacityChanged(float alpha) {
                        imageLayer.setAlpha(alpha);
                    }
                });
                return opacityConfiguration;
            }
        }

        // Any tab number outside 0–4 gives no content view.
        return null;
    }

    @Override
    public int getTabCount() {
        // Must match the number of icons in getTabIconRes and the cases above.
        return 5;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Image";
    }
}
