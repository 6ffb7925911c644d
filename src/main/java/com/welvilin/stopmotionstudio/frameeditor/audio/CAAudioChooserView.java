package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.ModalView;
import com.welvilin.stopmotionstudiopro.R;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Modal picker with four audio tabs. Each tab's tag holds its own child view, and only the
 * selected tab's view sits in the content frame. All tabs share one MediaPlayer, so only one clip
 * plays at a time.
 */
public class CAAudioChooserView extends ModalView {

    /**
     * Callback interface from a audio chooser
     */
    public interface CAAudioChooserListener extends AudioChooser.AudioChooserListener {
        /**
         * The chooser is cancelled.
         */
        void onCancelled();

        /**
         * An audiosoundclip is selected.
         *
         * @param clip The selcted audio clip.
         */
        void onItemSelected(AudioItem clip);

        /**
         * Play this clip.
         *
         * @param clip The selected clip
         */
        void onItemPlay(AudioItem clip);
    }

    /**
     * Media player
     */
    private MediaPlayer player;

    /**
     * Selected item
     */
    private AudioItem selectedItem;

    /**
     * The CAAudiChooserView listener.
     */
    protected CAAudioChooserListener listener;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param set     The attribute set.
     * @param project The project.
     */
    public CAAudioChooserView(Context context, AttributeSet set, Project project) {
        super(context, set);

        // Inflate the layout
        LayoutInflater.from(context).inflate(R.layout.caaudioselectionview, this);

        // Localize the views
        Localization.localizeViews((ViewGroup) findViewById(R.id.caaudioslectionview_root));

        // Setup the tab layout
        TabLayout tabLayout = (TabLayout) findViewById(R.id.caaudioslectionview_tab_layout);
        // Index 3 builds an AudioChooserView and the others build an AudioFileChooserView, which
        // AudioChooserView extends, so updatePlayingItem treats every tag as the latter.
        List<String> states = Arrays.asList("Recordings", "Theme Music", "Sound Effects", "Music_Library");
        for (int i = 0; i < states.size(); i++) {
            // Create the tab
            TabLayout.Tab item = tabLayout.newTab();
            item.setText(Localization.translate(states.get(i)));

            // Each tab gets its own listener. Selections go to the outer listener, play requests
            // go to the shared player here, and cancel from a child is ignored.
            CAAudioChooserView.CAAudioChooserListener playListener = new CAAudioChooserListener() {
                @Override
                public void onCancelled() {
                }

                @Override
                public void onItemSelected(AudioItem clip) {
                    if (listener != null) {
                        listener.onItemSelected(clip);
                    }
                }

                @Override
                public void onItemPlay(AudioItem clip) {
                    playItem(clip);
                }
            };

            // Create the child view.
            if (i == 3) {
                // Only index 3 gets this view type; the cast at index 3 in updatePlayingItem
                // depends on it.
                AudioChooserView musicLibraryView = new AudioChooserView(context, set, project);
                musicLibraryView.setAudioChooserListener(playListener);
                item.setTag(musicLibraryView);
            } else {
                // Indexes 0 to 2 each get an AudioFileChooserView that receives its tab index.
                AudioFileChooserView fileChooserView = new AudioFileChooserView(context, set, project, i);
                fileChooserView.setAudioChooserListener(playListener);
                item.setTag(fileChooserView);
            }

            // Add the tab
            tabLayout.addTab(item);
        }

        // Handle select events.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            /**
             * Called when a tab is selected from a tab layout.
             *
             * @param tab  The tab which was selected
             */
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ((FrameLayout) findViewById(R.id.caaudioslectionview_content)).addView((ViewGroup) tab.getTag());
            }

