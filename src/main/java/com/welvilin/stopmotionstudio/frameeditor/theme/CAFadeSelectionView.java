/*
 * Picker for a project's fade setting: four items stand for the four combinations of the
 * META_RECORD_THEME_FADE_IN and META_RECORD_THEME_FADE_OUT flags. bindSettings stores the project
 * and derives the selected item from the two flags, and onItemSelected writes the pair back, so
 * the two mappings must stay mirror images. bindSettings has to run before any selection, because
 * settings is only assigned there.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.project.Project;
import com.welvilin.stopmotionstudio.ui.SelectionItem;
import com.welvilin.stopmotionstudio.ui.SelectionView;

import java.util.ArrayList;

public class CAFadeSelectionView extends SelectionView {

	private Project settings;
	
	/**  
	 * Constructor. 
	 * 
	 * @param context
	 * @param attributeSet
	 */
	public CAFadeSelectionView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		// Generate selection items
		ArrayList<SelectionItem> selectionItems = new ArrayList<SelectionItem>();
		// Item value equals list position: 0 no fade, 1 fade in only, 2 both, 3 fade out only.
		for(int index = 0; index < 4; index++) {
			String assetName = String.format("/fade/fade_%d.png", index);
			SelectionItem selectionItem = new SelectionItem(assetName);
			selectionItem.setValue(index);
			selectionItems.add(selectionItem);
		}
		this.setSelectionItems(selectionItems);
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvilin.stopmotionstudio.ui.SelectionView#onItemSelected(com.welvilin.stopmotionstudio.ui.SelectionItem)
	 */
	@Override
	protected void onItemSelected(SelectionItem item) {
		// A value outside 0 to 3 matches no case and writes nothing; the constructor only creates
		// 0 to 3.
		switch(item.getValue()) {
			case 0:
				settings.setBoolean("META_RECORD_THEME_FADE_IN", false);
				settings.setBoolean("META_RECORD_THEME_FADE_OUT", false);
				break;
			case 1:
				settings.setBoolean("META_RECORD_THEME_FADE_IN", true);
				settings.setBoolean("META_RECORD_THEME_FADE_OUT", false);
				break;
			case 2:
				settings.setBoolean("META_RECORD_THEME_FADE_IN", true);
				settings.setBoolean("META_RECORD_THEME_FADE_OUT", true);
				break;
			case 3:
				settings.setBoolean("META_RECORD_THEME_FADE_IN", false);
				settings.setBoolean("META_RECORD_THEME_FADE_OUT", true);
				break;
		}
	}
	
	/**
	 * Bind the selection view to the settings.
	 * 
	 * @param settings
	 */
	public void bindSettings(Project settings) {
		this.settings = settings;
		
		boolean fadeIn = this.settings.getBoolean("META_RECORD_THEME_FADE_IN");
		boolean fadeOut = this.settings.getBoolean("META_RECORD_THEME_FADE_OUT");
		
		int fadeIndex = 0;
		// Both flags are tested first so that in plus out maps to 2 rather than to the
		// fade-in-only item; e.g. in false and out true gives 3.
		if(fadeIn && fadeOut) {
			fadeIndex = 2;
		} else if(fadeIn) {
			fadeIndex = 1;
		} else if(fadeOut) {
			fadeIndex = 3;
		} else {
			fadeIndex = 0;
		}
		this.setSelectedIndex(fadeIndex);
}
}
