/*
 * Describes one audio clip: display name, file name, type, trim points, volume and layer, plus the
 * path and Uri of its source file. toDictionary and the dictionary constructor convert to and from
 * a property-list dictionary. That dictionary holds only name, file, duration, start, stop and
 * volume; type, path, layer and Uri are not kept. A duration of 0 means unknown and is read from
 * file metadata when first asked for.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.welvilin.stopmotionstudio.files.Logger;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

public class AudioItem {

    public enum AudioItemType {
        BackgroundMusic,
        SoundEffect,
        Recording
    }

    private String name;
    private long durationMs;
    private AudioItemType type;
    private String fileName;
    private int startMs = 0;
    /**
     * -1 means no stop point; AudioEditorView then treats the clip's end as the stop.
     */
    private int stopMs = -1;
    private float volume = 1.0f;
    private String path;
    private int layer;
    private Uri uri;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Metadata is tried again on every call while the duration stays 0, for example when path is
     * null or the read fails.
     */
    public long getDurationMs() {
        if (durationMs == 0) {
            loadDuration();
        }
        return durationMs;
    }

    public AudioItemType getType() {
        return type;
    }

    public int getStartMs() {
        return startMs;
    }

    public void setStartMs(int startMs) {
        this.startMs = startMs;
    }

    public int getStopMs() {
        return stopMs;
    }

    public void setStopMs(int stopMs) {
        this.stopMs = stopMs;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public AudioItem(String name, String fileName, long durationMs, AudioItemType type) {
        this.name = name;
        this.fileName = fileName;
        this.durationMs = durationMs;
        this.type = type;
    }

    public NSDictionary toDictionary() {
        NSDictionary out = new NSDictionary();
        // NAME is left out when null; FILE is written as is.
        if (name != null)
            out.put("NAME", name);
        out.put("FILE", fileName);
        out.put("DURATION", Long.valueOf(durationMs));
        out.put("START", Integer.valueOf(startMs));
        out.put("STOP", Integer.valueOf(stopMs));
        out.put("VOLUME", Float.valueOf(volume));
        return out;
    }

    /**
     * Keys that are missing keep the field defaults: start 0, stop -1, volume 1.0, duration 0.
     */
    public AudioItem(NSDictionary dict) {
        if (dict.containsKey("NAME")) {
            name = dict.objectForKey("NAME").toString();
        }

        if (dict.containsKey("FILE")) {
            fileName = dict.objectForKey("FILE").toString();
        }

        if (dict.containsKey("DURATION")) {
            // intValue narrows the stored number to int before it is widened back to long.
            durationMs = ((NSNumber) dict.objectForKey("DURATION")).intValue();
        }

        if (dict.containsKey("START")) {
            startMs = ((NSNumber) dict.objectForKey("START")).intValue();
        }

        if (dict.containsKey("STOP")) {
            stopMs = ((NSNumber) dict.objectForKey("STOP")).intValue();
        }

        if (dict.containsKey("VOLUME")) {
            volume = ((NSNumber) dict.objectForKey("VOLUME")).floatValue();
        }
    }

    private void loadDuration() {
        try {
            if (path != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                // The duration metadata is a string of milliseconds. A missing or unparsable value
                // is logged and leaves the duration at 0.
                long value = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                durationMs = value;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

}
