/*
 * Mutable wrapper around one media Uri; ImageChooserView builds one per album URI as the adapter's
 * items and reads the Uri back by position.
 */
package com.welvilin.stopmotionstudio.ui.imagepicker;

import android.net.Uri;

public class UriHolder {
    protected Uri uri;

    public UriHolder() {
        super();
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
