/*
 * Backdrop picker for the chroma key camera: the constructor fills the inherited selection list
 * with six backdrop images whose item values are backdrop numbers 20 to 25, not list positions.
 * setSelectedBackdrop turns a backdrop number back into a position, and each user selection is
 * passed to the configuration listener.
 */
package com.welvilin.stopmotionstudio.capture.chromakeycamera;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.SelectionItem;
import com.welvilin.stopmotionstudio.ui.SelectionView;

import java.util.ArrayList;

public class CAChromakeyBackgroundSelectionView extends SelectionView {

	/** Chromakey configuration listener */
	protected ChromakeyConfigurationListener configurationListener;
	
	/**  
	 * Constructor. 
	 * 
	 * @param context
	 * @param attributeSet
	 */
	public CAChromakeyBackgroundSelectionView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		// Generate selection items
		ArrayList<SelectionItem> selectionItems = new ArrayList<SelectionItem>();
		// Six items for backdrops 20 through 25: background_20.png sits at list position 0 but
		// keeps the value 20.
		for(int index = 20; index < 26; index++) {
			String assetName = String.format("/foreground/background_%d.png", index);
			SelectionItem selectionItem = new SelectionItem(assetName);
			selectionItem.setValue(index);
			selectionItems.add(selectionItem);
		}
		this.setSelectionItems(selectionItems);
	}
	
	/**
	 * Select the backdrop.
	 * 
	 * @param index
	 */
	public void setSelectedBackdrop(int index) {
		// Subtracting the first backdrop number gives the list position, e.g. backdrop 22 selects
		// position 2.
		this.setSelectedIndex(index-20);
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvilin.stopmotionstudio.ui.SelectionView#onItemSelected(com.welvilin.stopmotionstudio.ui.SelectionItem)
	 */
	@Override
	protected void onItemSelected(SelectionItem item) {
		// Until a listener is set, selections have no effect.
		if(configurationListener != null) {
			configurationListener.onBackdropSelected(item.getValue());
		}
	}

	/**
	 * Set the chroma key configuration listener.
	 * 
	 * @param chromakeyConfigurationListener
	 */
	public void setChromakeyConfigurationListener(ChromakeyConfigurationListener chromakeyConfigurationListener) {
		this.configurationListener = chromakeyConfigurationListener;
	}
}
