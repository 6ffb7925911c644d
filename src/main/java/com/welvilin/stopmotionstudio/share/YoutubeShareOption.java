/*
 * Shares a rendered movie by sending an ACTION_SEND intent addressed only to the YouTube app's
 * package. The file is exposed through a FileProvider content URI, with the project's name as the
 * title and a translated placeholder as the text.
 */
package com.welvilin.stopmotionstudio.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

import java.io.File;

/**
 * Hands the rendered movie to the YouTube app to upload.
 */
public class YoutubeShareOption extends ShareService {

    public YoutubeShareOption() {
        super("youtube", "YouTube", R.drawable.activity_share_icon_youtube_76, "video/*");
    }

    /** With the icon of the YouTube app found among the share targets. */
    public YoutubeShareOption(Drawable icon) {
        // Chaining to the default constructor keeps the id, label and MIME pattern, and replaces
        // only the icon.
        this();
        setIcon(icon);
    }

    @Override
    public void share(Context context, Project project, ExportFormat exportFormat, String path) {
        // The authority is the package name plus ".provider". It must match a declared
        // FileProvider whose paths cover the file; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(path));
        // The read-permission flag lets the receiving app open the content URI. NEW_TASK allows
        // starting from a non-activity context. If no activity answers in that package,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage("com.google.android.youtube")
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TITLE, project.getName())
                .putExtra(Intent.EXTRA_TEXT, Localization.translate("share_upload_description_placeholder"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (this.completionListener != null) {
            this.completionListener.onShared(path);
        }
    }
}
