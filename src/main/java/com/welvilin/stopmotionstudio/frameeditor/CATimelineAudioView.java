/*
 * Draws a small filled dot for each audio position along a horizontal strip, with positions given
 * in density-independent pixels by CATimelineView.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.stopmotionstudio.files.DeviceInfo;

import java.util.List;

public class CATimelineAudioView extends View {
	
	private Bitmap cachedBitmap;
	
	/**
	 * Null until setAudioPositions is called, and while null onDraw draws no dots. The list is
	 * kept as passed, so the caller must invalidate to redraw.
	 */
	private List<Integer> audioPositions;
	
	public CATimelineAudioView(Context context,AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Update audio positions in density-independent pixels.
	 * @param positions List of position in density-independent pixels.
	 */
	public void setAudioPositions(List<Integer> positions){
		// Update positions.
		this.audioPositions = positions;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	if (cachedBitmap != null){
    		canvas.drawBitmap(cachedBitmap, 0, 0, null);
    	}
    	
    	Paint paint = new Paint();
    	paint.setStyle(Paint.Style.FILL);
    	paint.setColor(Color.parseColor("#01ffd7"));
    	
    	// Draw circles for audio layers.
    	if (audioPositions == null){
    		return;
    	}
    	
    	for(Integer position : audioPositions){
    		// Each dot has a 3 dp radius and sits 8 dp from the top. Its centre is shifted right
    		// by half of 3 dp in pixels from the converted position.
    		canvas.drawCircle(DeviceInfo.dpToPx(position) + (DeviceInfo.dpToPx(3) / 2), DeviceInfo.dpToPx(8), DeviceInfo.dpToPx(3), paint);
    	}

    }
	
}
