package com.welvilin.stopmotionstudio.ui.carusel;

/**
 * An adapter whose children report taps
 */
public interface CaruselSelectionListener {
    /**
     * Sets the listener that hears the taps on the children.
     * @param listener The child listener.
     */
    void setChildListener(CaruselChildListener listener);
}
