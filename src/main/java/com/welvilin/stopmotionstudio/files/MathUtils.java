package com.welvilin.stopmotionstudio.files;

public class MathUtils {

    public static boolean isNear(double a, double b, double epsilon) {
        return Math.abs(a - b) < epsilon;
    }
}
