/*
 * Runs the project-wide settings panel as seven tabs, building each tab's editor view the first
 * time it is asked for and reusing it afterwards. getTabIconRes, getTabCount and createContentView
 * share one tab order: speed, fade, aspect ratio, foreground, filter, quality, playback. onDone
 * and onCancel visit only the editors that were actually opened, so tabs the user never visited
 * leave the project untouched.
 */
package com.welvilin.stopmotionstudio.frameeditor.configuration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;

public class ProjectConfiguration extends ConfigurationContentView {

    /**
     * One cached editor per tab. Each stays null until createContentView first builds it, and the
     * null checks in onDone and onCancel depend on that.
     */
    private SpeedSelectionView speedConfiguration;
    private FadeSelectionView fadeConfiguration;
    private AspectRatioSelectionView aspectRatioConfiguration;
    private ForegroundSelectionView foregroundConfiguration;
    private MovieFilterSelectionView filterConfiguration;
    private QualityConfiguration qualityConfiguration;
    private PlaybackSettingsView playbackConfiguration;

    private Project project;


    public ProjectConfiguration(Context context, AttributeSet attrs, Project project ) {
        super(context, attrs);
        this.project = project;
    }

    @Override
    public int getTabIconRes(int index) {

        // A fresh list is built on every call. Its order must match the switch in
        // createContentView, so index 5 is quality and index 6 is playback. An index outside 0 to
        // 6 throws from List.get.
        List<Integer> icons = new ArrayList<Integer>();

        icons.add(R.drawable.ic_speed);
        icons.add(R.drawable.ic_fade);
        icons.add(R.drawable.ic_aspect_ratio);
        icons.add(R.drawable.ic_foreground);
        icons.add(R.drawable.ic_ios_filter);
        icons.add(R.drawable.ic_4k);
        icons.add(R.drawable.ic_social_youtube);

        return icons.get(index);
    }

    @Override
    public int getTabCount() {
        // Must equal both the icon count above and the switch cases below. Raising it alone makes
        // getTabIconRes throw and createContentView return null.
        return 7;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Project";
    }

    @Override
    public ViewGroup createContentView(int index) {

        // Both shared buttons are hidden on every tab switch, so one tab's buttons never carry
        // over to another. Only the foreground tab is handed one afterwards.
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);

        switch (index) {
            case 0: {
                // The editor is loaded only once. Reopening the tab returns the same instance with
                // earlier choices kept, rather than reloading them from the project.
                if (speedConfiguration == null) {
                    speedConfiguration = new SpeedSelectionView(getContext(), null);
                    speedConfiguration.loadProject(project);
                }
                return speedConfiguration;
            }
            case 1: {
                if (fadeConfiguration == null) {
                    fadeConfiguration = new FadeSelectionView(getContext(), null);
                    fadeConfiguration.loadProject(project);
                }
                return fadeConfiguration;
            }
            case 2: {
                if (aspectRatioConfiguration == null) {
                    aspectRatioConfiguration = new AspectRatioSelectionView(getContext(), null);
                    aspectRatioConfiguration.loadProject(project);
                }
                return aspectRatioConfiguration;
            }
            case 3: {
                if (foregroundConfiguration == null) {
                    foregroundConfiguration = new ForegroundSelectionView(getContext(), null);
                    foregroundConfiguration.loadProject(project);
                }

                // The button is passed on every visit, not only on creation, because it was just
                // hidden above.
                foregroundConfiguration.setImportButton(rightButton);
                return foregroundConfiguration;

            }
            case 4: {
                if (filterConfiguration == null) {
                    filterConfiguration = new MovieFilterSelectionView(getContext(), null);
                    filterConfiguration.loadProject(project);
                }
                return filterConfiguration;
            }
            case 5: {
                if (qualityConfiguration == null) {
                    // The quality view uses setupQualityOptions instead of loadProject. That call
                    // is also the only place it stores the project that saveSelectedQuality later
                    // writes to.
                    qualityConfiguration = new QualityConfiguration(getContext(), null);
                    qualityConfiguration.setupQualityOptions(project);
                }
                return qualityConfiguration;
            }
            case 6: {
                if (playbackConfiguration == null) {
                    playbackConfiguration = new PlaybackSettingsView(getContext(), null);
                    playbackConfiguration.setupControls();
                }
                return playbackConfiguration;
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public void onDone() {
        // The base class runs first. Then each opened editor is told to apply its state, in tab
        // order.
        super.onDone();

        if (speedConfiguration != null) {
            speedConfiguration.applySpeed();
        }
        if (fadeConfiguration != null) {
            fadeConfiguration.applyFade();
        }
        if (aspectRatioConfiguration != null) {
            aspectRatioConfiguration.applyMask();
        }

        if (foregroundConfiguration != null) {
            foregroundConfiguration.onDiscard();
        }

        if (filterConfiguration != null) {
            filterConfiguration.applyFilter();
        }

        // This is the only point where the chosen quality reaches the project, because
        // QualityConfiguration holds the choice locally until now.
        if (qualityConfiguration != null) {
            qualityConfiguration.saveSelectedQuality();
        }

        if (playbackConfiguration != null) {
            playbackConfiguration.saveSettings();
        }
    }

    @Override
    public void onCancel() {
        // Mirrors onDone over the same seven fields, calling each opened editor's cancel-side
        // method instead. Unopened tabs are skipped by the null checks.
        super.onCancel();

        if (speedConfiguration != null) {
            speedConfiguration.updateValueFromOffset();
        }
        if (fadeConfiguration != null) {
            fadeConfiguration.onReset();
        }
        if (aspectRatioConfiguration != null) {
            aspectRatioConfiguration.onDetach();
        }

        if (foregroundConfiguration != null) {
            foregroundConfiguration.restoreSelection();
        }

        if (filterConfiguration != null) {
            filterConfiguration.notifyCurrentEffect();
        }

        if (qualityConfiguration != null) {
            qualityConfiguration.onFinish();
        }

        if (playbackConfiguration != null) {
            playbackConfiguration.onDetach();
        }
    }

}
