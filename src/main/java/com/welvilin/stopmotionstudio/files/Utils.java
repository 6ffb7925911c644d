package com.welvilin.stopmotionstudio.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.welvilin.stopmotionstudio.ui.AlertView;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Utils {

    public static String randomUuid() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    public static Date dateFromSeconds(long seconds) {
        return new Date(seconds * 1000L);
    }

    public static long toMillis(Date date) {
        return date.getTime();
    }

    /** Opens the system settings page of this app (its permissions). */
    public static void openAppSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    /** How long ago the date was, in the largest whole unit: "3 minutes ago", "1 day ago". */
    public static String timeAgo(Date date) {
        long seconds = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
        long[] sizes = {365L * 86400, 30L * 86400, 7L * 86400, 86400, 3600, 60};
        String[] units = {"year", "month", "week", "day", "hour", "minute"};
        for (int i = 0; i < sizes.length; i++) {
            long count = seconds / sizes[i];
            if (count > 0)
                return String.format(Locale.US, Localization.translate(count == 1 ? "%d " + units[i] + " ago" : "%d " + units[i] + "s ago"), count);
        }
        return Localization.translate("Just now");
    }

    /** A message with an OK button. */
    public static void showAlert(Activity activity, String message, AlertView.AlertViewType type) {
        AlertView alert = new AlertView(activity);
        alert.setType(type);
        alert.setMessage(message);
        alert.setPositiveButton(Localization.translate("OK"), null);
        alert.show();
    }

    /** The message for an error, with where it happened. */
    public static String describeError(Context context, Exception e, String tag, int code) {
        return String.format(Locale.US, "%s (%s %d)", e == null ? Localization.translate("Error") : e.getLocalizedMessage(), tag, code);
    }

    /** Tells the user what failed; tag and code say where. */
    public static void showErrorDialog(Context context, Exception e, String tag, int code) {
        Logger.logException(e);
        new AlertDialog.Builder(context)
                .setTitle(Localization.translate("Error"))
                .setMessage(describeError(context, e, tag, code))
                .setPositiveButton(Localization.translate("OK"), null)
                .show();
    }

    /** The text cut to at most length characters. */
    public static String truncate(String text, int length) {
        return text.length() > length ? text.substring(0, length) : text;
    }

    /** A date as the device's locale writes it, e.g. "Dec 16, 2026". */
    public static String formatDate(Date date) {
        return java.text.DateFormat.getDateInstance().format(date);
    }

    /** 75.2 seconds gives "1:15.2". */
    public static String formatDuration(double seconds) {
        int minutes = (int) (seconds / 60);
        return String.format(Locale.US, "%d:%04.1f", minutes, seconds - minutes * 60);
    }
}
