/*
 * Lists audio files for a frame, choosing the source by type: 0 is recordings in the project
 * folder, 1 is music, 2 is sound effects. Each row shows a title, a duration and a play button,
 * sorted by title. Picking a row that is not a recording needs the "stopmotion_soundfx" purchase
 * and adds the file to the project. The listener then gets a fresh copy of the item. Play taps go
 * to the same listener, and setItemPlaying redraws the rows so the playing one shows a pause icon.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.frameeditor.audio.AudioItem.AudioItemType;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.store.BillingManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudiopro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AudioFileChooserView extends LinearLayout {

    protected AudioChooser.AudioChooserListener listener;
    private AudioItem playingItem;
    private Project project;

    public AudioFileChooserView(Context context, AttributeSet attrs, Project project, int type) {
        super(context, attrs);
        inflate(context, R.layout.caaudiochooserview, this);
        this.project = project;

        List<AudioItem> list = new ArrayList<>();
        // Any other type leaves the list empty.
        switch (type) {
            case 0:
                list = getRecordings();
                break;
            case 1:
                list = getThemeMusic();
                break;
            case 2:
                list = getSoundEffects();
                break;
            default:
                break;
        }

        final ListView listview = (ListView) findViewById(R.id.caaudiochooser_listview);
        final AudioItem[] values = list.toArray(new AudioItem[list.size()]);
        listview.setAdapter(new AudioListAdapter(getContext(), values));
    }

    private List<AudioItem> getSoundEffects() {
        FileManager manager = FileManager.getInstance();
        List<File> files = manager.listFiles("soundfx");
        return loadItems(files, AudioItemType.SoundEffect);

    }

    private List<AudioItem> getThemeMusic() {
        FileManager manager = FileManager.getInstance();
        List<File> files = manager.listFiles("music");
        return loadItems(files, AudioItemType.BackgroundMusic);
    }

    private List<AudioItem> getRecordings() {
        // dir.list() gives bare names, so each is joined back to the project folder before
        // loading.
        File dir = new File(FileManager.getInstance().rootDir, project.getProjectPath());
        String[] files = dir.list();
        List<File> list = new ArrayList<>();
        for(String f:files){
            list.add(new File(dir,f));
        }

        return loadItems(list, AudioItemType.Recording);
    }

    public void setItemPlaying(AudioItem item) {
        this.playingItem = item;
        ListView listview = (ListView) findViewById(R.id.caaudiochooser_listview);
        AudioListAdapter adapter = (AudioListAdapter) listview.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps only names ending in "m4a"; recordings must also start with "record-". A recording is
     * titled "Record: " plus how long ago the file was modified. Other items are titled with the
     * translated file name minus ".m4a".
     */
    private List<AudioItem> loadItems(List<File> files, AudioItemType type) {
        List<AudioItem> list = new ArrayList<>();
        for (File f : files) {
            String path = f.getName();
            String fileName = path;
            if (fileName.endsWith("m4a")) {
                String tmpName = fileName.replace(".m4a","");


                if(type == AudioItemType.Recording && !fileName.startsWith("record-")){
                    continue;
                }

                String name;
                if(type == AudioItemType.Recording) {
                    String time = Utils.timeAgo(new Date(f.lastModified()));
                    name = Localization.translate("Record") + ": " + time;
                } else {
                    name = Localization.translate(tmpName);
                }

                Uri uri = Uri.fromFile(f);
                // Duration is passed as 0, so AudioItem reads it from the file through the path
                // set on the next line.
                AudioItem audioItem = new AudioItem(name, fileName, 0, type);
                audioItem.setPath(f.getPath());
                audioItem.setUri(uri);
                list.add(audioItem);
            }
        }

        Collections.sort(list, new Comparator<AudioItem>() {
            @Override
            public int compare(AudioItem lhs, AudioItem rhs) {
                // String.compareTo is case-sensitive, so uppercase titles sort before lowercase.
                // Recordings sort by the text of their time labels.
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        return list;
    }

    public void setAudioChooserListener(AudioChooser.AudioChooserListener listener) {
        this.listener = listener;
    }

    class AudioListAdapter extends ArrayAdapter<AudioItem> {

        AudioItem[] items;

        public AudioListAdapter(Context context, AudioItem[] items) {
            super(context, R.layout.caaudiolistitemview, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled. A view is inflated only when none is given, and every field and
            // both click listeners are set again so a reused row shows the new item.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.caaudiolistitemview, null);
            }

            final AudioItem item = this.items[position];

            TextView title = (TextView) convertView.findViewById(R.id.caaudiolistitem_title);
            title.setText(item.getName());
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Recordings are always selectable. Any other item without the purchase opens
                    // the store instead, and nothing is selected.
                    if (item.getType() != AudioItemType.Recording && !BillingManager.getInstance().isPurchased("stopmotion_soundfx")) {
                        StoreView.launch(getContext(), "stopmotion_soundfx");
                        return;
                    }

                    if (listener != null) {
                        try {
                            // The file is added to the project before the listener hears of it. If
                            // that fails, the error is shown and the selection is dropped.
                            // A recording already lives in the project folder.
                            if (item.getType() != AudioItemType.Recording) {
                                project.addFile(new File(item.getPath()));
                            }
                        } catch (IOException e) {
                            Utils.showErrorDialog(getContext(), e, "CAAudioChooser", 233);
                            return;
                        }
                        // The listener gets a copy rebuilt from the dictionary, so its edits don't
                        // touch the row's item. The copy has no path or Uri, since the dictionary
                        // holds neither.
                        AudioItem newitem = new AudioItem(item.toDictionary());
                        listener.onItemSelected(newitem);


                    }
                }
            });

            ImageButton playBtn = (ImageButton) convertView.findViewById(R.id.caaudiolistitem_playbtn);
            // Matched by identity, so only the exact object passed to setItemPlaying shows the
            // pause icon.
            playBtn.setImageResource(playingItem == item ? R.drawable.ic_ios_pause : R.drawable.ic_play_white);
            playBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemPlay(item);
                    }
                }
            });

            TextView duration = (TextView) convertView.findViewById(R.id.caaudiolistitem_duration);
            // The first getDurationMs call may read file metadata, here on the UI thread while the
            // row binds. The result is converted from ms to seconds.
            duration.setText(Utils.formatDuration(item.getDurationMs() * 0.001));

            return convertView;

        }
    }

}
