/*
 * Shows a modal with one tab per theme category. Each tab's tag holds a ThemeCardChooserView,
 * built in advance, that is swapped into a shared content frame when the tab is selected. All five
 * choosers are created in the constructor, before any tab is shown. A selection from any chooser
 * is forwarded to the single listener, while only the cancel button reaches its onCancel.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.ModalView;
import com.welvilin.stopmotionstudiopro.R;
import com.dd.plist.NSDictionary;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

public class ThemeSelectionView extends ModalView {

    public interface ThemeSelectionListener {
        void onThemeSelected(Bitmap bitmap, NSDictionary project);
        void onCancel();
    }

    protected ThemeSelectionListener listener;


    /**
     * The forwarding callbacks read this field at event time, so it can be set after construction.
     */
    public void setThemeSelectionListener(final ThemeSelectionListener listener) {
        this.listener = listener;
    }


    public ThemeSelectionView(Context context, AttributeSet attrs, final Bitmap image, final Bitmap lastImage) {
        super(context, attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.carhemeselectionview, this);

        Localization.localizeViews((ViewGroup) findViewById(R.id.cathemeselection_root));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.cathemeselection_tab_layout);
        TabLayout.Tab tab;
        // The tab at position i passes i as the chooser's category, so this list's order must
        // follow ThemeCardChooserView's switch on that index.
        final List<String> titles = Arrays.asList("Titles", "Credits", "Speech Bubbles", "Background", "Color");
        for (int i = 0; i < titles.size(); i++) {
            tab = tabLayout.newTab();
            tab.setText(Localization.translate(titles.get(i)));

            ThemeCardChooserView chooser = new ThemeCardChooserView(context, null, image, lastImage, i);
            chooser.setThemeSelectionListener(new ThemeSelectionListener() {
                @Override
                public void onThemeSelected(Bitmap bitmap, NSDictionary project) {
                    if (listener != null) {
                        listener.onThemeSelected(bitmap, project);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            tab.setTag(chooser);
            tabLayout.addTab(tab);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FrameLayout content = (FrameLayout) findViewById(R.id.cathemeselection_content);

                // onTabUnselected clears the frame before this runs, so only one chooser is shown
                // at a time.
                content.addView((ViewGroup)tab.getTag());

            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                FrameLayout content = (FrameLayout) findViewById(R.id.cathemeselection_content);

                content.removeAllViews();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                FrameLayout content = (FrameLayout) findViewById(R.id.cathemeselection_content);
                content.removeAllViews();
                content.addView((ViewGroup)tab.getTag());
            }
        });

        // The first tab added to an empty TabLayout is already selected before the listener
        // exists. This call therefore arrives as onTabReselected, which is what places the first
        // chooser in the frame.
        tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }

        View button = findViewById(R.id.cathemeselection_cancel);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button is the only path that passes onCancel on. Store redirects from the
                // choosers never do.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

}
