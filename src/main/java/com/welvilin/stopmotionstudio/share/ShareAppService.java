/*
 * Sends an exported file directly to one external app activity. The package and activity names
 * must be set through the setters before share runs, because share builds an explicit
 * ComponentName from them. share fills the title, subject and text extras and exposes the file
 * through a FileProvider content URI with read permission. It then asks the media scanner to scan
 * the path. Only when that scan completes does it set the MIME type, open the chooser and notify
 * the completion listener.
 */
package com.welvilin.stopmotionstudio.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.model.Project;

import java.io.File;

public class ShareAppService extends ShareService {

    private String packageName;
    private String activityName;

    public ShareAppService(String key, String label, int iconResId, String mimeType) {
        super(key, label, iconResId, mimeType);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    @Override
    public void share(final Context context, final Project project, final ExportFormat exportFormat, final String path) {
        String videoTitle = project.getName();
        String videoDescription = Localization.translate("share_upload_description_placeholder");

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TITLE, videoTitle);
        // The subject carries the exported file's name, while the title carries the project name.
        intent.putExtra(Intent.EXTRA_SUBJECT, FileManager.getFileNameFromPath(path));
        intent.putExtra(Intent.EXTRA_TEXT, videoDescription);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.setComponent(new ComponentName(packageName, activityName));
        // FileProvider.getUriForFile needs this authority, the app package name plus ".provider",
        // to match the provider the app declares.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(path));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The intent is finished and started from the scan callback, so the chooser appears only
        // after the scanner has reported on the file.
        MediaScannerConnection.scanFile(context, new String[]{
                path
        }, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String scannedPath, Uri uri) {
                // "application/zip" is the default, and at most one of the checks below overrides
                // it. For example, id "image.gif" ends as "image/gif", while an id not listed,
                // such as the all-images format, stays zip.
                intent.setType("application/zip");
                if (exportFormat.getId().compareTo("image.gif") == 0)
                    intent.setType("image/gif");
                if (exportFormat.getId().compareTo("public.mpeg-4") == 0)
                    intent.setType("video/*");
                if (exportFormat.getId().compareTo("com.welvilin.stopmotion.archive") == 0)
                    intent.setType("application/stopmotionstudiomobile");
                if (exportFormat.getId().compareTo("application.pdf") == 0)
                    intent.setType("application/pdf");

                Logger.log("Start share intent");
                context.startActivity(Intent.createChooser(intent, Localization.translate("Share")));
                if (completionListener != null) {
                    completionListener.onShared(path);
                }
            }
        });

    }
}
