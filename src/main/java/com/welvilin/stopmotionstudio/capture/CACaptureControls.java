/*
 * A container view that only inflates its control layout into itself and adds no behaviour of its
 * own.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudiopro.R;

public class CACaptureControls extends RelativeLayout {

	public CACaptureControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.cacapturecontrols, this);
	}
}
