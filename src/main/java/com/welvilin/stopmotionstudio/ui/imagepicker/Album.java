/*
 * Holds one gallery bucket's display name and its media URIs; the TreeSet keeps the URIs sorted
 * and drops duplicates.
 */
package com.welvilin.stopmotionstudio.ui.imagepicker;

import android.net.Uri;

import java.io.Serializable;
import java.util.TreeSet;

public class Album  implements Serializable {
    public TreeSet<Uri> uris = new TreeSet<Uri>();
    public String name;

    public Album() {
        super();
    }

    public String getName() {
        return name;
    }
}
