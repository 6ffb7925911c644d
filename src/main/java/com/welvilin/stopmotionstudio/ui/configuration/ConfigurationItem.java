/*
 * Holds the data for one configuration entry: a name or a payload from the constructor, plus a
 * tag, icon and label resources, title, subtitle and bitmap added through setters. Those extra
 * fields stay null or 0 until set.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.graphics.Bitmap;

public class ConfigurationItem {

	private String  name;
	private Object  tag;
	private int     iconRes;
	private String  title;
	private int     labelRes;
	private boolean enabled = true;
	private Object  payload;
	private String  subtitle;
	private Bitmap  image;
	
	public ConfigurationItem(String name) {
         this.name = name;
    }

    public String getName() { return name;}

	/**
	 * Passing a literal null selects the String constructor, since Java picks the more specific
	 * parameter type, so the payload then stays null.
	 */
	public ConfigurationItem(Object payload) {
		this.payload = payload;
	}
	
	public Object getTag() {
		return tag;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public int getLabelRes() {
		return labelRes;
	}
	
	public void setLabelRes(int labelRes) {
		this.labelRes = labelRes;
	}

	public Object getPayload() {
		return payload;
	}
	
	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

}
