package com.welvilin.stopmotionstudio.files;

import java.util.Date;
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
}
