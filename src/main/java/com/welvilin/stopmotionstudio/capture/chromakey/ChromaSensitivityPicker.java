/*
 * Presents a slider for chroma-key sensitivity and tabs for choosing green or blue as key colour,
 * writing both to the bound ChromaKeyCamera. The slider runs from -10 to +10 around a centre of
 * 0.4, each unit worth 0.01, so it spans sensitivities 0.3 to 0.5. bindCamera must run before
 * setMiddleTab or any value change, since both use the camera without a null check.
 */
package com.welvilin.stopmotionstudio.capture.chromakey;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.capture.CaptureConfigView;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Locale;

public class ChromaSensitivityPicker extends CaptureConfigView {

    private ChromaKeyCamera camera;

    public ChromaSensitivityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isSliderMode() {
        return true;
    }


    /**
     * Sensitivity at slider value 0; the stored default 0.5 therefore shows as +10, the right end.
     */
    private static final float SENSITIVITY_CENTER = 0.4f;

    public void bindCamera(ChromaKeyCamera cam) {

        this.camera = cam;

        // Configure the step size to use.
        final float range = 20.0f;
        float step = this.getStepForValue(range);
        this.minValue = -range/2;
        this.maxValue = range/2;
        this.stepSize = step;
        this.currentValue = 0;

        // Item count follows the step from getStepForValue; a step of 1 would give 21 items titled
        // -10 to +10, with 0 unsigned and values truncated to integers.
        int count = (int)(range / step);

        ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        for(int i = 0; i <= count; i++) {
            ConfigurationItem citem = new ConfigurationItem(i);
            int value = (int)(this.minValue + step * i);
            if (value == 0) {
                citem.setTitle(String.format(Locale.US, "%d", value));
            }
            else {
                citem.setTitle(String.format(Locale.US, "%+d", value));
            }
            citem.setPayload(value);
            items.add(citem);
        }
        this.setSelectionItems(items);

        // Inverse of onValueChanged: a stored 0.45 gives (0.45 - 0.4) × 100, about 5.
        currentValue = (this.camera.getSensitivity() - SENSITIVITY_CENTER) *100;
        this.setCurrentValue(currentValue, false);
    }

    public void setMiddleTab(TabLayout tabLayout) {
        int selectedColor = this.camera.getChromaColor();
        TabLayout.Tab tab;

        tab = tabLayout.newTab();
        tab.setText(Localization.translate("Green"));
        tab.setTag(Color.GREEN);
        // A tab starts selected only when the stored colour equals its colour exactly.
        tabLayout.addTab(tab, Color.GREEN == selectedColor);

        tab = tabLayout.newTab();
        tab.setText(Localization.translate("Blue"));
        tab.setTag(Color.BLUE);
        tabLayout.addTab(tab, Color.BLUE == selectedColor);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selectedColor = (int)tab.getTag();
                camera.setChromaColor(selectedColor);
            }
            
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    protected void onValueChanged(float value) {
        // 100/10000 is 0.01, so slider value 5 gives 0.45 and -10 gives 0.3.
        float v = SENSITIVITY_CENTER + value * (100.0f/10000.0f);
        Logger.logFormat("Sensitivity %f", v);
        this.camera.setSensitivity(v);
    }

    @Override
    protected String getItemText(ConfigurationItem item) {
        return "";
    }
}
