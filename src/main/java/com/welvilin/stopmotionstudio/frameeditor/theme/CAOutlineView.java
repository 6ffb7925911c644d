/*
 * Form for a movie's credits: it inflates caoutlineview and, on bindSettings, fills one EditText
 * with the project name and seven more from the outline data stored under
 * META_RECORD_OUTLINE_DATA. Each field then gets its own watcher, built with this view and, for
 * the seven credit fields, the same outline data object. resolveString passes keys to a
 * LocalizedStrings built in the constructor.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.project.Project;
import com.welvilin.stopmotionstudio.util.LocalizedStrings;
import com.welvilin.stopmotionstudiopro.R;

public class CAOutlineView extends LinearLayout {

	/** Resolves localized strings */
	LocalizedStrings stringResolver;

	/**
	 * Assigned from outside through setCAOutlineViewListener; null until then.
	 */
	protected OutlineViewListener listener;

	Project settings;

	public CAOutlineView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		LayoutInflater.from(context).inflate(R.layout.caoutlineview, this);

		// The cast requires this view to be inflated with an Activity context; any other Context
		// type throws ClassCastException here.
		stringResolver = new LocalizedStrings((Activity) context);
	}

	public String resolveString(String key) {
		return stringResolver.get(key);
	}

	public void bindSettings(Project aSettings) {
		
		// Save the settings.
		this.settings = aSettings;
		
		// Outline data.
		com.f.a.h outlineData = this.settings.getOutlineData("META_RECORD_OUTLINE_DATA");
		
		// Update view
		EditText editText = (EditText) findViewById(R.id.outline_name);
		// Text is set before the watcher is added, so filling in the stored value does not itself
		// fire the watcher.
		editText.setText(this.settings.getName());
		editText.addTextChangedListener(new OutlineNameWatcher(this));
		
		editText = (EditText) findViewById(R.id.outline_starring);
		// Each credit field shows the toString of the value looked up with its
		// META_RECORD_OUTLINE_ key, and every credit watcher gets this same outlineData instance.
		editText.setText(outlineData.a((Object) "META_RECORD_OUTLINE_STAR").toString());
		editText.addTextChangedListener(new StarringWatcher(this, outlineData));

		editText = (EditText) findViewById(R.id.outline_studio);
		editText.setText(outlineData.a((Object) "META_RECORD_OUTLINE_STUDIO").toString());
		editText.addTextChangedListener(new StudioWatcher(this, outlineData));

		editText = (EditText) findViewById(R.id.outline_directed);
		editText.setText(outlineData.a((Object) "META_RECORD_OUTLINE_DIRECTED_BY").toString());
		editText.addTextChangedListener(new DirectedByWatcher(this, outlineData));

		editText = (EditText) findViewById(R.id.outline_producer);
		editText.setText(outlineData.a((Object) "META_RECORD_OUTLINE_PRODUCED_BY").toString());
		editText.addTextChangedListener(new ProducedByWatcher(this, outlineData));

		editText = (EditText) findViewById(R.id.outline_written);
		editText.setText(outlineData.a((Object) "META_RECORD_OUTLINE_WRITTEN_BY").toString());
		editText.addTextChangedListener(new WrittenByWatcher(this, outlineData));

		editText = (EditText) findViewById(R.id.outline_edited);
		editText.setText(outlineData.a((Object) "META_RECORD_OUTLINE_EDITED_BY").toString());
		editText.addTextChangedListener(new EditedByWatcher(this, outlineData));

		editText = (EditText) findViewById(R.id.outline_music);
		editText.setText(outlineData.a((Object) "META_RECORD_OUTLINE_MUSIC_BY").toString());
		editText.addTextChangedListener(new MusicWatcher(this, outlineData));
	}

	/**
	 * Set the outline view listener.
	 */
	public void setCAOutlineViewListener(OutlineViewListener listener) {
		this.listener = listener;
	}
}
