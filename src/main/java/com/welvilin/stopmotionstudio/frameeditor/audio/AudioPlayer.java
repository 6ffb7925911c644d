/*
 * Plays the project's mixed soundtrack. AudioMuxer writes all of the audio to "audio.wav" in the
 * project, and a MediaPlayer is prepared on that file. markDirty flags the mix as stale;
 * getPosition, seekTo and play rebuild it first when it is dirty or no player exists, so they can
 * block while the mix is written. startUpdateTask rebuilds on an AsyncTask and then calls
 * listener.onUpdated on the main thread, so the listener must be set before the task ends. pause
 * and setVolume do nothing without a player.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.model.Project;

import java.io.File;
import java.io.IOException;

public class AudioPlayer {

    private MediaPlayer mediaPlayer;
    private AudioMuxer mixer;
    private Project project;
    private Context context;
    /**
     * Starts true, so the first use builds the mix.
     */
    private boolean dirty = true;
    /**
     * Set while updatePlayer runs; startUpdateTask returns null while it is set.
     */
    private boolean updating = false;
    protected PlaybackListener listener;

    /**
     * Marks the mix stale, so the next use or update task writes it again.
     */
    public void attach(Project project, Context context) {
        this.project = project;
        this.context = context;
        markDirty();
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Writes the mix, then replaces the MediaPlayer with one prepared on that file. dirty is
     * cleared only on success; on failure it stays set and the audio cache is cleared, so the next
     * call tries again. Synchronized, so the update task and a call on the main thread don't
     * replace the player at once.
     */
    private synchronized void updatePlayer() {

        if (updating) {
            Logger.log("Player is updateing already.");
        }

        updating = true;
        try {
            Logger.log("Update player.");
            File file = project.getFile("audio.wav");
            // The muxer is created once and reused by later updates.
            if (mixer == null) {
                mixer = new AudioMuxer();
                mixer.setProject(project);
                mixer.setOutputFile(file);
            }

            mixer.writeOutput();

            // The old player is released before a new one takes its place.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();

            mediaPlayer.setDataSource(file.getPath());
            try {
                mediaPlayer.prepare();
            } catch (IOException e) {
                // Tells a missing output file apart from one that exists but fails to prepare, in
                // what is logged and sent to analytics.
                if (file == null || !file.exists()) {
                    throw new Exception("Outputfile does not exists.");
                } else {
                    throw e;
                }
            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Logger.log("prepared complete !!!");
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.log("playback complete !!!");
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.log("Error in media player." + what + " " + extra);
                    AnalyticsTracker.getInstance().trackEvent("CAAudioController", "MediaPlayer Error:" + what + " - " + extra);
                    // Returning false makes MediaPlayer call the completion listener after the
                    // error.
                    return false;
                }
            });

            dirty = false;
        } catch (Exception ex) {
            Logger.logException(ex);
            AnalyticsTracker.getInstance().sendException("CAAudioController", ex);
            // A player that failed to prepare can't play: callers see no player.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            AudioCacheHelper cacheHelper = new AudioCacheHelper();
            cacheHelper.clearCache();
        }


        // Reached after success and after any caught Exception, so the flag is cleared either way.
        updating = false;
    }

    public int getPosition() {
        if (dirty || mediaPlayer == null) {
            updatePlayer();
        }
        // Returns 0 when no player could be built.
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public void seekTo(int position) {
        if (dirty || mediaPlayer == null) {
            updatePlayer();
        }
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    public void play() {

        if (dirty || mediaPlayer == null) {
            updatePlayer();
        }


        // After a failed mix there is no player, and nothing plays.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.start();

        // This check only logs.
        if (mediaPlayer.isPlaying()) {
            Logger.log("Mediaplayer is playing.");
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public boolean isDirty() {
        return dirty;
    }


    public AsyncTask startUpdateTask() {

        // Returns null while an update runs, so callers must handle a null task.
        if (updating) {
            return null;
        }

        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {


            @Override
            protected Object doInBackground(Object[] params) {
                updatePlayer();
                return null;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                super.onProgressUpdate(values);

            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // A cancelled task skips onUpdated.
                if (isCancelled()) {
                    return;
                }
                listener.onUpdated();

            }
        };

        // execute returns the task itself, which callers can keep in order to cancel it.
        return task.execute();
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public interface PlaybackListener {
        void onUpdated();
    }

}
