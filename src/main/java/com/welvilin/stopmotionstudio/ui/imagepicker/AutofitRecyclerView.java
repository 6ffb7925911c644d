/*
 * Grid RecyclerView whose span count follows its measured width. The columnWidth attribute from
 * XML gives a target column width in pixels, and each measure pass divides the measured width by
 * it to set the grid's span count.
 */
package com.welvilin.stopmotionstudio.ui.imagepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Helper to autofit grid recycler views.
 */
public class AutofitRecyclerView extends RecyclerView {

    private GridLayoutManager layoutManager;
    /**
     * -1 means no columnWidth was given; onMeasure then leaves the span count at its initial 1.
     */
    private int columnWidth = -1;

    public AutofitRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    /**
     * Initializes the component
     *
     * @param context      the context
     * @param attributeSet the XML attributes
     */
    private void init(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            int[] attrsArray = new int[]{
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attributeSet, attrsArray);
            // Read as a pixel size; a missing attribute yields the -1 default.
            columnWidth = array.getDimensionPixelSize(0, -1);
            // The TypedArray goes back for reuse and must not be read after this.
            array.recycle();
        }
        layoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // super.onMeasure runs first so getMeasuredWidth holds this pass's width.
        super.onMeasure(widthSpec, heightSpec);

        if (columnWidth > 0) {
            // At least one column: width 1000 with columnWidth 300 gives 3, width 200 gives 0,
            // raised to 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
