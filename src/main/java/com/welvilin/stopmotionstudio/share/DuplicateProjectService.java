/*
 * Pinned share target labelled "Duplicate Project" whose share step does no work of its own. It
 * only passes the given path back through the completion listener, leaving the actual duplication
 * to that listener.
 */
package com.welvilin.stopmotionstudio.share;

import android.content.Context;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

public class DuplicateProjectService extends ShareService {

    public DuplicateProjectService() {
        super("duplicate", Localization.translate("Duplicate Project"), R.drawable.ic_duplicate,  "com.welvilin.stopmotion.duplicate_project");
        this.pinned = true;
    }

    @Override
    public void share(final Context context, final Project project, final ExportFormat exportFormat, final String path) {
        // With no listener set, share has no effect at all.
        if (this.completionListener != null) {
            this.completionListener.onShared(path);
        }
    }
}
