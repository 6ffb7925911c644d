/*
 * Plays the video whose path arrives in the launching Intent's url extra, full screen with a
 * MediaController, starting playback in onCreate and stopping it in onStop. onBackButtonClick only
 * finishes the activity.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.welvilin.stopmotionstudiopro.R;

public class CAMovieViewActivity extends Activity
{
    /* intance vars */
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camovie_view);

        // Read with no default; the caller must put the path under the url key.
        String url = this.getIntent().getStringExtra("url");
        videoView = (VideoView)findViewById(R.id.camovieview_videoView);

        MediaController mediaController = new MediaController(this);

        videoView.setVideoPath(url);
        videoView.setMediaController(mediaController);
        videoView.start();
    }

    @SuppressWarnings("unused")
    public void onBackButtonClick(View view)
    {
        this.finish();
    }

    protected void onStop()
    {
        super.onStop();

        if (videoView != null)
        {
            // Stops playback when the activity leaves the screen; coming back does not restart the
            // video, because start is only called in onCreate.
            videoView.stopPlayback();
        }
    }

}
