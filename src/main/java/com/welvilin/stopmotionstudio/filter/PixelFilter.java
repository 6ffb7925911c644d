/*
 * Single-method contract for effects applied to a PixelBuffer.
 */
package com.welvilin.stopmotionstudio.filter;

public interface PixelFilter
{
    void apply (PixelBuffer buffer);
}
