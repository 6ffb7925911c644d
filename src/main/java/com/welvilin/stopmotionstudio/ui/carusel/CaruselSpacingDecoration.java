/*
 * Insets the first item on the left and the last item on the right by half the carusel width less
 * the given spacing, so the end items can be scrolled to the middle.
 */
package com.welvilin.stopmotionstudio.ui.carusel;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration that pads the first and last items so they can reach the center of the carusel.
 */

public class CaruselSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int startSpacing;
    private final int endSpacing;
    public CaruselSpacingDecoration(int startSpacing, int endSpacing) {
        this.startSpacing = startSpacing;
        this.endSpacing = endSpacing;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int contentW = parent.getWidth();
        int itemWidth = view.getWidth();

        // A lone item gets only a left inset that centres it, and only once its width is known.
        // Example: a width of 1000, start spacing 200 and a 300-wide item give 400 - 150 = 250.
        if (parent.getAdapter().getItemCount()  == 1 && itemWidth > 0) {

            int available = (contentW - startSpacing) / 2 - (itemWidth / 2);
            outRect.set(Math.max(0, available), 0, 0, 0);
            return;

        }

        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.set(Math.max(0, (contentW - startSpacing) / 2), 0, 0, 0);
        }
        if ((parent.getChildAdapterPosition(view) == (parent.getAdapter().getItemCount() - 1)) && (parent.getAdapter().getItemCount() > 1)) {
            outRect.set(0, 0, Math.max(0, (contentW - endSpacing) / 2), 0);
        }

    }
}
