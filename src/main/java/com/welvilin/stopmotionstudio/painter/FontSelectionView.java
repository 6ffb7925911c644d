/*
 * Lists the files of the "fonts" folder as selectable items, sorted by name ignoring case,
 * skipping hidden files, non-files and six fonts named in the filter. Each item's identifier and
 * payload is the file name without its extension, and its title is the first space-separated word.
 * getItemBitmap renders that title in the font itself, shrunk to fit the item width. Selecting an
 * item reports its payload to the listener.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FontSelectionView extends CAConfigurationWrapView {

	private FontSelectionListener listener;
	
	public FontSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		List<File> names = FileManager.getInstance().listFiles("fonts");
		// Sorting fixes the item order regardless of the order in which the folder listing returns
		// files.
		Collections.sort(names, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		
		List<ConfigurationItem> arrayForSelection = new ArrayList<ConfigurationItem>();
		for (File file : names) {
			Logger.logFormat("names: %s",file);
			// The excluded names are compared ignoring case, so differently cased copies are
			// skipped too.
			if (file.isFile() && !file.isHidden() && file.getName().compareToIgnoreCase("symbols-rock.ttf") != 0
					&& file.getName().compareToIgnoreCase("PWFreeArrows.ttf") != 0
					&& file.getName().compareToIgnoreCase("Elbow-c64.otf") != 0
					&& file.getName().compareToIgnoreCase("CarrBalloons.ttf") != 0
					&& file.getName().compareToIgnoreCase("Comicfx.ttf") != 0
					&& file.getName().compareToIgnoreCase("Tombats.ttf") != 0
					) {
				String id = FileManager.removeExtension(file.getName());
				// The title is the first word only: "My Font Bold" shows as "My", while the full
				// name stays the identifier.
				String[] fontName = id.split(" ");
				ConfigurationItem ci = new ConfigurationItem(id);
				ci.setPayload(id);
				ci.setTitle(fontName[0]);
				arrayForSelection.add(ci);
			}
		}
		
		setSelectionItems(arrayForSelection);
	}
		
	/**
	 * Expects the file name without its extension, the same form used as identifier.
	 */
	public void setFont(String font) {
		setSelectedIdentifier(font);	
	}
	
	@Override
	protected void onItemSelected(ConfigurationItem item) {
		if (listener != null) {
			listener.onFontSelected((String) item.getPayload());
		}
	}
	
	@Override
	protected String getItemText(ConfigurationItem item) {
		return Localization.translate("Font");
	}
	
	@Override
	public Bitmap getItemBitmap(ConfigurationItem item) {
		Bitmap bm = Bitmap.createBitmap(getItemWidth(), getItemHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.WHITE);
		// Starts at the item height and shrinks one pixel at a time until the measured title fits
		// the bitmap width; an empty title measures 0 and is never shrunk.
		paint.setTextSize(getItemHeight());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(FileManager.getInstance().loadTypeface((String)item.getPayload()));

		float textWidth = paint.measureText(item.getTitle());
		while (textWidth > bm.getWidth()) {
			paint.setTextSize(paint.getTextSize() - 1) ;
			textWidth = paint.measureText(item.getTitle());
		}

		int xPos = (canvas.getWidth() / 2);
		// ascent is negative, so subtracting half of descent plus ascent centers the glyphs
		// vertically around the bitmap's middle.
		int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;
		canvas.drawText(item.getTitle(), xPos, yPos, paint);
	
		return bm;
	}
	
	public void setFontSelectionViewListener(FontSelectionListener l) {
		listener = l;
	}
	
	public interface FontSelectionListener {
		public void onFontSelected(String name);
	}
}
