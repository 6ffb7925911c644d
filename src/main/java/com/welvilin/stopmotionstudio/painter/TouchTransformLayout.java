/*
 * Turns one-finger drags into translation and two-finger pinches into scale, reporting each change
 * to subclasses through onPositionChanged and the end of a gesture through onTransformSettled.
 * lastX and lastY hold the translation at the start of a drag. The finger's offset from it,
 * recorded on down, keeps the content from jumping under the finger. Undo entries capture the
 * transform before a touch or a programmatic change and restore it through applyTransform. Two up
 * events less than 300 ms apart trigger onDoubleTap.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.UndoManager;

public class TouchTransformLayout extends RelativeLayout {
	
	private static int MODE_NONE = 0;
	private static int MODE_DRAG = 1;
	private static int MODE_ZOOM = 2;
	
	/**
	 * Scale is clamped to this range only during a pinch; setTransform and applyTransform accept
	 * any value.
	 */
	protected float minScale = 0.1f;
	protected float maxScale = 5f;
	protected float defaultScale = 1f;
	protected float scale = 1f;
	
	private int touchMode;
	
	/**
	 * Zero means no reference finger spacing yet, so the next two-finger move only records one.
	 */
	private double previousSpan;
	private float touchOffsetX = 0f;
	private float touchOffsetY = 0f;
	private float translateX = 0f;
	private float translateY = 0f;
	private float lastX = 0f;
	private float lastY = 0f;
	
	protected boolean dispatchOnDown = true;
	
	public TouchTransformLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTouchHandler(context);
	}

	public TouchTransformLayout(Context context) {
		super(context);
		setupTouchHandler(context);
	}

	/**
	 * Returns to the origin and default scale and reports it, without registering an undo entry or
	 * calling onTransformSettled.
	 */
	protected void resetTransform() {
		lastX = translateX;
		lastY = translateY;
		translateX = 0;
		translateY = 0;
		lastX = 0;
		lastY = 0;
		scale = defaultScale;
		onPositionChanged(translateX,translateY,scale);
	}

	/**
	 * No undo entry is registered here; a localScale of 0 keeps the current scale, and the angle
	 * argument is not used.
	 */
	public void setTransform(float x, float y, float localScale, float angle) {
		lastX = x;
		lastY = y;
		translateX = x;
		translateY = y;
		
		if (localScale != 0) {
			scale = localScale;
		}
		onPositionChanged(translateX,translateY,scale);
	}

	/**
	 * The undo runnable calls applyTransform again, so running an undo registers the transform it
	 * replaces in turn.
	 */
	protected void applyTransform(float x, float y, float localScale) {
		final float prevX = translateX;
		final float prevY = translateY;
		final float prevScale = scale;
		UndoManager.getInstance().registerUndo(new Runnable() {
			@Override
			public void run() {
				applyTransform(prevX, prevY, prevScale);
			}
		});
		
		translateX = x;
		translateY = y;
		scale = localScale;
		
		lastX = translateX;
		lastY = translateY;
		onPositionChanged(translateX,translateY,scale);
		onTransformSettled(translateX,translateY,scale);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!isEnabled()) {
			return super.onTouchEvent(e);
		}
		
		boolean moved = false;
		
		// Masking strips the pointer index, so secondary pointer down and up events match their
		// cases.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
	    	case MotionEvent.ACTION_DOWN:
	    		touchMode = MODE_DRAG;
	    		onTouchDown(translateX,translateY,scale);
	    		// Subclasses can clear dispatchOnDown to touch without adding an undo entry.
	    		if (dispatchOnDown) {
	    			final float prevX = translateX;
	    			final float prevY = translateY;
	    			final float prevScale = scale;
	    			UndoManager.getInstance().registerUndo(new Runnable() {
	    				@Override
	    				public void run() {
	    					applyTransform(prevX, prevY, prevScale);
	    				}
	    			});
	    		}
	    		// With lastX 100 and the finger at 150, the offset is 50, so a move to 170 gives
	    		// translateX 120.
	    		touchOffsetX = e.getX() - lastX;
	    		touchOffsetY = e.getY() - lastY;
	    		previousSpan = 0;
	    		break;
	    	case MotionEvent.ACTION_UP:
	    		lastX = translateX;
	    		lastY = translateY;
	    		onTransformSettled(translateX,translateY,scale);
	            break;
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    		touchMode = MODE_ZOOM;
	    		// A new spacing starts here; the first two-finger move only records it.
	    		previousSpan = 0;
	            break;
	    	// touchMode stays zoom, so the remaining finger cannot drag until the next
	    	// first-finger down.
	    	case MotionEvent.ACTION_POINTER_UP:
	    		lastX = translateX;
	    		lastY = translateY;
	    		break;
	        case MotionEvent.ACTION_MOVE:
	        	if (e.getPointerCount() == 2) {
	            	touchMode = MODE_ZOOM;
	            	double span = Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	            	if (previousSpan != 0) {
	            		// With a previous spacing of 200 and a new one of 220, the scale is
	            		// multiplied by 1.1.
	            		scale = (float)(scale * (span / previousSpan));
	            	}
	                previousSpan = Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	                scale = Math.max(minScale, Math.min(scale, maxScale));
	            } else if (touchMode != MODE_ZOOM) {
	                translateX = e.getX() - touchOffsetX;
	                translateY = e.getY() - touchOffsetY;
	                // Measures how far the finger is from where it touched down; moved is true
	                // whenever it differs at all.
	                double distance = Math.sqrt(Math.pow(e.getX() - (touchOffsetX + lastX), 2) + Math.pow(e.getY() - (touchOffsetY + lastY), 2));			     
	                moved = distance > 0;
	            }
	            break;
		}

		// lastTapTime is the time of the previous up, so a drag ending within 300 ms of an earlier
		// up also counts as a double tap.
		if (e.getAction() == MotionEvent.ACTION_UP) {
			long now = System.currentTimeMillis();
		    if (now - lastTapTime < 300) {
		    	Logger.log("onDoubleTap: " + e.toString());
		    	onDoubleTap();
		    	lastTapTime = 0;
		        return true;
		    }
		    else {
		        lastTapTime = now;
		    }
		}
		// Both paths return true, consuming every event; onPositionChanged runs only for a drag
		// that moved or during a zoom.
		if (touchMode == MODE_DRAG && moved || touchMode == MODE_ZOOM) {
			onPositionChanged(translateX,translateY,scale);
			return true;
		}
		return true;
	}
	
	long lastTapTime = 0;
	
	protected void onDoubleTap() {		
	}

	private void setupTouchHandler(Context context) {
	
	}

	/**
	 * Empty hooks for subclasses; they receive translation in pixels and the current scale.
	 */
	protected void onPositionChanged(float currentX, float currentY, float currentScale) {
		
	}
	
	protected void onTouchDown(float currentX, float currentY, float currentScale) {
		
	}

	protected void onTransformSettled(float currentX, float currentY,float currentScale) {
		
	}
	

}
