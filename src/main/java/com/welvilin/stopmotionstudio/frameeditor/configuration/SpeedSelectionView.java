/*
 * Offers playback speeds of 1 to 30 frames per second, labels the items with the resulting movie
 * length, and writes the chosen speed to the project on applySpeed. currentValue is the shared
 * pending speed: loadProject sets it from the project's fps, selection replaces it with the item's
 * payload, and applySpeed saves it. getItemText reads the project's frame count, so loadProject
 * must run before items are labelled.
 */
package com.welvilin.stopmotionstudio.frameeditor.configuration;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.Locale;

public class SpeedSelectionView extends CASelectionSliderView {

    private Project project;

    public SpeedSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // fill speed values
        ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();

        // Each item's payload equals its displayed number, so a payload is a frame rate.
        for (int i = 1; i < 31; i++) {
            ConfigurationItem item = new ConfigurationItem(i);
            item.setTitle(String.format(Locale.US, "%d", i));
            item.setPayload(i);
            items.add(item);
        }
        this.setSelectionItems(items);

        this.selectionLabel = Localization.translate("Speed");
    }


    public void loadProject(Project project) {
        this.project = project;

        this.currentValue = project.getFps();
        this.setSelectedIdentifier(this.currentValue);
    }

    @Override
    protected void onItemSelected(ConfigurationItem selectedItem) {
        this.currentValue = (Integer)selectedItem.getPayload();
    }

    @Override
    protected boolean isSliderMode() {
        return false;
    }

    public void updateValueFromOffset() {

    }

    @Override
    protected String getItemText(ConfigurationItem currentItem) {
        // Duration for current selected playback speed.
        float newSpeed = (Integer) currentItem.getPayload();
        // Length in seconds is frames divided by speed, raised to at least 1. For example, 120
        // frames at 12 FPS gives 10, while 5 frames at 30 FPS gives 0.17, which becomes 1.
        double duration = (float)this.project.getFrameList().size() / newSpeed;
        if (duration < 1.0)
            duration = 1.0;

        // Get time.
        long showTimeMS = Math.round(duration);
        String strTime = Utils.formatDuration(showTimeMS);
        // The text is the translated heading followed by the formatted time, the translated word
        // for at, and the rate, ending like "at 12 FPS".
        String strDuration = String.format(Locale.US, "%s %s %d FPS", strTime, Localization.translate("at"), (int)newSpeed);
        return String.format(String.format("%s %s",  Localization.translate("Movie Speed (frames/sec.)"), strDuration), strTime, (int)newSpeed);
    }

    public void applySpeed() {
        // Stores the pending speed; until this runs, selections do not change the project's fps.
        this.project.setFps((int)this.currentValue);
    }
}
