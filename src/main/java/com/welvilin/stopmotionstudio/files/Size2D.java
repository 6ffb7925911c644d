/*
 * An immutable width and height in doubles. Resolutions uses it for image sizes, and 0 by 0 stands
 * for no pictures.
 */
package com.welvilin.stopmotionstudio.files;

public class Size2D {

    private final double width;
    private final double height;

    public Size2D(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public boolean isPositive() {
        // False when either side is zero or negative, e.g. for Resolutions.emptySize().
        return width > 0 && height > 0;
    }
}
