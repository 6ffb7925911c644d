package com.welvilin.stopmotionstudio.ui.carusel;

import android.view.View;

/**
 * Listener for child events
 */
public interface CaruselChildListener {
    /**
     * The child has been attached to carusel
     * @param item The child
     * @param index The position into the carusel of attached object
     */
    void onChildAttached(View item, int index);
    /**
     * The child has been detached from carusel
     * @param item The child
     * @param index The position into the carusel of detached object
     */
    public void onChildDetached(View item,int index);
}
