/*
 * Shows the project's "foreground.png" thumbnail over the preview whenever the
 * META_RECORD_FOREGROUND setting is non-zero, and hides it otherwise. setProject applies this once
 * and checks it again on each "NotificationDidChangeForeground". unregisterObservers removes that
 * receiver.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

public class CAPreviewForegroundView extends AppCompatImageView {

    public CAPreviewForegroundView(Context context, AttributeSet attributeSet  ) {
        super(context, attributeSet);
    }

    Project project;

    public void setProject(Project project) {
        this.project = project;

        NotificationCenter.addObserver(this, getContext(), "NotificationDidChangeForeground", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Update view and visibility
                updateForeground();
            }
        });
        // Applies the current setting at once rather than waiting for the first notification.
        updateForeground();
    }

    private void updateForeground(){
        // Update view and visibility
        ImageView foregroundView = (ImageView) findViewById(R.id.capreviewview_foregroundview);
        if (this.project.getInt("META_RECORD_FOREGROUND") != 0) {
            // The file is loaded again on every update, so a changed foreground image appears
            // after the next notification.
            this.setImageBitmap(this.project.loadThumbnailFile("foreground.png"));
            foregroundView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the view's layout space, and the last bitmap stays set.
            foregroundView.setVisibility(View.INVISIBLE);
        }
    }

    public void unregisterObservers() {
        NotificationCenter.removeObservers(this, getContext());
    }
}
