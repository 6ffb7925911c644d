/*
 * Shows exposure compensation as a slider of whole-number steps from the source's minimum to its
 * maximum, with signed titles. Slider changes send the base class's current value to the source.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExposureCompensationView extends CaptureConfigView {

    private CaptureSource captureSource;

    public ExposureCompensationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getItemText(ConfigurationItem item) {
        return Localization.translate("Exposure Compensation");
    }

    public void setCaptureSource(CaptureSource captureSource) {
        this.captureSource =captureSource;
        minValue = captureSource.getMinExposureCompensation();
        maxValue = captureSource.getMaxExposureCompensation();
        currentValue = captureSource.getExposureCompensation();
        stepSize = 1;
        selectionLabel = Localization.translate("Exposure Compensation");
        // With a step of 1 the count is max minus min plus one. For example, -2 to 2 gives five
        // items titled -2, -1, 0, +1 and +2.
        int itemCount = (int) (((maxValue - minValue) / stepSize)) + 1;
        List<ConfigurationItem> itemList = new ArrayList<>();
        for (int i=0; i<itemCount; i++) {
            // The identifier and payload are the index i, not the compensation value.
            ConfigurationItem ci = new ConfigurationItem(Integer.valueOf(i));
            int vValue = (int)((float)i * stepSize + minValue);
            // Zero is formatted without a sign because "%+d" would print "+0".
            if (vValue == 0) {
                ci.setTitle(String.format(Locale.US, "%d", vValue));
            } else {
                ci.setTitle(String.format(Locale.US, "%+d", vValue));
            }
            ci.setPayload(Integer.valueOf(i));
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
        // The source receives the base class's currentValue field.
        captureSource.setExposureCompensation(currentValue);
    }

    @Override
    protected String getValueLabel(float relativeValue) {
        return Localization.translate("Exposure Compensation");
    }

}
