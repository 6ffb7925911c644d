/*
 * Wraps a SoundPool built for sonification use. load returns a sound id that playSound takes
 * later; at most maxStreams sounds play at once.
 */
package com.welvilin.stopmotionstudio.files;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Short sounds (the camera's click, shutter and error) played through a SoundPool.
 */
public class SoundPlayer {

    private final SoundPool soundPool;

    public SoundPlayer(int maxStreams, Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                .build();
    }

    public int load(Context context, int rawResId, int priority) {
        // SoundPool decodes in the background, so a sound played before its load finishes may not
        // be heard.
        return soundPool.load(context, rawResId, priority);
    }

    public void playSound(int soundId) {
        // Full volume on both channels, priority 1, no loop (0) and normal rate (1).
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
