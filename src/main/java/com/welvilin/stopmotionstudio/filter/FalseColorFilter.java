/*
 * Recolors pixels by average brightness through three 256-entry lookup tables built once in the
 * constructor, writing opaque colors back into the buffer.
 */
package com.welvilin.stopmotionstudio.filter;

public class FalseColorFilter implements PixelFilter {

	int[] blueLut = new int[256];
	int[] greenLut = new int[256];
	int[] redLut = new int[256];
	
	/**
	 * Fills entries from 255 downward in six 42-entry bands, each ramping one channel by 6 per
	 * step, so the brightest levels map to blue.
	 */
	public FalseColorFilter() {
		for (int i = 0; i < 42; i++) {
			blueLut[255 - i] = 255;
			greenLut[255 - i] = (int)(6.0f*(float)i);			
			redLut[255 - i] = 0;			
		}
		
		for (int i = 0; i < 42; i++) {
			blueLut[255 - 42 - i] = 255 - (int)(6.0f*(float)i);
			greenLut[255 - 42 - i] = 255;			
			redLut[255 - 42 - i] = 0;	
		}

		for (int i = 0; i < 42; i++) {
			blueLut[255 - 42*2 - i] = 0;
			greenLut[255 - 42*2 - i] = 255;			
			redLut[255 - 42*2 - i] = (int)(6.0f*(float)i);
		}

		for (int i = 0; i < 42; i++) {
			blueLut[255 - 42*3 - i] = 0;
			greenLut[255 - 42*3 - i] = 255 - (int)(6.0f*(float)i);			
			redLut[255 - 42*3 - i] = 255;
		}

		for (int i = 0; i < 42; i++) {
			blueLut[255 - 42*4 - i] = (int)(1.0f*(float)i);
			greenLut[255 - 42*4 - i] = 0;			
			redLut[255 - 42*4 - i] = 255;
		}

		for (int i = 0; i < 42; i++) {
			blueLut[255 - 42*5 - i] = 70 - (int)(1.0f*(float)i);
			greenLut[255 - 42*5 - i] = 0;			
			redLut[255 - 42*5 - i] = (255 - 6*i);
		}		
	
		// Zeroes indices 1 to 13; index 0 is already 0, so levels 0 to 13 map to black.
		for (int i = 242; i < 255; i++) {
			blueLut[255 - i] = 0;
			greenLut[255 - i] = 0;			
			redLut[255 - i] = 0;			
		}
	}
	
	@Override
	public void apply(PixelBuffer buffer) {
		int pixels[] = buffer.getPixels();

		for (int i=0; i<pixels.length; i++) {
			// Channel average, 0 to 255: (30, 60, 90) gives 60.
			int srcLum = (int)(((double)((pixels[i] >> 16) & 0xFF) + ((pixels[i] >> 8) & 0xFF) + (pixels[i] & 0xFF)) / 3.0);
			int res_r = redLut[srcLum];
			int res_g = greenLut[srcLum];
			int res_b = blueLut[srcLum];
			
			pixels[i] = 0xFF000000 | res_r << 16 | res_g << 8  | res_b;
		}
	}

}
