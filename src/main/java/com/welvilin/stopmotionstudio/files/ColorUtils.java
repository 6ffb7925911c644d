package com.welvilin.stopmotionstudio.files;

import android.graphics.Color;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.Arrays;
import java.util.List;

/**
 * Colours as the painter stores them: a dictionary of red, green, blue and alpha from 0 to 1, and
 * "#rrggbb" strings for the swatches.
 */
public class ColorUtils {

    private static final String[] CHANNELS = {"red", "green", "blue", "alpha"};

    public static NSDictionary colorToMap(int color) {
        NSDictionary map = new NSDictionary();
        int[] values = {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
        for (int i = 0; i < CHANNELS.length; i++) {
            map.put(CHANNELS[i], values[i] / 255.0);
        }
        return map;
    }

    /** A missing channel counts as 1 (full). */
    public static int mapToColor(NSDictionary map) {
        int[] values = new int[4];
        for (int i = 0; i < CHANNELS.length; i++) {
            NSNumber value = (NSNumber) map.objectForKey(CHANNELS[i]);
            values[i] = (int) Math.round((value != null ? value.doubleValue() : 1.0) * 255);
        }
        return Color.argb(values[3], values[0], values[1], values[2]);
    }

    public static String toHexString(int color) {
        return String.format("#%06x", color & 0xFFFFFF);
    }

    /** The swatches offered first: black, white and the app's orange, red, yellow and blue. */
    public static List<String> presetColors() {
        return Arrays.asList("#000000", "#ffffff", "#e44913", "#e53935", "#fdd835", "#1e88e5");
    }
}
