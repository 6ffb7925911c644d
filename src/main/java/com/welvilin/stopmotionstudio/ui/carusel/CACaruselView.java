package com.welvilin.stopmotionstudio.ui.carusel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.files.Logger;

/**
 * RecyclerView that tracks the adapter position lying under its centre point.
 */
public class CACaruselView extends RecyclerView {

    // listener
    protected CaruselPositionListener positionListener;

    // posicion actual
    private int selectedPosition;

    // flag to enable/disable notifying the listener while scrolling
    private boolean continuousUpdate = true;

    /**
     * Create a CACaruselView
     * @param context The context.
     * @param attrs The arguments attributes.
     */
    public CACaruselView(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * Get the selected position.
     * @return The selected position.
     */
    public int getSelectedItemPosition() {
        // A negative position is replaced by 0 and stored, not just returned.
        if (selectedPosition < 0) {
            Logger.log("Selected item is out of range. Set back to 0 for now.");
            selectedPosition = 0;
        }
        return selectedPosition;
    }

    /**
     * Enable or disable notifying the listener while scrolling.
     * @param continuousUpdate true center position will forward continuously.
     * */
    public void setContinuousUpdate(boolean continuousUpdate) {
        this.continuousUpdate = continuousUpdate;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        int centerX = getMeasuredWidth()/2;
        int centerY = getMeasuredHeight()/2;
        int directItem = getChildAdapterPosition(findChildViewUnder(centerX,centerY));
        // Between items nothing is under the centre: the selection stays.
        if (directItem == -1) {
            Logger.log("XXX");
            return;
        }
        // The listener fires only when the centred position changes and continuous updates are on.
        // With updates off, selectedPosition still changes silently.
        if (directItem != selectedPosition) {
            selectedPosition = directItem;

            if (continuousUpdate == true) {
                if (positionListener != null) {
                    positionListener.onPositionChanged(selectedPosition);
                }
            }
        }
    }

    /**
     * Get the current offset into carusel.
     * @return The offset into the carusel.
     */
    public float getOffset() {
        int centerX = getMeasuredWidth()/2;
        int centerY = getMeasuredHeight()/2;
        View view = findChildViewUnder(centerX,centerY);
        if (view == null) {
            return 0.0f;
        }
        // Positive when the child's centre is right of the view centre. Example: width 200, x 350,
        // centre 500 gives (450 − 500) / 200 = −0.25, so the offset is position + 0.25.
        float fraction = (view.getX() + view.getWidth()/2 - centerX) / view.getWidth();
        return getChildAdapterPosition(view) - fraction;
    }

    /**
     * Jump carusel to given offset
     * @param offset The offset into the carusel.
     */
    public void jumpToOffset(float offset) {

        // calculate offset
        View view = getChildAt(0);
        if (view == null) {
            Logger.log("Carusel is not ready yet. No layout.");
            return;
        }
        int width = view.getWidth();
        // Truncates toward zero: 2.75 gives position 2 and fractional part 0.75.
        int adapterCount = (int)(offset); // position
        int backgroundSize = getWidth();
        // xspace centres the item, and yspace shifts it by the fractional part. Example: parent
        // 1000, item 200, offset 2.25 gives 400 − 50 = 350.
        int xspace = (backgroundSize /2 ) - (width / 2);
        int yspace = (int)((float)width * (offset - (float)adapterCount));
        // Position 0 uses −width/2 instead of the centring value.
        if (adapterCount == 0) {
            xspace = -1 * (width / 2);
        }
        if (adapterCount == -1) {
            Logger.log("XXX");
        }
        // Updated directly, without notifying the listener.
        selectedPosition = adapterCount;
        ((LinearLayoutManager)getLayoutManager()).scrollToPositionWithOffset(adapterCount, xspace - yspace);
    }

    /**
     * Scroll carusel to given offset with animation
     * @param offset The offset into the carusel.
     * @param animate true the carusel is scrolling with animation or jumping.
     */
    public void scrollToOffset(float offset, boolean animate) {
        // Negative offsets are rejected only on the animated path.
        if (animate == false) {
            jumpToOffset(offset);
            return;
        }

        if (offset < 0) {
            Logger.logFormat("Can't scroll to offset: %f",offset);
            return;
        }

        // check that is not the current offset
        if (getOffset() == offset) {
            if (positionListener != null) {
                positionListener.onPositionChanged(selectedPosition);
            }
            return;
        }

        int adapterCount = (int)(offset); // position
        float fraction = offset - (float)adapterCount;
        CACaruselLayoutManager layout = (CACaruselLayoutManager) getLayoutManager();
        // The fraction must be stored before scrolling starts, because the scroller reads it. This
        // cast needs a CACaruselLayoutManager.
        layout.setOffsetFraction(fraction);
        smoothScrollToPosition(adapterCount);
    }

    /**
     * Set given listener to be notified by carusel events.
     * @param listener The {@link CaruselPositionListener} listener to be notified.
     */
    public void setCaruselViewListener(CaruselPositionListener listener) {
        // Only one listener is kept. Passing null removes it.
        positionListener = listener;
    }

    /**
     * Notify carusel events.
     */
    public interface CaruselPositionListener {
        /**
         * Carusel position changed event.
         * @param num The adapter position at the center of the carusel.
         */
        void onPositionChanged(int num);
    }

}
