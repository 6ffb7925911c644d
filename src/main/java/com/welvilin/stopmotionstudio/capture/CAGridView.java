/*
 * Draws a white rule-of-thirds grid over its own bounds, with two vertical and two horizontal
 * lines that split the view into three equal parts each way.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CAGridView extends View {

	Paint gridPaint;
	
	public CAGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gridPaint = new Paint();
		gridPaint.setColor(Color.WHITE);
	}
		
	@Override
	public void onDraw(Canvas canvas) {
		int sectionsX = 3;
		int sectionsY = 3;
		
	    // Separator lines
		float x = (getWidth()/(float)sectionsX);
	    // The loop starts at 1 and stops before 3, so the edges get no line; a view 900 pixels
	    // wide gets lines at x 300 and 600.
	    for (int i = 1; i<sectionsX; i++) {
	    	canvas.drawLine(x*i, 0, x*i, getHeight(), gridPaint);
	    }

	    float y = (getHeight()/(float)sectionsY);
	    for (int i = 1; i<sectionsY; i++) {
	    	canvas.drawLine(0, y*i, getWidth(), y*i, gridPaint);
	    }
	}	
}
