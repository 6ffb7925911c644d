/*
 * Lists twenty bundled foregrounds plus a custom slot. On selection it copies the chosen image
 * into the project as foreground.png, records the choice under META_RECORD_FOREGROUND and posts a
 * foreground notification. The custom slot (payload 100) gets its bitmap from the image picker,
 * which requires a purchase. Picking an image stores it on the custom item and then runs the same
 * selection path. loadProject must run first, because selection writes into the stored project; it
 * also keeps the values that restoreSelection later reapplies.
 */
package com.welvilin.stopmotionstudio.frameeditor.configuration;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.store.BillingManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationWrapView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.imagepicker.ImagePickerView;
import com.welvilin.stopmotionstudiopro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class ForegroundSelectionView extends CAConfigurationWrapView {

    // Curren project.
    private Project project;

    // The selected foreground.
    private int selectedForeground;

    // Custom item.
    private ConfigurationItem customItem;

    // Current foreground bitmap.
    private Bitmap foregroundBitmap;

    public ForegroundSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Setup selection of foregrounds.
        ArrayList<ConfigurationItem> frameItems = new ArrayList<ConfigurationItem>();
        // Payloads 21 to 39 match their asset numbers, but the first item (icon 20) gets payload
        // 0, so selecting it loads foreground_00_bg.png.
        for (int i = 20; i < 40; i++) {
            String imageName = String.format(Locale.US, "foreground_%02d", i);

            ConfigurationItem item = new ConfigurationItem(imageName);
            item.setPayload(i);
            if (i==20) item.setPayload(0);
            frameItems.add(item);
        }

        // Append custom item.
        String customIconName = String.format(Locale.US, "foreground_%02d", 100);
        // The custom item is kept in a field so its picked bitmap can be read and replaced later.
        this.customItem = new ConfigurationItem(customIconName);
        this.customItem.setPayload(100);
        frameItems.add(this.customItem);

        // Store frames
        this.setSelectionItems(frameItems);
    }

    @Override
    protected String getItemText(ConfigurationItem item) {
        return Localization.translate("Foreground");
    }

    @Override
    protected void onItemSelected(ConfigurationItem selectedItem) {
        // Set the foreground.
        this.selectForeground((Integer)selectedItem.getPayload());
    }

    /**
     * The image file is written first, and the metadata and notification are updated afterwards.
     */
    private void selectForeground(final int foreground) {
        // check for the custom item (for the image picker).
        if (foreground == 100) {
            Bitmap bitmap = this.customItem.getImage();
            // With no custom bitmap yet, the picker opens and nothing is stored. The picker's
            // callback comes back here once an image exists.
            if (bitmap == null) {
                this.openImagePicker();
                return;
            }

            // If saving throws, the exception is dropped and the metadata and notification below
            // still run.
            try {
                // Save this foreground.
                this.project.saveImageAtQuality(bitmap, Resolutions.fullHdSize(), 0.0f, "foreground.png");
            } catch (Exception e) {

            }
        } else {
            // Get selected foreground
            String imageName = String.format(Locale.US, "foreground_%02d_bg.png", foreground);
            // Bundled foregrounds are found by the _bg asset name for the payload; for example,
            // payload 25 gives foreground_25_bg.png.
            File assetFile = FileManager.getInstance().findAssetFile(imageName);

            // Set foreground.
            this.project.addFileAs(assetFile, "foreground.png");
        }

        // Store the selected foreground.
        this.project.putInt("META_RECORD_FOREGROUND", foreground);

        // Fire notification.
        NotificationCenter.post(this.getContext(), "NotificationDidChangeForeground", new Hashtable<String, Object>() {
            {
                put("FOREGROUND", foreground);
            }
        });
    }

    public void loadProject(Project project) {
        // Store the project.
        this.project = project;

        // Read foreground selection.
        this.selectedForeground = this.project.getInt("META_RECORD_FOREGROUND");

        // Update current selected item.
        this.setSelectedIdentifier(this.selectedForeground);

        // Check for custom item.
        if (this.selectedForeground == 100) {
            // Only the custom choice needs a bitmap here. It is a thumbnail of the saved
            // foreground.png, also kept in foregroundBitmap for restoreSelection.
            this.foregroundBitmap = this.project.loadThumbnailFile("foreground.png");
            this.customItem.setImage(this.foregroundBitmap);
        }
    }

    @Override
    public Bitmap getItemBitmap(ConfigurationItem currentItem) {
        // Only the custom slot supplies its own bitmap; null is returned for every bundled item.
        int imageType = (int)currentItem.getPayload();
        if (imageType == 100) {
            return this.customItem.getImage();
        } else {
            return null;
        }
    }

    /**
     * Shows the given toggle as an orange Import button whose click opens the image picker.
     */
    public void setImportButton(CAToggleButton toggleButton) {
        // Display import button.
        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.setText(Localization.translate("Import"));
        toggleButton.useTint = false;
        toggleButton.setTintColor(this.getResources().getColor(R.color.orange));

        // Register for clicking on import foreground.
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });

    }

    private void openImagePicker() {
        // check if purchased
        if (BillingManager.getInstance().isPurchased("stopmotion_moviethemes") == false) {
            // launch store
            StoreView.launch(this.getContext(), "stopmotion_moviethemes");
            return;
        }

        // Import custom foreground
        final ImagePickerView picker = new ImagePickerView(this.getContext(), null, false);
        picker.setImagePickerListener(new ImagePickerView.ImagePickerListener() {
            @Override
            public void onCancel() {
                picker.dismiss();
            }

            @Override
            public void onImagesPicked(ArrayList<Uri> pictures) {
                picker.dismiss();
                // Exactly one picture is accepted; none or several end the import silently.
                if (pictures == null || pictures.size() != 1)
                    return;

                Uri selectedUri = pictures.get(0);

                Bitmap bitmap;
                try {
                    // The picture is loaded at full HD size. A null bitmap ends the import, and so
                    // does an IOException, which is logged first.
                    bitmap = ImagePickerView.loadPicture(ForegroundSelectionView.this.getContext(), selectedUri, Resolutions.fullHdSize());
                    if (bitmap == null) return;
                } catch (IOException e) {
                    Logger.logException(e);
                    return;
                }

                // set the foreground.
                ForegroundSelectionView.this.customItem.setImage(bitmap);
                ForegroundSelectionView.this.setSelectedIdentifier(100);
                ForegroundSelectionView.this.updateItem(ForegroundSelectionView.this.customItem);
                ForegroundSelectionView.this.selectForeground(100);
            }
        });
        picker.show();
    }

    public void onDiscard() {

    }

    /**
     * Reapplies the foreground read by loadProject, writing its file and metadata again. When a
     * thumbnail was loaded for choice 100, it first replaces any bitmap picked since, so that
     * loaded foreground is the one saved.
     */
    public void restoreSelection() {
        if (this.foregroundBitmap != null)
            this.customItem.setImage(this.foregroundBitmap);
        this.selectForeground(this.selectedForeground);
    }

    @Override
    protected String getFeatureID() {
        return "stopmotion_moviethemes";
    }
}
