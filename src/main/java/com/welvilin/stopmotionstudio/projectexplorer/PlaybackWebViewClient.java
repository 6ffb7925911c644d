package com.welvilin.stopmotionstudio.projectexplorer;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * The playback page's client: the player's pages open inside the WebView of the activity.
 */
class PlaybackWebViewClient extends WebViewClient {

    PlaybackWebViewClient(Activity activity) {
    }
}
