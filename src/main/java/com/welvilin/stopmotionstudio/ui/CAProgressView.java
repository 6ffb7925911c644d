/*
 * Draws a looping progress bar: a black view with a white outline and a white fill whose width
 * follows a progress percentage. A Timer started when the view becomes visible raises the value by
 * 10 each second on its own thread and asks the UI thread to redraw. Hiding or detaching the view
 * cancels the timer.
 */
package com.welvilin.stopmotionstudio.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class CAProgressView extends View {

	private Timer timer;
	private Paint paint = new Paint();
	/**
	 * Written on the timer thread and read in onDraw on the UI thread.
	 */
	private float progress = 0;
	
	public CAProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void startTimer() { 
		progress = 0.0f;
		this.timer = new Timer();
		// The first tick runs at once, so the bar reads 10 right after start; after 100 the next
		// tick wraps to 0, giving a ten-second cycle.
		timer.schedule(new TimerTask() {			
			@Override
			public void run() {
				progress+=10.0f;
				if (progress > 100.0f) {
					progress = 0.0f;
				}

				((Activity)getContext()).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						invalidate();
					}
				});
			}
		}, 0, 1000);
	}
    
    @Override
    public void setVisibility(int visibility) {
    	super.setVisibility(visibility);
    	
        // The null checks keep at most one timer running across repeated visibility calls.
        if(visibility == View.VISIBLE && this.timer == null) {
        	startTimer();
        } else if (visibility != View.VISIBLE && this.timer != null) {
        	this.timer.cancel();
        	this.timer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A removed view stops its timer, which would otherwise keep the activity.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawColor(Color.BLACK);
		this.paint.setColor(Color.WHITE);
		this.paint.setStyle(Style.FILL);
		final int offSet = 4;
		// Example: width 200 and progress 30 give w = floor(200 * 0.3) = 60, so the fill spans x
		// from 4 to 60.
		int w = (int) Math.floor(this.getWidth() * (this.progress / 100.0));
		Rect r = new Rect(offSet, offSet, w, this.getHeight() - offSet);
		canvas.drawRect(r, this.paint);				
		
		this.paint.setStyle(Style.STROKE);
		this.paint.setStrokeWidth(3);		
		r = new Rect(0, 0, this.getWidth(), this.getHeight());
		canvas.drawRect(r, this.paint);				
	}
}
