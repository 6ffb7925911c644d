/*
 * Offers shutter times from a fixed table keyed in milliseconds, keeping only those inside the
 * source's exposure range. It preselects the entry nearest the current exposure and writes the
 * chosen time back to the source in seconds. setCaptureSource must run before any selection, since
 * onItemSelected writes to the stored source.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class ShutterConfigView extends CaptureConfigView {

    private CaptureSource captureSource;
    public ShutterConfigView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setCaptureSource(CaptureSource captureSource) {
        this.captureSource = captureSource;
        // These limits are multiplied by 1000 in the filter below so they compare with the
        // millisecond keys.
        float minZoom = captureSource.getMinExposureDuration();
        float maxZoom = captureSource.getMaxExposureDuration();
        // Exposure values are shown in milliseconds.
        float zoom = captureSource.getExposureDuration() * 1000.0f;

        float step = getStepForValue( maxZoom - minZoom );
        this.minValue = minZoom;
        this.maxValue = maxZoom;
        this.stepSize = step;
        this.currentValue = zoom;

        selectionLabel = Localization.translate("Shutter");
        ArrayList<ConfigurationItem> citems = new ArrayList<>();

        Map<Float, String> supported = this.getAllExposureValues();

        // The HashMap has no order, so the keys are sorted ascending to list the items from
        // shortest to longest time.
        TreeSet<Float> keys = new TreeSet<Float>( supported.keySet() );

        for (Float key : keys) {
            // The range is inclusive. With limits of 0.0001 and 0.5, keys from 0.1 to 500 pass, so
            // 0.12 through 500 are listed.
            if( key >= minZoom * 1000.0f && key <= maxZoom * 1000.0f ) {

                // The Float key is both the item payload and its selection identifier.
                ConfigurationItem selectionItem = new ConfigurationItem(key);

                String title = supported.get(key);
                selectionItem.setTitle(title);
                citems.add(selectionItem);
            }

        }

        this.setSelectionItems(citems);

        // Snaps to the nearest listed time. A current value of 21.5 is 1.5 from 20 and 0.5 from
        // 22, so the 22 entry is selected and currentValue becomes 22.
        ConfigurationItem item = this.findClosestItem(zoom);
        if( item != null ) {
            currentValue = (float) item.getPayload();
            this.setSelectedIdentifier( item.getPayload() );
        }

    }

    /**
     * A linear scan. The strict comparison keeps the earlier, shorter time on ties, so 21 between
     * 20 and 22 picks 20. It returns null when there are no items.
     */
    private ConfigurationItem findClosestItem(float value) {

        if( items == null  || items.size() == 0 )
            return null;

        ConfigurationItem selected = items.get(0);

        for (ConfigurationItem item : items) {
            float inputValue = (float) item.getPayload();
            float currentValue = (float) selected.getPayload();

            if( Math.abs( inputValue - value ) < Math.abs( currentValue - value ) ) {
                selected = item;
            }
        }

        return selected;
    }

    /**
     * Keys are milliseconds and values are the display labels; for example, 125 maps to ¹/8 and
     * 30000 to 30''.
     */
    private Map<Float, String> getAllExposureValues() {
        Map<Float, String> result = new HashMap<Float, String>();

        result.put(30_000.0f, "30''");
        result.put(25_000.0f, "25''");
        result.put(20_000.0f, "20''");
        result.put(15_000.0f, "15''");
        result.put(13_000.0f, "13''");

        result.put(10_000.0f, "10''");
        result.put(8_000.0f, "8''");
        result.put(6_000.0f, "6''");
        result.put(5_000.0f, "5''");
        result.put(4000.0f, "4''");
        result.put(3200.0f, "3''2");
        result.put(3000.0f, "3''");
        result.put(2500.0f, "2''5");
        result.put(2000.0f, "2''");
        result.put(1600.0f, "1''6");
        result.put(1500.0f, "1''5");
        result.put(1300.0f, "1''3");
        result.put(1000.0f, "1''");

        result.put(800.0f, "0''8");
        result.put(700.0f, "0''7");
        result.put(600.0f, "0''6");
        result.put(500.0f, "0''5");
        result.put(400.0f, "0''4");
        result.put(300.0f, "0''3");

        result.put(250.0f, "¹/4");
        result.put(200.0f, "¹/5");
        result.put(166.0f, "¹/6");
        result.put(125.0f, "¹/8");
        result.put(100.0f, "¹/10");
        result.put(75.0f, "¹/13");
        result.put(65.0f, "¹/15");
        result.put(50.0f, "¹/20");
        result.put(40.0f, "¹/25");
        result.put(33.0f, "¹/30");
        result.put(25.0f, "¹/40");
        result.put(22.0f, "¹/45");
        result.put(20.0f, "¹/50");
        result.put(17.0f, "¹/60");
        result.put(12.0f, "¹/80");
        result.put(11.0f, "¹/90");
        result.put(10.0f, "¹/100");
        result.put(8.0f, "¹/125");
        result.put(6.25f, "¹/160");
        result.put(5.5f, "¹/180");
        result.put(5.0f, "¹/200");
        result.put(4.0f, "¹/250");
        result.put(3.12f, "¹/320");
        result.put(2.85f, "¹/350");
        result.put(2.5f, "¹/400");
        result.put(2.0f, "¹/500");
        result.put(1.5f, "¹/640");
        result.put(1.33f, "¹/750");
        result.put(1.25f, "¹/800");
        result.put(1.0f, "¹/1000");
        result.put(0.8f, "¹/1250");
        result.put(0.66f, "¹/1500");
        result.put(0.62f, "¹/1600");
        result.put(0.5f, "¹/2000");
        result.put(0.4f, "¹/2500");
        result.put(0.33f, "¹/3000");
        result.put(0.31f, "¹/3200");
        result.put(0.25f, "¹/4000");
        result.put(0.2f, "¹/5000");
        result.put(0.16f, "¹/6000");
        result.put(0.15f, "¹/6400");
        result.put(0.12f, "¹/8000");

        return result;
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        super.onItemSelected(item);

        // Set the new value.
        float value = (float) item.getPayload();
        // Converts the millisecond payload back to seconds, so 125 becomes 0.125.
        captureSource.setExposureDuration( value * 0.001f );
    }

    @Override
    protected String getItemText(ConfigurationItem item) {

        // Every item returns this same caption.
        return Localization.translate("Shutter");
    }

    @Override
    protected boolean isSliderMode() {
        return false;
    }
}
