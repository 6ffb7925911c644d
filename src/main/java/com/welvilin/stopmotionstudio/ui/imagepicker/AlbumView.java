/*
 * Lists the device's photo or video albums in a grid and reports the album the user taps, or a
 * cancel. If read-storage permission is held, the constructor queries MediaStore at once.
 * Otherwise it registers a NotificationCenter observer and asks the activity for the permission,
 * then fills the grid or shows an error when that notification arrives. Query rows are grouped
 * into Album objects by bucket ID and stored in the albums field. The same list goes to
 * AlbumAdapter, so click positions index back into the field.
 */
package com.welvilin.stopmotionstudio.ui.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.ui.AlertView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlbumView extends LinearLayout {

    protected AlbumListener albumListener;
    private ArrayList<Album> albums;
    private boolean videoMode;

    public interface AlbumListener {
        void onAlbumSelected(Album album);
        void onCancel();
    }

    public AlbumView(Context context, AttributeSet attributeSet,boolean videoMode) {
        super(context, attributeSet);

        LayoutInflater.from(context).inflate(R.layout.imagechooser_albums, this);
        Localization.localizeViews((ViewGroup) findViewById(R.id.imagechooser_root));

        this.videoMode = videoMode;

        // Listener for 'cancel' button.
        findViewById(R.id.imagechooser_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Without permission the grid stays empty until the permission notification arrives.
        if (hasStoragePermission()) {
            populateAlbums();
        } else {
            requestStoragePermission();
        }
    }

    private void dismiss() {
        // Reached from the cancel button and from both buttons of the permission error alert.
        NotificationCenter.removeObservers(AlbumView.this,getContext());
        if (albumListener != null) {
            albumListener.onCancel();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // changed is true only when the bounds differ from the previous layout, so the layout
        // manager is replaced on first layout and on size changes, not on every pass.
        if (changed) {
            // Layout recycler view.
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

            // AUTO FIT items in albums.
            int columns = right / DeviceInfo.dpToPx(175);
            // Clamps the count to 4..10. right is the edge in the parent's coordinates, so it
            // equals the width when the view starts at the parent's left. If dpToPx(175) returns
            // 525, right 1080 gives 2, raised to 4; right 2560 with 350 gives 7, kept.
            columns = Math.max(columns, 4);
            columns = Math.min(columns, 10);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));
            recyclerView.setHasFixedSize(true);
        }
    }

    /**
     * Runs from the constructor or after the permission notification; it installs a new adapter
     * built from a fresh query for the current mode.
     */
    private void populateAlbums() {
        // Adapter for recycler view.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        ArrayList<Album> items;
        if (videoMode) {
            items = getGalleryAlbumVideos();
        } else {
            items = getGalleryAlbumImages();
        }

        // With no albums the notice replaces the grid, but the empty adapter is still installed
        // below.
        if (items.size() == 0) {
            findViewById(R.id.imagechooser_noimages).setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        }

        AlbumAdapter adapter = new AlbumAdapter(getContext(), items, videoMode);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AlbumAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (albumListener != null) {
                    // Indexes the albums field, which the query methods set to the same list
                    // object that was passed to the adapter as items.
                    albumListener.onAlbumSelected(AlbumView.this.albums.get(position));
                }
            }
        });
    }

    // Get videos from the gallery.
    private ArrayList<Album> getGalleryAlbumVideos() {
        final String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        };

        // Rows arrive newest first, but buildAlbums puts each album's URIs in a TreeSet, which
        // re-sorts them by Uri order, and collects albums in a HashMap, so the date order does not
        // survive.
        final String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder);

        // A null cursor from query becomes an empty list here.
        albums = buildAlbums(cursor);

        // Closed only after buildAlbums has read every row; the albums keep URIs and names, not
        // the cursor.
        if (cursor != null) {
            cursor.close();
        }

        return albums;
    }

    // Get images from the gallery.
    private ArrayList<Album> getGalleryAlbumImages() {
        // Setup projection options.
        final String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        };

        // Same query as for videos but against the images table; buildAlbums then appends IDs to
        // the images URI because videoMode is false.
        final String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder);

        albums = buildAlbums(cursor);

        if (cursor != null) {
            cursor.close();
        }

        return albums;
    }

    /**
     * Column indexes follow the projection order: 0 is _ID, 1 is BUCKET_ID, 2 is
     * BUCKET_DISPLAY_NAME. Rows that share a bucket ID form one album. A null cursor gives an
     * empty list, so the picker shows its notice.
     */
    private ArrayList<Album> buildAlbums(Cursor cursor) {
        if (cursor == null) {
            return new ArrayList<>();
        }

        Map<Long, Album> albumsMap = new HashMap<>();
        long id;
        long bucketId;

        // moveToNext starts before the first row, so the loop visits each row once and stops after
        // the last.
        while (cursor.moveToNext()) {
            id = cursor.getLong(0);
            bucketId = cursor.getLong(1);

            Album album = albumsMap.get(bucketId);
            // The first row seen for a bucket creates its album and fixes its name from
            // BUCKET_DISPLAY_NAME; later rows of that bucket only add URIs.
            if (album == null) {
                // new album.
                album = new Album();
                albumsMap.put(bucketId, album);
                album.name = cursor.getString(2);
            }

            // Add new image to album.
            Uri uri;
            // The item's content URI is the table URI with the row's _ID appended as a last path
            // segment, e.g. ID 42 gives the table URI followed by /42.
            if (videoMode) {
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            } else {
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
            // Adding a URI that is already present leaves the set unchanged.
            album.uris.add(uri);
        }

        // Log empty albums.
        for (Long bid : albumsMap.keySet()) {
            Album album = albumsMap.get(bid);
            if (album != null && album.uris.size() == 0) {
                Logger.log("Empty album found!");
            }
        }

        // HashMap.values has no defined order, so the grid's album order is unspecified.
        return new ArrayList<>(albumsMap.values());
    }

    public void setImagePickerAlbumListener(AlbumListener albumListener) {
        this.albumListener = albumListener;
    }

    private boolean hasStoragePermission() {
        int res = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    private void requestStoragePermission() {
        // Checks again before registering, so calling this while the permission is held does
        // nothing.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The observer is registered before the request goes out, so this notification name is
            // already being listened for when the result comes back.
            NotificationCenter.addObserver(AlbumView.this, getContext(), "NotificationRequestPermissionsResult", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregisters before acting, then either fills the grid or shows an error
                    // alert whose two buttons both end in dismiss.
                    NotificationCenter.removeObservers(AlbumView.this, AlbumView.this.getContext());

                    if (hasStoragePermission()) {
                        populateAlbums();
                    } else {
                        AlertView alertView = new AlertView(AlbumView.this.getContext());
                        alertView.setType(AlertView.AlertViewType.CAAlertViewTypeError);
                        alertView.setMessage(Localization.translate(Localization.translate("The app needs access to your photo library to import or export photos and movies.")));
                        alertView.setTitle(Localization.translate("Error"));
                        alertView.setPositiveButton(Localization.translate("OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });
                        alertView.setNegativeButton(Localization.translate("Settings"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the app's system settings page, then cancels the picker.
                                Utils.openAppSettings(AlbumView.this.getContext());
                                dismiss();
                            }
                        });
                        alertView.show();
                    }
                }
            });
            // The context is cast to Activity, so this view has to be created with an Activity
            // context or the cast throws ClassCastException.
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 94521);
        }
    }
}
