/*
 * Picker for the project's foreground overlay: it lists eighteen images, and each item's value is
 * its list position. A selection stores that value under META_RECORD_FOREGROUND and then posts
 * NotificationDidChangeForeground. bindSettings passes the stored value straight to
 * setSelectedIndex, which works only because value and position are the same.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.notification.NotificationCenter;
import com.welvilin.stopmotionstudio.project.Project;
import com.welvilin.stopmotionstudio.ui.SelectionItem;
import com.welvilin.stopmotionstudio.ui.SelectionView;

import java.util.ArrayList;

public class CAForegroundSelectionView extends SelectionView {

	private Project settings;
	
	/**  
	 * Constructor. 
	 * 
	 * @param context
	 * @param attributeSet
	 */
	public CAForegroundSelectionView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		// Generate selection items
		ArrayList<SelectionItem> selectionItems = new ArrayList<SelectionItem>();
		for(int index = 20; index < 38; index++) {
			String assetName = String.format("/foreground/foreground_%d.png", index);
			SelectionItem selectionItem = new SelectionItem(assetName);
			// Subtracting 20 makes the values 0-based, e.g. foreground_25.png gets value 5 and
			// sits at position 5.
			selectionItem.setValue(index-20);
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
		// Shared with CAThemeSelectionView: both pickers report the moviethemes feature id to
		// SelectionView.
		return "stopmotion_moviethemes";
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvilin.stopmotionstudio.ui.SelectionView#onItemSelected(com.welvilin.stopmotionstudio.ui.SelectionItem)
	 */
	@Override
	protected void onItemSelected(SelectionItem item) {
		int foreground = item.getValue();
		// The value is saved before the notification is posted, so the project already holds the
		// new foreground when the notification goes out.
		this.settings.setInt("META_RECORD_FOREGROUND", foreground);
		
		NotificationCenter.postNotification(this.getContext(), "NotificationDidChangeForeground", new ForegroundChangeListener(this, foreground));
	}
	
	/**
	 * Bind the selection view to the settings.
	 * 
	 * @param settings
	 */
	public void bindSettings(Project settings) {
		this.settings = settings;
		
		// Get values.
		int foreground = this.settings.getInt("META_RECORD_FOREGROUND");
		this.setSelectedIndex(foreground);
	}

}
