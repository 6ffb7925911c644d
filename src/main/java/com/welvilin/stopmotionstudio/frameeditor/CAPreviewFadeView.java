/*
 * Sets its own transparency on each "NotificationDidMovePlayhead". When the payload carries
 * EXPANDED_INDEX and EXPANDED_TOTAL_FRAMES, FrameImageProducer.fadeAlpha computes the alpha. Any
 * other playhead move makes the view fully transparent. setProject registers the receiver, and
 * unregisterObservers removes it.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.model.Project;

import java.util.Hashtable;

public class CAPreviewFadeView extends View {

    public CAPreviewFadeView(Context context, AttributeSet attributeSet  ) {
        super(context, attributeSet);
    }

    Project project;
    FrameImageProducer fadeCalculator;

    public void setProject(Project project) {
        this.project = project;
        this.fadeCalculator = new FrameImageProducer(project);

        NotificationCenter.addObserver(this, getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> userInfo = (Hashtable<String, Object>)
                        intent.getSerializableExtra("USER_DATA");

                // Payloads that carry only a FRAME key, like those from the filmstrip, take the
                // transparent branch.
                if (userInfo.containsKey("EXPANDED_INDEX")) {
                    int expandedIndex = (int) userInfo.get("EXPANDED_INDEX");
                    int totalFrames = (int) userInfo.get("EXPANDED_TOTAL_FRAMES");

                    float alpha = fadeCalculator.fadeAlpha(expandedIndex, totalFrames);
                    CAPreviewFadeView.this.setAlpha(alpha);
                } else {
                    setAlpha(0.0f);
                    return;
                }
            }
        });
    }

    /**
     * Removes the playhead receiver that setProject registered.
     */
    public void unregisterObservers() {
        NotificationCenter.removeObservers(this, getContext());
    }
}
