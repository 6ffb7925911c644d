/*
 * Dialog that shows a progress bar with an optional message. createAndShow builds it from the
 * caprogress_hud layout and the CAProgressHUD style, shows it centred with a light dim and returns
 * it; updateProgress then sets the bar's value.
 */
package com.welvilin.stopmotionstudio.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvilin.stopmotionstudiopro.R;

public class ProgressHud extends Dialog {

    public ProgressHud(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Left empty, so focus changes of the hud window run no code here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void updateProgress(int value) {
        // Works only once the content layout is set, as createAndShow does.
        ProgressBar pg = (ProgressBar)this.findViewById(R.id.caprogress_progress);
        pg.setProgress(value);
    }
    
    public static ProgressHud createAndShow(
            Context context, 
            CharSequence message, 
            boolean indeterminate,
            boolean cancelable, 
            DialogInterface.OnCancelListener cancelListener) {
        
        ProgressHud dialog = new ProgressHud(context, R.style.CAProgressHUD);
        dialog.setTitle("");
        dialog.setContentView(R.layout.caprogress_hud);
        
        // A null or empty message hides the message view instead of showing blank text.
        if (message == null || message.length() == 0) {
        	dialog.findViewById(R.id.caprogress_message).setVisibility(View.GONE);
        } else {
        	((TextView)dialog.findViewById(R.id.caprogress_message)).setText(message);
        }
        
        if (indeterminate) {
        	ProgressBar progress = (ProgressBar)dialog.findViewById(R.id.caprogress_progress);
        	progress.setIndeterminate(true);
        }
        
        dialog.setCancelable(cancelable);
        // The listener runs only for cancels, which setCancelable above may disable.
        dialog.setOnCancelListener(cancelListener);
        
        // center the dialog.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // A dim amount of 0.2 lightly darkens what lies behind the hud; the attributes are set
        // back so the window applies them along with the centre gravity.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(layoutParams);
        
        dialog.show();

        return dialog;
    }
}
