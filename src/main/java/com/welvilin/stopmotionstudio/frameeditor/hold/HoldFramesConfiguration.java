package com.welvilin.stopmotionstudio.frameeditor.hold;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.List;

/**
 * Single-tab configuration that edits how long the given frames are held, with an optional
 * audio-length hold.
 */
public class HoldFramesConfiguration extends ConfigurationContentView {

    /**
     * Selected frame for hold configuration.
     */
    private List<Frame> frames;

    /**
     * The project of the frames.
     */
    private Project project;

    /**
     * Hold frames view
     */
    private HoldFramesSelectionView holdView;

    /**
     * Create content view.
     *
     * @param context The context.
     * @param set     The attribute set.
     */
    public HoldFramesConfiguration(Context context, AttributeSet set, List<Frame> frames, Project project) {
        super(context, set);

        this.frames = frames;
        this.project = project;
    }

    /**
     * Create the hold frames content view
     *
     * @param tabIndex The tab index. Currently you can ignore this parameter.
     * @return The content view.
     */
    @Override
    public ViewGroup createContentView(int tabIndex) {
        // The view is built once and reused. The right button must be handed over before
        // configure, because configure wires it as the audio toggle.
        if (this.holdView == null) {
            this.holdView = new HoldFramesSelectionView(getContext(), null);
            this.holdView.audioToggle = this.rightButton;
            this.holdView.configure(this.project, this.frames);
        }
        return this.holdView;
    }



    /**
     * User has pressed done button.
     */
    @Override
    public void onDone() {
        super.onDone();
        // onDone and onCancel assume createContentView has already built the view.
        this.holdView.applyHoldSettings();
    }

    /**
     * User cancelled the configuration.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        // updateValueFromOffset does nothing, so frames are only changed on done.
        this.holdView.updateValueFromOffset();
    }

    /**
     * Get the tab icon resource.
     *
     * @param tabIndex The tab index.
     * @return The tab icon resource. A title is shown if a resource is unknown.
     */
    @Override
    public int getTabIconRes(int tabIndex) {
        return R.drawable.ic_ios_pause;
    }

    /**
     * Get the tab count.
     *
     * @return The tab count.
     */
    @Override
    public int getTabCount() {
        return 1;
    }

    /**
     * Get id
     *
     * @return The configuration id.
     */
    @Override
    public String getConfigurationID() {
        // Identifies this configuration; keep it stable.
        return "Configuration-HoldFrames";
    }
}
