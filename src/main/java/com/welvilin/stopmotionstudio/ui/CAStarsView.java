/*
 * Animates twinkling stars. While the view is attached, a Timer adds ten stars at random positions
 * every 100 ms on a background thread, drops stars whose radius has reached zero and requests a
 * redraw. Each onDraw pass then grows every star's radius by 1 and alpha by 10 until the radius
 * passes that star's maximum, after which both shrink. The star list is shared by the two threads
 * and guarded by its own lock.
 */
package com.welvilin.stopmotionstudio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CAStarsView extends View {

	private static class Star {
		public int x;
		public int y;
		public int alpha;
		/**
		 * Random from 0 up to 10; a star below 1 starts fading on its first draw, since its
		 * starting radius of 1 already exceeds it.
		 */
		public float maxRadius;
		float radius;
		boolean fading;
	}
	
    private final List<Star> stars = new ArrayList<Star>();
	private Paint paint = new Paint();

	public CAStarsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	 @Override
	 protected void onAttachedToWindow() {
	     super.onAttachedToWindow();
	     start();
	 }
	    
	 @Override
	 protected void onDetachedFromWindow() {
	     stop();
	     super.onDetachedFromWindow();
	 }
	 
	private Timer timer;
	public void start() {
		// The null check makes start() a no-op while a timer runs, so attaching twice schedules
		// one task.
		if (this.timer == null) {
	    	timer = new Timer();
	    	timer.schedule(new StarUpdateTask(), 0, 100);
		}
	}
	
	public void stop() {
		if (this.timer != null) {
			timer.cancel();
			timer = null;
		}	
	}
		

	private class StarUpdateTask extends TimerTask {
        @Override
        public void run() {
        	spawnStars();
        }
    }
	
	private void spawnStars() {		
		synchronized(this.stars) {
			// Spawn new stars
			for(int i = 0; i < 10; i++) {
				Star s = new Star();				
				// Width and height are read on the timer thread; before layout both are 0 and new
				// stars sit at the origin.
				s.x = (int) (Math.random() * this.getWidth());
				s.y = (int) (Math.random() * this.getHeight());
				s.maxRadius = (float) Math.random() * 10.0f;
				s.radius = 1;
				s.alpha = 0;
				this.stars.add(s);
			}
			
			// Remove dead stars
			List<Star> deadStars = new ArrayList<Star>();
			for (Star s :stars) {
				// Radius starts at 1 and moves in whole steps, so a finished star reaches 0, or
				// passes it when drawn more than once between ticks. With maxRadius 3.5 the radius
				// runs 1, 2, 3, 4, 3, 2, 1, 0.
				if (s.radius <= 0) {
					deadStars.add(s);
				}
			}
			this.stars.removeAll(deadStars);
		}
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		
		// Draw stars
		this.paint.setColor(Color.WHITE);		
		synchronized(this.stars) {
			for (Star s : this.stars) {
				this.paint.setAlpha(s.alpha);
				canvas.drawCircle(s.x, s.y, s.radius, this.paint);
				
				if (s.radius > s.maxRadius) {
					s.fading = true;
				}
				s.radius = s.fading ? s.radius - 1 : s.radius + 1;
				s.alpha = s.fading ? s.alpha-10 : s.alpha + 10;
				// Each draw also drifts the star right by a random amount below its radius.
				s.x+= (int)(Math.random() * s.radius);
			}			
		}		
	}
}
