package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.google.android.material.tabs.TabLayout;

/**
 * Base content for CAConfigurationView. It defaults to no tabs, a visible cancel button and a
 * shared ID. Subclasses override these to supply tabs.
 */
public class ConfigurationContentView extends LinearLayout {

    /**
     * Describe the interface for notify the modification of content view.
     * */
    public interface ConfigurationContentListener {
        /**
         * The tab have been reseted
         */
        void onTabsReset();
        /**
         * CAConfigurationView applies this alpha to the whole configuration view.
         */
        void onAlphaChanged(float alpha);
        /**
         * The content view request to dismiss
         */
        void onDoneRequested();
    }

    protected ConfigurationContentListener contentViewListener;

    /**
     * Constructor
     * @param context The context.
     * @param attrs The attributes.
     */
    public ConfigurationContentView(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * Set the listener used for notify modifications.
     * @param listener The configuration content listener.
     */
    public void setConfigurationContentViewListener(ConfigurationContentListener listener) {
        contentViewListener = listener;
    }

    /**
     * Called when choose button is pushed .
     */
    public void onDone() {
    }

    /**
     * Called when cancel button is pushed.
     */
    public void onCancel() {
    }

    /**
     * Get the ID configuration.
     * @return The configuration ID.
     */
    public String getConfigurationID() {
        // Prefixes the preference key that stores the last selected tab. Subclasses keeping this
        // default share that stored tab.
        return "Configuration-Default";
    }

    /**
     * Show the cancel button.
     * @return false no cancel button.
     */
    public boolean showsCancelButton() {
        return true;
    }

    /**
     * Get the number of tabs in content view.
     * @return number of tabs.
     */
    public int getTabCount() {
        // With 0 tabs, nothing is selected and createContentView is never called.
        return 0;
    }

    /**
     * Get the icon integer identifier of tab.
     * @param position The position of tab in tab layout.
     * @return The icon (usually R.drawable.xxx).
     */
    public int getTabIconRes(int position) {
        // Returning 0 makes CAConfigurationView use getTabDrawable instead.
        return 0;
    }

    /**
     * Get the icon drawable object of tab.
     * @param position The position of tab in tab layout.
     * @return The icon.
     */
    public Drawable getTabDrawable(int position) {
        return null;
    }

    /**
     * Create a view content for tab given position.
     * @param position position of tab in tab layout.
     * @return The tab content.
     */
    public ViewGroup createContentView(int position) {
        // Must return a non-null view for every index below getTabCount. The caller adds it
        // immediately.
        return null;
    }

    /**
     * Filled in by CAConfigurationView.loadTabs before getTabCount is called. Null until a content
     * view is set.
     */
    public CAToggleButton    rightButton;
    public CAToggleButton    leftButton;
    public CAToggleButton    leftMiddleButton;
    public CAToggleButton    rightMiddleButton;
    public Button            doneButton;
    public TabLayout         middleTabLayout;

}
