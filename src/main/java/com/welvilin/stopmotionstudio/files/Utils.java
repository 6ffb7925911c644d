package com.welvilin.stopmotionstudio.files;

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

    /** 75.2 seconds gives "1:15.2". */
    public static String formatDuration(double seconds) {
        int minutes = (int) (seconds / 60);
        return String.format(Locale.US, "%d:%04.1f", minutes, seconds - minutes * 60);
    }
}
