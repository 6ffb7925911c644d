/*
 * Shows a face built from an eyes image above a mouth image, composed into one 500x500 bitmap that
 * also serves as the layer thumbnail. The bitmap sits inside a container that carries the layer's
 * translation, scale and rotation; drags and pinches from the touch base class reach the container
 * through onPositionChanged. A separate x rotation turns only the inner image about its vertical
 * axis and shifts it sideways. saveState and loadState convert between container pixels and a
 * stored form with a normalized center, doubled scale and the angle in radians.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

public class FaceLayer extends PainterLayer {

	// The face canvas dimensions.
	private Size2D canvasSize;
	// The mouth image name.
	private String mouthImageName;
	//  The eyes image name.
	private String eyeImageName;
	// The current x - rotation in degrees.
	private float xRotation;
	// The rendered thumbnail bitmap.
	private Bitmap thumbnail;
	
	/**
	 * Holds the placement transform; faceImage inside it carries only the x rotation, so the two
	 * transforms combine without overwriting each other.
	 */
	RelativeLayout container;
	
	private ImageView faceImage;

	public FaceLayer(Context context, Size2D canvasSize) {
		super(context, canvasSize);
		
		this.canvasSize = canvasSize;
		
		// Defaults make the constructor's redrawFace produce a visible face before any state is
		// loaded.
		mouthImageName = "mouth_01.png";
		eyeImageName = "eyes_01.png";
		
		container = new RelativeLayout(context);
		{
		RelativeLayout.LayoutParams c = new RelativeLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		container.setLayoutParams(c);
		}
		
		faceImage = new ImageView(context);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
		        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		faceImage.setLayoutParams(p);
		// CENTER draws the bitmap at its own pixel size, centered, without scaling it to the view.
		faceImage.setScaleType(ImageView.ScaleType.CENTER);
		faceImage.setEnabled(false);
		
		container.addView(faceImage);
		
		this.addView(container);
		
		redrawFace();
		
		initState();
	}
	
	@Override
	public PainterLayer.LayerType getPainterLayerType() {
		return PainterLayer.LayerType.Face3D;
	}
	
	@Override
	public void setAngle(float angle) {
		container.setRotation(angle);
	}
	
	@Override
	public float getAngle() {
		return container.getRotation();
	}

	@Override
	public Bitmap getThumbnail() {
		return thumbnail;
	}
	
	@Override
	protected void onPositionChanged(float currentX, float currentY, float currentScale) {
		container.setTranslationX(currentX);
		container.setTranslationY(currentY);
		container.setScaleX(currentScale);
		container.setScaleY(currentScale);
	}
	
	@Override
	public void onStateLoaded(NSDictionary state) {
		loadState(state);
	}
	
	@Override
	public void loadState(NSDictionary state) {
		super.loadState(state);
		
		float translateX, translateY;

		if (state.containsKey("center")) {
			NSArray center = (NSArray)(state.objectForKey("center"));
			float x = ((NSNumber)center.objectAtIndex(0)).floatValue();
			float y = ((NSNumber)center.objectAtIndex(1)).floatValue();
			// The center is stored as a fraction of the canvas, where 0.5 means the middle; with x
			// = 0.75 on an 800 px wide canvas, translateX is 200.
			translateX = (x-0.5f) * (float)canvasSize.getWidth();
			translateY = (y-0.5f) * (float)canvasSize.getHeight();
		} else {
			translateX = 0f;
			translateY = 0f;
		}
		float scale = 1f;
		if (state.containsKey("scale")) {
			// The stored scale is twice the container scale, matching saveState; a stored 2 gives
			// 1, and a missing key also gives 1.
			scale = 0.5f*((NSNumber)state.objectForKey("scale")).floatValue();
		}

		// setTransform does not use its angle argument, so the rotation is applied to the
		// container separately below.
		setTransform(translateX,translateY,scale,0f);
		
		if (state.containsKey("angle")) {
			// Radians to degrees; a stored π/2 becomes 90.
			float angle = (float)((180 / Math.PI)*((NSNumber)state.objectForKey("angle")).floatValue());
			container.setRotation(angle);
		}

		// Unlike the other keys, these two are read without a containsKey check, so saved state
		// must include them.
		mouthImageName = state.objectForKey("faceimage-mouth").toString();
		eyeImageName = state.objectForKey("faceimage-eyes").toString();
		redrawFace();
		if (state.containsKey("faceimage-xAngle")) {
			xRotation = ((NSNumber)(state.objectForKey("faceimage-xAngle"))).floatValue();
			this.setXRotation(xRotation);
		}
	}

	@Override
	public NSDictionary saveState() {
		NSDictionary state = super.saveState();

		// Inverse of loadState: the translation plus half the canvas gives the pixel center, which
		// is then normalized.
		NormalizedPoint p = new NormalizedPoint( 
				container.getTranslationX() + (float)canvasSize.getWidth() * 0.5f,
				container.getTranslationY() + (float)canvasSize.getHeight() * 0.5f );
		
		state.put("center",p.normalize(canvasSize));
		state.put("width", 1);
		state.put("height", 1);
		// Doubled to match the halving in loadState, so a save then load keeps the scale.
		state.put("scale", container.getScaleX()*2f);
		state.put("angle", (float)(container.getRotation() * Math.PI / 180) );
		
		state.put("faceimage-xAngle", xRotation);
		state.put("faceimage-mouth", mouthImageName);
		state.put("faceimage-eyes", eyeImageName);
		
		return state;
	}

	public float getXRotation() {
		return xRotation;
	}
	
	/**
	 * Rotates the image about its Y axis by the given degrees and shifts it by the angle in
	 * radians times scale times half the image width. At 30° (about 0.524 rad), scale 1 and 500 px
	 * width, the shift is about 131 px. Before layout the width is 0, so the canvas width is used
	 * instead.
	 */
	public void setXRotation(float xRotation) {
		this.xRotation = xRotation;
		
		faceImage.setRotationY(xRotation);
		
		float angle = (float)(xRotation * Math.PI / 180);
		int imageWidth;
		if (faceImage.getWidth() > 0) {
			imageWidth = faceImage.getWidth();
		} else {
			imageWidth = (int)(canvasSize.getWidth());
		}
		
		faceImage.setTranslationX(angle*container.getScaleX()*imageWidth/2f);
		Logger.logFormat("scale: %f  wi: %d ang: %f", container.getScaleX(), imageWidth, angle);
	}
	
	
	/**
	 * Returns early only when both names are null. Otherwise each call creates a new bitmap, which
	 * replaces the thumbnail returned by getThumbnail. Eyes are loaded at 500x250 and drawn at y
	 * 25; the mouth is drawn at y 225, reaching y 475.
	 */
	private void redrawFace() {
		if (mouthImageName == null && eyeImageName == null) { return; }
		
		thumbnail = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);;
		
		Paint p = new Paint();
		
		Canvas canvas = new Canvas(thumbnail);
		if (eyeImageName != null) {
			Bitmap eyes = FileManager.getInstance().loadAssetBitmap(eyeImageName,new Size2D(500,250));
			canvas.drawBitmap(eyes, 0, 25,p);
		}
		if (mouthImageName != null) {
			Bitmap mouth = FileManager.getInstance().loadAssetBitmap(mouthImageName,new Size2D(500,250));
			canvas.drawBitmap(mouth, 0, 225,p);
		}
		
		faceImage.setImageBitmap(thumbnail);
	}
	
	/**
	 * Each setter redraws immediately so the view and thumbnail match the new name.
	 */
	public void setMouthImageName(String mouthImageName) {
		this.mouthImageName = mouthImageName;
		redrawFace();
	}

	public String getMouthImageName() {
		return mouthImageName;
	}

	public void setEyeImageName(String eyeImageName) {
		this.eyeImageName = eyeImageName;
		redrawFace();
	}
	
	public String getEyeImageName() {
		return eyeImageName;
	}
}
