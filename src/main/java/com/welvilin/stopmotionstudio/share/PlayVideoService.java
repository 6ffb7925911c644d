/*
 * Pinned share target that plays the rendered file instead of sending it anywhere. share opens
 * CAMovieViewActivity with the path under the "url" extra, then reports the same path to the
 * completion listener.
 */
package com.welvilin.stopmotionstudio.share;

import android.content.Context;
import android.content.Intent;

import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.projectexplorer.CAMovieViewActivity;
import com.welvilin.stopmotionstudiopro.R;

public class PlayVideoService extends ShareService {

    public PlayVideoService() {
        super("play", "play", R.drawable.activity_share_icon_youtube_76, "video/*");
        this.pinned = true;
    }

    @Override
    public void share(final Context context, final Project project, final ExportFormat exportFormat, final String path) {
        Intent intent = new Intent(context, CAMovieViewActivity.class);
        intent.putExtra("url", path);
        context.startActivity(intent);
        if (this.completionListener != null) {
            this.completionListener.onShared(path);
        }
    }
}
