/*
 * Fills the chooser list with the device's music tracks from MediaStore, and asks for the read
 * permission first when it is missing. The parent builds the view with an empty list, and
 * listMusic later swaps in an adapter over the queried rows. Without the permission, that swap
 * waits for the editor's permission-result notification.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Music Library tab: the device's music, read through MediaStore once its permission is
 * granted, in the same rows as the other tabs.
 */
public class AudioChooserView extends AudioFileChooserView {

    public AudioChooserView(final Context context, AttributeSet attrs, Project project) {
        // Type 3 matches no case in the parent's switch, so the view starts with an empty list
        // until listMusic runs.
        super(context, attrs, project, 3);
        // Android 13 (API 33) and later read audio with READ_MEDIA_AUDIO; earlier releases use
        // READ_EXTERNAL_STORAGE.
        final String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            // The editor posts the request's result; the list is filled on a grant.
            NotificationCenter.addObserver(this, context, "NotificationRequestPermissionsResult", new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // The observer is removed before the check, so it handles only one result; a
                    // denial leaves the list empty.
                    NotificationCenter.removeObservers(AudioChooserView.this, context);
                    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
                        listMusic(context);
                }
            });
            // Only an Activity can show the request, so with another context no dialog appears
            // here.
            if (context instanceof Activity)
                ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 0);
            return;
        }
        listMusic(context);
    }

    private void listMusic(Context context) {
        List<AudioItem> items = new ArrayList<>();
        // The column order sets the cursor indexes used below: 0 id, 1 title, 2 file path, 3
        // duration in ms.
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(2);
                // Unlike the parent's files, the duration is already known from MediaStore. The
                // BackgroundMusic type means a title tap needs the purchase and copies the file at
                // path into the project.
                AudioItem item = new AudioItem(cursor.getString(1), FileManager.getFileNameFromPath(path), cursor.getLong(3), AudioItem.AudioItemType.BackgroundMusic);
                item.setPath(path);
                item.setUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                items.add(item);
            }
            cursor.close();
        }
        ((ListView) findViewById(R.id.caaudiochooser_listview)).setAdapter(new AudioListAdapter(context, items.toArray(new AudioItem[0])));
    }
}
