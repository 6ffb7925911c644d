package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * UI Component: This class deriver from ToggleButton and sorts all UI issues with disabled state.
 * 
 * 
 */
public class CAToggleButton extends ToggleButton {

	private int tintColor = Color.WHITE;

	public boolean useTint = true;
	
	public CAToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	    this.setTransformationMethod(null);
	    // The superclass styled the button before the tint fields were set, so style it again.
	    this.setChecked(this.isChecked());
	}

	/**
	 * A disabled button is drawn at half opacity.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		if (enabled) {
			this.setAlpha(1.0f);
		} else {
			this.setAlpha(0.5f);
		}
	}
	
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        
        // With tint off, the button always keeps the filled look with black text, whatever its
        // checked state.
        if (this.useTint == false) {
            this.setBackgroundColor(this.tintColor);
            this.setTextColor(Color.BLACK);
            return;
        }
        
        if (checked) {
            this.setBackgroundColor(this.tintColor);
            this.setTextColor(Color.BLACK);
        } else {
            this.setBackgroundColor(Color.TRANSPARENT);
            this.setTextColor(this.tintColor);
        }
    }
	
	/**
	 * Calls setChecked again so the new colour takes effect at once.
	 */
	public void setTintColor(int color) {
		this.tintColor = color;
		this.setChecked(this.isChecked());
	}
	
	/**
	 * The same text is used for on, off and current, so toggling never changes the label.
	 */
	public void setText(String text) {
		super.setTextOn(text);
		super.setTextOff(text);
		super.setText(text);
		
	}
}
