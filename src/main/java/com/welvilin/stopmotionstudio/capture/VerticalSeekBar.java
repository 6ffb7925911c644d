/*
 * Turns the stock horizontal seek bar on its side. Measurement and size changes swap width and
 * height, drawing rotates the canvas before the superclass paints, and touch input maps the
 * vertical position to progress directly. The view also paints its own track line, split around a
 * centre circle in echo mode, white when enabled and dark grey when not.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
	
	boolean echoMode;
	
    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing height as width lets the superclass lay its track along the view's long vertical
        // side.
        super.onSizeChanged(h, w, oldh, oldw);
    }
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured with swapped specs, so its result is swapped back to fit the
        // tall slot.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
    
    public void setEchoMode(boolean echoMode) {
    	this.echoMode = echoMode;
    	this.invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	Paint paint = new Paint();
    	paint.setColor(Color.WHITE);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth(3);
    	
    	if (this.isEnabled()) {
    		paint.setColor(Color.WHITE);
    	} else {
    		paint.setColor(Color.DKGRAY);
    	}
    	
    	if (this.echoMode) {
    		canvas.drawLine(getWidth()*0.5f, getHeight()*0.10f, getWidth()*0.5f, getHeight()*0.45f, paint);    		
    		canvas.drawLine(getWidth()*0.5f, getHeight()*0.55f, getWidth()*0.5f, getHeight()*0.90f, paint);    		
    		// The radius is reduced by half the stroke width so the circle's outline stays inside
    		// the view's width.
    		canvas.drawCircle(getWidth()*0.5f, getHeight()*0.5f, getWidth()*0.5f-paint.getStrokeWidth()*0.5f, paint);    		
    	} else {
    		canvas.drawLine(getWidth()*0.5f, getHeight()*0.10f, getWidth()*0.5f, getHeight()*0.90f, paint);
    	}
    	
    	canvas.rotate(-90);
    	// Together with the rotation, this maps a superclass point (x, y) to (y, height - x), so
    	// progress 0 ends at the bottom and the maximum at the top.
    	canvas.translate(-getHeight(), 0);
    	
    	// On API 23 the thumb is drawn rotated by hand.
    	if (Build.VERSION.SDK_INT == 23) {
    		drawRotatedThumb(canvas);
    	}
    	
        super.onDraw(canvas);
    }
    
    void drawRotatedThumb(Canvas canvas) {
    	Drawable thumb = getThumb();
        if (thumb != null) {
    	    Rect r = thumb.getBounds();
	        canvas.save();
	        // The canvas is already turned by -90, so rotating the thumb 90 about its centre draws
	        // it upright; save and restore keep this turn away from super.onDraw.
	        canvas.rotate(90, r.exactCenterX(), r.exactCenterY());
	        thumb.draw(canvas);
	        canvas.restore();
        }
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-running the swapped size change makes the superclass place the thumb for the new
        // value.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	if (!this.isEnabled()) {
    		return false;
    	}
    	
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The top of the view gives the maximum: with max 100 and height 400, a touch at y 100
            // gives 100 - 25, which is 75.
            setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            break;

        case MotionEvent.ACTION_MOVE:
        	setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            break;

        case MotionEvent.ACTION_UP:
            setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            break;

        case MotionEvent.ACTION_CANCEL:
            break;
        }
        return true;
    }
}
