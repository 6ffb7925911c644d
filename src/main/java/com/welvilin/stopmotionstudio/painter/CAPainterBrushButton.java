package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * Button that shows the current brush settings.
 */
public class CAPainterBrushButton extends View{

	/**
	 * Stored by reference, so changes made to the same BrushSettings object appear on the next
	 * redraw.
	 */
	private BrushSettings brush = new BrushSettings();
	/**
	 * Reused for every draw, so onDraw sets each property it needs again each time.
	 */
	private Paint paint = new Paint();
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public CAPainterBrushButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Brush style.
		paint.setAntiAlias(true);
        paint.setDither(true);
        
        // Get the position.
		float centerX = (float) (getWidth() / 2.0);
		float centerY = (float) (getHeight() / 2.0);
		
		// Selection circle.
		float radius = (float) ((float) (getWidth() / 2.0) * 0.5);
		
		// The eraser is drawn in white whatever the brush color. The circle radius is a quarter of
		// the view width, e.g. 20 for an 80-pixel-wide button.
		if (brush.brushType == BrushSettings.BrushType.CABrushTypeEraser) {
			paint.setColor(Color.WHITE);
		} else {
			paint.setColor(brush.color);
		}
		// Brush alpha runs 0..1 and Paint takes 0..255, so 0.5 gives 127. This must follow
		// setColor, which replaces the alpha as well.
		paint.setAlpha((int)(brush.alpha * 255f));
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(0);
		canvas.drawCircle(centerX, centerY, radius, paint);
		
		// Outline at the same radius over the fill. Style, color and width are all reset because
		// the paint is shared with the fill.
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.argb(100, 255, 255, 255)); // White transparency
		paint.setStrokeWidth(1);
		canvas.drawCircle(centerX, centerY, radius, paint);
	}
	
	/**
	 * Set current brush and induce redraw.
	 * 
	 * @param brush Brush to display
	 */
	public void setBrush(BrushSettings brush) {
		
		// Set new brush settings.
		this.brush = brush;
		invalidate();
		
		invalidate();
	}
}
