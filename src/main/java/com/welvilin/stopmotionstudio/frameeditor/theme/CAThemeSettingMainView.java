/*
 * Container that switches between a theme-settings tab and an outline tab. The constructor
 * inflates both tabs, colors the theme button as active, and wires the tab, close-all and
 * open/close buttons to listeners that hold this view. showThemeTab and showOutlineTab flip
 * visibility between the two child views and swap the button colors, and bindSettings passes one
 * Project to both children. The outlineShown flag makes hideOutline post
 * NotificationDidChangeOutline only when the flag is set, clearing it as it posts.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.notification.NotificationCenter;
import com.welvilin.stopmotionstudio.project.Project;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudiopro.R;

public class CAThemeSettingMainView extends LinearLayout {

	protected ThemeSettingMainListener listener;
	/**
	 * Package-visible, so classes in this package can change it; hideOutline is the only code here
	 * that reads or clears it.
	 */
	boolean outlineShown = false;

	final void hideOutline() {
		// Checking the flag keeps repeated hides from posting the notification more than once.
		if (outlineShown) {
			outlineShown = false;
			NotificationCenter.postNotification(this.getContext(), "NotificationDidChangeOutline");
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param attributeSet
	 */
	public CAThemeSettingMainView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		LayoutInflater.from(context)
				.inflate(R.layout.cathemesettingsmainview, this);

		// theme button.
		TextView cathememain_themebtn = (TextView) findViewById(R.id.cathememain_themebtn);
		TextView cathememain_outlinebtn = (TextView) findViewById(R.id.cathememain_outlinebtn);
		// Only the theme button is recolored at start; the outline button keeps its layout color
		// until a tab switch sets it.
		cathememain_themebtn.setTextColor(this.getResources().getColor(
				R.color.theme));
		cathememain_themebtn.setOnClickListener(new ThemeTabClickListener(this));
		cathememain_outlinebtn.setOnClickListener(new OutlineTabClickListener(
				this));

		// Close all button
		View cathememain_closeallbtn = findViewById(R.id.cathememain_closeallbtn);
		cathememain_closeallbtn
				.setOnClickListener(new CloseAllClickListener(this));

		// Open/close button
		CAImageButton cathememain_openclosebtn = (CAImageButton) findViewById(R.id.cathememain_openclosebtn);
		// The open/close listener receives both this button and the close-all button.
		cathememain_openclosebtn.setOnClickListener(new OpenCloseClickListener(
				this, cathememain_openclosebtn, cathememain_closeallbtn));
	}

	/**
	 * Select the active tab.
	 * 
	 * @param tab
	 */
	public void selectTab(int tab) {
		// Tab numbers other than 0 and 1 are ignored.
		switch (tab) {
		case 0: // Theme tab
			showThemeTab();
			break;
		case 1: // Outline tab
			showOutlineTab();
			break;
		}
	}

	/**
	 * Show the theme tab.
	 */
	final void showThemeTab() {
		// Clearing the outline state first means that leaving the outline tab posts
		// NotificationDidChangeOutline if the flag was set.
		hideOutline();
		TextView cathememain_themebtn = (TextView) findViewById(R.id.cathememain_themebtn);
		TextView cathememain_outlinebtn = (TextView) findViewById(R.id.cathememain_outlinebtn);
		View cathemesettingsmain_themesettingsview = findViewById(R.id.cathemesettingsmain_themesettingsview);
		View cathemesettingsmain_outlineview = findViewById(R.id.cathemesettingsmain_outlineview);

		cathemesettingsmain_themesettingsview.setVisibility(View.VISIBLE);
		// GONE rather than INVISIBLE, so the hidden tab takes no layout space.
		cathemesettingsmain_outlineview.setVisibility(View.GONE);

		cathememain_themebtn.setTextColor(this.getResources().getColor(R.color.theme));
		cathememain_outlinebtn.setTextColor(Color.parseColor("#000000"));

	}

	/**
	 * Show the outline tab.
	 */
	final void showOutlineTab() {
		TextView cathememain_themebtn = (TextView) findViewById(R.id.cathememain_themebtn);
		TextView cathememain_outlinebtn = (TextView) findViewById(R.id.cathememain_outlinebtn);
		View cathemesettingsmain_themesettingsview = findViewById(R.id.cathemesettingsmain_themesettingsview);
		CAOutlineView cathemesettingsmain_outlineview = (CAOutlineView) findViewById(R.id.cathemesettingsmain_outlineview);

		cathemesettingsmain_outlineview.setVisibility(View.VISIBLE);
		cathemesettingsmain_themesettingsview.setVisibility(View.GONE);

		cathememain_outlinebtn.setTextColor(this.getResources().getColor(R.color.theme));
		cathememain_themebtn.setTextColor(Color.parseColor("#000000"));
		
		// Each showing replaces the outline view's listener with a new OutlineHiddenListener.
		cathemesettingsmain_outlineview.setCAOutlineViewListener(new OutlineHiddenListener(this));

		if (listener != null) {
			// The external listener is told only after the outline view is visible and its
			// listener is set.
			listener.onOutlineShown();
		}
	}

	public void hide() {
		this.setVisibility(View.GONE);
	}

	/**
	 * Bind the views to the settings.
	 */
	public void bindSettings(Project settings) {
		// Inform themes setting view.
		CAThemeSettingsView themeSettingsView = (CAThemeSettingsView) findViewById(R.id.cathemesettingsmain_themesettingsview);
		// Both children receive the same Project instance, so the theme pickers and the outline
		// form write to one object.
		themeSettingsView.bindSettings(settings);

		// OutlineData
		CAOutlineView outlineView = (CAOutlineView) findViewById(R.id.cathemesettingsmain_outlineview);
		outlineView.bindSettings(settings);
	}
	
	/**
	 * Set the listener for settings view.
	 * 
	 * @param listener.
	 */
	public void setCAThemeSettingMainViewListener(ThemeSettingMainListener listener) {
		this.listener = listener;
	}
}
