/*
 * Runs the capture screen. onCreate opens the project, hands it to the capture view and the
 * onion-skin view, shows the capture frame in the onion skin, and wires the shared controls
 * through setUpCaptureControls. Each picture from the capture view goes through addCapturedFrame,
 * which stores it as a frame and saves the project, and the onion skin is refreshed only when a
 * frame was added. The camera is resumed in onResume and its source released in onPause, so it is
 * held only while the screen is in front; onDestroy frees both views.
 */
package com.welvilin.stopmotionstudio.capture;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.FrameList;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.Collections;

/**
 * The capture screen: the live camera under the onion skin of the last frames, with the capture
 * button, the overlay control and the grid. Each picture becomes a new frame before the capture frame.
 */
public class CACaptureActivity extends AppCompatActivity {

    private Project project;
    private CACaptureView captureView;
    private CAPreviewView onionSkinView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cacaptureactivity);
        // When no project opens, the views are never looked up and captureView stays null, which
        // is why onDestroy checks it.
        project = CAFrameEditorActivity.openProject(this);
        if (project == null)
            return;

        captureView = findViewById(R.id.cacapture_captureview);
        onionSkinView = findViewById(R.id.cacapture_onionskin);
        captureView.setProject(project);
        onionSkinView.setProject(project);
        onionSkinView.showFrame(captureFrame(project));
        setUpCaptureControls(this, captureView, onionSkinView, new CACaptureView.CaptureSourceListener() {
            @Override
            public void onBitmapCaptured(Bitmap bitmap) {
                // A null bitmap yields no frame and so no refresh; the capture frame is looked up
                // again after the insert before it is passed on.
                if (addCapturedFrame(project, bitmap) != null)
                    onionSkinView.refreshIfCurrent(captureFrame(project));
            }
        });
    }

    /**
     * The frame at the list's capture index, which addCapturedFrame uses as the insert position
     * for new pictures.
     */
    static Frame captureFrame(Project project) {
        FrameList frames = project.getFrameList();
        return frames.getFrame(frames.getCaptureIndex());
    }

    /**
     * Joins the capture button, the overlay control (onion-skin opacity, and 1 or 4 onion-skin
     * frames), the grid button and the settings button (the camera's settings panel) of a screen to
     * its capture view; pictures go to the listener.
     */
    public static void setUpCaptureControls(final AppCompatActivity activity, final CACaptureView captureView,
                                            final CAPreviewView onionSkinView, CACaptureView.CaptureSourceListener listener) {
        captureView.setCACaptureViewListener(listener);
        ((CACaptureButton) activity.findViewById(R.id.cacapture_button)).setOnCaptureButtonListener(new CACaptureButton.CaptureButtonListener() {
            @Override
            public void onCaptureClicked() {
                captureView.captureImage();
            }
        });
        CAOverlayControl overlay = activity.findViewById(R.id.cacapture_overlay);
        overlay.setOnOverlayChangedListener(new CAOverlayControl.OverlayListener() {
            @Override
            public void onOverlayValueChanged(float value) {
                onionSkinView.setAlpha(value);
            }
        });
        // Sets the opacity from the control's current value, so the onion skin matches the control
        // before the user moves it.
        onionSkinView.setAlpha(overlay.getOverlayValue());
        final TextView onionSkinButton = activity.findViewById(R.id.caoverlaycontrol_onionskinBtn);
        onionSkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between 1 and 4 echo frames, with the selected state marking 4: from
                // unselected, frames = 4, the button becomes selected and reads "4"; the next
                // click gives 1 and unselected.
                int frames = onionSkinButton.isSelected() ? 1 : 4;
                onionSkinButton.setSelected(frames > 1);
                onionSkinButton.setText(String.valueOf(frames));
                onionSkinView.setOnionSkinEchoFrames(frames);
            }
        });
        activity.findViewById(R.id.cacapture_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new configuration panel is built in the config container on each click,
                // showing the settings of the capture view's current source.
                CAConfigurationView panel = new CAConfigurationView(activity, null, (ViewGroup) activity.findViewById(R.id.cacapture_configcontainer));
                panel.setConfigurationContentView(new CaptureConfigurationView(activity, null, captureView.getCaptureSource()));
            }
        });
        final ImageButton gridButton = activity.findViewById(R.id.caoverlaycontrol_gridBtn);
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE rather than GONE keeps the grid's place in the layout while hidden;
                // the selected state records whether it shows and picks the opposite icon.
                boolean shown = !gridButton.isSelected();
                gridButton.setSelected(shown);
                gridButton.setImageResource(shown ? R.drawable.ic_grid_off : R.drawable.ic_grid_on);
                activity.findViewById(R.id.cacapture_grid).setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Saves the picture as a new image frame (frame, preview and thumb sizes) just before the
     * capture frame and saves the project. Returns the frame, or null when there was no picture.
     */
    public static Frame addCapturedFrame(Project project, Bitmap bitmap) {
        if (bitmap == null)
            return null;
        Frame frame = new Frame(Frame.FrameType.FrameTypeImage);
        new FrameImageProducer(project).saveAllSizes(bitmap, 0, frame);
        FrameList frames = project.getFrameList();
        // The current capture index is passed as the position of the single new frame.
        frames.insertFrames(Collections.singletonList(frame), Collections.singletonList(frames.getCaptureIndex()));
        try {
            // A failed save is only logged; the frame stays in the list and is still returned, so
            // the caller refreshes anyway.
            project.save();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return frame;
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the camera while the screen is in the background; onResume starts
        // it again.
        captureView.releaseCaptureSource();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (captureView != null) {
            captureView.destroy();
            onionSkinView.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fact that a permission result arrived is forwarded, as a named notification;
        // the codes and grants are not passed on.
        NotificationCenter.post(this, "NotificationRequestPermissionsResult");
    }
}
