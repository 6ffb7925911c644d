/*
 * Two Robolectric tests of application start-up and translation. The first checks that the
 * application class pointed FileManager at the app's private "projects" and "assets" folders, and
 * that preferences, version, bitmap loading and purchase checks answer. The second checks that
 * Localization maps keys, passes unknown text through unchanged, turns "%@" placeholders into
 * format specifiers, and walks nested view groups.
 */
package com.welvilin.stopmotionstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.store.BillingManager;
import com.welvilin.stopmotionstudiopro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startUpLeavesTheProjectsFolderSetAndTheHelpersUsable() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // getDir returns the same path on each call, creating the folder if needed. Equality
        // therefore shows that FileManager was pointed at that folder during start-up.
        assertEquals(app.getDir("projects", Context.MODE_PRIVATE), FileManager.getInstance().rootDir);
        assertEquals(app.getDir("assets", Context.MODE_PRIVATE), FileManager.getInstance().assetsDir);

        Preferences.getInstance().setInt("LAST_USED_FPS", 15);
        // Reading back 15 instead of the default 5 shows that a write can be read at once.
        assertEquals(15, Preferences.getInstance().getInt("LAST_USED_FPS", 5));
        assertEquals("1.0", DeviceInfo.getAppVersion());
        assertNotNull(FileManager.getInstance().loadBitmapResource(R.drawable.project_placeholder));
        // Nothing has been bought in a fresh test, so the paint product reads as not purchased.
        assertFalse(BillingManager.getInstance().isPurchased("stopmotion_paint"));
    }

    @Test
    public void localizationTranslatesIdKeysAndIosPlaceholders() {
        assertEquals("Play as loop", Localization.translate("play_as_loop_enabled"));
        assertEquals("My First Movie", Localization.translate("My First Movie"));
        // The translated pattern goes through String.format, so the "%@" placeholder must come
        // back as a Java specifier that takes "GIF".
        assertEquals("Export GIF", String.format(Localization.translate("Export %@"), "GIF"));

        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView label = new TextView(root.getContext());
        label.setText("play_to_black_enabled");
        Button button = new Button(root.getContext());
        // The button sits in a nested layout. The second assertion passes only if localizeViews
        // descends into child groups.
        LinearLayout inner = new LinearLayout(root.getContext());
        inner.addView(button);
        button.setText("play_with_live_disabled");
        root.addView(label);
        root.addView(inner);
        Localization.localizeViews(root);
        assertEquals("Play to black", label.getText().toString());
        assertEquals("Play without the live image", button.getText().toString());
    }
}
