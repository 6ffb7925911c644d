package com.welvilin.stopmotionstudio.share;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.model.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract service to share a project.
 */
public abstract class ShareService {

    public interface ShareCompletionListener {
        void onShared(String outPath);
    }

    /**
     * The list starts with the single type from the constructor. getMimeTypes returns this same
     * list, and mergeServices adds to it directly.
     */
    private List<String> mimeTypes;
    private int iconResId;
    private Drawable icon;
    private String label;
    private String key;
    /**
     * Set by some subclasses.
     */
    public boolean pinned;

    protected ShareCompletionListener completionListener;

    public ShareService(String key, String label, int iconResId, String mimeType) {
        mimeTypes = new ArrayList<String>();
        mimeTypes.add(mimeType);
        this.iconResId = iconResId;
        this.label = label;
        this.key = key;
    }

    public int getIconResId() {
        return iconResId;
    }

    /// Human readable name for the share service.
    public String getLabel() {
        return label;
    }

    /// The key of the share service.
    public String getKey() {
        return key;
    }


    public List<String> getMimeTypes() {
        return mimeTypes;
    }

    public boolean supportsType(String mimeType) {
        return mimeTypes.contains(mimeType);
    }

    public boolean acceptsUti(String uti) {
        if (uti.equals("public.mpeg-4") && supportsType("video/*")) {
            return true;
        }
        if (uti.equals("image.gif") && supportsType("image/*")) {
            return true;
        }
        if (uti.equals("com.welvilin.stopmotion.archive") && supportsType("application/*")) {
            return true;
        }
        if (uti.equals("com.welvilin.stopmotion.all-images") && supportsType("application/*")) {
            return true;
        }
        if (uti.equals("application.pdf") && supportsType("application/*")) {
            return true;
        }
        if (supportsType(uti)) {
            return true;
        }
        return false;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setCompletionListener(ShareCompletionListener listener) {
        this.completionListener = listener;
    }


    /**
     * Share a project to the share service.
     * @param context The context that shares the project.
     * @param project The project to share.
     * @param exportFormat The format the project is shared as.
     * @param path Path to the project file which is shared.
     */
    public abstract void share(final Context context, final Project project, final ExportFormat exportFormat, final String path);
}
