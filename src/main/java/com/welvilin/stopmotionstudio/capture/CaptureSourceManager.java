/*
 * Keeps one shared list of capture sources in a lazily created instance. That instance starts a
 * local camera finder and a network service discovery; each of them appends every source it
 * reports and broadcasts that source's device id. The list also holds a RemoteCamera entry added
 * directly. Views read the list through getSources and look entries up by id with findSource.
 */
package com.welvilin.stopmotionstudio.capture;

import com.welvilin.stopmotionstudio.capture.camera2.CameraSourceFinder;
import com.welvilin.stopmotionstudio.capture.remotecamera.NsdCameraDiscovery;
import com.welvilin.stopmotionstudio.capture.remotecamera.RemoteCamera;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Preferences;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CaptureSourceManager {

    private static CaptureSourceManager instance;

    /**
     * The live list is handed out by getSources, so callers see later additions, and changes they
     * make affect this manager.
     */
    private List<CaptureSource> sources;

    private CameraSourceFinder sourceFinder;
    private NsdCameraDiscovery remoteCameraDiscovery;


    /**
     * singleton constructor
     */
    private CaptureSourceManager() {

        // Created first because the discovery listeners registered below append to it.
        this.sources = new ArrayList<>();

        // create the source finder

        this.sourceFinder = new CameraSourceFinder();

        this.sourceFinder.setListener(new SourceListenerHolder.SourceListener() {
            @Override
            public void onSourceChanged(CaptureSource source) {
                addSource(source);
            }
        });

        this.sourceFinder.startDiscovery();


        this.remoteCameraDiscovery = new NsdCameraDiscovery();

        this.remoteCameraDiscovery.setListener(new SourceListenerHolder.SourceListener() {
            @Override
            public void onSourceChanged(CaptureSource source) {
                addSource(source);
            }
        });

        this.remoteCameraDiscovery.startDiscovery();


        // This entry is added without a notification, so observers learn of it only by reading
        // getSources.
        this.sources.add(new RemoteCamera());
    }

    /**
     * Get the unique source manager instance.
     *
     * @return the CaptureSourceManager instance.
     */
    public static CaptureSourceManager getInstance() {
        if (instance == null) {
            instance = new CaptureSourceManager();
        }
        return instance;
    }

    /**
     * Add a new source.
     */
    private void addSource(final CaptureSource source) {
        this.sources.add(source);
        // Posted after the source is in the list, so observers calling findSource with this id can
        // find it. The id must be non-null because Hashtable rejects null values.
        NotificationCenter.post(Preferences.getInstance().context, "NOTIFICATION_CAPTURESOURCE_ADDED", new Hashtable<String, Object>() {{
            put("source id", source.getDeviceId());
        }});
    }

    /**
     * Get the list of capture sources.
     */
    public List<CaptureSource> getSources() {
        return this.sources;
    }


    public CaptureSource findSource(String id) {

        CaptureSource result = null;

        for (CaptureSource source : this.sources) {

            Logger.logFormat("%s - %s", source.getDeviceId(), id );

            // The match is case-insensitive and the first hit wins; a null or unknown id yields
            // null.
            if( source.getDeviceId().equalsIgnoreCase( id ) ) {
                result = source;
                break;
            }
        }

        return result;
    }
}
