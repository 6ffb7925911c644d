/*
 * Text button that shows its label as given, with no transformation, and halves its opacity while
 * disabled.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CATextButton extends AppCompatButton {
	
	public CATextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	    // Null removes any transformation method the style applied to the label.
	    this.setTransformationMethod(null);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.setAlpha(enabled ? 1.0f : 0.5f);
	}
}
