package com.welvilin.stopmotionstudio.painter;

import com.welvilin.stopmotionstudio.files.Size2D;
import com.d.a.d;
import com.d.a.h;

/**
 * This class stores normalized points.
 */
public class NormalizedPoint {

	/**
	 * X coordinate
	 */
	float x;
	
	/**
	 * Y coordinate
	 */
	float y;
	
	/**
	 * Constructor
	 * 
	 * @param x
	 * @param y
	 */
	NormalizedPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Denormalize a normalize point.
	 * 
	 * @param point
	 * @param size
	 */
	NormalizedPoint(d point, Size2D size) {
		// Inverse of normalize: x = 960 with width 1920 normalizes to 0.5 and comes back as 960.
		this.x = ((h) point.a(0)).h() *  (float) size.getWidth();
		this.y = ((h) point.a(1)).h() *  (float) size.getHeight(); 
	}
	
	/**
	 * Normalize the point.
	 * 
	 * @param size
	 * @return Normalized point
	 */
	d normalize(Size2D size) {
		d array = new d(2);
		// Float division, so a zero width or height gives infinity or NaN instead of throwing.
		array.a(0, Double.valueOf(x / size.getWidth()));
		array.a(1, Double.valueOf(y / size.getHeight()));
		return array;
	}
	
	
}
