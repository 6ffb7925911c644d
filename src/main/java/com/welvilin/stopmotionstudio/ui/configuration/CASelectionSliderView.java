/*
 * Turns a numeric range into a carousel of evenly stepped values and reads the chosen value back
 * from the carousel's fractional scroll offset. Callers set minValue, maxValue, stepSize and
 * currentValue, then call rebuildItems, which builds one item per step, installs them through
 * setSelectionItems and scrolls to currentValue. While continuousUpdate is true, each scroll maps
 * the offset to a value for selectionListener, and an idle carousel is pulled back inside the
 * first and last item. With it false, an idle carousel snaps to the selected item and settled
 * position changes go to onItemSelected.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;
import com.welvilin.stopmotionstudio.ui.carusel.CaruselSpacingDecoration;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CASelectionSliderView extends CASelectionView {

    public float stepSize;
    public float minValue;
    public float maxValue;
    public float currentValue;

    /**
     * The label keeps the fixed selectionLabel caption instead of a step title as the position
     * changes.
     */
    @Override
    protected String getItemText(ConfigurationItem item) {
        return selectionLabel;
    }

    protected String getValueLabel(float value) {
        return selectionLabel;
    }

    /**
     * Slider mode is the continuousUpdate flag itself, so changing that field switches both the
     * live value reporting and the idle behaviour.
     */
    @Override
    protected boolean isSliderMode() {
        return continuousUpdate;
    }

    public boolean continuousUpdate = true;

    public CASelectionSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View verticalMarker = findViewById(R.id.caselectionview_gallery_viewmarker_vertical);
        verticalMarker.setVisibility(View.VISIBLE);

        continuousUpdate = isSliderMode();
        gallery.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                CACaruselView gallery = (CACaruselView) recyclerView;

                if (newState == RecyclerView.SCROLL_STATE_IDLE && !isSliderMode()) {
                    gallery.scrollToOffset(gallery.getSelectedItemPosition(), true);
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE && isSliderMode()) {
                    // Adjust bounds...
                    if (gallery.getOffset() < 0f) {
                        gallery.scrollToOffset(0f, false);
                    }

                    // Offsets are in item units, 0 for the first item and items.size() - 1 for the
                    // last; with 11 items, a fling ending at 10.4 is set back to 10.
                    if (gallery.getOffset() > items.size() - 1) {
                        gallery.scrollToOffset(items.size() - 1, false);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (continuousUpdate)
                    updateValueFromOffset();
            }
        });

        gallery.setCaruselViewListener(new CACaruselView.CaruselPositionListener() {
            @Override
            public void onPositionChanged(int index) {

                if ((index >= 0) && (items != null) && (items.size() >= index)) {
                    final ConfigurationItem cItem = items.get(index);
                    String label = getItemText(cItem);
                    itemLabel.setText(label);

                    // Only a settled carousel reports the selection, so items passed over during a
                    // scroll reach just the label.
                    if (gallery.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
                        return;

                    onItemSelected(items.get(index));
                }
            }
        });

        gallery.setContinuousUpdate(true);
    }

    public void rebuildItems() {

        if (continuousUpdate) {
            gallery.setContinuousUpdate(true);
        }

        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        if (stepSize != 0) {
            // The count is truncated and then 1 is added for the first value: min 1, max 2, step
            // 0.25 gives 5 items titled 1.00 to 2.00, and min 0, max 10, step 3 gives 4 items, 0
            // to 9. A stepSize of 0 leaves the list empty.
            int steps = (int) ((maxValue - minValue) / stepSize) + 1;
            for (int i = 0; i < steps; i++) {
                ConfigurationItem item = new ConfigurationItem((float) i);
                if (stepSize < 1) {
                    float stepValue = minValue + i * stepSize;
                    // Locale.US keeps '.' as the decimal separator whatever the device locale.
                    item.setTitle(String.format(Locale.US, "%.2f", stepValue));
                    item.setPayload(stepValue);
                } else {
                    // Whole steps give integer titles and Integer payloads; for example, min 10
                    // and step 5 give 10, 15, 20.
                    int stepValue = (int) (minValue + (int) stepSize * i);
                    item.setTitle(String.format(Locale.US, "%d", stepValue));
                    item.setPayload(stepValue);
                }
                items.add(item);
            }
        }
        setSelectionItems(items);
        setCurrentValue(currentValue, false);
        itemLabel.setText(selectionLabel);
    }

    public void setCurrentValue(float value, boolean animated) {

        currentValue = value;
        // This is the inverse of updateValueFromOffset: value 1.5 with min 1 and step 0.25 gives
        // offset 2.0, the third item.
        final float offset = (value - minValue) / stepSize;

        // Posted to the gallery's queue, so the scroll runs after the current work, such as
        // installing a new adapter, has finished.
        gallery.post(new Runnable() {
            @Override
            public void run() {
                gallery.scrollToOffset(offset, false);
                itemLabel.setText(getValueLabel(value));
            }
        });
    }

    private void updateValueFromOffset() {

        float offset = gallery.getOffset();
        Logger.log("offset:" + offset);
        // Offsets before the first item and values outside minValue..maxValue are dropped, so
        // overscroll leaves currentValue and the listener untouched.
        if (offset < 0) return; // out of bounds
        float newValue = minValue + offset * stepSize;

        if (newValue < minValue) return;
        if (newValue > maxValue) return;
        Logger.logFormat("Step: %f", newValue);
        currentValue = newValue;

        onValueChanged(newValue);
    }

    protected void onValueChanged(float value) {
        // Passes currentValue, which updateValueFromOffset set to this same value just before the
        // call.
        if (selectionListener != null)
            selectionListener.onValueChanged(currentValue);
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return new CASelectionScaleAdapter(getContext(), items);
    }

    @Override
    protected RecyclerView.ItemDecoration getDecorator() {
        return new CaruselSpacingDecoration(0, 0);
    }

    // Returns a step size suited to the magnitude of the given value.
    protected float getStepForValue(float value) {
        // The thresholds are strict: 7 gives 0.5, 100 gives 1 rather than 5, and 6000 gives 250.
        if (value > 5000) return 250;
        if (value > 1000) return 100;
        if (value > 100) return 5;
        if (value > 10) return 1;
        if (value > 5) return 0.5f;
        return 0.1f;
    }
}
