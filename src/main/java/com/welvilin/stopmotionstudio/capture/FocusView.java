/*
 * Shows focus distance as a slider across the source's focus range, divided into steps chosen by
 * the base class, and sends the base class's current value to the source on change.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FocusView extends CaptureConfigView {

    private CaptureSource captureSource;

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getItemText(ConfigurationItem item) {
        return Localization.translate("Focus");
    }

    public void setCaptureSource(CaptureSource captureSource) {
        this.captureSource =captureSource;
        minValue = captureSource.getMinFocusDistance();
        maxValue = captureSource.getMaxFocusDistance();
        currentValue = captureSource.getFocusDistance();
        // The step comes from the base class's getStepForValue applied to the range. The item
        // count is the range divided by the step, truncated, plus one.
        stepSize = getStepForValue(maxValue - minValue);
        selectionLabel = Localization.translate("Focus");
        int itemCount = (int) (((maxValue - minValue) / stepSize)) + 1;
        List<ConfigurationItem> itemList = new ArrayList<>();
        for (int i=0; i<itemCount; i++) {
            // The identifier is the distance truncated to an int, while the title is the position
            // i, so titles count 0, 1, 2 and so on rather than showing distances.
            ConfigurationItem ci = new ConfigurationItem(Integer.valueOf((int)((float)i * stepSize + minValue)));
            ci.setTitle(String.format(Locale.US, "%d", i));
            itemList.add(ci);
        }
        setSelectionItems(itemList);
        setCurrentValue(currentValue, false);
    }

    @Override
    protected boolean isSliderMode() {
        return true;
    }

    @Override
    protected void onValueChanged(float newValue) {
        captureSource.setFocusDistance(currentValue);
    }

    @Override
    protected String getValueLabel(float relativeValue) {
        return Localization.translate("Focus");
    }
}
