/*
 * Edits the audio clip attached to one frame, with a trim tab and a volume tab inside a
 * configuration panel whose right and left buttons it takes over as Play and Delete. Clip time
 * maps to movie time through startOffsetMs, this frame's start in the expanded frame list. Trims
 * and playback report movie positions through AudioEditorListener, and movie playhead broadcasts
 * move the clip playhead while the clip plays. A ClipPlayer is built on first Play and released on
 * done, cancel, delete or when the frame editor pauses. Cancel puts back the snapshot taken when
 * the buttons were set up.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudiopro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AudioEditorView extends ConfigurationContentView {

    protected AudioEditorListener listener;

    private Frame frame;
    private Project project;
    private AudioItem originalItem;
    private ClipPlayer player;
    private CAAudioEditorView trimView;
    private CASelectionSliderView volumeView;
    private CAToggleButton playButton;
    private CAToggleButton deleteButton;
    /**
     * Milliseconds from the movie's start to this frame's first slot in the expanded frame list.
     */
    private int startOffsetMs;
    /**
     * Length of the whole expanded movie in milliseconds, used to cap playhead positions.
     */
    private int totalMs;

    public AudioEditorView(Context context, AttributeSet attrs, Frame frame, Project project) {
        super(context, attrs);

        this.frame = frame;
        this.project = project;

        int index = project.getFrameList().getExpandedFrames().indexOf(frame);
        double fps = this.project.getFps();
        // Example: expanded index 25 at 10 fps gives 25 × 100 = 2,500 ms. A frame absent from the
        // list has index -1 and so a negative offset.
        startOffsetMs = (int)(index * (1.0 / fps * 1000.0));

        // The division is done in double because fps is a double: 60 expanded frames at 10 fps
        // give 6,000 ms.
        totalMs = (int)((project.getFrameList().getExpandedFrames().size()/fps) * 1000.0);

        // When the frame editor pauses, releasePlayer also removes every observer this view
        // registered; the panel is then asked to close.
        NotificationCenter.addObserver(this, getContext(), "NotificationFrameEditorOnPause", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                releasePlayer();
                AudioEditorView.this.contentViewListener.onDoneRequested();
            }
        });

    }

    public void setupButtons() {
        // Requires the frame to have audio. The snapshot is rebuilt from the item's dictionary, so
        // later setter calls on the live item don't reach it. It holds only the fields
        // toDictionary writes.
        originalItem = new AudioItem(frame.getAudio().toDictionary());

        playButton = rightButton;
        playButton.setEnabled(true);
        playButton.setVisibility(View.VISIBLE);
        playButton.setText(Localization.translate("Play"));
        playButton.useTint = false;
        playButton.setTintColor(getResources().getColor(R.color.orange));
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap while the clip plays only pauses it and returns, without touching the
                // label or the trim view.
                if (player != null && player.isPlaying()) {
                    player.pause();
                    return;
                }


                playButton.setText("Stop");

                final AudioItem item = frame.getAudio();
                // The player is built once and reused across plays. releasePlayer sets it to null,
                // so the next Play builds a new one.
                if (player == null) {
                    File file = project.getFile(item.getFileName());
                    player = new ClipPlayer(getContext(), file);
                }


                // The listener is set again on every play, so it captures the audio item current
                // at that tap.
                player.setPlaybackListener(new ClipPlayer.PlaybackListener() {
                    @Override
                    public void onPlaybackFinished() {
                        playButton.setText(Localization.translate("Play"));
                        trimView.setEnabled(true);
                        if (listener != null) {
                            listener.onAudioChanged();
                        }

                        // If playback ended at or past the stop point (the clip's end when it has
                        // none), the clip playhead goes back to 0 and the movie playhead to this
                        // frame's start.
                        if(trimView.getPlayheadTimeIndex()>(item.getStopMs() < 0 ? item.getDurationMs() : item.getStopMs())-0.5){
                            trimView.setPlayheadToTimeIndex(0);
                            if (listener != null) {
                                listener.onPlayheadMoved(startOffsetMs);
                            }
                        }
                    }

                    @Override
                    public void onPositionChanged(int i) {

                    }
                });

                // Playback starts at the trim view's playhead. The trim view stays disabled until
                // onPlaybackFinished turns it back on.
                int position2 = trimView.getPlayheadTimeIndex();
                trimView.setEnabled(false);
                player.seekTo(position2);
                // Passes the item's stop point as stored, which is -1 when none was set.
                player.setStopPosition(item.getStopMs());
                player.setVolume(item.getVolume());
                player.play();
                // Fired right after play() starts the clip.
                if (listener != null) {
                    listener.onPlaybackStopped();
                }
            }
        });

        deleteButton = leftButton;
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setText(Localization.translate("Delete"));
        deleteButton.useTint = false;
        deleteButton.setTintColor(getResources().getColor(R.color.red));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // releasePlayer runs first; if a player existed, this also fires onAudioChanged
                // before the frame's audio is cleared.
                releasePlayer();
                frame.setAudio((AudioItem) null);
                contentViewListener.onDoneRequested();
            }
        });

        // Registered here rather than in the constructor. releasePlayer removes it together with
        // the pause observer.
        NotificationCenter.addObserver(this, getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Hashtable<String, Object> hash = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");

                // Broadcasts are ignored unless the clip is playing, so the clip playhead follows
                // the movie only during clip playback.
                if(player==null || !player.isPlaying()){
                    return;
                }


                if (hash.containsKey("EXPANDED_INDEX")) {
                    int expandedIndex = (int) hash.get("EXPANDED_INDEX");
                    int total = (int) hash.get("EXPANDED_TOTAL_FRAMES");
                    // Example: expanded index 40 at 10 fps gives 4,000 ms. Minus a 2,500 ms
                    // offset, that puts the clip playhead at 1,500 ms.
                    float milliseconds = (float) expandedIndex / project.getFps() * 1000f;
                    int timeIndex = (int) milliseconds - startOffsetMs;
                    trimView.setPlayheadToTimeIndex(timeIndex);
                    Logger.logFormat("timeindex:%d",timeIndex);
                }

            }
        });
    }

    public void setAudioEditorListener(AudioEditorListener listener) {
        this.listener = listener;
    }

    @Override
    public int getTabCount() {
        // Tab 0 is trim and tab 1 is volume, matching createContentView and getTabIconRes.
        if (frame == null) {
            return 0;
        }
        return 2;
    }

    @Override
    public int getTabIconRes(int tab) {
        List<Integer> list = new ArrayList<>();
        list.add(R.drawable.ic_content_cut);
        list.add(R.drawable.ic_volume);

        // A tab outside 0–1 throws IndexOutOfBoundsException from list.get.
        return list.get(tab);
    }

    @Override
    public ViewGroup createContentView(int tab) {
        // The buttons and the cancel snapshot are set up once, on whichever tab opens first.
        if (playButton == null) {
            setupButtons();
        }
        switch (tab) {
            case 0:

                // Built once and reused when the user comes back to the tab.
                if (trimView == null) {
                    trimView = new CAAudioEditorView(getContext(), null);
                    trimView.setProject(project);
                    trimView.setFrame(frame);


                    trimView.setTrimListener(new CAAudioEditorView.TrimListener() {
                        @Override
                        public void onTrimChanged(int newStart, int oldStart, int newEnd, int oldEnd) {
                            if (listener != null) {
                                // Only the shift of the trim start moves the movie playhead. With
                                // offset 2,500 and a start moved from 0 to 300, p is 2,800, capped
                                // at totalMs.
                                int p = startOffsetMs + (newStart - oldStart);
                                p = Math.min(p, totalMs);
                                listener.onPlayheadMoved(p);
                            }
                        }
                    });


                }

                return trimView;
            case 1:

                if (volumeView == null) {
                    volumeView = new CASelectionSliderView(getContext(), null);
                    volumeView.minValue = 0.0f;
                    volumeView.maxValue = 100.0f;
                    volumeView.stepSize = 5.0f;
                    volumeView.currentValue = 0.0f;
                    volumeView.selectionLabel = Localization.translate("Volume");
                    volumeView.continuousUpdate = true;
                    volumeView.rebuildItems();
                }

                // AudioItem keeps volume as 0–1 and the slider shows 0–100 in steps of 5, so 0.75
                // shows as 75. The listener is attached again each time this tab is created.
                volumeView.setCurrentValue(frame.getAudio().getVolume() * 100f, false);
                volumeView.setSelectionViewListener(new CASelectionView.OnValueChangeListener() {
                    @Override
                    public void onValueChanged(float mIndex) {
                        // Also pushed to a live player, so the change is heard during playback.
                        frame.getAudio().setVolume(mIndex / 100f);
                        if (player != null) {
                            player.setVolume(frame.getAudio().getVolume());
                        }
                    }
                });
                return volumeView;
            default:
                return null;
        }
    }


    public void releasePlayer() {
        // Removes observers even when no player exists, so no broadcast reaches this view after
        // done, cancel or delete.
        NotificationCenter.removeObservers(this, getContext());


        if (player != null) {
            // Pause and release sit in separate try blocks, so a failing pause still lets the
            // player be released.
            try {
                if (player.isPlaying()) {
                    player.pause();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            try {
                if (player != null) {
                    player.release();
                    player = null;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }

            // onAudioChanged fires only when a player existed.
            if (listener != null) {
                listener.onAudioChanged();
            }
        }

    }


    @Override
    public void onDone() {
        super.onDone();
        releasePlayer();
    }

    @Override
    public void onCancel() {
        super.onCancel();
        releasePlayer();
        // Restores the snapshot after the player is gone, undoing trim and volume edits made in
        // this session.
        frame.setAudio(originalItem);
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-AudioEditor";
    }

    public interface AudioEditorListener {
        void onPlaybackStopped();

        void onPlayheadMoved(int position);

        void onAudioChanged();
    }
}
