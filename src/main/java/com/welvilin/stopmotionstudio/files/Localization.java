package com.welvilin.stopmotionstudio.files;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvilin.stopmotionstudiopro.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Texts shown to the user. English keys stand for themselves; id keys (help_info_3, play_*_enabled...)
 * take their English text from res/raw/localizable.properties. The iOS placeholder %@ becomes %s.
 */
public class Localization {

    public static Context context;
    private static Properties texts;

    public static String translate(String key) {
        if (texts == null) {
            texts = new Properties();
            try (InputStream in = context.getResources().openRawResource(R.raw.localizable)) {
                texts.load(in);
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
        return texts.getProperty(key, key).replace("%@", "%s");
    }

    /** Translates the text and hint of every TextView (buttons too) in the tree. */
    public static void localizeViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                localizeViews((ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (textView.getText() != null && textView.getText().length() > 0)
                    textView.setText(translate(textView.getText().toString()));
                if (textView.getHint() != null)
                    textView.setHint(translate(textView.getHint().toString()));
            }
        }
    }
}
