package com.welvilin.stopmotionstudio.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Help: an e-mail to write, with the app's version and the device filled in.
 */
public class FeedbackSender {

    public void sendFeedback(Activity activity) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, Localization.translate("Stop Motion Studio Feedback"))
                .putExtra(Intent.EXTRA_TEXT, String.format("\n\n--\nStop Motion Studio %s\n%s",
                        DeviceInfo.getAppVersion(), DeviceInfo.describeDevice()));
        activity.startActivity(Intent.createChooser(mail, Localization.translate("Help")));
    }
}
