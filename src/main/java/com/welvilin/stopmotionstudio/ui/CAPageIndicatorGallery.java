package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;
import com.welvilin.stopmotionstudio.files.DeviceInfo;

/**
 * The Class CAPageIndicatorGallery.
 */
public class CAPageIndicatorGallery extends CACaruselView {
	
	/** The paint. */
	private Paint paint = new Paint();
	
	/**
	 * Instantiates a new cA page indicator gallery.
	 *
	 * @param context the context
	 * @param attrs the attributes
	 */
	public CAPageIndicatorGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Instantiates a new cA page indicator gallery.
	 *
	 * @param context the context
	 */
	public CAPageIndicatorGallery(Context context) {
		super(context, null);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the dots appear on top of them.
		super.dispatchDraw(canvas);
		
		// Check if the gallery adapter is null
		if (this.getAdapter() == null)
			return;
        
        float width = this.getWidth();
        float radius = DeviceInfo.dpToPx(4);
        float radiuslarge = DeviceInfo.dpToPx(3);
        int c = this.getAdapter().getItemCount();
        // Dot spacing is (4dp + 3dp) * 2 = 14dp.
        float stepPosition = (radius + radiuslarge) * 2;
        // Centres the row: with 5 items and a 14dp step, the first dot sits 28dp left of the
        // middle. With zero items the loop below draws nothing.
        float initialPositionX = width / 2.0f - stepPosition * (c - 1) / 2.0f;
        float initialPositionY = this.getHeight() - DeviceInfo.dpToPx(25);
        
        // Save canvas
        canvas.save();
        
        for (int i = 0; i < c; ++i) {
            if ( i == this.getSelectedItemPosition()) {
                // setColor also sets alpha, so this resets the 75 left by an earlier unselected
                // dot and draws the selected one opaque.
                this.paint.setColor(Color.WHITE);
                canvas.drawCircle(initialPositionX, initialPositionY, radiuslarge, this.paint);
            } else {
            	this.paint.setColor(Color.WHITE);
            	this.paint.setAlpha(75);
            	canvas.drawCircle(initialPositionX, initialPositionY, radiuslarge, this.paint);
            }
            initialPositionX = initialPositionX + stepPosition;
        }
        
        // Restore canvas
        canvas.restore();
        
    }
	
}
