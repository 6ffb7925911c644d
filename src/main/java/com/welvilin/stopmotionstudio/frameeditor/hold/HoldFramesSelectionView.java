package com.welvilin.stopmotionstudio.frameeditor.hold;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.frameeditor.audio.AudioCacheHelper;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Slider-less selector for hold counts 1 to 99. audioToggle must be assigned before configure, and
 * it is read on every selection even when hidden.
 */
public class HoldFramesSelectionView extends CASelectionSliderView {

    /**
     * Set only when exactly one non-capture frame is given; the audio option appears only then.
     */
    Frame selectedFrame;

    public CAToggleButton audioToggle;

    /**
     * hold frames
     */
    private List<Frame> frames;

    /**
     * Settings
     */
    private Project project;

    /**
     * Constructor
     */
    public HoldFramesSelectionView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Configure the view
     *
     * @param project The project
     * @param frames   The frame to be edited
     */
    public void configure(Project project, List<Frame> frames) {

        this.project = project;
        this.frames = frames;

        // Filter the current frames
        List<Frame> saveFrames = new ArrayList<Frame>();
        for (Frame frame : this.frames) {
            // Capture frames are excluded from hold editing.
            if (frame.isNotCaptureFrame()) {
                saveFrames.add(frame);
            }
        }

        // If there is more than one frame selected: use the first selected frame a base line.
        if (saveFrames.size() == 1) {
            // With no qualifying frames, currentValue keeps its previous value.
            this.currentValue = saveFrames.get(0).getDuration();
            this.selectedFrame = saveFrames.get(0);
        } else if (saveFrames.size() > 1) {
            // With several frames, the first frame's duration is the starting value and all frames
            // get the chosen value on apply.
            this.currentValue = saveFrames.get(0).getDuration();
        }

        // Filter the selected frames
        this.frames = saveFrames;

        // Build the list for all items.
        ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        // Identifier and payload both equal the hold count 1 to 99. A duration outside this range
        // matches no item.
        for (int i = 1; i < 100; i++) {
            ConfigurationItem item = new ConfigurationItem(i);
            item.setTitle(String.format(Locale.US, "%d", i));
            item.setPayload(i);
            items.add(item);
        }

        setSelectionItems(items);
        setSelectedIdentifier(this.currentValue);

        // Check for audio clip.
        if (this.selectedFrame != null && this.selectedFrame.getAudio() != null) {
            // We have an audio clip.
            this.audioToggle.setVisibility(View.VISIBLE);
            this.audioToggle.setText(Localization.translate("Audio"));
            this.audioToggle.setTintColor(getResources().getColor(R.color.orange));
            this.audioToggle.setChecked(this.selectedFrame.getPausedForAudio());
            this.audioToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Re-reads the toggle instead of using isChecked; both hold the new state.
                    updateAudioHold(HoldFramesSelectionView.this.audioToggle.isChecked());
                }
            });
            // Applies the stored state. When it is on, the count is recomputed from the audio
            // length.
            updateAudioHold(this.selectedFrame.getPausedForAudio());
        }

        this.selectionLabel = Localization.translate("Hold");
    }

    /**
     * Update the audio hold settings.
     *
     * @param pauseForAudio True if frame pauses for audio length.
     */
    private void updateAudioHold(boolean pauseForAudio) {
        if (pauseForAudio) {
            Integer value = AudioCacheHelper.computeRequiredFrames(getContext(), this.selectedFrame, this.project);
            // -1 means the frame count could not be computed; the value and label stay unchanged.
            if (value != -1) {
                this.currentValue = value;
                setSelectedIdentifier(this.currentValue);
                // Setting the toggle to its current state fires no change callback, so this does
                // not recurse.
                this.audioToggle.setChecked(true);
                ((TextView) findViewById(R.id.caselectionview_itemlabel)).setText(Localization.translate("Pause frame for audio clip length"));
            }
        } else {
            this.audioToggle.setChecked(false);
            ((TextView) findViewById(R.id.caselectionview_itemlabel)).setText(getItemText(getSelectedItem()));
        }
    }

    /**
     * User selected another item in the selection list. Use override method to
     * get a callback.
     *
     * @param item The selected configuration item.
     */
    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // A manual choice turns off the audio-length hold.
        this.currentValue = ((Integer) item.getPayload());
        if (this.audioToggle.isChecked()) {
            updateAudioHold(false);
        }
    }

    /**
     * Get the display container.
     *
     * @param item The configuration item.
     * @return The text.
     */
    @Override
    protected String getItemText(ConfigurationItem item) {
        if (this.audioToggle.isChecked()) {
            return Localization.translate("Pause frame for audio clip length");
        }

        // Formatting uses the default locale, unlike the item titles.
        return String.format(Localization.translate("Hold %d times"), item.getPayload());
    }

    /**
     * Apply the hold settings to all frames
     */
    public void applyHoldSettings() {
        for (Frame f : this.frames) {
            // Every qualifying frame gets the same pause flag and hold count.
            if (f.isNotCaptureFrame()) {
                f.setPausedForAudio(this.audioToggle.isChecked());
                f.setDuration((int) this.currentValue);
            }
        }
    }

    public void updateValueFromOffset() {
    }

    /**
     * Is the view running in slider mode.
     */
    @Override
    protected boolean isSliderMode() {
        return false;
    }
}
