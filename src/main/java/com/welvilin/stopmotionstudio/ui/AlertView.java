/*
 * Builds and shows a custom alert dialog from values collected by the setters, so every setter
 * must run before show(). show() inflates the caalertview layout and picks the icon from the
 * explicit resource, or else from the type. It hides the title, message and negative button when
 * their text is unset. Both buttons dismiss the dialog and then call the stored listener with 0
 * for positive and 1 for negative. Display itself is posted to the main thread and skipped when
 * the owning activity is finishing.
 */
package com.welvilin.stopmotionstudio.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudiopro.R;

import java.util.Locale;

public class AlertView {

	private Context context;
	private View contentView;
	private DialogInterface.OnClickListener positiveListener;
	private String positiveText;
	private String negativeText;
	private String message;
	private String title;
	private DialogInterface.OnClickListener negativeListener;
	/**
	 * Zero means no explicit icon; show() then falls back to the icon chosen by type.
	 */
	private int iconResId;
	
	public enum AlertViewType {
		CAAlertViewTypeRegular(0),
		CAAlertViewTypeSuccess(1),
		CAAlertViewTypeCaution(2),
        CAAlertViewTypWarning(3),
		CAAlertViewTypeError(4),
		CAAlertViewTypInfo(5),
		CAAlertViewTypDelete(6);
		
		private final int value;
	    private AlertViewType(int value) {
	        this.value = value;
	    }		
	}	
	/**
	 * Regular has no case in show()'s switch, so an alert left at this default shows no icon
	 * unless an icon resource was set.
	 */
	private AlertViewType type = AlertViewType.CAAlertViewTypeRegular;
		
	public AlertView(Context context) {
		this.context = context;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public void setIconResource(int resId) {
		this.iconResId = resId;
	}

	public void setType(AlertViewType type) {
		this.type = type;
	}
	
	public void setTitle(String title) {
		this.title = title;
		
	}

	public void setPositiveButton(String btn, DialogInterface.OnClickListener listener) {
		this.positiveText = btn;
		this.positiveListener = listener;
	}

	public void setNegativeButton(String btn, DialogInterface.OnClickListener listener) {
		this.negativeText = btn;
		this.negativeListener = listener;
	}

	public void show() {
		
		// Everything below only configures this dialog; it becomes visible in the runnable posted
		// at the end.
		final Dialog dialog = new Dialog(this.context);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout contentView = (LinearLayout) LayoutInflater.from(this.context).
			       inflate(R.layout.caalertview, null);

		ImageView icon = (ImageView)contentView.findViewById(com.google.android.material.R.id.image);
				
		// An explicit resource wins over the type, so a Delete alert with an icon set keeps its
		// red button but not its trash icon.
		if (this.iconResId != 0) {			
			icon.setImageResource(this.iconResId);
		} else {
			switch (this.type) {			
			case CAAlertViewTypeError:
			   icon.setImageResource(R.drawable.alertview_error);
			   break;
			case CAAlertViewTypWarning:
                icon.setImageResource(R.drawable.ic_close);
                break;
			case CAAlertViewTypInfo:
			    icon.setImageResource(R.drawable.ic_info_outline);
				break;
			case CAAlertViewTypeSuccess:
				icon.setImageResource(R.drawable.ic_check);
				break;
			case CAAlertViewTypeCaution:
                icon.setImageResource(R.drawable.ic_error_outline);
                break;
            case CAAlertViewTypDelete:
                icon.setImageResource(R.drawable.ic_ios_trash);
                break;
			default:
				icon.setVisibility(View.GONE);
				break;	
						
			}
		}
		
		TextView title = (TextView)contentView.findViewById(com.google.android.material.R.id.title);
		if(this.title!=null) {					
			title.setText(this.title);
		} else {
			title.setVisibility(View.GONE);
		}

		TextView msg = (TextView)contentView.findViewById(com.google.android.material.R.id.message);
		if(this.message != null) {
			msg.setText(this.message);
		} else {
			msg.setVisibility(View.GONE);
		}
			
		// The positive button is always shown, even when no text was set.
		TextView positiveButton = (TextView) contentView.findViewById(R.id.positiveBtn);
		positiveButton.setText(this.positiveText);
		positiveButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, whether or not a listener was
				// set.
				dialog.dismiss();
				if (AlertView.this.positiveListener != null) {
					AlertView.this.positiveListener.onClick(dialog, 0);
				} 
			}
		});
		
		// Only the Delete type recolours the positive button, to the red colour resource.
		if(this.type==AlertViewType.CAAlertViewTypDelete) {
		    int color = ContextCompat.getColor(context, R.color.red);
            positiveButton.setBackgroundColor(color);
		}
		
		TextView negativeButton = (TextView) contentView.findViewById(R.id.negativeBtn);    
	    // Without negative text the button is hidden and never wired, so a negative listener alone
	    // does not create a button.
	    if(this.negativeText == null) {
		    negativeButton.setVisibility(View.GONE);
		} else {		
		    negativeButton.setText(this.negativeText);
			negativeButton.setOnClickListener(new View.OnClickListener() {
			
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (AlertView.this.negativeListener != null) {
							AlertView.this.negativeListener.onClick(dialog, 1);
						}
					}
				});				
		}	   
		
		FrameLayout view = (FrameLayout) contentView.findViewById(R.id.view);
		// The custom view is added to the frame only when one was set; otherwise the frame is left
		// as the layout defines it.
		if (this.contentView != null) {
			view.setVisibility(View.VISIBLE);
			view.addView(this.contentView);
		}

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back or outside-tap cancel goes to the negative listener, or, on an alert with no
				// negative button, to the positive one. So a cancel still reports a choice.
				if (AlertView.this.negativeListener != null) {
					AlertView.this.negativeListener.onClick(dialog, 1);
				} else if (AlertView.this.negativeText == null && AlertView.this.positiveListener != null) {
                    AlertView.this.positiveListener.onClick(dialog, 0);				    
				}
			}
		});
		dialog.setContentView(contentView);

		// Posting defers dialog.show() to a later pass of the main thread's queue instead of
		// running it inside the caller's stack.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (AlertView.this.context != null) {
					
					if (AlertView.this.context instanceof Activity) {
						// Showing over a finishing activity is skipped, and the alert is then
						// dropped with no callback.
						if (((Activity) AlertView.this.context).isFinishing()) {
							return;
						}
					}

					// Try to show the dialog.
					try {
						// Any exception from show() is caught, logged and reported to analytics
						// under a key made of the class tag and a fixed number joined by a hyphen,
						// so it never propagates.
						dialog.show();
					} catch (Exception e) {
						Logger.log("Error showing message dialog.");
						AnalyticsTracker.getInstance()
								.sendException(String.format(Locale.US, "%s-%d", "CAAlertView",234), e);
					}
				}				
			}
		});		
	}
}
