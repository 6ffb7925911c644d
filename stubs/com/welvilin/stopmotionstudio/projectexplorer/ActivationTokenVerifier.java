// Stand-in for the licence server that activates purchases from a login link's token: that server
// cannot be had, so every token is refused and nothing is activated.
package com.welvilin.stopmotionstudio.projectexplorer;

import android.net.Uri;
import android.util.Log;

public class ActivationTokenVerifier {

    /** Always false: the token is refused. */
    public boolean activateFromToken(Uri uri) {
        Log.i("ActivationTokenVerifier", "Activation refused: no licence server.");
        return false;
    }
}
