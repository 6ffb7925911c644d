/*
 * Counts calls to promptForRating in preferences and shows a rating alert once the count reaches
 * 10. Rate marks the prompt done for good and opens the store listing; Later resets the count to
 * 0, so ten more calls are needed.
 */
package com.welvilin.stopmotionstudio.files;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welvilin.stopmotionstudio.ui.AlertView;

/**
 * Asks for a rating once the app was started often enough: Rate opens the store page and ends the
 * asking, Later asks again after as many starts.
 */
public class Appirater {

    static final int USES_UNTIL_PROMPT = 10;

    public static void promptForRating(final Activity activity) {
        final Preferences preferences = Preferences.getInstance();
        if (preferences.getBoolean("appirater_done", false))
            return;
        // The count is saved before the check, so every call counts even when no alert shows.
        int uses = preferences.getInt("appirater_uses", 0) + 1;
        preferences.setInt("appirater_uses", uses);
        // If neither button is pressed, the count stays at 10 or more and the next call prompts
        // again.
        if (uses < USES_UNTIL_PROMPT)
            return;
        AlertView alert = new AlertView(activity);
        alert.setTitle(Localization.translate("Rate Stop Motion Studio"));
        alert.setMessage(Localization.translate("If you enjoy the app, would you rate it? Thanks for your support!"));
        alert.setPositiveButton(Localization.translate("Rate"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.setBoolean("appirater_done", true);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        });
        alert.setNegativeButton(Localization.translate("Later"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.setInt("appirater_uses", 0);
            }
        });
        alert.show();
    }
}
