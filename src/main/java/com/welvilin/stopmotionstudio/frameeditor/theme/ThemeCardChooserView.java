/*
 * Builds the grid of theme choices for one category index and turns a tap into a background bitmap
 * plus an optional project dictionary for the ThemeSelectionListener. The constructor generates
 * asset names from fixed number ranges, picks one list by the category index and gives it to a
 * ThemeAdapter in a five-column grid. Each tap checks the themes purchase and opens the store when
 * it is missing. While attached and not yet purchased, the view listens for purchase notices so
 * the lock badges can refresh.
 */
package com.welvilin.stopmotionstudio.frameeditor.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.files.ColorUtils;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.store.BillingManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudiopro.R;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ThemeCardChooserView extends LinearLayout {

    /**
     * One grid entry. It is either a named asset set, from which the project, image and preview
     * file names are derived, or a bare color string.
     */
    static class ThemeItem
    {
        public String resourceName;
        String color;
        /**
         * Type is 0 for the theme, title and credit lists, 4 for backgrounds and 5 for colors. The
         * tap handler branches on it.
         */
        int type;

        String getProjectFileName() {
            return String.format(Locale.US, "%s.dp3", resourceName);
        }

        String getJpgFileName() {
            return String.format(Locale.US, "%s.jpg", resourceName);
        }

        /**
         * Color items have no resource name, so their color string serves as the preview name.
         * ThemeAdapter recognizes it by the leading "#".
         */
        String getPreviewFileName() {
            if (resourceName == null) {
                return color;
            }
            return String.format(Locale.US, "%s@2x.png", resourceName);
        }
    }

    protected ThemeSelectionView.ThemeSelectionListener listener;
    private ThemeAdapter themeAdapter;


    /**
     * The purchase state seen at construction or at the last attach. It is used only to skip
     * registering the observer.
     */
    private boolean themesPurchased;

    @Override
    protected void onAttachedToWindow() {
        // Once the themes are purchased, no observer is registered. onDetachedFromWindow still
        // calls removeObservers.
        if (themesPurchased == true) {
            super.onAttachedToWindow();
            return;
        }
        // Catches a purchase made while the view was detached, which the observer would have
        // missed.
        if (themesPurchased != BillingManager.getInstance().isPurchased("stopmotion_moviethemes")) {
            themesPurchased = BillingManager.getInstance().isPurchased("stopmotion_moviethemes");
            if (themeAdapter != null) {
                themeAdapter.refreshPurchaseState();
            }
        }

        // The receiver refreshes the adapter, which rereads billing itself. This view's own flag
        // is not updated here.
        NotificationCenter.addObserver(this, getContext(),"NotificationItemPurchased", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (themeAdapter != null) {
                    themeAdapter.refreshPurchaseState();
                }
            }
        });

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationCenter.removeObservers(this, getContext());
        super.onDetachedFromWindow();
    }

    public ThemeCardChooserView(Context context, AttributeSet attrs, final Bitmap image, final Bitmap lastImage, int theme) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.cathemecardchooserview, this);

        themesPurchased = BillingManager.getInstance().isPurchased("stopmotion_moviethemes");

        // The numbers 4, 6, 8, 10, 12, 18 and 20 are left out of the main theme list and instead
        // start the title list.
        List<Integer> ignoreThemes  = Arrays.asList( 4, 6, 8, 10, 12, 18, 20);


        List<ThemeItem> listThemes = new ArrayList<ThemeItem>();
        // The range 1 to 27, minus the seven excluded numbers, gives 20 entries. The range 100 to
        // 106 adds 7 more, for 27 in all. %02d only pads, so 100 becomes "theme_100".
        for (int i = 1; i < 28; i++) {
            if (ignoreThemes.contains(i) == false) {
                ThemeItem cacci = new ThemeItem();
                cacci.resourceName = String.format(Locale.US, "theme_%02d", i);
                listThemes.add(cacci);
            }
        }
        for (int i = 100; i < 107; i++) {
            if (ignoreThemes.contains(i) == false) {
                ThemeItem cacci = new ThemeItem();
                cacci.resourceName = String.format(Locale.US, "theme_%02d", i);
                listThemes.add(cacci);
            }
        }

        List<ThemeItem> listTitle = new ArrayList<ThemeItem>();
        // All seven excluded numbers fall in the range 1 to 22, giving 7 entries. The range 30 to
        // 36 adds 7 more, for 14 in all.
        for (int i = 1; i < 23; i++) {
            if (ignoreThemes.contains(i) == true) {
                ThemeItem cacci = new ThemeItem();
                cacci.resourceName = String.format(Locale.US, "theme_%02d", i);
                listTitle.add(cacci);
            }
        }

        for (int i = 30; i < 37; i++) {
            ThemeItem cacci = new ThemeItem();
            cacci.resourceName = String.format(Locale.US, "theme_%02d", i);
            listTitle.add(cacci);
        }

        List<ThemeItem> listCredit = new ArrayList<ThemeItem>();
        for (int i = 50; i < 55; i++) {
            ThemeItem cacci = new ThemeItem();
            cacci.resourceName = String.format(Locale.US, "theme_%02d", i);
            listCredit.add(cacci);
        }

        List<ThemeItem> listBackgrounds = new ArrayList<ThemeItem>();
        for (int i = 1; i < 8; i++) {
            ThemeItem cacci = new ThemeItem();
            cacci.resourceName = String.format(Locale.US, "background_%02d", i);
            cacci.type = 4;
            listBackgrounds.add(cacci);
        }
        // The range 44 to 89 skips 49 to 53, giving 41 entries. Added to the first 7, that makes
        // 48 backgrounds.
        for (int i = 44; i < 90; i++) {
            if ((i < 49) || (i > 53)) {
                ThemeItem cacci = new ThemeItem();
                cacci.resourceName = String.format(Locale.US, "background_%02d", i);
                cacci.type = 4;
                listBackgrounds.add(cacci);
            }
        }

        List<ThemeItem> listColors = new ArrayList<ThemeItem>();
        for (String color : ColorUtils.presetColors()) {
            ThemeItem cacci = new ThemeItem();
            cacci.color = color;
            cacci.type = 5;
            listColors.add(cacci);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.themecardchoose_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
        recyclerView.setLayoutManager(gridLayoutManager);

        List<ThemeItem> items = new ArrayList<>();
        // Categories 0 to 4 each pick a list. Any other value leaves the list empty, so the grid
        // shows nothing.
        switch (theme) {
            case 0:
                items = listThemes;
                break;
            case 1:
                items = listTitle;
                break;
            case 2:
                items = listCredit;
                break;
            case 3:
                items = listBackgrounds;
                break;
            case 4:
                items = listColors;
                break;
        }

        themeAdapter = new ThemeAdapter(getContext(), items);
        themeAdapter.setPreviewBitmap(lastImage);
        themeAdapter.setOnThemeClickListener(new ThemeAdapter.OnThemeClickListener() {
            @Override
            public void onThemeClicked(ThemeItem item) {
                // Billing is asked again at tap time instead of trusting the cached flags, so a
                // purchase finished elsewhere unlocks taps at once.
                if (BillingManager.getInstance().isPurchased("stopmotion_moviethemes") == false) {
                    openThemeStore();

                    return;
                }

                Bitmap background;

                NSDictionary project = null;
                Size2D size = DeviceInfo.getBestResolution();
                // Theme, title and credit items load the project dictionary named after the item.
                // The background starts as a 1x1 black bitmap and is replaced by the caller's
                // image only if the dictionary loads and an image was given. For all other types,
                // project stays null.
                if ((item.type == 0) || (item.type == 1) || (item.type == 2)) {

                    background = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    background.eraseColor(Color.BLACK);
                    String projectFile = item.getProjectFileName();
                    project = FileManager.getInstance().loadAssetDictionary(projectFile);
                    if (project != null && image != null) {
                        background = image;
                    }
                } else {
                    // Color items become a 1x1 bitmap of that color. Background items load their
                    // jpg scaled to the device's best resolution.
                    if (item.color != null) {
                        background = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

                        background.eraseColor(Color.parseColor(item.color));
                    } else {
                        background = FileManager.getInstance().loadAssetBitmap(item.getJpgFileName(), size);
                    }
                }
                if (listener != null){
                    listener.onThemeSelected(background, project);
                }
            }
        });

        recyclerView.setAdapter(themeAdapter);
    }

    private void openThemeStore() {
        // The store opens and then the listener's onCancel runs. ThemeSelectionView's listener for
        // each chooser ignores that call, so the modal stays open.
        StoreView.launch(getContext(), "stopmotion_moviethemes");
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void setThemeSelectionListener(ThemeSelectionView.ThemeSelectionListener listener) {
        this.listener = listener;
    }

}
