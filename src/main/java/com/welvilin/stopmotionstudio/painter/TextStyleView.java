package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;

/**
 * This is a view showing the different text styles.
 */
public class TextStyleView extends CAConfigurationWrapView {

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public TextStyleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
		// Each payload is a TextStyle. onItemSelected casts it back, and setTextStyle selects by
		// it.
		items.add(new ConfigurationItem(TextLayer.TextStyle.Regular));
		items.add(new ConfigurationItem(TextLayer.TextStyle.Italic));
		items.add(new ConfigurationItem(TextLayer.TextStyle.Bold));
		items.add(new ConfigurationItem(TextLayer.TextStyle.Bold_Italic));
		
		setSelectionItems(items);
	}
	
	@Override
	protected void onItemSelected(ConfigurationItem item) {
		// With no listener set, a selection changes only this view.
		if (listener != null) {
			listener.onTextStyleSelected((TextLayer.TextStyle) item.getPayload());
		}
	}
	
	/**
	 * Set the text style.
	 * 
	 * @param style Text style
	 */
	public void setTextStyle(TextLayer.TextStyle style) {
		setSelectedIdentifier(style);
		
	}

	@Override
	protected String getItemText(ConfigurationItem item) {
		
		// Every item has the same label; the style shows only in the preview bitmap.
		return Localization.translate("Style");
	}
	

	@Override
	public Bitmap getItemBitmap(ConfigurationItem item) {
		
		// Generate preview bitmap.
		Bitmap bitmap = Bitmap.createBitmap(getItemWidth(), getItemHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		// Text  paint
		TextPaint textPaint = new TextPaint();
		
		// General
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);	
		textPaint.setColor(Color.WHITE);
		// Text is 75% of the item height, e.g. 60 for an 80-pixel item.
		textPaint.setTextSize((float) (((float) getItemHeight()) * 0.75));
		// Align.CENTER centers horizontally. Vertically the baseline moves down by half of
		// -(descent + ascent), e.g. ascent -56 and descent 15 put it 20.5 below center.
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		// Get the style settings.
		int style = Typeface.NORMAL;
		// The family is always DEFAULT; only the style flags differ between items.
		Typeface family = Typeface.DEFAULT;
		
		switch ((TextLayer.TextStyle) item.getPayload()) {
		case Regular:
			style = Typeface.NORMAL;
			family = Typeface.DEFAULT;
			break;
		case Italic:
			style = Typeface.ITALIC;
			family = Typeface.DEFAULT;
			break;
		case Bold:
			style = Typeface.BOLD;
			family = Typeface.DEFAULT;
			break;
		case Bold_Italic:
			style = Typeface.BOLD_ITALIC;
			family = Typeface.DEFAULT;
			break;
		}
		
		// Apply text style
		textPaint.setTypeface(Typeface.create(family, style));
		
		// Draw the sample text centered.
		canvas.drawText("ABC", canvas.getWidth()/2, (int) (canvas.getHeight()/2 - (textPaint.descent() + textPaint.ascent()) /2), textPaint);
		return bitmap;
	}


	private TextStyleListener listener;
	
	/**
	 * Set a {@link TextStyleListener} listener.
	 * 
	 * @param l
	 */
	public void setTextStyleSelectionViewListener(TextStyleListener l) {
		// Replaces any earlier listener. TextConfigurationView sets a new one each time its style
		// tab opens.
		listener = l;
	}
	
	/**
	 * Text style listener. Listener for text style changes.
	 */
	public interface TextStyleListener {

		/**
		 * Is called if a new text style is selected.
		 * 
		 * @param style
		 */
		public void onTextStyleSelected(TextLayer.TextStyle style);
		
	};
}
