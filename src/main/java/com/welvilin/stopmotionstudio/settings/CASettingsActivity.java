/*
 * Binds two switches to boolean preferences: the shutter sound and the help tips. Each switch
 * starts from the stored value and writes every change back at once, so there is no save step and
 * Done only closes the screen.
 */
package com.welvilin.stopmotionstudio.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudiopro.R;

/**
 * The settings the app reads and nothing else sets: the shutter sound when capturing and the help
 * tips in the editor.
 */
public class CASettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.casettingsactivity);
        // The layout's texts under the root view are translated in place before the switches are
        // wired.
        Localization.localizeViews((ViewGroup) findViewById(R.id.casettings_root));
        bind(R.id.casettings_shuttersound, "isShutterSoundEnabled");
        bind(R.id.casettings_helptips, "isHelpManagerEnabled");
        findViewById(R.id.casettings_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void bind(int id, final String key) {
        CompoundButton toggle = findViewById(id);
        // A key that was never stored reads as true, so both options start switched on. The
        // checked state is set before the listener is attached, so this initial value is not
        // written back.
        toggle.setChecked(Preferences.getInstance().getBoolean(key, true));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The key captured by the listener is the one passed to bind, so each switch
                // writes only its own preference.
                Preferences.getInstance().setBoolean(key, checked);
            }
        });
    }
}
