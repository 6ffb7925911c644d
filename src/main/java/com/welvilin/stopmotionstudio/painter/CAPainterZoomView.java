package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Zoomable view holding the painter content and the brush preview.
 */
public class CAPainterZoomView extends TouchTransformLayout{

	/**
	 * The content view
	 */
	public FrameLayout contentView;
	
	/**
	 * Brush preview view
	 */
	public CAPainterBrushPreview brushPreview;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public CAPainterZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dispatchOnDown = false;
	}
	
	/**
	 * Set the default zoom factor for his view.
	 *
	 * @param factor Scaling factor.
	 */
	public void setDefaultScaleFactor(float factor){
		scale = factor;
		defaultScale = factor;
	}
	
	@Override
	protected void onPositionChanged(float x, float y, float scale) {
		// contentView and brushPreview must be assigned before the first transform, since both are
		// used without a null check.
		contentView.setTranslationX(x);
		contentView.setTranslationY(y);
		contentView.setScaleX(scale);
		contentView.setScaleY(scale);
		
		// The preview is scaled but not translated, so it keeps its place while the content pans.
		brushPreview.setScaleX(scale);
		brushPreview.setScaleY(scale);
	}
	
	@Override
	protected void onDoubleTap() {
		resetTransform();
	}
}
