/*
 * Hosts the cagradientview layout and, once attached, starts the AnimationDrawable set as its
 * inner layout's background, fading each frame in over 3000 ms and out over 1000 ms.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudiopro.R;

public class CAGradientView extends LinearLayout {
	
	public CAGradientView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		// Inflate xml;
		LayoutInflater infl = LayoutInflater.from(context);
		infl.inflate(R.layout.cagradientview, this);
	}
	
	AnimationDrawable animation;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		LinearLayout lt = (LinearLayout) findViewById(R.id.gradientview);
		// The cast requires the gradientview background to be an AnimationDrawable; each reattach
		// runs this again and restarts the same drawable.
		this.animation = (AnimationDrawable) lt.getBackground();
		this.animation.setEnterFadeDuration(3000);
		this.animation.setExitFadeDuration(1000);
		this.animation.start();		
	}
}
