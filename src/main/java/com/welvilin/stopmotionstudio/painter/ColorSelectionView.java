/*
 * Shows a palette of round color swatches, loaded from a JSON array of color strings kept in
 * preferences, or built from defaults when nothing is stored. Each item uses its color string as
 * both identifier and payload. Tapping a swatch reports its payload to the listener. The button
 * wired by setColorPickerButton opens a picker whose result replaces the selected item's payload,
 * redraws that item, saves every payload back to preferences and notifies the listener.
 * getItemBitmap draws each swatch as a filled circle, with a white ring behind the selected one.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.stopmotionstudio.files.ColorUtils;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudiopro.R;
import com.chiralcode.colorpicker.ColorPickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ColorSelectionView extends CAConfigurationWrapView {

	/**
	 * Optional callback; both places that notify it check it for null first.
	 */
	private ColorSelectionListener listener;
	
	public ColorSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		List<ConfigurationItem> arrayForSelection = new ArrayList<ConfigurationItem>();

		List<String> colors = new ArrayList<String>();
		// Get preference of saved colors
		String preferenceStr = Preferences.getInstance().getString("painter_4_colors");
		// A stored string is used as-is, even an empty list; the defaults are used only when the
		// key has never been written.
		if (preferenceStr != null) {
			try {
				JSONArray preferenceArray = new JSONArray(preferenceStr);
				for (int i = 0; i < preferenceArray.length(); i++) {
					// Each element is cast to String, so the stored array must hold strings only;
					// a JSON parse failure keeps whatever colors were read before it.
					String colorStr = (String)(preferenceArray.get(i));
					colors.add(colorStr);
				}
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		else {
			colors.addAll(defaultColors());
		}
		
		// Transform array.
		for (String color : colors) {
			// Identifier and payload start out equal, but the picker later changes only the
			// payload, so an edited swatch keeps its old identifier until the list is rebuilt from
			// the saved payloads.
			ConfigurationItem ci = new ConfigurationItem(color);
			ci.setPayload(color);
			arrayForSelection.add(ci);
		}
		
		setSelectionItems(arrayForSelection);
		// The first color is selected initially; this needs at least one color, and it also gives
		// the picker callback a selected item to edit.
		setSelectedIdentifier(colors.get(0));
	}
	
	
	
	/**
	 * Writes payloads in item order, so the next constructor restores edited colors in the same
	 * positions under the same preference key.
	 */
	private void saveColors() {
		JSONArray array = new JSONArray();
		for (ConfigurationItem item : items) {
			array.put(item.getPayload());
		}
		String data = array.toString();
		Preferences.getInstance().setString("painter_4_colors", data);
	}
	
	public void setColorPickerButton(CAToggleButton button) {
		button.setVisibility(VISIBLE);
		button.useTint = false;
		button.setTintColor(getResources().getColor(R.color.orange));
		button.setText(Localization.translate("Edit"));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.log("Color Picker selected.");
				// The picker always opens on yellow rather than the current swatch; its callback
				// edits whichever item is selected when the color is confirmed.
				ColorPickerDialog colorPicker = new ColorPickerDialog(ColorSelectionView.this.getContext(), Color.YELLOW,new ColorPickerDialog.OnColorSelectedListener() {
					@Override
					public void colorSelected(int color) {
						String colorString = ColorUtils.toHexString(color);
						Logger.logFormat("Color selected: %s",colorString);
						ConfigurationItem selected = getSelectedItem();
						selected.setPayload(colorString);
						updateItem(selected);
						saveColors();
						if (listener != null) {
							listener.onColorSelected(colorString);
						}
					}
				});
				colorPicker.show();
			}
		});
	}
	
	/**
	 * Matches by identifier, so an edited swatch is found by its original color string, not its
	 * new payload.
	 */
	public void setColor(String color) {
		setSelectedIdentifier(color);
	}
	
	/**
	 * The presets come first, then seven ramps of five colors: red, green, blue, grey, magenta,
	 * cyan and yellow. The channel values are i*50 for i from 1 to 5, i.e. 50, 100, 150, 200 and
	 * 250; the red ramp starts with argb(255, 50, 0, 0).
	 */
	private List<String> defaultColors() {
		List<String> c = new ArrayList<String>();
		c.addAll(ColorUtils.presetColors());
		
		for (int i = 1 ; i < 6 ; i++) {
			c.add(ColorUtils.toHexString(Color.argb(255, i*50, 0, 0)));
		}
		for (int i = 1 ; i < 6 ; i++) {
			c.add(ColorUtils.toHexString(Color.argb(255, 0, i*50, 0)));
		}
		for (int i = 1 ; i < 6 ; i++) {
			c.add(ColorUtils.toHexString(Color.argb(255, 0, 0, i*50)));
		}
		for (int i = 1 ; i < 6 ; i++) {
			c.add(ColorUtils.toHexString(Color.argb(255, i*50, i*50, i*50)));
		}
		for (int i = 1 ; i < 6 ; i++) {
			c.add(ColorUtils.toHexString(Color.argb(255, i*50, 0, i*50)));
		}
		for (int i = 1 ; i < 6 ; i++) {
			c.add(ColorUtils.toHexString(Color.argb(255, 0, i*50, i*50)));
		}
		for (int i = 1 ; i < 6 ; i++) {
			c.add(ColorUtils.toHexString(Color.argb(255, i*50, i*50, 0)));
		}
		return c;
	}
	
	@Override
	protected String getItemText(ConfigurationItem item) {
		return Localization.translate("Color");
	}
	
	@Override
	protected void onItemSelected(ConfigurationItem item) {
		if (listener != null) {
			listener.onColorSelected((String) item.getPayload());
		}
	}

	@Override
	protected int getItemWidth() {
		// Used for both width and height of the swatch bitmap, so swatches are square.
		return DeviceInfo.dpToPx(35);
	}
	
	@Override
	public Bitmap getItemBitmap(ConfigurationItem item) {
		Bitmap bm = Bitmap.createBitmap(getItemWidth(), getItemWidth(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		String colorString = (String) item.getPayload();
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so every
		// payload must be a valid color string.
		int color = Color.parseColor(colorString);

		// The swatch fills 90% of the radius, leaving an outer band for the selection ring; at a
		// 100 px item the radius is 50 and the swatch radius 45, giving a 5 px ring.
		float radius = (float) (bm.getWidth() / 2.0);
		float ok = (float) (radius * 0.90);
		
		// The selected item gets a full-size white disc behind the swatch, shown as that ring.
		if (item == getSelectedItem()) {
			paint.setColor(Color.argb(255, 255, 255, 255));
			paint.setStrokeWidth(1);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(radius, radius, radius, paint);
		}
		
		paint.setColor(color);
		paint.setStrokeWidth(0F);
		canvas.drawCircle(radius, radius, ok, paint);
		
		// Draws a translucent white outline (alpha 100 of 255) on the swatch edge in stroke style.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(100, 255, 255, 255));
		paint.setStrokeWidth(1);
		canvas.drawCircle(radius, radius, ok, paint);
		
		return bm;
	}
	
	public void setColorSelectionViewListener(ColorSelectionListener l) {
		listener = l;
	}
	
	public interface ColorSelectionListener {
		public void onColorSelected(String color);
	}

}
