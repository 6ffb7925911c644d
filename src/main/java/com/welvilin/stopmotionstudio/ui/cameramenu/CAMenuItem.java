/*
 * Holds one menu row's title, icon resource and selection listener, all fixed at construction.
 * Only the enabled flag can change later; it starts at true, and the menu view reads it to grey
 * out the row and ignore taps on it.
 */
package com.welvilin.stopmotionstudio.ui.cameramenu;

public class CAMenuItem {
	
	public interface MenuItemListener {
		// El item del menu ha sido seleccionado
		public void onSelected();
	}
	
	private String title;
	private int iconRes;
	private MenuItemListener listener;
	private boolean enabled = true;
	

	public CAMenuItem(String title,int iconRes,MenuItemListener listener) {
		this.title = title;
		this.iconRes = iconRes;
		this.listener = listener;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	public MenuItemListener getListener() {
		return listener;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
