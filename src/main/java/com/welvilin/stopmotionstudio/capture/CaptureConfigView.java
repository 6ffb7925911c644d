/*
 * Base for capture settings panels. On devices without a large screen, it dims the surrounding
 * content while the user drags the selection gallery and restores it on release, reporting the
 * alpha through a listener that owners set after construction.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudiopro.R;

public class CaptureConfigView extends CASelectionSliderView {


    /**
     * Receives alpha changes and may be null. It is read at touch time, so it can be set after the
     * constructor has installed the touch handler.
     */
    private ConfigurationContentView.ConfigurationContentListener listener;

    public CaptureConfigView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        //
        // Fade the content while the gallery is being touched.
        //
        if (DeviceInfo.getLargeScreen() == false) {
            // Relies on the superclass constructor having already added the gallery child with
            // this id.
            CACaruselView galleryView = (CACaruselView) findViewById(R.id.caselectionview_gallery);
            View.OnTouchListener onTouch = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        if (listener != null)
                            listener.onAlphaChanged(0.25f);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (listener != null)
                            listener.onAlphaChanged(1.0f);
                    }

                    // Returning false leaves the event unconsumed, so the gallery still scrolls
                    // and selects as usual.
                    return false;
                }
            };

            galleryView.setOnTouchListener(onTouch);

        }

    }


    public void setConfigurationContentViewListener(ConfigurationContentView.ConfigurationContentListener listener) {
        this.listener = listener;
    }
}
