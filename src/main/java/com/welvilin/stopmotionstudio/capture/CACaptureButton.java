/*
 * Wraps an inflated button and a circular progress bar into one capture control. Clicks on the
 * inner button reach the registered CaptureButtonListener. Selection swaps the button's background
 * between a busy look and a round look. setProgress fills the ring from any thread by posting the
 * update to the bar.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.ui.CircleProgressBar;
import com.welvilin.stopmotionstudiopro.R;

public class CACaptureButton extends FrameLayout {

	private Button captureButton;
	private CircleProgressBar progressBar;
	private CaptureButtonListener listener;
	
	public interface CaptureButtonListener {
		void onCaptureClicked();
	}
	
	public CACaptureButton(Context context,	AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.cacapturebutton, this);
		captureButton = (Button) findViewById(R.id.cacapturebutton_capturebutton);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isEnabled check keeps clicks from reaching the listener while
				// setEnabled(false) has disabled the inner button; with no listener registered, a
				// click does nothing.
				if (listener!=null && captureButton.isEnabled()) {
					listener.onCaptureClicked();
				}
			}
		});
		progressBar = (CircleProgressBar) findViewById(R.id.cacapturebutton_progress);
		progressBar.setProgress(100);
	}

	@Override
	public void setSelected(boolean selected) {
		if (selected) {
			captureButton.setBackgroundResource(R.drawable.cacapturebuttonbusy);
		} else {
			captureButton.setBackgroundResource(R.drawable.caround);
			// Leaving the busy state refills the ring to 100 so no partial progress stays visible.
			progressBar.setProgress(100);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		captureButton.setEnabled(enabled);
	}
	
	public void setProgress(double progress) {
		// A fraction is turned into a whole percent by truncation, so 0.426 gives 42.
		final int progressValue = (int) (progress * 100);
		progressBar.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(progressValue);
			}
		});
	}
	
	public void setOnCaptureButtonListener(CaptureButtonListener listener) {
		this.listener = listener;
	}
}
