/*
 * Compound view for camera settings: it inflates its own layout, hides the settings group at
 * start, and gives the settings button a SettingsButtonClickListener that holds this view and the
 * button.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudiopro.R;

public class CACameraSettingsView extends LinearLayout {

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param attributeSet
	 */
	public CACameraSettingsView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Inflating with this as root attaches the layout's children to this view, which the
		// findViewById calls below depend on.
		LayoutInflater.from(context).inflate(R.layout.cacamerasettingsview, this);
		
		View v = findViewById(R.id.cacamerasettings_settingsgroup);
		v.setVisibility(View.INVISIBLE);
		
		
		// Camera settings button.
		ImageButton cacamerasettings_settingsbutton = (ImageButton)findViewById(R.id.cacamerasettings_settingsbutton);
		cacamerasettings_settingsbutton.setOnClickListener(new SettingsButtonClickListener(this, cacamerasettings_settingsbutton));
	}
}
