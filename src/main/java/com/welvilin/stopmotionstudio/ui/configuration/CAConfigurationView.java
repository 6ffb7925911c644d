/*
 * Hosts a tabbed configuration panel inside a container supplied by the caller. It hands tab
 * icons, tab content and the done and cancel actions to a ConfigurationContentView. The
 * constructor adds the view to the container and wires the back key, tab events and buttons, and
 * all of these call into the content view, so setConfigurationContentView must run before any of
 * them fire. That call builds the tabs, reopens the tab last shown for the same configuration ID
 * from Preferences and slides the panel in. Done, cancel and back slide it out, empty the
 * container and notify the dismiss listener.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudiopro.R;
import com.google.android.material.tabs.TabLayout;

public class CAConfigurationView extends  LinearLayout {
    public CAConfigurationView(Context context, AttributeSet attrs, ViewGroup container) {
        super(context,attrs);

        // add view to container
        container.addView(this);
        // The container is shown here and hidden again only when the dismiss animation ends.
        container.setVisibility(View.VISIBLE);
        parentContainer = container;

        // load layout
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater .inflate(R.layout.caconfigurationview, this);

        Localization.localizeViews((ViewGroup)findViewById(R.id.configurationview_root));

        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back press is consumed so nothing else handles it; the panel reacts only on
                // release.
                if((event.getAction() == KeyEvent.ACTION_DOWN) 
                &&( event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    return  true;
                }
                if(event.getAction() == KeyEvent.ACTION_UP
                &&( event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
                    // Back behaves like the cancel button: onCancel runs first, then the flag is
                    // set, then the exit animation starts.
                    contentConfiguration.onCancel();
                    cancelled = true;
                    dismissWithAnimation();
                    return true;
                }
                return false;
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // set initial content
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // The tag is the Integer tab index set in loadTabs.
                int position =  (Integer) tab.getTag();
                showTabContent(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving a tab discards its content, and selecting it again builds a fresh view
                // through createContentView.
                LinearLayout contentView = (LinearLayout) findViewById(R.id.configurationview_contentview);
                contentView.removeAllViews();

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // done button
        // esta se usa para cerrar
        Button doneButton = (Button) findViewById(R.id.configurationview_donebtn);
        doneButton.setOnClickListener( new OnClickListener(){

            @Override
            public void onClick(View v) {
                // Done leaves cancelled false. Only cancel and back set it.
                contentConfiguration.onDone();
                dismissWithAnimation();
            }

        });

        // cancel button
        Button cancelButton = (Button) findViewById(R.id.configurationview_cancelbtn);
        cancelButton.setOnClickListener( new OnClickListener(){

            @Override
            public void onClick(View v) {
                contentConfiguration.onCancel();
                cancelled = true;
                dismissWithAnimation();
            }
        });


    }

    /**
     * The configuration view has been dismissed.
     */
    public interface ConfigurationDismissListener {
        void onDismissed();
    }

    public  boolean                     cancelled;
    protected ConfigurationDismissListener dismissListener;
    private ConfigurationContentView contentConfiguration;
    /**
     * This container is emptied and hidden when the panel is dismissed, which also removes this
     * view from it.
     */
    private ViewGroup                   parentContainer;
    boolean suppressTabSelect;

    /**
     * Hide modal view.
     */
    public void hideModal() {
        View modalView = findViewById(R.id.configurationview_modalview);
        modalView.setVisibility(GONE);
    }
    
    /**
     * Display content view at given position.
     * @param position The position of content in tab layout.
     */
    private void showTabContent(int position) { 
        LinearLayout contentView = (LinearLayout) findViewById(R.id.configurationview_contentview);
        // The content view decides what each index shows. The chosen index is saved under the
        // configuration ID followed by -last_tab_index, and loadTabs reopens it the next time.
        ViewGroup view = contentConfiguration.createContentView(position);
        contentView.addView(view);
        // Layout params are set after addView so the content fills the content area in both
        // directions.
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

        String key = String.format("%s-last_tab_index",contentConfiguration.getConfigurationID());
        Preferences.getInstance().setInt(key,position);
    }

    /**
     * Dismiss view with animation.
     */
    private void dismissWithAnimation() {

        // The panel slides down by its own height over 150 ms, accelerating. Only after the slide
        // ends is the container cleared and hidden, and then the listener is told.
        View configurationView = findViewById(R.id.configurationview_viewconfiguration);

        // Start the animation
        configurationView
                .animate()
                .setInterpolator(new AccelerateInterpolator())
                .translationY(configurationView.getHeight())
                .setDuration(150)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {

                        // remove all
                        parentContainer.removeAllViews();
                        parentContainer.setVisibility(View.GONE);

                        if (dismissListener != null) {
                            dismissListener.onDismissed();
                        }
                    }
                })
                .start();

    }

    /**
     * Set the configuration content view.
     * @param contentConfiguration the content view.
     */
    public void setConfigurationContentView(ConfigurationContentView contentConfiguration) {

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Old tabs and content are removed first, so a second content view does not inherit the
        // previous one's tabs.
        tabLayout.removeAllTabs();
        LinearLayout contentView = (LinearLayout) findViewById(R.id.configurationview_contentview);
        contentView.removeAllViews();

        this.contentConfiguration = contentConfiguration;
        contentConfiguration.setConfigurationContentViewListener( new ConfigurationContentView.ConfigurationContentListener() {
            @Override
            public void onTabsReset() {

                LinearLayout contentView = (LinearLayout) findViewById(R.id.configurationview_contentview);
                contentView.removeAllViews();

                TabLayout mainTabLayout = (TabLayout) findViewById(R.id.tab_layout);
                // The rebuilt tabs first reopen the saved index through loadTabs. The index
                // selected before the reset then wins if that tab still exists.
                int index = mainTabLayout.getSelectedTabPosition();
                mainTabLayout.removeAllTabs();

                loadTabs(false);
                TabLayout.Tab tab = mainTabLayout.getTabAt(index);
                if (tab != null) {
                    tab.select();
                }

            }

            @Override
            public void onAlphaChanged(float alpha) {
                // Fades the whole panel, tabs and buttons included.
                setAlpha(alpha);
            }

            @Override
            public void onDoneRequested() {
                // Lets the content view close the panel as the done button would, leaving
                // cancelled unchanged.
                CAConfigurationView.this.contentConfiguration.onDone();
                dismissWithAnimation();
            }
        });

        suppressTabSelect = true;
        loadTabs(true);
        suppressTabSelect = false;

    }
    
    /**
     * Load the tabs to configuration view.
     * @param animate true use animations.
     */
    void loadTabs(boolean animate) {

        // INVISIBLE keeps the button's space. A later content view that cancels shows it again.
        Button button = (Button) findViewById(R.id.configurationview_cancelbtn);
        button.setVisibility(contentConfiguration.showsCancelButton() ? VISIBLE : INVISIBLE);

        // The shared toolbar widgets are handed to the content view before any tab is selected, so
        // createContentView can already use them.
        contentConfiguration.rightButton = (CAToggleButton) findViewById(R.id.configurationview_btnRight);
        contentConfiguration.leftButton = (CAToggleButton) findViewById(R.id.configurationview_btnLeft);
        contentConfiguration.leftMiddleButton = (CAToggleButton) findViewById(R.id.configurationview_btnleftmiddle);
        contentConfiguration.rightMiddleButton = (CAToggleButton) findViewById(R.id.configurationview_btnRightmiddle);
        contentConfiguration.middleTabLayout = (TabLayout) findViewById(R.id.configurationview_tab_layout_middle);
        contentConfiguration.doneButton = (Button) findViewById(R.id.configurationview_donebtn);

        int numberOfTabs = contentConfiguration.getTabCount();

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Each tab gets its icon resource, or the drawable when the resource is 0, and its index
        // as its tag. Tabs are added unselected, so no content is built until one tab is chosen
        // below.
        for (int index = 0; index < numberOfTabs; index++) {
            TabLayout.Tab tab = tabLayout.newTab();
            int iconRes = contentConfiguration.getTabIconRes(index);
            if (iconRes != 0) {
                tab.setIcon(iconRes);
            }
            else {
                tab.setIcon(contentConfiguration.getTabDrawable(index));
            }
            tab.setTag(index);
            tabLayout.addTab(tab,false);
        }

        String key = String.format("%s-last_tab_index",contentConfiguration.getConfigurationID());
        int position = Preferences.getInstance().getInt(key,0);
        // A saved index beyond the current tabs falls back to tab 0; for example, a saved 3 with
        // only 2 tabs opens the first. With no tabs nothing is selected and the content area stays
        // empty.
        if (position < tabLayout.getTabCount()) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
                tab.select();
            }
        }
        else {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.select();
            }
        }

        if (animate == true) {
            View point = findViewById(R.id.configurationview_viewconfiguration);
            // The panel starts 500 px below its place and decelerates up over 250 ms.
            point.setTranslationY(500);
            point
                    .animate()
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(0)
                    .setDuration(250)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {}
                    }).start();
        }

    }

    /**
     * Set the dismiss listener
     * @param listener The listener to be notified.
     */
    public void setConfigurationViewListener(ConfigurationDismissListener listener) {
        dismissListener = listener;
    }

}
