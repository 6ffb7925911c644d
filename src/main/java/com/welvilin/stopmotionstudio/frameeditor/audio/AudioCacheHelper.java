/*
 * Works out how many movie frames a frame's audio clip spans at the project's frame rate. It also
 * owns an "audiocache" folder inside the internal cache directory, which can be wiped as a whole.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;

import java.io.File;

public class AudioCacheHelper {



    /**
     * Returns -1 unless the frame is marked as paused for its audio; otherwise the count comes
     * from computeRequiredFrames.
     */
    public static int getRequiredFrames(Context context, Frame frame, Project project) {
        if (!frame.getPausedForAudio()) {
            return -1;
        }

        return computeRequiredFrames(context, frame, project);
    }

    public static int computeRequiredFrames(Context context, Frame frame, Project project) {

        if (frame.getAudio() == null) {
            return -1;
        }

        int fps = project.getFps();
        // Rounds up, so a partial frame counts as a whole one. At 12 fps, 1,250 ms gives
        // ceil(15000/1000.0) = 15 and 1,210 ms gives ceil(14.52) = 15. The max below means a
        // zero-length clip still needs one frame.
        int requiredFrames = (int) Math.ceil((frame.getAudio().getDurationMs() * fps) / 1000.0);
        return Math.max(requiredFrames,1);
    }

    public String getCacheFolder() {
        File dir = FileManager.getInstance().getInternalCacheDir();
        if (dir == null) {
            Logger.log("No cache folder.");
            AnalyticsTracker.getInstance().trackEvent("CAAudioHelper","Error:No cache folder.");
        }
        // mkdirs creates the folder if it is absent, so the path is usable right away.
        dir = new File(dir.getPath(), "audiocache");
        dir.mkdirs();
        return dir.getPath();
    }

    public void clearCache() {
        String path = getCacheFolder();
        // Deletes the folder getCacheFolder returns; that call also creates the folder first if it
        // did not exist.
        FileManager.getInstance().deleteSingleFile(new File(path));
    }
}
