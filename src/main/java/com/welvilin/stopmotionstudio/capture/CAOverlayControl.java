/*
 * Exposes a vertical seek bar as a float overlay value and reports every change to one
 * OverlayListener. In normal mode the value runs from 0 to 1. In echo mode the same bar is read
 * and written as -1 to 1 around its middle, and the bar is told to draw its centre mark.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.welvilin.stopmotionstudiopro.R;

public class CAOverlayControl extends FrameLayout {

	public interface OverlayListener {
		void onOverlayValueChanged(float value);
	}
	
	boolean echoMode;
	
	private VerticalSeekBar seekBar;
	private OverlayListener overlayListener;
	
	public CAOverlayControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.caoverlaycontrol, this);
		seekBar = (VerticalSeekBar) findViewById(R.id.caoverlaycontrol_seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is ignored, so values set through setOverlayValue also reach the
				// listener.
				if (overlayListener!=null) {
					overlayListener.onOverlayValueChanged(getOverlayValue());
				}
			}
		});
	}
	
	public float getOverlayValue() {
		float value = (float) (seekBar.getProgress() / 100.0);
		if (echoMode) {
			// Echo mode recentres the range: progress 25 reads as 0.25, and (0.25 - 0.5) * 2 gives
			// -0.5.
			value = (float) ((value-0.5) * 2.0);
		}
		return value;
	}
	
	public void setOverlayValue(float value) {
		if (echoMode) {
			// In echo mode -1..1 maps back to 0..1: 0.5 is stored as progress 75.
			value = value / 2f + 0.5f;
		}
		// The cast truncates, so a value of 0.337 is stored as progress 33.
		seekBar.setProgress((int)(value*100.0));
	}
	
	public void setEchoMode(boolean echoMode) {
		this.echoMode = echoMode;
		// The seek bar gets the flag too, because it draws the centre circle and split track in
		// echo mode.
		seekBar.setEchoMode(echoMode);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		seekBar.setEnabled(enabled);
	}
	
	public void setOnOverlayChangedListener(OverlayListener listener) {
		this.overlayListener = listener;
	}
}
