/*
 * A zoom slider running from 1x to the source's maximum zoom, capped at 10x, in quarter steps with
 * a label on every second step. Moving it sets the source's zoom and highlights the preset tab
 * near that value, or clears the tab selection. Picking a preset tab moves the slider.
 * setCaptureSource must run before setMiddleTab, which reads presets from the stored source.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.MathUtils;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Locale;

public class ZoomConfigView extends CaptureConfigView {

    private CaptureSource captureSource;
    private TabLayout tabLayout;

    public ZoomConfigView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

    }

    public void setCaptureSource(CaptureSource captureSource) {
        this.captureSource = captureSource;
        float minZoom = 1.0f;
        float maxZoom = captureSource.getMaxZoom();
        // A current zoom below 1 is raised to 1, the slider's floor.
        float zoom = Math.max( captureSource.getZoom(), 1.0f );

        // Clamps the top to the range 1 to 10: a reported 15 becomes 10, 0.5 becomes 1, and 8
        // stays 8.
        maxZoom = maxZoom > 10.0f ? 10.0f : maxZoom; // max 10.0
        maxZoom = maxZoom <= 1.0f ? 1.0f : maxZoom;

        this.minValue = minZoom;
        this.maxValue = maxZoom;
        this.stepSize = 0.25f; // 4 values for integer number.
        this.currentValue = zoom;

        selectionLabel = Localization.translate("Camera");

        // Truncating division. A top of 8 gives 28 steps, so there are 29 items from 1.0 to 8.0; a
        // top of 2.6 gives 6, ending at 2.5.
        int totalItems = (int)((this.maxValue - this.minValue) / stepSize);

        ArrayList<ConfigurationItem> citems = new ArrayList<>();

        for (int i = 0; i <= totalItems; i++) {

            // Each value comes from the index, so i = 3 gives 1.75.
            float itemValue = i * this.stepSize + minZoom;

            ConfigurationItem selectionItem = new ConfigurationItem(itemValue);

            // Even steps get a label, so 1.0x, 1.5x and 2.0x are shown while 1.25x and 1.75x stay
            // blank.
            if( i % 2 == 0 ) { // draw the label every 2 values.
                selectionItem.setTitle(String.format(Locale.US, "%.1fx", itemValue) );
            } else {
                selectionItem.setTitle("");
            }

            citems.add(selectionItem);
        }

        this.setSelectionItems(citems);

        this.setCurrentValue( currentValue, false );
    }

    public void setMiddleTab(TabLayout tabLayout) {

        // keep a copy of the tablayout.
        this.tabLayout = tabLayout;


        // Preset tabs are added unselected and keep their Double value as tag.
        for (Double preset : captureSource.getZoomPresets()) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText( String.format(Locale.US, "%.1fx", preset) );
            tab.setTag(preset);

            tabLayout.addTab(tab, false);
        }


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ZoomConfigView.this.setSelectedIdentifier( tab.getTag() );
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                ZoomConfigView.this.setSelectedIdentifier( tab.getTag() );
            }
        });

    }

    @Override
    protected void onValueChanged(float value) {
        captureSource.setZoom(value);

        if( this.tabLayout != null ) {
            for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = this.tabLayout.getTabAt(i);

                if( tab == null ) {
                    continue;
                }

                if( tab.getTag() == null )
                    continue;

                // Tags are the Double presets set in setMiddleTab, compared with a tolerance of
                // 0.01 through MathUtils.isNear.
                if( MathUtils.isNear(value, (double)tab.getTag(), 0.01 ) ) {
                    tab.select();
                    return;
                }
            }

            // No preset matched, so any selected tab is cleared.
            if( this.tabLayout.getSelectedTabPosition() != TabLayout.Tab.INVALID_POSITION )
                this.tabLayout.selectTab(null, false);
        }


    }

    @Override
    protected String getItemText(ConfigurationItem item) {
        return "";
    }

    @Override
    protected String getValueLabel(float value) {
        return "";
    }

    @Override
    protected boolean isSliderMode() {
        return true;
    }
}
