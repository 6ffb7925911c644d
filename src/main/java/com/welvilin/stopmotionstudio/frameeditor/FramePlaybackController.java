/*
 * Plays the project over a computed time range. It starts the audio player at a position and polls
 * a Timer every 33 ms; each tick derives the current time from the wall clock, scrolls the
 * timeline on its UI thread, and loops or stops at the end time. setup must run before play, since
 * play and the timer use the project, audio player and timeline. play and stop post start and stop
 * notifications and share the playing flag that ends the timer task.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.Context;

import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.frameeditor.audio.AudioPlayer;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FramePlaybackController {
    private Project project;
    private Context context;
    private boolean playing;

    private Date     lastTickTime; /* time at which playback (re)started */
    /**
     * Playback position in ms at lastTickTime; the current position is this plus the time elapsed
     * since then.
     */
    private int      elapsedOffset;
    
    /*
     * Time is in ms.
     */
    private int startTime;
    private int endTime;
    
    private Timer timer;
    private CATimelineView timelineView;
    private AudioPlayer audioPlayer;
    boolean looping;

    public void setup(Project project, Context activity, AudioPlayer audioPlayer, CATimelineView timelineView) {
        this.project = project;
        this.context = activity;
        this.timelineView = timelineView;
        this.audioPlayer = audioPlayer;
    }  
    
    /**
     * While the audio player reports position 0, lastTickTime is reset to now, so the result stays
     * at elapsedOffset until the audio has actually started.
     */
    private int currentPositionMs() {
        if (audioPlayer.getPosition() == 0) {
            lastTickTime = new Date();
        }

        return elapsedOffset + (int) (new Date().getTime() - lastTickTime.getTime());
    }
    
    private class PlaybackTimerTask extends TimerTask {

        @Override
        public void run() {
            
            // Stopped?
            if (!playing) {
                timer.cancel();
                timer.purge();
                return;
            }
            
            final int elapsedTime = currentPositionMs();

            if (elapsedTime >= endTime) {
                
                // Read on every tick, so changing looping during playback takes effect at the next
                // end. Restarting resets both the audio and the clock to startTime.
                if (looping) {
                    audioPlayer.pause();
                    audioPlayer.seekTo(startTime);
                    audioPlayer.play();
                    lastTickTime  = new Date();
                    elapsedOffset = startTime;
                }
                else {

                    // Reached the end.
                    stop();
                }
            } else {
                // It's not over, so update the time line elements, on the UI thread.
                timelineView.post(new Runnable() {
                    @Override
                    public void run() {
                        timelineView.scrollToTime(elapsedTime, true);
                    }
                });
            }       
        }
    }     
    
    /**
     * Frame arguments are frame list indexes, but times come from positions in the expanded list,
     * where a frame can take several slots. A playFrame of -1 starts at the playhead with loops
     * returning to 0, and an endPlayFrame of -1 plays to the end. Example: at 12 fps msPerFrame is
     * 83.33, so a start frame at expanded index 3 gives ceil(250.0) = 250 ms, and 24 expanded
     * slots give an endTime of 2000 ms. Calling while already playing does nothing.
     */
    public void play(int playFrame, int endPlayFrame) {
        if (playing) {
            return;
        }
        
        // Calculate time.
        List<Frame> frames = project.getFrameList().getExpandedFrames();
        final double msPerFrame = 1.0 / project.getFps() * 1000.0;
         
        if (playFrame == -1) {
            startTime = 0;
        }
        else {
            startTime = (int) Math.ceil((double)frames.indexOf(project.getFrameList().getFrame(playFrame)) * msPerFrame);
        }
        
        if (endPlayFrame == -1) {
            endPlayFrame = frames.size()-1;
            endTime = (int) ((double)frames.size() * msPerFrame);
        }
        else {
            
            // The end time is the start of the frame after the end frame.
            int index = frames.indexOf(project.getFrameList().getFrame(endPlayFrame+1));
            if (index == -1) {
                index = frames.size();
            }
            
            endTime = (int) ((float)index * msPerFrame);
            // From here on the end frame is an expanded index: its last slot.
            endPlayFrame = index - 1;
        }

        int timeToStart = startTime;
        if (playFrame == -1) {
            timeToStart = (int) Math.ceil((double)frames.indexOf(project.getFrameList().getPlayhead()) * msPerFrame);
        }
        
        // Compares the playhead's last expanded slot with the end slot.
        if (frames.lastIndexOf(project.getFrameList().getPlayhead()) == endPlayFrame) {
            
            // The playhead is on the end frame, so start from the start time.
            Logger.log("Start time index and end are on the same frame!");
            timeToStart = startTime;
        }
        
        audioPlayer.seekTo(timeToStart);
        audioPlayer.play();
        
        lastTickTime  = new Date();
        elapsedOffset = timeToStart;
        playing = true;          
        this.timer = new Timer();
        // No delay before the first tick, then about 30 ticks per second.
        timer.schedule(new PlaybackTimerTask(), 0, 33);
        NotificationCenter.post(context, "NotificationDidStartPlaying");
    }

    public void stop() {
        playing = false;
        // Ends this playback's timer now, so a play() right after starts the only one.
        if (timer != null) timer.cancel();
        audioPlayer.pause();
        NotificationCenter.post(context, "NotificationDidStopPlaying");
    }    

}
