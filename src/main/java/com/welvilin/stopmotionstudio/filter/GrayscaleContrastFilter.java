/*
 * Turns each pixel into an opaque tone from one weighted value, lowered by 20 with a floor of 0 in
 * the blue slot and raised by 20 with a cap of 255 in the red and green slots.
 */
package com.welvilin.stopmotionstudio.filter;

public class GrayscaleContrastFilter implements PixelFilter {

	@Override
	public void apply(PixelBuffer buffer) {
		int pixels[] = buffer.getPixels();
		for (int i=0; i<pixels.length; i++) {
			// Weighted luminance taken from (255 - pixel)
			int srcLogLum = ((((255 - pixels[i]) >> 16) & 0xFF) * 77 + (((255 - pixels[i]) >> 8) & 0xFF) * 151 + ((255 - pixels[i]) & 0xFF) * 28) >> 8;

			int res_r = srcLogLum - 20;
			if (res_r < 0) {
				res_r = 0;
			}
			
			int res_g = srcLogLum + 20;
			if (res_g > 255) {
				res_g = 255;
			}

			int res_b = srcLogLum + 20;
			if (res_b > 255) {
				res_b = 255;
			}			
		
			pixels[i] = 0xFF000000 | res_g << 16 | res_b << 8  | res_r;
		}
	}
}
