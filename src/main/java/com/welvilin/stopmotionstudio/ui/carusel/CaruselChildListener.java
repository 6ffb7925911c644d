package com.welvilin.stopmotionstudio.ui.carusel;

import android.view.View;

/**
 * Listener for taps on the carusel's children
 */
public interface CaruselChildListener {
    /**
     * The child has been tapped
     * @param item The child
     * @param index The position into the carusel of the tapped child
     */
    void onChildTapped(View item, int index);
    /**
     * The child has been double tapped
     * @param item The child
     * @param index The position into the carusel of the double tapped child
     */
    public void onChildDoubleTapped(View item,int index);
}
