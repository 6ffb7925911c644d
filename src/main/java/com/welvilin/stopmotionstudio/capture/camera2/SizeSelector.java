/*
 * Picks the capture size that best fits a target output size. chooseSize first returns an entry
 * exactly equal to the target. If none exists, it returns the near-16:9 entry closest to the
 * target. Failing that, it returns the closest entry of any ratio. Closeness is the sum of the
 * absolute width and height differences. A null or empty list gives null.
 */
package com.welvilin.stopmotionstudio.capture.camera2;

import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class responsible to select the best fit capture size for the output
 * resolution
 */
class SizeSelector {

    /**
     * targetSize must not be null. Example: target 1920x1080 with sizes [1600x1200, 1280x720] has
     * no exact match, and only 1280x720 is near 16:9, so it is returned (distance 640 + 360 =
     * 1000).
     */
    static Size chooseSize(Size targetSize, List<Size> sizes) {
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        if (sizes != null && sizes.size() != 0) {

            if (findExactMatch(sizes, targetWidth, targetHeight) != null) {
                return findExactMatch(sizes, targetWidth, targetHeight);
            } else {
                List<Size> sameRatio = new ArrayList<>();

                for (Size size : sizes) {
                    // The filter checks for 16:9 itself, not for the target's aspect ratio.
                    if (isNearSixteenNine(size)) {
                        sameRatio.add(size);
                    }
                }

                if (!sameRatio.isEmpty()) {
                    Collections.sort(sameRatio, new Comparator() {
                        public int compare(Object lhs, Object rhs) {
                            return this.compareSizes((Size) lhs, (Size) rhs);
                        }

                        public int compareSizes(Size lhs, Size rhs) {
                            // Collections.sort is stable, so sizes at equal distance keep their
                            // original list order and the earlier one wins.
                            return Integer.compare(Math.abs(lhs.getWidth() - targetWidth) + Math.abs(lhs.getHeight() - targetHeight),
                                    Math.abs(rhs.getWidth() - targetWidth) + Math.abs(rhs.getHeight() - targetHeight));
                        }
                    });
                    return sameRatio.get(0);
                } else {
                    // This sorts the caller's list in place, closest first.
                    Collections.sort(sizes, new Comparator() {
                        public int compare(Object lhs, Object rhs) {
                            return this.compareSizes((Size) lhs, (Size) rhs);
                        }

                        public int compareSizes(Size lhs, Size rhs) {
                            return Integer.compare(Math.abs(lhs.getWidth() - targetWidth) + Math.abs(lhs.getHeight() - targetHeight),
                                    Math.abs(rhs.getWidth() - targetWidth) + Math.abs(rhs.getHeight() - targetHeight));
                        }
                    });
                    // Reached only when no size is near 16:9, so the result may have any aspect
                    // ratio.
                    return sizes.get(0);
                }
            }
        } else {
            return null;
        }
    }

    private static Size findExactMatch(List<Size> sizes, int targetWidth, int targetHeight) {
        for (Size s : sizes) {
            if (s.getWidth() == targetWidth && s.getHeight() == targetHeight) {
                return s;
            }
        }
        return null;
    }

    private static boolean isNearSixteenNine(Size option) {
        int w = option.getWidth();
        int h = option.getHeight();
        // Example: 854x480 gives 1.7792, off by about 0.0014, so it is kept. 1440x1080 gives
        // 1.333, off by about 0.444, so it is rejected. A height of 0 yields Infinity or NaN, and
        // either fails the test.
        double diff = Math.abs(((double) w) / h - 16D / 9D);
        return diff < 0.05;
    }
}
