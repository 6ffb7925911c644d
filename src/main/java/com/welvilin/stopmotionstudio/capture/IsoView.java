/*
 * Presents ISO as a list of standard ISO stops that fall inside the source's range, not as a
 * slider. The source's current ISO is snapped to the nearest listed stop and preselected. Picking
 * an item sends its ISO to the source.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class IsoView extends CaptureConfigView {

    private CaptureSource captureSource;

    public IsoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getItemText(ConfigurationItem item) {
        return Localization.translate("ISO");
    }

    public void setCaptureSource(CaptureSource captureSource) {
        this.captureSource =captureSource;
        minValue = captureSource.getMinIso();
        maxValue = captureSource.getMaxIso();
        currentValue = captureSource.getIso();
        // stepSize is computed here, but the list below is built from the fixed ISO stops, not
        // from steps.
        stepSize = getStepForValue(maxValue - minValue);
        selectionLabel = Localization.translate("ISO");

        List<ConfigurationItem> itemList = new ArrayList<>();
        // TreeSet orders the stops ascending and drops duplicates, and the range check includes
        // both ends. For example, min 100 and max 800 yields 100, 125, 160, 200, 250, 320, 400,
        // 500, 640 and 800.
        Set<Integer> allISOValues = new TreeSet<Integer>(getAllISOValues());
        for (Integer iso : allISOValues) {
            if (iso >= minValue && iso <= maxValue) {
                ConfigurationItem ci = new ConfigurationItem(iso);
                ci.setTitle(String.format(Locale.US, "%d", iso));
                itemList.add(ci);
            }
        }
        setSelectionItems(itemList);

        // Preselect an item
        ConfigurationItem closest = findClosestItem(currentValue);
        // currentValue is replaced by the chosen stop, so the stored value matches the highlighted
        // item.
        currentValue = (Integer) closest.getPayload();
        setSelectedIdentifier(closest.getPayload());
    }

    /**
     * Scans from the first item and switches only on a strictly smaller distance. Because items
     * are ascending, a tie keeps the lower ISO: 112.5 lies 12.5 from both 100 and 125, so 100 is
     * kept. items.get(0) requires at least one stop in range.
     */
    private ConfigurationItem findClosestItem(float val) {
        ConfigurationItem item = items.get(0);
        for (ConfigurationItem i : items) {
            int valueI = (Integer) i.getPayload();
            int valueItem = (Integer) item.getPayload();
            if (Math.abs(valueI - val) < Math.abs(valueItem - val)) {
                item = i;
            }
        }
        return item;
    }

    /**
     * Returns the standard ISO steps from 10 to 25600.
     */
    private List<Integer> getAllISOValues() {
        List<Integer> values = new ArrayList<Integer>();

        values.add(10);
        values.add(25);
        values.add(50);
        values.add(100);
        values.add(125);
        values.add(160);
        values.add(200);
        values.add(250);
        values.add(320);
        values.add(400);
        values.add(500);
        values.add(640);
        values.add(800);
        values.add(1000);
        values.add(1250);
        values.add(1600);
        values.add(2000);
        values.add(2500);
        values.add(3200);
        values.add(4000);
        values.add(5000);
        values.add(6400);
        values.add(8000);
        values.add(10000);
        values.add(12800);
        values.add(25600);

        return values;
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // The base class handles the selection first, then the Integer payload is sent to the
        // source as the new ISO.
        super.onItemSelected(item);
        Integer isoValue = (Integer) item.getPayload();
        captureSource.setIso(isoValue);
    }

    @Override
    protected boolean isSliderMode() {
        return false;
    }


}
