/*
 * Picker for the project's movie effect: it lists eight effect images, and each value equals its
 * position. A selection saves the value under RecordMovieFilter and posts
 * NotificationDidChangeMovieEffect carrying it. bindSettings passes the stored value straight to
 * setSelectedIndex.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.notification.NotificationCenter;
import com.welvilin.stopmotionstudio.project.Project;
import com.welvilin.stopmotionstudio.ui.SelectionItem;
import com.welvilin.stopmotionstudio.ui.SelectionView;

import java.util.ArrayList;

public class CAMovieEffectSelectionView extends SelectionView {
	
	private Project settings;

	/**  
	 * Constructor. 
	 * 
	 * @param context
	 * @param attributeSet
	 */
	public CAMovieEffectSelectionView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		// Generate selection items
		ArrayList<SelectionItem> selectionItems = new ArrayList<SelectionItem>();
		// Values 0 to 7 double as list positions, which is what lets bindSettings pass the stored
		// number straight to setSelectedIndex.
		for(int index = 0; index < 8; index++) {
			String assetName = String.format("/movieeffects/edit_effect_%d.png", index);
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
		// This picker reports its own feature id, while the theme and foreground pickers share a
		// different one.
		return "stopmotion_movieeffects";
	}

	/*
	 * (non-Javadoc)
	 * @see com.welvilin.stopmotionstudio.ui.SelectionView#onItemSelected(com.welvilin.stopmotionstudio.ui.SelectionItem)
	 */
	@Override
	protected void onItemSelected(SelectionItem item) {
		
		int effectIndex = item.getValue();
		// settings comes from bindSettings; a selection made before binding finds it null.
		this.settings.setInt("RecordMovieFilter", effectIndex);
		
		NotificationCenter.postNotification(this.getContext(), "NotificationDidChangeMovieEffect", new MovieEffectChangeListener(this, effectIndex));
	}
	
	/**
	 * Bind the selection view to the settings.
	 * 
	 * @param settings
	 */
	public void bindSettings(Project settings) {
		this.settings = settings;
		
		// Get values.
		int movieEffect = this.settings.getInt("RecordMovieFilter");
		this.setSelectedIndex(movieEffect);
	}

}
