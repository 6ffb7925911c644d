package com.welvilin.stopmotionstudio.capture.sizing;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chooses a preview size from the sizes supported by the camera:
 *  1.- If a supported size equals the requested size, that one is selected.
 *  2.- Otherwise, of the sizes with a near 16:9 aspect ratio, the one nearest to the requested size is selected.
 *  3.- If there is no near 16:9 size, the supported size nearest to the requested size is selected.
 */
public class PreviewSizeChooser {
	
	/**
	 * Chooses a preview size according to the algorithm described in the class description.
	 * @param width 			Target width
	 * @param height			Target height
	 * @param supportedSizes	List of preview image sizes supported.
	 * @return					A image size containing the nearest supported resolution for given width and height,
	 * 							or null if no sizes are given.
	 */
    public static Camera.Size chooseOptimalSize(final int width, final int height,
                                         final  List<Camera.Size> supportedSizes) {
        // A null or empty list gives null, so callers must handle a null result.
        if (supportedSizes == null || supportedSizes.size() == 0)
            return null;

        // If there is an exact size, return it
        if ( findExactSize(supportedSizes, width, height) != null )
            return findExactSize(supportedSizes, width, height);

        // Obtain near 16:9
        List<Camera.Size> candidates = new ArrayList<Camera.Size>();

        for (Camera.Size s : supportedSizes) {
            if (isNearSixteenNine(s))
                candidates.add(s);
        }

        // If we have near 16:9 dimension select it.
        if (!candidates.isEmpty()) {
            // This sorts the local candidate list, so the caller's list keeps its order on this
            // path.
            Collections.sort(candidates, new Comparator() {
                @Override
                public int compare(Object o, Object o2) {
                    // The distance is |dw| + |dh|. For a 1280x720 request, 1920x1080 scores 640 +
                    // 360 = 1000.
                    return compareByDistance((Camera.Size) o, (Camera.Size) o2);
                }
                public int compareByDistance(Camera.Size s1, Camera.Size s2) {                
                	return Integer.compare(Math.abs(s1.width - width) + Math.abs(s1.height - height),
                			Math.abs(s2.width - width) + Math.abs(s2.height - height));
                }
            });
            // After sorting, the first candidate has the smallest distance.
            return candidates.get(0);
        } 
        else {
        	// Get the size nearest to the requested one
	        Collections.sort(supportedSizes, new Comparator() {
	            @Override
	            public int compare(Object o, Object o2) {
	                return compareByDistance((Camera.Size) o, (Camera.Size) o2);
	            }
	            public int compareByDistance(Camera.Size s1, Camera.Size s2) {                
	            	// Collections.sort is stable, so sizes at the same distance keep their input order.
	            	return Integer.compare(Math.abs(s1.width - width) + Math.abs(s1.height - height),
	            			Math.abs(s2.width - width) + Math.abs(s2.height - height));
	            }
	        });
	        return supportedSizes.get(0);
        }
            
    }
    
    /**
     * Search in supportedSizes the Camera.size equal to width*height
     * @param supportedSizes		Collection of supported sizes
     * @param width					Requested width
     * @param height				Requested height
     * @return						width*height if in the collection or null otherwise.
     */
    private static Camera.Size findExactSize(final List<Camera.Size> supportedSizes, final int width, final int height) {
    	// If there are duplicates, the first match in list order is returned.
    	for (Camera.Size s : supportedSizes) {
    		if ((s.width == width) && (s.height == height)) {
    			return s;
    		}
    	}
    	// No exact size found.
    	return null;
    }
    
    
    /**
     * Checks whether a size has a 16:9 aspect ratio (or nearly).
     * @param s			Size to check
     * @return			true if size has a near 16:9 aspect ratio.
     */
    private static boolean isNearSixteenNine (Camera.Size s) {
    	/* 
    	 * 	NEAR_ASPECT_RATIO_16_9 
    	 * 	Maximum allowed difference between
    	 * 	the size's aspect ratio and the 16 / 9 constant.
    	 */
    	final double NEAR_ASPECT_RATIO_16_9 = 0.05;
    	// With a zero height, the ratio is Infinity or NaN, and both fail the check below.
    	double ax = (double)s.width / (double)s.height;
    	double targetAx = ((double)16)/((double)9);
    	// The accepted ratios lie strictly between 1.7278 and 1.8278. 854x480 (1.779) passes, but
    	// 800x480 (1.667) does not.
    	if ( Math.abs(ax - targetAx ) < NEAR_ASPECT_RATIO_16_9)
    		return true;
    	else
    		return false;
    }
    
}
