/*
 * Opens CAShareFileSaveActivity with the rendered file's path and the export format's id as
 * extras, then reports the share as done straight away.
 */
package com.welvilin.stopmotionstudio.share;

import android.content.Context;
import android.content.Intent;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

/**
 * Saves the rendered file as a document the user picks (CAShareFileSaveActivity); takes every format.
 */
public class SaveShareOption extends ShareService {

    public SaveShareOption() {
        super("save", Localization.translate("Save to File"), R.drawable.ic_save, "*/*");
        this.pinned = true;
    }

    @Override
    public boolean acceptsUti(String uti) {
        // Returning true for every type means this option is offered whatever format was rendered.
        return true;
    }

    @Override
    public void share(Context context, Project project, ExportFormat exportFormat, String path) {
        Intent intent = new Intent(context, CAShareFileSaveActivity.class);
        // The two extra keys must be spelled exactly as the receiving activity reads them.
        intent.putExtra("video file path", path);
        intent.putExtra("UTI", exportFormat.getId());
        context.startActivity(intent);
        // The activity has only been started here. Its result is not awaited before onShared is
        // called.
        if (this.completionListener != null) {
            this.completionListener.onShared(path);
        }
    }
}
