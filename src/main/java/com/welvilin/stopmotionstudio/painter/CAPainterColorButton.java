/*
 * Draws a button as a round color swatch. Selecting it adds a white ring around the swatch.
 * setColor stores the color and invalidates the view, so the next onDraw paints with it.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class CAPainterColorButton extends Button {

	private int color = Color.WHITE;
	
	public CAPainterColorButton(Context context) {
		super(context);
	}

	public CAPainterColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CAPainterColorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setColor(int color)
	{
		this.color = color;
		this.invalidate();
	}
	
	public int getColor()
	{
		return this.color;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        float cx = (float)(this.getWidth() / 2.0);
        // Both center coordinates come from the width, and the swatch radius is 90% of half the
        // width. A width of 100 gives center (50, 50) and radius 45, which leaves a 5-pixel white
        // ring when the full-size selection disc is drawn behind it.
        float cr = (float)(cx * 0.9);
        
        Paint p = new Paint();
        if (this.isSelected())
        {
        	p.setColor(Color.argb(255, 255, 255, 255));
        	p.setStrokeWidth(1);
        	p.setColor(Color.WHITE);
        	canvas.drawCircle(cx,cx,cx, p);
        }
        
        p.setColor(this.color);
        p.setStrokeWidth(0);
        canvas.drawCircle(cx,cx,cr, p);
        
        // The outline uses the same radius as the fill, stroked at alpha 100, so it adds only a
        // faint translucent edge.
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.argb(100, 255, 255, 255));
        p.setStrokeWidth(1);
        canvas.drawCircle(cx,cx,cr, p);
    }

}
