package com.welvilin.stopmotionstudio.capture;

/**
 * Holds a single source listener; setting a new one replaces the old. startDiscovery does nothing here.
 */
public class SourceListenerHolder {

    /**
     * Interface to notify listener changes.
     */
    public interface SourceListener {
        void onSourceChanged(CaptureSource source);
    }

    protected SourceListener listener;

    public void setListener(SourceListener value) {
        listener = value;
    }


    public void startDiscovery() { };
}
