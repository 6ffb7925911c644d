package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * The brush preview view. Shows the user whats brushes are selected.
 */
public class CAPainterBrushPreview extends View {

	private BrushSettings brush = new BrushSettings();
	private Paint paint = new Paint();
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public CAPainterBrushPreview(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Draw brush.
		// Selection circle
		float circleSize = (float) (brush.size / 2.0);
		// Radius is half the brush size, capped at 50, then reduced to 90%. Size 40 gives 18, and
		// any size from 100 up gives 45, inside the 46-radius backdrop.
		if (circleSize > 50) circleSize = 50;
		
		circleSize = (float) (circleSize * 0.9);
		paint.setStrokeWidth(2);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		// Set after setColor, because setColor would overwrite this alpha.
		paint.setAlpha(82);
		// Coordinates and radii are fixed pixels and do not follow the view size.
		canvas.drawCircle(50, 50, 46, paint);
		
		// Selection circle
		if (brush.brushType == BrushSettings.BrushType.CABrushTypeEraser) {
			paint.setColor(Color.WHITE);
		} else {
			paint.setColor(brush.color);
		}
		paint.setAlpha((int)(brush.alpha * 255f));
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(0);
		canvas.drawCircle(50, 50, circleSize, paint);
	}
	
	/**
	 * Set current brush and induce redraw and animation.
	 * 
	 * @param brush Brush to show as preview.
	 */
	public void setBrush(BrushSettings brush) {
		this.brush = brush;
		invalidate();
		
		// Each new brush makes the preview opaque again, then fades it out after a one-second
		// delay.
		setAlpha(1);
		
		animate().setStartDelay(1000).alpha(0).start();
	}
}
