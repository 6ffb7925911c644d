/*
 * Edits one TextLayer through seven tabs: font, style, horizontal alignment, vertical alignment,
 * color, rotation and opacity. The hosting configuration view asks getTabCount and getTabIconRes
 * for each tab and calls createContentView when a tab is shown; that method builds or reuses the
 * tab's view, loads the layer's current value into it and installs a listener that writes every
 * change straight back to textLayer. textLayer must be set before the first tab is created.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionSliderView;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContentView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;

/**
 * Painter text layer configuration view.
 */
public class TextConfigurationView extends ConfigurationContentView {
	
	/**
	 * Each tab view is created on the first visit to its tab and kept, so later visits reuse it.
	 */
	private ColorSelectionView colorView;
	private CASelectionSliderView rotationView;
	private FontSelectionView fontView;
	private TextStyleView styleView;
	private TextAlignmentSelectionView alignmentView;
	private OpacitySelectionView opacityView;
	private VerticalAlignmentView verticalAlignmentView;
	
	/**
	 * Text layer to edit.
	 */
	public TextLayer textLayer;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public TextConfigurationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public int getTabIconRes(int index) {
		// The icon order must match the case order in createContentView; an index outside 0 to 6
		// makes ArrayList.get throw IndexOutOfBoundsException.
		ArrayList<Integer> icons = new ArrayList<Integer>();
		icons.add(R.drawable.ic_text);
		icons.add(R.drawable.ic_format_italic);
		icons.add(R.drawable.ic_align);
		icons.add(R.drawable.ic_vertical_align);
		icons.add(R.drawable.ic_color);
		icons.add(R.drawable.ic_rotate_left);
		icons.add(R.drawable.ic_opacity);
		
		return icons.get(index).intValue();
	}

	@Override
	public ViewGroup createContentView(int index) {
		
		// The right button is hidden on every tab switch; only the color tab hands it on, to
		// ColorSelectionView.
		rightButton.setVisibility(View.INVISIBLE);
		
		switch (index) {
		case 0:
			if (fontView == null) {
				fontView = new FontSelectionView(getContext(), null);
			}
			// The value and the listener are set again on every visit, so a reused view shows the
			// layer's current font rather than the one from its last display.
			fontView.setFont(textLayer.getTextFont());
			fontView.setFontSelectionViewListener(new FontSelectionView.FontSelectionListener() {
				
				@Override
				public void onFontSelected(String font) {
					textLayer.setTextFont(font);
				}
			});
			
			return fontView;
			
		case 1:
			if (styleView == null) {
				styleView = new TextStyleView(getContext(), null);
			}
			
			styleView.setTextStyle(textLayer.getTextStyle());
			styleView.setTextStyleSelectionViewListener(new TextStyleView.TextStyleListener() {
				
				@Override
				public void onTextStyleSelected(TextLayer.TextStyle style) {
					textLayer.setTextStyle(style);
				}
			});
			
			return styleView;

		case 2:
			if (alignmentView == null) {
				alignmentView = new TextAlignmentSelectionView(getContext(), null);
			}
			alignmentView.setTextAlignment(textLayer.getTextLayerAlignment());
			alignmentView.setTextAlignmentSelectionViewListener(new TextAlignmentSelectionView.AlignmentListener() {
				
				@Override
				public void onAlignmentSelected(TextLayer.TextAlignment alignment) {
					textLayer.setTextLayerAlignment(alignment);
				}
			});
			
			return alignmentView;
		
		case 3:
			if (verticalAlignmentView == null) {
				verticalAlignmentView = new VerticalAlignmentView(getContext(), null);
			}
			verticalAlignmentView.setVerticalAlignment(textLayer.getVerticalAlignment());
			verticalAlignmentView.setVerticalAlignmentSelectionViewListener(new VerticalAlignmentView.VerticalAlignmentListener() {
				
				@Override
				public void onVerticalAlignmentSelected(PainterLayer.VerticalAlignment alignment) {
					textLayer.setVerticalAlignment(alignment);
				}
			});
			
			return verticalAlignmentView;
		case 4:
			if (colorView == null) {
				colorView = new ColorSelectionView(getContext(), null);
			}
			colorView.setColorPickerButton(rightButton);
			colorView.setColor(textLayer.getTextColor());
			colorView.setColorSelectionViewListener(new ColorSelectionView.ColorSelectionListener() {
				
				@Override
				public void onColorSelected(String color) {
					textLayer.setTextColor(color);
				}
			});
			return colorView;
			
		case 5:
			if (rotationView == null) {
				rotationView = new CASelectionSliderView(getContext(), null);
				// The rotation range and step are set only once, when the slider is created;
				// rebuildItems runs after them so its items reflect the -180 to 180 range in steps
				// of 10.
				rotationView.minValue = -180;
				rotationView.maxValue = 180;
				rotationView.stepSize = 10;
				rotationView.currentValue = 0;
				rotationView.selectionLabel = Localization.translate("Rotate");
				rotationView.continuousUpdate = true;
				rotationView.setSelectionViewListener(new CASelectionView.OnValueChangeListener() {
					
					@Override
					public void onValueChanged(float value) {
						textLayer.setAngle(value);
					}
				});
				rotationView.rebuildItems();
			}
			// Only the current value is synced on later visits; the bounds and the listener from
			// creation stay as they are.
			rotationView.setCurrentValue(textLayer.getAngle(), false);
			return rotationView;
			
		case 6:
			if (opacityView == null) {
				opacityView = new OpacitySelectionView(getContext(), null);
			}
			opacityView.setOpacity(textLayer.getAlpha());
			opacityView.setOpacitySelectionViewListener(new OpacitySelectionView.OpacityListener() {
				
				@Override
				public void onOpacityChanged(float opacity) {
					textLayer.setAlpha(opacity);
				}
			});
			return opacityView;
		}
		// Any index outside 0 to 6 falls through the switch and returns null.
		return null;
	}

	@Override
	public int getTabCount() {
		// Must agree with the seven icons in getTabIconRes and the seven cases in
		// createContentView.
		return 7;
	}

	@Override
	public String getConfigurationID() {
		return "Configuration-Text";
	}
	
}
