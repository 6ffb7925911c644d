package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Slider to select the opacity of a layer.
 */
public class OpacitySelectionView extends CASelectionSliderView {

    private OpacityListener listener;

    /**
     * Constructor.
     *
     * @param context Context of the view.
     * @param attrs Attributes.
     */
    public OpacitySelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Configure opacity values.
        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();

        // Values run from 0 to 1 in steps of 0.1, starting fully opaque.
        minValue = 0;
        maxValue = 1;
        stepSize = 0.1f;
        currentValue = 1;

        // Eleven items titled 0% to 100% in steps of ten. The payload is the item index, 0 to 10.
        for (int t = 0; t < 11; t++) {
            // Add one item to the values.
            ConfigurationItem item = new ConfigurationItem(t*0.05);
            // Locale.US keeps the digits and the percent sign independent of the device locale.
            item.setTitle(String.format(Locale.US,"%d%%", t*10));
            item.setPayload(t);
            items.add(item);
        }
        this.setSelectionItems(items);
    }

    /**
     *
     * @param opacity Opacity to show.
     */
    public void setOpacity(float opacity) {
        setCurrentValue(opacity, false);
    }

    /**
     *
     * @param val Value to set.
     */
    @Override
    protected void onValueChanged(float val) {
        // Changes are dropped while no listener is set.
        if(listener != null){
            listener.onOpacityChanged(val);
        }
    }

    @Override
    protected String getItemText(ConfigurationItem item) {
        // The same label is used for every item and value.
        return Localization.translate("Opacity");
    }

    @Override
    protected String getValueLabel(float val) {
        return Localization.translate("Opacity");
    }

    /**
     *
     * @param listener Opacity listener
     */
    public void setOpacitySelectionViewListener(OpacityListener listener) {
        this.listener = listener;
    }

    /**
     * Listener of the opacity changes.
     */
    public interface OpacityListener {
        /**
         *
         * @param opacity value of opacity
         */
        void onOpacityChanged(float opacity);
    }
}
