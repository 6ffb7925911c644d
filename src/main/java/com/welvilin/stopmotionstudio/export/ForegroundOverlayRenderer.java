package com.welvilin.stopmotionstudio.export;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;

/**
 * FrameImageProducer that renders a foreground overlay and a fade based on the project settings.
 */
public class ForegroundOverlayRenderer extends FrameImageProducer {

	/**
	 * Loaded once, at the size of the first rendered frame, and reused afterwards. Each later
	 * frame scales it to its own size. If loading gives null, it is tried again on the next frame.
	 */
	private Bitmap foregroundImage;
	/**
	 * 0 disables the overlay.
	 */
	private int foregroundSelection;
	
	/**
	 * Constructor.
	 * @param project
	 */
	public ForegroundOverlayRenderer(Project project) {
		super(project);
		this.foregroundSelection = this.project.getInt("META_RECORD_FOREGROUND");
	}
	
	/**
	 * Render the image for frame together with the foreground overlay and the fade.
	 * @param frame The Frame.
	 * @param rendererType Rendering type.
	 * @param imageSize The image size.
	 * @param frameIndex Frame index used for the fade.
	 * @param frameCount Frame count used for the fade.
	 * @return A new Bitmap with the result.
	 */
	public Bitmap renderFrame(Frame frame, ImageProducerType rendererType, Size2D imageSize, int frameIndex, int frameCount) {
		Bitmap bitmap = super.loadFrameBitmap(frame, rendererType, imageSize); 
		
		if (this.foregroundSelection!=0 && this.foregroundImage==null) {
			this.foregroundImage = this.project.loadImage("foreground.png", imageSize);
		
		}
	
		float fadeValue = this.fadeAlpha(frameIndex, frameCount);
		// With no overlay and no fade, the loaded bitmap is returned as is. The negated test also
		// treats NaN as no fade.
		if (this.foregroundImage==null && !(fadeValue>0)) {
			return bitmap;
		}
		
		// Same size and config as the frame bitmap, so the layers below line up pixel for pixel.
		Bitmap flattenImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		Canvas canvas = new Canvas(flattenImage);
		
		// Render original image
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		// Render foreground overlay
		if (this.foregroundImage!=null) {
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			canvas.drawBitmap(this.foregroundImage, null, rect, null);
		}
		
		// Render fade
		if (fadeValue>0)	{
			Paint paintBlack = new Paint();
			paintBlack.setColor(Color.BLACK);
			// Scales fadeValue to alpha by truncation, e.g. 0.5 gives 127.
			paintBlack.setAlpha((int) (fadeValue * 255.0));
			canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paintBlack);
		}
		
		// The source bitmap is recycled. Callers get only the new bitmap and must not keep using
		// the original.
		bitmap.recycle();
		return flattenImage;
	}

}
