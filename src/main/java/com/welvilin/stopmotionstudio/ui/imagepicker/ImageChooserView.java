/*
 * Shows one album's URIs as a selectable grid and reports the chosen URIs. Taps and long taps
 * toggle an item in ImageAdapter and mirror the change into selectedUris. In single-select mode
 * the first selection is reported at once. In multi-select mode the import button reports the
 * list, and a popover menu offers select all, deselect all, inverse and fill-between. Every
 * selection helper goes through toggleImage, so selectedUris and the title stay in step with the
 * adapter.
 */
package com.welvilin.stopmotionstudio.ui.imagepicker;

import com.popover.view.base.Popover;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.ui.cameramenu.CACameraMenuView;
import com.welvilin.stopmotionstudio.ui.cameramenu.CAMenuItem;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;

public class ImageChooserView extends LinearLayout implements ImageAdapter.ImageViewHolder.SelectionListener {
    protected ImageChooserListener listener;
    private RecyclerView recyclerView;
    /**
     * Holds the selected URIs in the order they were selected; this list itself is what
     * onImagesPicked receives.
     */
    public ArrayList<Uri> selectedUris = new ArrayList<>();
    private Album album;
    private ImageAdapter adapter;
    /**
     * Both flags are boxed and unboxed in if tests, so the constructor's multiSelect argument must
     * not be null.
     */
    private Boolean multiSelect = false;
    private Boolean isVideo = false;

