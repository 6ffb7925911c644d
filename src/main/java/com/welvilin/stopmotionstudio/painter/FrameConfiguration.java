/*
 * Runs a one-tab configuration panel for choosing a frame from a project. On first use, creating
 * the content view builds a FrameSelectionView and adds a CAPreviewView of the project to the
 * supplied container. A playhead-moved notification hides the preview while the playhead sits on
 * the configured frame and shows it otherwise. The same notification enables Done only for frames
 * that are not capture frames. Cancel puts the playhead back on the configured frame before
 * detaching, and both Cancel and Done remove the observer and the preview.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;

import java.util.Hashtable;

public class FrameConfiguration extends ConfigurationContentView {

    private final Project frameSource;
    private final Frame frame;
    private final ViewGroup container;
    private final int iconRes;

    // -------------------------------------------------------------------------
    // MARK: Private
    // -------------------------------------------------------------------------
    private final String label;
    private FrameSelectionView frameSelectionView;
    private CAPreviewView previewView;

    public FrameConfiguration(Context c, AttributeSet attrs, Project frameSource, Frame frame, ViewGroup container, String label, int iconRes) {
        super(c, attrs);

        this.frameSource = frameSource;
        this.container = container;
        this.label = label;

        this.iconRes = iconRes;
        this.frame = frame;

        NotificationCenter.addObserver(this, this.getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification carries a Hashtable under "USER_DATA" whose "FRAME" entry is
                // the frame now under the playhead.
                Hashtable uinfo = (Hashtable) intent.getSerializableExtra("USER_DATA");
                Frame f = (Frame)uinfo.get("FRAME");
                // Compared by identity, so only the very Frame object passed to the constructor
                // counts as a match.
                if (f == FrameConfiguration.this.frame){
                    previewView.setAlpha(0f);
                }else{
                    previewView.setAlpha(1f);
                }

                doneButton.setEnabled(f.getFrameType() != Frame.FrameType.FrameTypeCapture);
            }
        });
    }

    @Override
    public int getTabIconRes(int tab) {
        // The single tab always uses the icon passed to the constructor.
        return iconRes;
    }

    @Override
    public ViewGroup createContentView(int tab) {
        // Built only once; later calls return the same view and do not add a second preview to the
        // container.
        if (this.frameSelectionView == null) {
            this.frameSelectionView = new FrameSelectionView(
                    this.getContext(),
                    null,
                    frameSource,
                    frame,
                    label
            );

            // Add a image preview.
            this.previewView = new CAPreviewView(this.getContext(), null);
            this.previewView.setProject(frameSource);
            this.container.addView(this.previewView);
        }

        return this.frameSelectionView;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Frame";
    }

    private void detachPreview(){
        // Cancel and done both remove the observer and the preview, and release the preview.
        NotificationCenter.removeObservers(this, this.getContext());
        this.container.removeView(this.previewView);
        this.previewView.release();
    }

    @Override
    public void onCancel(){
        // Cancelling returns the playhead to the frame this configuration was opened with.
        frameSource.getFrameList().setPlayhead(frame);

        // Detach preview.
        this.detachPreview();
    }

    @Override
    public void onDone(){
        // Detach preview.
        this.detachPreview();
    }

    @Override
    public int getTabCount() {
        return 1;
    }
}
