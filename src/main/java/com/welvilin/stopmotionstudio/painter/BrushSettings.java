package com.welvilin.stopmotionstudio.painter;

import android.graphics.Color;

/**
 * Brush settings
 */
class BrushSettings {
 
	/**
	 * Brush type
	 */
	enum BrushType  
	{
		CABrushTypePaint (0), 
		CABrushTypeEraser(1),
		CABrushTypeMove(2);
		
		private final int code;
		BrushType(int c) {
			code = c;
		}
	}

	/**
	 * Type of the brush
	 */
	public BrushType brushType = BrushType.CABrushTypePaint;
	
	/**
	 * Color of the brush.
	 */
	public int color = Color.RED;
	
	/**
	 * Alpha of the brush
	 */
	public float alpha = 1.0f;
	
	/**
	 * Size of the brush
	 */
	public int size = 5;
	
	/**
	 * Set brush color
	 * @param color Color of the brush
	 */
	public void setColor(int color) {
		// A packed ARGB int. Its alpha byte is replaced by alpha when the brush views draw it.
		this.color = color;
	}
	
	/**
	 * Set brush alpha
	 * @param alpha Alpha of the brush
	 */
	public void setAlpha(float alpha) {
		// Expected in 0..1. The brush views multiply it by 255 for Paint, so 1.0 is opaque.
		this.alpha = alpha;
	}
	
	/**
	 * Set brush size
	 * @param size Size of the brush
	 */
	public void setSize(int size) {
		// The preview draws half of this as its radius, capped at 50.
		this.size = size;
	}
	
	/**
	 * Set brush type.
	 * @param type 
	 *            BrushType.CABrushTypePaint,
				  BrushType.CABrushTypeEraser,
				  BrushType.CABrushTypeMove
	 */
	public void setType(BrushType type) {
		brushType = type;
	}
}
