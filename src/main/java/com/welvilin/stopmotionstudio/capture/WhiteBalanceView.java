/*
 * Lists the white balance modes the capture source reports as icon tiles, each carrying its mode
 * as payload. It preselects the source's current mode and applies a picked mode back to the
 * source. setCaptureSource has to be called first, because selection writes to the stored source.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;

public class WhiteBalanceView extends CAConfigurationWrapView {

    /**
     * Set by setCaptureSource. onItemSelected uses it, so no item should be picked before then.
     */
    private CaptureSource captureSource;

    public WhiteBalanceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setCaptureSource(CaptureSource captureSource) {
        this.captureSource = captureSource;

        // Items follow the order of this list; an empty list gives an empty row.
        List<CaptureSource.WhiteBalanceMode> modes = captureSource.getWhiteBalanceModes();

        ArrayList<ConfigurationItem> citems = new ArrayList<>();


        for (CaptureSource.WhiteBalanceMode mode : modes) {

            ConfigurationItem selectionItem;

            // Each case makes one icon tile. A mode without a case here gets no tile and cannot be
            // chosen.
            switch (mode) {
                case Incandescent:
                    // The enum constant is the payload, so setSelectedIdentifier and
                    // onItemSelected work with the mode directly.
                    selectionItem = new ConfigurationItem(mode);
                    selectionItem.setLabelRes(R.drawable.ic_wb_incandescent);
                    citems.add(selectionItem);
                    break;
                case Fluorescent:
                    selectionItem = new ConfigurationItem(mode);
                    selectionItem.setLabelRes(R.drawable.ic_wb_fluorescent);
                    citems.add(selectionItem);
                    break;
                case Warm_Fluorescent:
                    selectionItem = new ConfigurationItem(mode);
                    selectionItem.setLabelRes(R.drawable.ic_wb_warm_fluorescent);
                    citems.add(selectionItem);
                    break;
                case Daylight:
                    selectionItem = new ConfigurationItem(mode);
                    selectionItem.setLabelRes(R.drawable.ic_wb_daylight);
                    citems.add(selectionItem);
                    break;
                case Cloudy:
                    selectionItem = new ConfigurationItem(mode);
                    selectionItem.setLabelRes(R.drawable.ic_wb_cloudy);
                    citems.add(selectionItem);
                    break;
                case Twilight:
                    selectionItem = new ConfigurationItem(mode);
                    selectionItem.setLabelRes(R.drawable.ic_twilight);
                    citems.add(selectionItem);
                    break;
                case Shade:
                    selectionItem = new ConfigurationItem(mode);
                    selectionItem.setLabelRes(R.drawable.ic_wb_shade);
                    citems.add(selectionItem);
                    break;
                case Overcast:
                    selectionItem = new ConfigurationItem(mode);
                    selectionItem.setLabelRes(R.drawable.ic_wb_overcast);
                    citems.add(selectionItem);
                    break;
                case Sunrise:
                    selectionItem = new ConfigurationItem(mode);
                    selectionItem.setLabelRes(R.drawable.ic_wb_sunrise);
                    citems.add(selectionItem);
                    break;
            }


        }

        this.setSelectionItems(citems);

        // Applied after the items exist, matching the tile whose payload is the mode the source
        // reports.
        CaptureSource.WhiteBalanceMode mode = captureSource.getWhiteBalanceMode();

        this.setSelectedIdentifier( mode );

        this.selectionLabel = Localization.translate("White Balance");
    }


    @Override
    protected void onItemSelected(ConfigurationItem item) {
        super.onItemSelected(item);

        // Set the new value.
        CaptureSource.WhiteBalanceMode mode = (CaptureSource.WhiteBalanceMode) item.getPayload();
        // This cast holds because every item is built with a WhiteBalanceMode payload.
        captureSource.setWhiteBalanceMode(mode);
    }

    @Override
    protected String getItemText(ConfigurationItem item) {

        // All tiles share this caption; the icons tell the modes apart.
        return Localization.translate("White Balance");
    }

}
