/*
 * Offers a strip of backdrop choices for the green-screen camera and applies the one chosen. Each
 * item carries a number as payload: bundled images are loaded from assets named after that number,
 * and 100 marks an image the user imports. Selecting an item runs setBackgroundImage, which hands
 * the bitmap to ChromaKeyCamera.setBackdrop and stores the number in the preferences so bindCamera
 * can restore it. bindCamera must run before any selection, because the camera reference is used
 * without a null check.
 */
package com.welvilin.stopmotionstudio.capture.chromakey;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.CASelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.imagepicker.ImagePickerView;
import com.welvilin.stopmotionstudiopro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class BackdropPicker  extends CASelectionView {

    private ChromaKeyCamera camera;


    public BackdropPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();


        // Bundled backdrops come in three ranges, 44 to 48, 2 to 4 and 71 to 93, in that order;
        // each payload is the number in its file name, so 2 becomes "background_02.jpg".
        for(int i = 44; i < 49; i++) {
            String name = String.format(Locale.US, "background_%02d.jpg", i);
            ConfigurationItem citem = new ConfigurationItem(name);
            citem.setPayload(i);
            items.add(citem);
        }
        for(int i = 2; i < 5; i++) {
            String name = String.format(Locale.US, "background_%02d.jpg", i);
            ConfigurationItem citem = new ConfigurationItem(name);
            citem.setPayload(i);
            items.add(citem);
        }
        for(int i = 71; i < 94; i++) {
            String name = String.format(Locale.US, "background_%02d.jpg", i);
            ConfigurationItem citem = new ConfigurationItem(name);
            citem.setPayload(i);
            items.add(citem);
        }

        // The imported slot comes last, with payload 100 and no asset behind it; its picture lives
        // only on the item, taken from the camera's saved backdrop or from an import.
        String imageName = String.format(Locale.US, "foreground_%02d", 100);
        backdropItem = new ConfigurationItem(imageName);
        backdropItem.setPayload(100);
        items.add(backdropItem);

        this.setSelectionItems(items);
    }

    private ConfigurationItem backdropItem;

    public void bindCamera(ChromaKeyCamera cam) {
        this.camera = cam;

        // The preference holds a payload number and defaults to 44; for 100 the slot's image is
        // the backdrop the camera saved in the project, which may be null.
        int selection = Preferences.getInstance().getInt("CHROMAKEY_BACKDROP_INDEX_2", 44);
        if (selection == 100) {
            Bitmap backdrop = this.camera.getBackdrop();
            this.backdropItem.setImage(backdrop);
        }
        this.setSelectedIdentifier(selection);
    }

    @Override
    public Bitmap getItemBitmap(ConfigurationItem item) {
        if ((Integer)item.getPayload() == 100) {
            return this.backdropItem.getImage();
        }
        return null;
    }

    public void setImportButton(CAToggleButton tbutton) {
        tbutton.setVisibility(VISIBLE);
        tbutton.setText(Localization.translate("Import"));
        tbutton.useTint = false;
        tbutton.setTintColor(getResources().getColor(R.color.orange));
        tbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                importImage();
            }
        });
    }

    /**
     * Opens the picker for one image; the listener dismisses the picker on both outcomes before
     * doing anything else.
     */
    private void importImage() {
        ImagePickerView picker = new ImagePickerView(this.getContext(), null, false);
        picker.setImagePickerListener(new ImagePickerView.ImagePickerListener() {

            @Override
            public void onImagesPicked(ArrayList<Uri> uris) {
                picker.dismiss();

                // Zero or several picked images are ignored, as are a failed or null load below,
                // leaving the current backdrop unchanged.
                if (uris == null || uris.size() != 1) {
                    return;
                }

                Bitmap image;
                try {
                    image = ImagePickerView.loadPicture(getContext(), uris.get(0), Resolutions.fullHdSize());
                    if (image == null) {
                        return;
                    }
                } catch (IOException e) {
                    Logger.logException(e);
                    return;
                }

                // The new image is stored on the slot, selected and redrawn, then applied through
                // setBackgroundImage, which passes it to the camera and records 100.
                backdropItem.setImage(image);
                setSelectedIdentifier(100);
                updateItem(backdropItem);
                setBackgroundImage(100);
            }

            @Override
            public void onCancel() {
                picker.dismiss();
            }
        });
        picker.show();
    }

    private void setBackgroundImage(int selection) {
        Bitmap backdrop;
        if (selection == 100) {
            backdrop = this.backdropItem.getImage();
            // Choosing the imported slot before any image exists opens the picker instead; nothing
            // is applied or stored until an import succeeds.
            if (backdrop == null) {
                this.importImage();
                return;
            }
        }
        else {
            FileManager fmanager = FileManager.getInstance();
            String name = String.format(Locale.US, "background_%02d.jpg", selection);
            backdrop = fmanager.loadAssetBitmap(name, DeviceInfo.getBestResolution());
        }
        this.camera.setBackdrop(backdrop);
        // Stored even when the asset load returned null; the camera then keeps its previous
        // backdrop, because setBackdrop ignores null.
        Preferences.getInstance().setInt("CHROMAKEY_BACKDROP_INDEX_2", selection);
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        setBackgroundImage((Integer)item.getPayload());
    }

    @Override
    protected String getItemText(ConfigurationItem item) {
        return Localization.translate("Background");
    }
}
