/*
 * Groups five theme pickers in one inflated layout and, in bindSettings, gives the same Project to
 * each of them: foreground, theme, fade, mask and movie effect. Each picker keeps that Project for
 * later writes and selects the item that matches its stored value.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.project.Project;
import com.welvilin.stopmotionstudiopro.R;

public class CAThemeSettingsView extends LinearLayout {

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param attributeSet
	 */
	public CAThemeSettingsView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Inflation has to happen here, before bindSettings, because its findViewById calls look
		// up these children.
		LayoutInflater.from(context)
				.inflate(R.layout.cathemesettingsview, this);
	}

	/**
	 * Bind the views to the settings.
	 */
	public void bindSettings(Project settings) {
		
		// Each lookup casts to a picker type, so the layout must place that class at each id or a
		// ClassCastException follows.
		CAForegroundSelectionView foregroundSelectionView = (CAForegroundSelectionView)findViewById(R.id.cathemesettings_foregroundselectionview);
		foregroundSelectionView.bindSettings(settings);
		
		CAThemeSelectionView themeSelectionView = (CAThemeSelectionView)findViewById(R.id.cathemesettings_themeselectionview);
		themeSelectionView.bindSettings(settings);
		
		CAFadeSelectionView fadeSelectionView = (CAFadeSelectionView)findViewById(R.id.cathemesettings_fadeselectionview);
		fadeSelectionView.bindSettings(settings);
		
		CAMaskSelectionView maskSelectionView = (CAMaskSelectionView)findViewById(R.id.cathemesettings_maskselectionview);
		maskSelectionView.bindSettings(settings);
		
		CAMovieEffectSelectionView movieEffectSelectionView = (CAMovieEffectSelectionView)findViewById(R.id.cathemesettings_movieeffectsselectionview);
		movieEffectSelectionView.bindSettings(settings);
	}
}
