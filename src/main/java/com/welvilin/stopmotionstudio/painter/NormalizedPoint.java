package com.welvilin.stopmotionstudio.painter;

import com.welvilin.stopmotionstudio.files.Size2D;
import com.dd.plist.NSArray;
import com.dd.plist.NSNumber;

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
	NormalizedPoint(NSArray point, Size2D size) {
		// Inverse of normalize: x = 960 with width 1920 normalizes to 0.5 and comes back as 960.
		this.x = ((NSNumber) point.objectAtIndex(0)).floatValue() *  (float) size.getWidth();
		this.y = ((NSNumber) point.objectAtIndex(1)).floatValue() *  (float) size.getHeight(); 
	}
	
	/**
	 * Normalize the point.
	 * 
	 * @param size
	 * @return Normalized point
	 */
	NSArray normalize(Size2D size) {
		NSArray array = new NSArray(2);
		// Float division, so a zero width or height gives infinity or NaN instead of throwing.
		array.setValue(0, Double.valueOf(x / size.getWidth()));
		array.setValue(1, Double.valueOf(y / size.getHeight()));
		return array;
	}
	
	
}
