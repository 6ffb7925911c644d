package com.welvilin.stopmotionstudio.files;

public class MathUtils {

    public static boolean isNear(double a, double b, double epsilon) {
        return Math.abs(a - b) < epsilon;
    }

    /** Equal up to rounding, for stored ratios such as 2.35. */
    public static boolean nearlyEqual(double a, double b) {
        return isNear(a, b, 0.0001);
    }
}
