package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import com.welvilin.stopmotionstudio.files.Logger;

import java.io.File;

/**
 * Wraps a MediaPlayer for one file. While playback runs, a background task polls the position
 * every 100 ms and pauses at the stop position.
 */
public class ClipPlayer {

    /**
     * Callback interface for audio playback events and interactions.
     */
    public interface PlaybackListener {

        /**
         * Notifies that audio playback was completed.
         */
        void onPlaybackFinished();

        /**
         * Notifies the user interface that a new position in the audio has been reached.
         */
        void onPositionChanged(int timeIndex);
    }

    /**
     * Callback listener
     */
    private PlaybackListener listener;

    /**
     * Media player.
     */
    private MediaPlayer player;

    /**
     * The stop position in milliseconds
     */
    private int stopPosition = -1;

    /**
     * Audio player constructor.
     *
     * @param context The context.
     * @param file    The file to be played.
     */
    ClipPlayer(Context context, File file) {
        // create() prepares synchronously, so the player can start immediately.
        this.player = MediaPlayer.create(context, Uri.fromFile(file));
    }

    public void setVolume(float volume) {
        this.player.setVolume(volume, volume);
    }

    /**
     * Notifies finished at once. The tracker loop then also ends and posts onPlaybackFinished, so
     * the listener can be called twice.
     */
    public void pause() {
        this.player.pause();
        if (this.listener != null) {
            this.listener.onPlaybackFinished();
        }
    }

    public boolean isPlaying() {
        return this.player.isPlaying();
    }


    public void play() {
        // Prevents a second tracker task from starting for a playback that is already running.
        if (this.player.isPlaying() == true) {
            return;
        }
        this.player.start();
        new PlaybackTracker().execute();
    }

    public void seekTo(int ts) {
        this.player.seekTo(ts);
    }

    public void setStopPosition(int position) {
        this.stopPosition = position;
    }

    /**
     * Release all allocated resources.
     */
    public void release() {
        this.player.release();
        this.player = null;
    }

    /**
     * Set the callback listener
     *
     * @param listener The callback listener instance
     */
    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * The playback tracker class tracks the updates of the player.
     */
    private class PlaybackTracker extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return trackPlayback(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onPlaybackComplete(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        /**
         * Track the playback.
         *
         * @return Null.
         */
        protected Void trackPlayback(Void... params) {
            try {
                // The loop ends when playback pauses, completes, or the player is released and
                // nulled.
                while (ClipPlayer.this.player != null && ClipPlayer.this.player.isPlaying()) {
                    int currentTs = ClipPlayer.this.player.getCurrentPosition();

                    // Pause player if stop position is set.
                    if (ClipPlayer.this.stopPosition != -1 && currentTs >= ClipPlayer.this.stopPosition) {
                        // Pausing here ends the loop at the next check. A stop position of -1
                        // disables this.
                        ClipPlayer.this.player.pause();
                    }

                    // Published, so onPositionChanged runs on the UI thread.
                    publishProgress();
                    // The polling interval limits how far playback can overshoot the stop position
                    // to about 100 ms.
                    Thread.sleep(100, 0);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return null;
        }

        /**
         * Report progress to the caller. A position posted before release() reports nothing.
         *
         * @param values Empty values.
         */
        protected void reportProgress(Void... values) {
            super.onProgressUpdate(values);
            if (ClipPlayer.this.listener != null && ClipPlayer.this.player != null) {
                ClipPlayer.this.listener.onPositionChanged(ClipPlayer.this.player.getCurrentPosition());
            }
        }

        /**
         * Runs on the UI thread after the loop ends.
         */
        protected void onPlaybackComplete(Void result) {
            if (ClipPlayer.this.listener != null) {
                ClipPlayer.this.listener.onPlaybackFinished();
            }
        }
    }
}