            /**
             * Called when a tab exits the selected state.
             *
             * @param tab The unselected tab
             */
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ((FrameLayout) findViewById(R.id.caaudioslectionview_content)).removeAllViews();
            }

            /**
             * Called when a tab is reselected.
             *
             * @param tab The reselected tab
             */
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // The frame is cleared first because adding a view that already has a parent
                // throws. Reselecting would otherwise add the same view twice.
                FrameLayout frame = ((FrameLayout) findViewById(R.id.caaudioslectionview_content));
                frame.removeAllViews();
                frame.addView((ViewGroup) tab.getTag());
            }
        });

        // Select the third tab
        TabLayout.Tab selectedTab = tabLayout.getTabAt(2);
        // The listener is registered above, so selecting index 2 here places that tab's view into
        // the content frame.
        if (selectedTab != null) {
            selectedTab.select();
        }

        // Handle the cancel button.
        findViewById(R.id.caaudioslectionview_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Cancel the editing
     */
    private void cancel() {
        // Remove all observers
        NotificationCenter.removeObservers(this, getContext());

        // Pass event to listener.
        if (this.listener != null) {
            // Observers are removed before the listener runs, so the listener may discard this
            // view right away.
            this.listener.onCancelled();
        }
    }

    /**
     * View is detached from parent view. Release all resources from the player.
     */
    @Override
    protected void onDetachedFromWindow() {
        // The player is nulled after release so a later playItem creates a fresh one instead of
        // using a released player.
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Update the playing item
     *
     * @param selectedItem The selected item.
     */
    private void updatePlayingItem(AudioItem selectedItem) {
        // Get tab layout.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.caaudioslectionview_tab_layout);

        // Iterate for all tabs.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            ((AudioFileChooserView) tabLayout.getTabAt(i).getTag()).setItemPlaying(selectedItem);
        }
    }

    /**
     * Play the selected audio item.
     *
     * @param selectedItem The selected audio item.
     * @return True if the existing player started the item, false otherwise.
     */
    private boolean playItem(AudioItem selectedItem) {
        // Some item already playing
        if (this.player != null && this.player.isPlaying() && this.selectedItem == selectedItem) {
            // Tapping the clip that is already playing acts as a toggle. The item is compared by
            // reference, not by content.
            this.player.stop();
            updatePlayingItem(null);
            return false;
        }

        // Select the new item.
        this.selectedItem = selectedItem;

        // Get URI
        Uri audioUri = selectedItem.getUri();

        // Play
        if (this.player != null) {
            // reset() returns the player to its idle state, which setDataSource requires;
            // prepare() blocks until ready.
            updatePlayingItem(selectedItem);
            this.player.reset();
            try {
                this.player.setDataSource(getContext(), audioUri);
                this.player.prepare();
                this.player.start();
                // Only this reuse path reports true.
                return true;
            } catch (Exception ex) {
                // Send exception
                AnalyticsTracker.getInstance().sendException("CAAudioChooserView", ex);
                // Nothing plays, so no tab shows the clip as playing.
                updatePlayingItem(null);
            }

            return false;
        }

        // create() prepares synchronously and returns null on failure.
        this.player = MediaPlayer.create(getContext(), audioUri);

        // When creation fails, the player stays null, so the next play request tries create()
        // again.
        if (this.player == null) {
            // Send exception
            String str = String.format(Locale.US, "MediaPlayer null: %s - %s", (getContext() != null) ? "Context is available" : "Context is null", (audioUri == null) ? "uri is null" : audioUri);
            Exception ex = new Exception(str);
            AnalyticsTracker.getInstance().sendException("CAAudioChooserView", ex);
        } else {
            // Clears the playing indicator in every tab when the clip ends.
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    updatePlayingItem(null);
                }
            });

            this.player.start();
            updatePlayingItem(selectedItem);
        }

        // A freshly created player reports false even after it starts; the shared listener ignores
        // the result.
        return false;
    }

    /**
     * Callback fucntion from the editor indicates that the user has
     * selected a audiofile.
     *
     * @param listener The callback listener.
     */
    public void setAudioChooserListener(CAAudioChooserListener listener) {
        this.listener = listener;
    }
}
