/*
 * Layout that presents itself as a modal: on large screens inside an alert dialog sized to at
 * least 80% of the visible window, otherwise as a full-screen dialog. show() creates a new dialog
 * on each call, and dismiss() closes only the latest one.
 */
package com.welvilin.stopmotionstudio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.files.DeviceInfo;

public class ModalView extends LinearLayout {

	/**
	 * Read when show() runs, so it must be set before then.
	 */
	public boolean cancelableOnTouchOutside = true;
	protected Dialog dialog;
	
	public ModalView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public void dismiss() {
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}

	public void show() {		
		if (DeviceInfo.getLargeScreen()) {
			// Calc preferred dialog size.
			Rect displayRectangle = new Rect();
			// The cast requires an Activity context on large screens.
			Window window = ((Activity)this.getContext()).getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			
			int w = (int)(displayRectangle.width() * 0.8);
			// Example: a 1200 by 900 frame gives 960 by 720; a 900 by 500 frame gives 720 and 400,
			// which are raised to the floors 800 and 480.
			w = Math.max(w, 800);
			
			int h = (int)(displayRectangle.height() * 0.8);
			h = Math.max(h, 480);
			
			this.setMinimumWidth(w);
			this.setMinimumHeight(h);
			
			// Show modal.
			AlertDialog.Builder bl = new AlertDialog.Builder(this.getContext());
			bl.setView(this);
			this.dialog = bl.create();
		} else {
			// Show fullscreen modal.
			this.dialog = new Dialog(this.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			this.dialog.setContentView(this);
		}

		this.dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
		this.dialog.show();
	}	
}
