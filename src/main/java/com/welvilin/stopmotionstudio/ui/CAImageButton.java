package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that is tinted white on every enabled change and drawn at half opacity while
 * disabled.
 */
public class CAImageButton extends ImageButton {
	
	public CAImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	private Drawable cachedDrawable;
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// The tint is applied in both states, so only the alpha tells enabled from disabled.
		super.setColorFilter(Color.WHITE);
		if (this.cachedDrawable != null) {
			cachedDrawable = this.getDrawable();
		}
		this.setAlpha(enabled ? 1.0f : 0.5f);
	}
}
