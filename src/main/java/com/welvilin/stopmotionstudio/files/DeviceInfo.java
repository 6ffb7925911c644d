/*
 * Static helpers over the shared context and the camera's recording profiles: app version, density
 * conversions, tablet check, best recording size and a device description. context must be set
 * before any call that uses it.
 */
package com.welvilin.stopmotionstudio.files;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.os.Build;

/**
 * What this device and app are: the app's version and the video sizes the camera records.
 */
public class DeviceInfo {

    public static Context context;

    public static String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
            // Gives an empty version and logs the error when the package lookup fails.
            return "";
        }
    }

    public static int dpToPx(int dp) {
        // At density 2.0, 16 dp gives 32 px; pxToDp does the inverse.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int spToPx(int sp) {
        // Uses scaledDensity, so the user's font size setting counts too.
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** A screen at least 600 dp wide on its shorter side (a tablet). */
    public static boolean getLargeScreen() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The largest picture size the camera records. */
    public static Size2D getBestResolution() {
        // Checked from 4K down; HD is the fallback even when the device has no 720p profile.
        return getFourKSupported() ? Resolutions.uhdSize() : getFullHdSupported() ? Resolutions.fullHdSize() : Resolutions.hdSize();
    }

    public static boolean getHdSupported() {
        return CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P);
    }

    public static boolean getFourKSupported() {
        return CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P);
    }

    public static boolean getFullHdSupported() {
        return CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P);
    }

    public static String getDeviceName() {
        // Avoids a doubled maker name when the model string already starts with it; the test is
        // case-sensitive.
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String describeDevice() {
        return String.format("%s (Android %s; API %d)", getDeviceName(), Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }
}
