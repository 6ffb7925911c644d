/*
 * Picker for the aspect-ratio mask: three items map to pairs of META_RECORD_ASPECT_RATIO_MASK (on
 * or off) and META_RECORD_ASPECT_RATIO_MASK_FORMAT (a ratio). onItemSelected writes the pair and
 * posts NotificationDidChangeMask, and bindSettings turns a stored pair back into an item index.
 * The settings field is only assigned in bindSettings, so that method must run before any
 * selection.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.notification.NotificationCenter;
import com.welvilin.stopmotionstudio.project.Project;
import com.welvilin.stopmotionstudio.ui.SelectionItem;
import com.welvilin.stopmotionstudio.ui.SelectionView;

import java.util.ArrayList;

public class CAMaskSelectionView extends SelectionView {

	Project settings;
	
	/**  
	 * Constructor. 
	 * 
	 * @param context
	 * @param attributeSet
	 */
	public CAMaskSelectionView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		// Generate selection items
		ArrayList<SelectionItem> selectionItems = new ArrayList<SelectionItem>();
		for(int index = 0; index < 3; index++) {
			String assetName = String.format("/mask/mask_%d.png", index);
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
		// 0 is off with the format reset to 1.0, 1 is on with 2.35, and 2 is on with 1.0.
		switch(item.getValue()) {
			case 0:
				settings.setBoolean("META_RECORD_ASPECT_RATIO_MASK", false);
				settings.setDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT", 1.0);
				break;
			case 1:
				settings.setBoolean("META_RECORD_ASPECT_RATIO_MASK", true);
				settings.setDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT", 2.35);
				break;
			case 2:
				settings.setBoolean("META_RECORD_ASPECT_RATIO_MASK", true);
				settings.setDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT", 1.0);
				break;
		}

		
	    // Posted after every selection, even for a value that matched no case.
	    NotificationCenter.postNotification(this.getContext(), "NotificationDidChangeMask", new MaskChangeListener(this));
	}

	/**
	 * Bind the selection view to the settings.
	 * 
	 * @param settings
	 */
	public void bindSettings(Project settings) {
		this.settings = settings;
		
		boolean maskEnable = this.settings.getBoolean("META_RECORD_ASPECT_RATIO_MASK");
		double maskFactor = this.settings.getDouble("META_RECORD_ASPECT_RATIO_MASK_FORMAT");
		
		int selectionIndex = 0;
		// Exact double equality holds for values written by this class, since they are the same
		// literals. Any other pair falls back to item 0, e.g. mask on with 1.85, or mask off with
		// any format.
		if(maskEnable && (maskFactor == 2.35)) {
			selectionIndex = 1;
		} else if(maskEnable && (maskFactor == 1.0)) {
			selectionIndex = 2;
		} else {
			selectionIndex = 0;
		}
		this.setSelectedIndex(selectionIndex);
}
}
