/*
 * Lets the user pick one of four fade modes and, on applyFade, turns the chosen mode into the
 * project's fade-in and fade-out flags. loadProject reads those two flags back into a mode index
 * and highlights it. Selection only updates fadeMode, so nothing reaches the project until
 * applyFade, which needs loadProject to have stored the project first.
 */
package com.welvilin.stopmotionstudio.frameeditor.configuration;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.Locale;

public class FadeSelectionView extends CAConfigurationWrapView {

    private Project project;

    /**
     * Mode 0 is none, 1 is fade in, 2 is both and 3 is fade out, matching the item order built in
     * the constructor.
     */
    private int fadeMode;

    public FadeSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        // The loop index is set as the icon resource, so onItemSelected can read the mode back
        // directly.
        for (int i = 0; i < 4; i++) {
            String assetName = String.format(Locale.US, "fade_%d.png", i);
            ConfigurationItem item = new ConfigurationItem(assetName);

            // Set the fade title.
            String fadeTitle = Localization.translate("No Fade");
            switch (i) {
                case 1:
                    fadeTitle = Localization.translate("Fade in from black");
                    break;
                case 2:
                    fadeTitle = Localization.translate("Fade in and out");
                    break;
                case 3:
                    fadeTitle = Localization.translate("Fade out to black");
                    break;
            }

            item.setTitle(fadeTitle);
            item.setIconRes(i);
            items.add(item);
        }
        this.setSelectionItems(items);

        this.selectionLabel = Localization.translate("Fade");
    }


    @Override
    protected void onItemSelected(ConfigurationItem selectedItem) {
        this.fadeMode = selectedItem.getIconRes();
    }

    /**
     * Writes both flags for each of modes 0 to 3. Any other value writes nothing and leaves the
     * stored flags as they were.
     */
    private void setFade(int mode) {
        switch (mode) {
            case 0:
                this.project.putBoolean("META_RECORD_THEME_FADE_IN", false);
                this.project.putBoolean("META_RECORD_THEME_FADE_OUT", false);
                break;
            case 1:
                this.project.putBoolean("META_RECORD_THEME_FADE_IN", true);
                this.project.putBoolean("META_RECORD_THEME_FADE_OUT", false);
                break;
            case 2:
                this.project.putBoolean("META_RECORD_THEME_FADE_IN", true);
                this.project.putBoolean("META_RECORD_THEME_FADE_OUT", true);
                break;
            case 3:
                this.project.putBoolean("META_RECORD_THEME_FADE_IN", false);
                this.project.putBoolean("META_RECORD_THEME_FADE_OUT", true);
                break;
        }
    }

    public void loadProject(Project project) {
        this.project = project;

        boolean isFadeIn = project.getBooleanOrFalse("META_RECORD_THEME_FADE_IN");
        boolean isFadeOut = project.getBooleanOrFalse("META_RECORD_THEME_FADE_OUT");

        // Both flags together give mode 2, checked before the single-flag cases. With neither flag
        // set, fadeMode is left unchanged (0 on a new view), which is the No Fade item.
        if (isFadeIn && isFadeOut)
            this.fadeMode = 2;
        else if (isFadeIn)
            this.fadeMode = 1;
        else if (isFadeOut)
            this.fadeMode = 3;

        this.setSelectedIndex(this.fadeMode);
    }


    public void onReset() {

    }

    public void applyFade() {
        // Commits the pending mode to the project.
        this.setFade(this.fadeMode);
    }
}
