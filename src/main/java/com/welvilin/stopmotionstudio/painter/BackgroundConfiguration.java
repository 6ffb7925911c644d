/*
 * Builds the five-tab settings panel for a background layer and sends each control's changes to
 * the shared backgroundPainter field. The host asks for the tab count and icons, then calls
 * createContentView for each tab; each tab view is made once, cached in a field and reused on
 * later visits. The color, background image and foreground image tabs all feed the same
 * setImageBackgroundName call, so the last choice from any of them replaces the others. The angle
 * and opacity tabs read the painter's current values when shown, so backgroundPainter must be set
 * before those tabs open.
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
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BackgroundConfiguration extends ConfigurationContentView {

	/**
	 * Set by the code that opens this panel; every listener reads it through the outer instance,
	 * and the angle and opacity tabs read it directly.
	 */
	public BackgroundPainter backgroundPainter;

	private ColorSelectionView colorView;
	private CASelectionSliderView angleView;
	private ImageSelectionView backgroundImageView;
	private ImageSelectionView foregroundImageView;
	private OpacitySelectionView opacityView;

	public BackgroundConfiguration(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String getConfigurationID() {
		return "Configuration-Background";
	}

	@Override
	public int getTabCount() {
		// Must match the five icons in getTabIconRes and the five cases in createContentView.
		return 5;
	}

	@Override
	public int getTabIconRes(int index) {
		// Tab order is color, background, foreground, rotation, opacity, matching the switch
		// cases; an index outside 0 to 4 makes get throw IndexOutOfBoundsException.
		List<Integer> iconList = new ArrayList<Integer>();
		iconList.add(R.drawable.ic_color);
		iconList.add(R.drawable.ic_background);
		iconList.add(R.drawable.ic_foreground);
		iconList.add(R.drawable.ic_rotate_left);
		iconList.add(R.drawable.ic_opacity);

		return iconList.get(index);
	}

	@Override
	public ViewGroup createContentView(int index) {

		// Hidden on every tab switch; only the color tab passes it on, to the color view.
		this.rightButton.setVisibility(View.INVISIBLE);

		switch (index) {
		case 0:
			if (this.colorView == null) {
				this.colorView = new ColorSelectionView(this.getContext(), null);
			}
			this.colorView.setColorPickerButton( this.rightButton );
			this.colorView
					.setColorSelectionViewListener(new ColorSelectionView.ColorSelectionListener() {
						@Override
						public void onColorSelected(String color) {
							// The chosen color string goes through the same setter as image names;
							// the painter tells them apart by whether an asset loads.
							backgroundPainter.setImageBackgroundName(color);
						}
					});
			return this.colorView;
		case 1:
			if (this.backgroundImageView == null) {
				this.backgroundImageView = new ImageSelectionView(this
						.getContext(), null, this.getBackgroundImages());
			}

			// The listener is replaced on each visit; the string passed in is the item's payload,
			// such as "background_05.jpg".
			this.backgroundImageView
					.setBackgroundSelectionViewListener(new ImageSelectionView.SelectionListener() {
						@Override
						public void onSelected(String selected) {
							backgroundPainter.setImageBackgroundName(selected);
						}
					});
			return this.backgroundImageView;
		case 2:
			if (this.foregroundImageView == null) {
				this.foregroundImageView = new ImageSelectionView(this
						.getContext(), null, this.getForegroundImages());
			}
			// The foreground list feeds the same painter setter as the background list, so picking
			// a foreground replaces the current background image or color.
			this.foregroundImageView
					.setBackgroundSelectionViewListener(new ImageSelectionView.SelectionListener() {
						@Override
						public void onSelected(String selected) {
							backgroundPainter.setImageBackgroundName(selected);
						}
					});

			return this.foregroundImageView;
		case 3:
			// Bounds and step are set before rebuildItems, which runs only once, when the slider
			// is first built; the listener is attached only then too.
			if (this.angleView == null) {
				this.angleView = new CASelectionSliderView(this.getContext(),
						null);
				this.angleView.minValue = -180;
				this.angleView.maxValue = 180;
				this.angleView.stepSize = 10;
				this.angleView.currentValue = 0;
				this.angleView.selectionLabel = Localization
						.translate("Rotate");
				this.angleView.continuousUpdate = true;
				this.angleView
						.setSelectionViewListener(new CASelectionView.OnValueChangeListener() {
							@Override
							public void onValueChanged(float value) {
								backgroundPainter.setAngle(value);

							}
						});
				this.angleView.rebuildItems();
			}
			// Synced on every visit so a reopened tab shows the painter's current angle rather
			// than the slider's last position.
			this.angleView.setCurrentValue(this.backgroundPainter.getAngle(),
					false);
			return this.angleView;
		case 4:
			if (this.opacityView == null) {
				this.opacityView = new OpacitySelectionView(this.getContext(),
						null);
			}
			// Opacity is loaded from the painter before the listener is replaced.
			this.opacityView.setOpacity(this.backgroundPainter.getAlpha());
			this.opacityView
					.setOpacitySelectionViewListener(new OpacitySelectionView.OpacityListener() {
						@Override
						public void onOpacityChanged(float value) {
							backgroundPainter.setAlpha(value);
						}
					});
			return this.opacityView;
		}

		// Any index other than 0 to 4 yields no view.
		return null;
	}

	/**
	 * Builds 57 items: numbers 1 to 7, then 44 to 93. For i = 5 the asset name is "background_05"
	 * and the payload "background_05.jpg"; the payload is the string that reaches the painter on
	 * selection.
	 */
	private List<ConfigurationItem> getBackgroundImages() {
		List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();

		for (int i = 1; i < 8; i++) {
			String assetName = String.format(Locale.US, "background_%02d", i);
			ConfigurationItem item = new ConfigurationItem(assetName);
			item.setPayload(String.format(Locale.US, "background_%02d.jpg", i));
			item.setTitle(Localization.translate("Background"));
			items.add(item);
		}

		for (int i = 44; i < 94; i++) {
			String assetName = String.format(Locale.US, "background_%02d", i);
			ConfigurationItem item = new ConfigurationItem(assetName);
			item.setPayload(String.format(Locale.US, "background_%02d.jpg", i));
			item.setTitle(Localization.translate("Background"));
			items.add(item);
		}

		return items;
	}

	/**
	 * Builds 19 items numbered 21 to 39. For i = 21 the asset name is "foreground_21" and the
	 * payload "foreground_21_bg.png", which is the name passed to the painter.
	 */
	private List<ConfigurationItem> getForegroundImages() {
		List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();

		for (int i = 21; i < 40; i++) {
			String assetName = String.format(Locale.US, "foreground_%02d", i);
			ConfigurationItem item = new ConfigurationItem(assetName);
			item.setPayload(String.format(Locale.US, "foreground_%02d_bg.png",
					i));
			item.setTitle(Localization.translate("Foreground"));
			items.add(item);
		}

		return items;
	}
}
