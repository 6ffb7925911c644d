package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;

import java.io.File;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudiopro.R;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;

/**
 * Shows the trim view for the audio of one frame and writes trim changes back into that frame's
 * audio item.
 */
public class CAAudioEditorView extends LinearLayout {

    /**
     * Listener to be spawned if the selection of the trim has changed.
     */
    public interface TrimListener {

        /**
         * Called whenever the trim selection changes.
         */
        void onTrimChanged(int identifier, int startTs, int stopTs, int duration);
    }

    /**
     * Trim listener
     */
    protected TrimListener trimListener;

    /**
     * Trim view.
     */
    private CAAudioTrimView trimView;

    /**
     * Settings
     */
    private Project project;

    /**
     * Audio frame
     */
    private Frame frame;

    /**
     * Constructor when loaded from a layout.
     *
     * @param context The context.
     * @param set     The attribute set.
     */
    public CAAudioEditorView(Context context, AttributeSet set) {
        super(context, set);

        // Inflate the layout.
        LayoutInflater.from(context).inflate(R.layout.caaudioeditorview, this);

        // Configure the trimview.
        this.trimView = (CAAudioTrimView) findViewById(R.id.caaudioeditor_trimview);
        // Requires setFrame to have been called first with a frame that has audio; the new start
        // and stop are stored before external listeners are told.
        this.trimView.setTrimListener(new CAAudioTrimView.TrimListener() {
            @Override
            public void onTrimChanged(int identifier, int startTs, int stopTs, int duration) {

                // Set new trim parameters of the audio data.
                AudioItem audioClip = frame.getAudio();
                audioClip.setStartMs(startTs);
                audioClip.setStopMs(stopTs);

                // Call external listener.
                if (CAAudioEditorView.this.trimListener != null) {
                    CAAudioEditorView.this.trimListener.onTrimChanged(identifier, startTs, stopTs, duration);
                }
            }
        });
    }

    /**
     * Enable or disable the audio trim view.
     *
     * @param enabled True to enable, false for disable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.trimView.setEnabled(enabled);
    }

    /**
     * Set the play head to the given time index. This method
     * is called by external elements to update the playhead.
     *
     * @param timeIndex The time index to set the playhead.
     */
    public void setPlayheadToTimeIndex(int timeIndex) {
        // Get current audio.
        AudioItem audio = frame.getAudio();
        if (audio != null) {
            // Correct timeIndex with trim start
            int correctedIndex = audio.getStartMs() + timeIndex;
            this.trimView.setPlayheadToTimeIndex(correctedIndex);
        }
    }

    /**
     * Get the current timeindex of the playhead on the audio track.
     *
     * @return The timeindex of the playhead on the audio track.
     */
    public int getPlayheadTimeIndex() {
        // Returned in clip time, including the trim start, unlike the relative value
        // setPlayheadToTimeIndex takes.
        return this.trimView.getPlayheadTimeIndex();
    }

    /**
     * Set the project.
     *
     * @param project The project.
     */
    public void setProject(Project project) {
        // Must be set before setFrame, which passes the project to the muxer.
        this.project = project;
    }

    /**
     * Set the frame
     *
     * @param frame The audio frame.
     */
    public void setFrame(Frame frame) {
        this.frame = frame;

        // Get the trimview.
        CAAudioTrimView trimView = (CAAudioTrimView) findViewById(R.id.caaudioeditor_trimview);

        // Get the audio
        AudioItem audioClip = this.frame.getAudio();

        // The PCM conversion runs synchronously on the calling thread, usually the UI thread.
        AudioMuxer player = new AudioMuxer();
        player.setProject(this.project);

        // Extract the uncompressed PCM stream from the audio clip.
        File rawData = player.convertClipToPcm(audioClip);

        // The duration is narrowed to int milliseconds for the trim view.
        trimView.loadAudio(rawData, audioClip.getStartMs(), audioClip.getStopMs(), (int) audioClip.getDurationMs());
    }

    /**
     * Add a trim listener, which is spawned whenever the trim values
     * have changed from this trim view.
     *
     * @param trimListener The trim listener.
     */
    public void setTrimListener(TrimListener trimListener) {
        this.trimListener = trimListener;
    }
}
