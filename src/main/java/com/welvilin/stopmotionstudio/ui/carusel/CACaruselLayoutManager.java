/*
 * Linear layout manager whose smooth scrolls end with the target item centred, shifted by a
 * fraction of an item width. Callers first set that fraction with setOffsetFraction and then call
 * smoothScrollToPosition. That call starts a CaruselSmoothScroller, which reads the fraction and
 * the item width in calculateDtToFit.
 */
package com.welvilin.stopmotionstudio.ui.carusel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CACaruselLayoutManager extends LinearLayoutManager {

    float offsetFraction;
    int itemWidth;

    public CACaruselLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CACaruselLayoutManager(Context context, AttributeSet attrs, final int defStyleAttr, final int defStyleRest) {
        super(context,attrs,defStyleAttr,defStyleRest);
    }

    private class CaruselSmoothScroller extends LinearSmoothScroller {
        CaruselSmoothScroller(Context context) {
            super(context);
        }
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            int childCount = getChildCount();
            if (childCount == 0) {
                viewStart = viewEnd - itemWidth;
            }
            if (childCount > 0) {
                final int newSize = viewEnd - viewStart;
                if (newSize != itemWidth) {
                   viewEnd = viewStart + itemWidth;
                }
            }
            int offset = (int)(itemWidth * offsetFraction);
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2) - offset;
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView,RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CaruselSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public void setOffsetFraction(float fraction) {
        // With no laid-out children nothing changes, so the earlier fraction and width stay in
        // effect. The width comes from the first child, so every item is taken to be that wide.
        final View firstChild = getChildAt(0);
        if (firstChild == null) {
            return;
        }
        itemWidth = firstChild.getWidth();
        offsetFraction = fraction;
    }

}
