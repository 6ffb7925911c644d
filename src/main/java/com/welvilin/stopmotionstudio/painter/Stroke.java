/*
 * Holds a drawn line as a flat list of normalized points plus a color and width. It is read from
 * and written to a plist dictionary through NormalizedPoint and ColorUtils, and toPath turns each
 * group of three points into one quadratic segment.
 */
package com.welvilin.stopmotionstudio.painter;

import android.graphics.Path;

import com.welvilin.stopmotionstudio.files.ColorUtils;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.ArrayList;
import java.util.List;

public class Stroke {

	private List<NormalizedPoint> points = new ArrayList<NormalizedPoint>();
	int color;
	float width;
	
	Stroke() {
		
	}

	/**
	 * The dictionary needs "points", "color" and "width"; each point entry is an array handed to
	 * NormalizedPoint with the canvas size.
	 */
	Stroke(NSDictionary strokeDict, Size2D size2d) {
		NSArray ppoints = (NSArray)(strokeDict.objectForKey("points"));
		for (int i = 0 ; i < ppoints.count() ; i++) {
			NSArray point = (NSArray)ppoints.objectAtIndex(i);
			NormalizedPoint n = new NormalizedPoint(point,size2d);
			points.add(n);
		}
		NSDictionary colorMap = (NSDictionary)(strokeDict.objectForKey("color"));
		color = ColorUtils.mapToColor(colorMap);
		NSNumber widthData = (NSNumber)(strokeDict.objectForKey("width"));
		width = widthData.floatValue();
	}
	
	public void translate(NormalizedPoint offset) {
		List<NormalizedPoint> translatedPoints = new ArrayList<NormalizedPoint>();
		for (NormalizedPoint point  : points) {
			// The offset is added to each component, and the result goes into a new list that
			// replaces the old one.
			NormalizedPoint translate = new NormalizedPoint(point.x + offset.x, point.y + offset.y);
			translatedPoints.add(translate);
		}
		points = translatedPoints;
	}

	void addPoint(NormalizedPoint point) {
		points.add(point);
	}
	
	public Path toPath() {
		Path path = new Path();
		// Points come in groups of three: start, end and control point.
		for (int i = 0 ; i < points.size() ; i = i + 3 ) {
			// A trailing group of one or two points is ignored; 7 points give two segments and the
			// last point is dropped.
			if (i+3 > points.size() ) {
				break;
			}
			NormalizedPoint p1 = points.get(i);
			NormalizedPoint p2 = points.get(i+1);
			NormalizedPoint p3 = points.get(i+2);
			path.moveTo(p1.x, p1.y);
			// The third point of a group is the control point and the second is the end, matching
			// the grouping described above.
			path.quadTo(p3.x, p3.y, p2.x, p2.y);
		}
		return path;
	}
	
	/**
	 * Inverse of the dictionary constructor: points are normalized against size2d, and color and
	 * width use the same keys.
	 */
	public NSDictionary toJson(Size2D size2d) {
		NSDictionary data = new NSDictionary();
		NSArray arrayPoints = new NSArray(points.size());
		for (int i = 0 ; i < points.size() ; i++) {
			arrayPoints.setValue(i, points.get(i).normalize(size2d));
		}
		data.put("points", arrayPoints);
		data.put("color", ColorUtils.colorToMap(color));
		data.put("width", width);
		return data;
	}
}