    public ImageChooserView(Context context, AttributeSet attributeSet,Album album,Boolean multiSelect,boolean videoMode) {
        super(context, attributeSet);

        LayoutInflater.from(context).inflate(R.layout.imagechooser_images, this);
        Localization.localizeViews((ViewGroup) findViewById(R.id.imagechooser_root));

        this.multiSelect = multiSelect;

        View moreButton = findViewById(R.id.imagechooser_morebtn);

        // Single-select needs neither import nor menu, because toggleImage reports the first
        // selection straight away.
        if (!multiSelect) {
            findViewById(R.id.imagechooser_import).setVisibility(INVISIBLE);
            moreButton.setVisibility(GONE);
        }

        // Back listener.
        findViewById(R.id.imagechooser_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               if (listener != null) {
                    listener.onBack();
                }
            }
        });

        if (videoMode) {
            isVideo = videoMode;
            TextView title = (TextView) findViewById(R.id.imagechooser_title);
            title.setText(Localization.translate("Select Video"));
        }

        this.album = album;

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        // Items come from getAlbumImages in the album set's ascending Uri order, so adapter
        // position i is the i-th URI of album.uris; the selection loops below rely on that.
        adapter = new ImageAdapter(getContext(), getAlbumImages(), this);
        recyclerView.setAdapter(adapter);

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<CAMenuItem> actions = new ArrayList<>();
                actions.add(new CAMenuItem(Localization.translate("+ Select All"), R.drawable.ic_radio_button_checked, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        selectAll();
                    }
                }));
                actions.add(new CAMenuItem(Localization.translate("- Deselect All"), R.drawable.ic_radio_button_unchecked, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        deselectAll();
                    }
                }));
                actions.add(new CAMenuItem(Localization.translate("Inverse Selection"), R.drawable.ic_reverse, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        invertSelection();
                    }
                }));
                actions.add(new CAMenuItem(Localization.translate("Select in between"), R.drawable.ic_select_frames, new CAMenuItem.MenuItemListener() {
                    @Override
                    public void onSelected() {
                        selectRange();
                    }
                }));


                RelativeLayout root = (RelativeLayout) findViewById(R.id.imagechooser_root);

                CACameraMenuView content = new CACameraMenuView(getContext(), actions);
                content.setContentSizeForViewInPopover(content.getContentSizeForViewInPopover());

                content.showPopoverFromRectInViewGroup(root, Popover.getViewRect(v), Popover.ARROW_ANY, true);
                // v stays selected while the popover is up, and the delegate's
                // popoverViewWillDismiss clears it.
                v.setSelected(true);
                content.setDelegate(new Popover.PopoverDelegate() {
                    @Override
                    public void popoverViewWillShow(Popover popover) {
                    }

                    @Override
                    public void popoverViewDidShow(Popover popover) {
                    }

                    @Override
                    public void popoverViewWillDismiss(Popover popover) {
                        v.setSelected(false);
                    }

                    @Override
                    public void popoverViewDidDismiss(Popover popover) {
                    }
                });
            }
        });

        findViewById(R.id.imagechooser_import).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImagesPicked(selectedUris);
                }
            }
        });

        // Starts scrolled to the last item, the greatest URI in the album's order.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    private ArrayList<UriHolder> getAlbumImages() {
        ArrayList<UriHolder> result = new ArrayList<>();

        for (Uri uri : album.uris) {
            UriHolder holder = new UriHolder();
            holder.setUri(uri);
            result.add(holder);
        }

        return result;
    }

    @Override
    public void onItemClick(int position) {
        toggleImage(position);
    }

    @Override
    public boolean onItemLongClick(int position) {
        toggleImage(position);
        return true; // true if the callback consumed the long click, false otherwise.
    }

    private void toggleImage(int position) {
        // toggle selection of image.
        adapter.toggle(position);
        int count = adapter.getSelectedCount();

        // The URI is read after toggling, and isSelected then tells which way the toggle went.
        Uri uri = ((UriHolder) adapter.getItems().get(position)).getUri();
        if (adapter.isSelected(position)) {
            selectedUris.add(uri);
        } else {
            selectedUris.remove(uri);
        }

        // In single-select mode the first selection ends the chooser and the title update is
        // skipped.
        if (count > 0 && !multiSelect) {
            if (listener != null) {
                listener.onImagesPicked(selectedUris);
            }
            return;
        }

        TextView title = (TextView)findViewById(R.id.imagechooser_title);
        if (count > 0) {
            if (count == 1) {
                if (isVideo) {
                    title.setText(Localization.translate("1 Video Selected"));
                } else {
                    title.setText(Localization.translate("1 Photo Selected"));
                }
            }
            else {
                // Two or more selections fill the translated pattern, e.g. count 3 puts 3 in place
                // of %d.
                title.setText(String.format(Localization.translate("%d Photos Selected"), count));
            }

            findViewById(R.id.imagechooser_import).setEnabled(true);
        } else {

            // With nothing selected the title resets and import is disabled.
            title.setText(Localization.translate("Select Photos"));
            findViewById(R.id.imagechooser_import).setEnabled(false);
        }
    }

    /**
     * Clearing first means every item is then selected in index order, so selectedUris ends up in
     * album order instead of keeping earlier picks in front.
     */
    private void selectAll() {
        deselectAll();

        for (int i = 0; i < this.album.uris.size(); i++) {
            if (!adapter.isSelected(i)) {
                toggleImage(i);
            }
        }
    }

    private void deselectAll() {
        for (int i = 0; i < this.album.uris.size(); i++) {
            if (adapter.isSelected(i)) {
                toggleImage(i);
            }
        }
    }

    /**
     * Each toggle adds or removes that item's URI in selectedUris, so newly selected items are
     * appended in index order.
     */
    private void invertSelection() {
        for (int i = 0; i < this.album.uris.size(); i++) {
            toggleImage(i);
        }
    }

    /**
     * Selects everything between the first and last selected items. Example: items 2 and 5 picked
     * in that order give [u2, u5]; item 5 is deselected first, giving [u2], then 3, 4 and 5 are
     * selected, giving [u2, u3, u4, u5] in index order. With one or no selection, i0 equals i1 and
     * nothing changes.
     */
    private void selectRange() {
        int i0 = -1;
        int i1 = -1;

        for (int i = 0; i < this.album.uris.size(); i++) {
            if (adapter.isSelected(i)) {
                i0 = i;
                break;
            }
        }

        for (int i = this.album.uris.size() - 1; i >= 0; i--) {
            if (adapter.isSelected(i)) {
                i1 = i;
                break;
            }
        }

        if (i0 < i1 && adapter.isSelected(i1)) {
            toggleImage(i1);
        }

        if (i0 < i1) {
            for (int i = i0; i <= i1; i++) {
                if (!adapter.isSelected(i)) {
                    toggleImage(i);
                }
            }
        }
    }

    public interface ImageChooserListener {
        void onImagesPicked(ArrayList<Uri> uris);
        void onBack();
    }

    public void setImagePickerImageListener(ImageChooserListener listener) {
        this.listener = listener;
    }
}
