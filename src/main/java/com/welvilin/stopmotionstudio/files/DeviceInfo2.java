package com.welvilin.stopmotionstudio.files;

import android.os.Build;

public class DeviceInfo2 {

    public static String getDeviceName() {
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String describeDevice() {
        return String.format("%s (Android %s; API %d)", getDeviceName(), Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }
}
