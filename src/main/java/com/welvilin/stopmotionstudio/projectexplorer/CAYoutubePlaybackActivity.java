/*
 * Plays a YouTube video whose id comes from the intent extra "videoID". It builds a small HTML
 * page whose only content is a full-size iframe pointing at the embed URL, and loads that page
 * into the WebView. JavaScript and plugins are switched on, and a PlaybackWebViewClient handles
 * the page. onPause and onResume pass on to the WebView so playback follows the screen, and
 * onDestroy destroys it. The back button just finishes the activity.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudiopro.R;

public class CAYoutubePlaybackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Configure the action bar.
        this.getSupportActionBar().hide();

        this.setContentView(R.layout.activity_cayoutube_playback);
        
        // Get videoID.
        String videoID = this.getIntent().getStringExtra("videoID");
        
        // The WebView is found again by id in each lifecycle method rather than kept in a field.
        // Every lookup relies on the layout set just above.
        WebView webView = (WebView)this.findViewById(R.id.cayoutube_webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PlaybackWebViewClient(this));

        // Encode the video id so it cannot break out of the iframe's src attribute.
        String iframe = String.format("<html>" +
              "<head>" +
              "<style type='text/css'>" +
              "iframe {display: block; width: 100%%; border: none; overflow-y: auto; overflow-x: hidden;}" +
              "html {overflow: auto;} " +
              "html, body, div, iframe {margin: 0px; padding: 0px; height: 100%%; border: none;background-color:#000;}" +
              "</style>" +
              "</head>" +
              "<body>" +
              "<iframe id='tree' name='tree' src='%s' " +
              "frameborder='0' marginheight='0' marginwidth='0' width='100%%' height='100%%' " +
              "scrolling='auto'></iframe>" +
              "</body>" +
              "</html>", String.format("http://youtube.com/embed/%s", Uri.encode(videoID)));

        // In the format template each %% becomes a single %, so the page and iframe fill 100% of
        // the view. The only %s takes the finished embed URL. The page text is passed directly
        // with a text/html MIME type and no encoding argument.
        webView.loadData(iframe,"text/html",null); 

    }
    
    @Override
    protected void onPause() {
        super.onPause();
        WebView webView = (WebView)this.findViewById(R.id.cayoutube_webView);
        // Pausing the WebView along with the activity stops its media and timers while the screen
        // is hidden.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebView webView = (WebView)this.findViewById(R.id.cayoutube_webView);
        webView.onResume();
    }
    
    @Override
    protected void onDestroy() {
        Logger.log("onDestroy");
        // Released only here: a screen that is stopped may be shown again.
        WebView webView = (WebView)this.findViewById(R.id.cayoutube_webView);
        // The WebView is destroyed before the base onDestroy runs.
        webView.destroy();
        super.onDestroy();        
    }
    
    public void onBackButtonClick(View button) {
        this.finish();
    }
    
}
