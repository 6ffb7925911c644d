/*
 * Offers four video quality levels as selectable items, starting from the project's current
 * quality. The choice is written back only when saveSelectedQuality is called. Item payloads are
 * the quality enum values, so selection, the purchase check and the save all work on the enum
 * rather than on the item text. Picking UHDTV shows a one-time storage warning.
 */
package com.welvilin.stopmotionstudio.frameeditor.configuration;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.AlertView;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;

public class QualityConfiguration extends CAConfigurationWrapView {

    public QualityConfiguration(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pending choice. It starts as the project's quality and changes only in onItemSelected.
     */
    Resolutions.VideoQuality selectedQuality;

    private Project project;

    /**
     * Must run before saveSelectedQuality, because this is the only place the project is stored.
     */
    public void setupQualityOptions(Project project) {
        this.project = project;

        ArrayList<ConfigurationItem> selectionItems = new ArrayList<ConfigurationItem>();

        ConfigurationItem qualitySD = new ConfigurationItem(Resolutions.VideoQuality.SD);
        qualitySD.setTitle(Localization.translate("Low Quality"));
        qualitySD.setSubtitle("SD");
        selectionItems.add(qualitySD);

        ConfigurationItem qualityHD = new ConfigurationItem(Resolutions.VideoQuality.HD);
        qualityHD.setTitle(Localization.translate("Full HD Quality"));
        qualityHD.setSubtitle("HD");
        selectionItems.add(qualityHD);

        ConfigurationItem qualityHQ = new ConfigurationItem(Resolutions.VideoQuality.HQ);
        qualityHQ.setTitle(Localization.translate("Best HD Quality"));
        qualityHQ.setSubtitle("HQ");
        selectionItems.add(qualityHQ);

        ConfigurationItem qualityUHDTV4k = new ConfigurationItem(Resolutions.VideoQuality.UHDTV);
        qualityUHDTV4k.setTitle(Localization.translate("UHDTV 4k Quality"));
        qualityUHDTV4k.setSubtitle("4K");
        selectionItems.add(qualityUHDTV4k);

        setSelectionItems(selectionItems);

        selectedQuality = this.project.getImageQuality();

        setSelectedIdentifier(selectedQuality);

        selectionLabel = Localization.translate("Quality");
    }


    @Override
    protected String getItemText(ConfigurationItem item) {
        return item.getTitle();
    }

    @Override
    protected String getItemPurchaseId(ConfigurationItem item) {
        // SD and HD return no purchase id. Every other payload, HQ as well as UHDTV, is tied to
        // the same "stopmotion_4kuhdtv" purchase.
        if (item.getPayload() == Resolutions.VideoQuality.SD) {
            return null;
        }
        if (item.getPayload() == Resolutions.VideoQuality.HD) {
            return null;
        }
        return "stopmotion_4kuhdtv";
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // The cast relies on every item carrying a VideoQuality payload, which setupQualityOptions
        // provides.
        selectedQuality = (Resolutions.VideoQuality)item.getPayload();
        if (selectedQuality == Resolutions.VideoQuality.UHDTV) {
            // The flag is set only when OK is pressed. If the alert is closed any other way, the
            // flag stays false and the warning shows again on the next UHDTV pick.
            Boolean shown = Preferences.getInstance().getBoolean("CA4KCamera_Warning_Shown", false);
            if (shown == false) {
                AlertView av = new AlertView(getContext());
                av.setMessage(Localization.translate("Ultra HD will significantly increase storage space needed. Some features may not be available, when using Ultra HD resolution."));
                av.setType(AlertView.AlertViewType.CAAlertViewTypeCaution);
                av.setPositiveButton(Localization.translate("OK"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Preferences.getInstance().setBoolean("CA4KCamera_Warning_Shown", true);
                    }
                });

                av.show();
            }
        }
    }

    public void saveSelectedQuality() {
        // Writes whatever was last selected, even if it is unchanged. The project panel calls this
        // from its done handler.
        project.setImageQuality(selectedQuality);
    }

    /**
     * Does nothing, so on cancel the pending selection is dropped and the project keeps its
     * previous quality.
     */
    public void onFinish() {

    }

}
