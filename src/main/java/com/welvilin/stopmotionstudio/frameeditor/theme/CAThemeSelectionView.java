/*
 * Picker for the project's title theme: it lists ten theme thumbnails, and each value equals its
 * position. Choosing a different theme stores it under META_RECORD_THEME, builds a ThemeInfo from
 * the theme's image paths with a card-title frame type, and posts NotificationDidChangeTheme.
 * Choosing the current theme does nothing, and bindSettings restores the stored number as the
 * selected index.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.notification.NotificationCenter;
import com.welvilin.stopmotionstudio.project.FrameType;
import com.welvilin.stopmotionstudio.project.Project;
import com.welvilin.stopmotionstudio.ui.SelectionItem;
import com.welvilin.stopmotionstudio.ui.SelectionView;

import java.util.ArrayList;

public class CAThemeSelectionView extends SelectionView {

	private Project settings;
	
	/**  
	 * Constructor. 
	 * 
	 * @param context
	 * @param attributeSet
	 */
	public CAThemeSelectionView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		// Generate selection items
		ArrayList<SelectionItem> selectionItems = new ArrayList<SelectionItem>();
		for(int index = 0; index < 10; index++) {
			// %02d pads the number to two digits, e.g. index 3 gives /themes/10/03/theme.png.
			String assetName = String.format("/themes/10/%02d/theme.png", index);
			SelectionItem selectionItem = new SelectionItem(assetName);
			selectionItem.setValue(index);
			selectionItems.add(selectionItem);
		}
		this.setSelectionItems(selectionItems);
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvilin.stopmotionstudio.ui.SelectionView#getFeatureID()
	 */
	@Override
	protected String getFeatureID() {
		return "stopmotion_moviethemes";
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvilin.stopmotionstudio.ui.SelectionView#onItemSelected(com.welvilin.stopmotionstudio.ui.SelectionItem)
	 */
	@Override
	protected void onItemSelected(SelectionItem item) {
		int theme = item.getValue();
		int currentTheme = this.settings.getInt("META_RECORD_THEME");
		// Re-selecting the active theme skips both the save and the notification.
		if(theme != currentTheme) {
			this.settings.setInt("META_RECORD_THEME", theme);
			
			// Build the theme info
			String themePath = String.format("/themes/10/%02d/theme.png", theme);
			String themeBg = String.format("/themes/10/%02d/theme_bg.jpg", theme);
	        ThemeInfo themeInfo = new ThemeInfo(theme, themePath, themeBg, FrameType.FrameTypeCardTitle);
			
	        // Notify
	        NotificationCenter.postNotification(this.getContext(), "NotificationDidChangeTheme", new ThemeChangeListener(this, themeInfo));
		}
	}
	
	/**
	 * Bind the selection view to the settings.
	 * 
	 * @param settings
	 */
	public void bindSettings(Project settings) {
		this.settings = settings;
		
		// Get values.
		int theme = this.settings.getInt("META_RECORD_THEME");
		this.setSelectedIndex(theme);
	}
}
