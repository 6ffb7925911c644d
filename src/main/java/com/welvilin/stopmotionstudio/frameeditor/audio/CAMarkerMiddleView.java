/*
 * Turns touches on this layout into horizontal positions: a press or a drag reports the finger's
 * x, in this view's own coordinates, to the single registered listener.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CAMarkerMiddleView extends RelativeLayout {

    protected MiddleMarkerListener listener;

    public CAMarkerMiddleView(Context context, final AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning true for ACTION_DOWN keeps this view receiving the later move events of the
        // gesture, while lifting, cancelling and other actions return false.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                if (listener != null) listener.onPositionChanged(x);
                break;
            default:
                return false;
        }

        return true;

    }

    public void setMarkerListener(MiddleMarkerListener listener) {
        this.listener = listener;
    }


    public interface MiddleMarkerListener {
        void onPositionChanged(float newPositionX);
    }
}
