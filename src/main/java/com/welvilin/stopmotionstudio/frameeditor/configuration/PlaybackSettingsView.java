/*
 * Edits four playback preferences through toggle buttons in an inflated layout. setupControls
 * wires each button to flip its selected state and show a matching status text in the shared
 * label, then loads the button's initial state from Preferences. saveSettings later reads every
 * button's selected state back into Preferences. Toggling alone persists nothing, and
 * setupControls should run before saveSettings so the buttons start from stored values rather than
 * the layout's defaults.
 */
package com.welvilin.stopmotionstudio.frameeditor.configuration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudiopro.R;

public class PlaybackSettingsView extends FrameLayout {

    public PlaybackSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view, so the button lookups below find their children
        // here.
        LayoutInflater.from(context).inflate(R.layout.caplaybackselectionview, this);
    }

    public void setupControls() {
        // set the default title text
        final TextView label = (TextView)this.findViewById(R.id.caselectionview_itemlabel);
        label.setText(Localization.translate("Playback"));

        // Setup play as loop button.
        final ImageButton loopButton = (ImageButton)this.findViewById(R.id.caprojectsettings_loopbtn);
        loopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is flipped first so the message reflects the new value; for example,
                // turning loop off shows play_as_loop_disabled.
                loopButton.setSelected(!loopButton.isSelected());
                label.setText(Localization.translate(loopButton.isSelected() ? "play_as_loop_enabled" : "play_as_loop_disabled"));
            }
        });
        // Loop defaults to on when no preference exists, and the other three buttons default to
        // off.
        loopButton.setSelected(Preferences.getInstance().getBoolean("META_PLAY_ASLOOP", true));

        // Setup short play button.
        final ImageButton shortPlayButton = (ImageButton)this.findViewById(R.id.caprojectsettings_shortplaybtn);
        shortPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shortPlayButton.setSelected(!shortPlayButton.isSelected());
                label.setText(Localization.translate(shortPlayButton.isSelected() ? "play_lastframesonly_enabled" : "play_lastframesonly_disabled"));
            }
        });
        shortPlayButton.setSelected(Preferences.getInstance().getBoolean("META_PLAY_LASTFRAMESONLY", false));

        // Setup include live view
        final ImageButton includeLiveButton = (ImageButton)this.findViewById(R.id.caprojectsettings_includelivebtn);
        includeLiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                includeLiveButton.setSelected(!includeLiveButton.isSelected());
                label.setText(Localization.translate(includeLiveButton.isSelected() ? "play_with_live_enabled" : "play_with_live_disabled"));
            }
        });
        includeLiveButton.setSelected(Preferences.getInstance().getBoolean("META_PLAY_WITH_LIVE", false));

        // Setup play to black button.
        final ImageButton playPauseButton = (ImageButton)this.findViewById(R.id.caprojectsettings_playpausebtn);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playPauseButton.setSelected(!playPauseButton.isSelected());
                label.setText(Localization.translate(playPauseButton.isSelected() ? "play_to_black_enabled" : "play_to_black_disabled"));
            }
        });
        playPauseButton.setSelected(Preferences.getInstance().getBoolean("META_PLAY_TO_BLACK", false));
        // The play-to-black button is disabled, so clicks do not reach its listener and
        // saveSettings writes back the value loaded here.
        playPauseButton.setEnabled(false);
    }

    /**
     * Writes each preference from its button's current selected state; the view ids must match
     * those used in setupControls.
     */
    public void saveSettings() {
        ImageButton loopButton = (ImageButton)this.findViewById(R.id.caprojectsettings_loopbtn);
        Preferences.getInstance().setBoolean("META_PLAY_ASLOOP", Boolean.valueOf(loopButton.isSelected()));

        ImageButton shortPlayButton = (ImageButton)this.findViewById(R.id.caprojectsettings_shortplaybtn);
        Preferences.getInstance().setBoolean("META_PLAY_LASTFRAMESONLY", Boolean.valueOf(shortPlayButton.isSelected()));

        ImageButton includeLiveButton = (ImageButton)this.findViewById(R.id.caprojectsettings_includelivebtn);
        Preferences.getInstance().setBoolean("META_PLAY_WITH_LIVE", Boolean.valueOf(includeLiveButton.isSelected()));

        ImageButton playPauseButton = (ImageButton) this.findViewById(R.id.caprojectsettings_playpausebtn);
        Preferences.getInstance().setBoolean("META_PLAY_TO_BLACK", Boolean.valueOf(playPauseButton.isSelected()));
    }

    public void onDetach() {

    }
}
