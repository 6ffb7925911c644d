/*
 * Offers six aspect-ratio masks as a row of items, previews a choice by posting a mask
 * notification, and writes the choice back to the project only when applyMask is called. maskIndex
 * is the shared state: it is set from project metadata on load, replaced on each selection, and
 * turned into a boolean flag plus a ratio on apply. Index 0 means no mask. loadProject must run
 * before applyMask, because applyMask writes into the stored project.
 */
package com.welvilin.stopmotionstudio.frameeditor.configuration;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.MathUtils;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class AspectRatioSelectionView extends CAConfigurationWrapView {

    // Current project
    private Project project;

    // Store the current selection.
    private int maskIndex;

    public AspectRatioSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // fill mask selection.
        ArrayList<ConfigurationItem> frameItems = new ArrayList<ConfigurationItem>();

        // The loop index is also stored as the item's icon resource, which onItemSelected reads
        // back as the mask index. Indices 1 to 5 line up with the cases in getRatio and
        // loadProject.
        for (int i = 0; i < 6; i++) {
            String imageName = String.format(Locale.US, "mask_%d.png", i);

            ConfigurationItem item = new ConfigurationItem(imageName);

            String title = Localization.translate("None");
            // Index 0 falls to the default branch, which overwrites the initial title.
            switch (i) {
                case 1:
                    title = Localization.translate("Cinema Mode (2.35:1)");
                    break;
                case 2:
                    title = Localization.translate("Square - Instagram");
                    break;
                case 3:
                    title = Localization.translate("Portrait");
                    break;
                case 4:
                    title = Localization.translate("TV (4:3)");
                    break;
                case 5:
                    title = Localization.translate("Widescreen (1.85:1)");
                    break;
                default:
                    title = Localization.translate("HDTV (16:9)");
                    break;
            }
            item.setTitle(title);
            item.setIconRes(i);
            frameItems.add(item);
        }

        // Store frames
        this.setSelectionItems(frameItems);

        this.selectionLabel = Localization.translate("Aspect Ratio");
    }

    @Override
    protected void onItemSelected(ConfigurationItem selectedItem) {
        int mode = selectedItem.getIconRes();
        this.setMask(mode);
    }

    private void setMask(int mode) {
        this.maskIndex = mode;
        // Only indices above 0 enable the mask. For index 0 the ratio from getRatio is still sent,
        // but with MASK false.
        final boolean maskEnabled = (mode > 0);
        final double ratio = this.getRatio(mode);
        // Fire notification.
        NotificationCenter.post(this.getContext(), "NotificationDidChangeMask", new Hashtable<String, Object>() {
            {
                put("MASK", maskEnabled);
                put("ASPECTRATIO", ratio);
            }
        });
    }

    public void loadProject(Project project) {
        this.project = project;

        boolean maskEnabled = project.getBooleanOrFalse("META_RECORD_ASPECT_RATIO_MASK");
        double format = project.getDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT");

        // Each stored ratio is compared with a tolerance because it was saved as a double; for
        // example, a stored 1.3333333333333333 selects index 4. If the mask is disabled or no
        // ratio matches, maskIndex keeps its earlier value, which is 0 on a new view.
        if (maskEnabled && MathUtils.nearlyEqual(format, 2.35))
            this.maskIndex = 1;
        if (maskEnabled && MathUtils.nearlyEqual(format, 1.0))
            this.maskIndex = 2;
        if (maskEnabled && MathUtils.nearlyEqual(format, 0.5625))
            this.maskIndex = 3;
        if (maskEnabled && MathUtils.nearlyEqual(format, 1.3333333333333333))
            this.maskIndex = 4;
        if (maskEnabled && MathUtils.nearlyEqual(format, 1.85))
            this.maskIndex = 5;
        this.setSelectedIndex(this.maskIndex);
    }

    public void onDetach() {
        // Posts the mask notification with no MASK or ASPECTRATIO values.
        NotificationCenter.post(this.getContext(), "NotificationDidChangeMask");
    }

    /**
     * Persists the current selection. Index 0 stores the flag as false, together with the ratio
     * getRatio gives for 0.
     */
    public void applyMask() {
        this.project.putBoolean("META_RECORD_ASPECT_RATIO_MASK", (this.maskIndex != 0));
        this.project.putDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT", getRatio(this.maskIndex));
    }

    /**
     * Maps an item index to a width/height ratio: 3 gives 0.5625 (9/16, portrait) and 4 gives 4/3.
     * Any index outside 1 to 5 returns 2.35.
     */
    private double getRatio(int index) {
        double ratio = 2.35;

        switch (index) {
            case 1:
                ratio = 2.35;
                break;
            case 2:
                ratio = 1.0;
                break;
            case 3:
                ratio = 0.5625;
                break;
            case 4:
                ratio = 1.3333333333333333;
                break;
            case 5:
                ratio = 1.85;
                break;
            default:
                ratio = 2.35;
                break;
        }

        return ratio;
    }
}
