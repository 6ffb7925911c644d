package com.welvilin.stopmotionstudio.ui.carusel;

/**
 * Listener for selection events
 */
public interface CaruselSelectionListener {
    /**
     * Called when the given child is selected.
     * @param view The selected child.
     */
    void onSelected(CaruselChildListener view);
}
