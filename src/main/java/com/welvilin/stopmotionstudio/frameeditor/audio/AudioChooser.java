package com.welvilin.stopmotionstudio.frameeditor.audio;

/**
 * What a list of clips reports: a title tapped, or a clip's play button.
 */
public interface AudioChooser {

    interface AudioChooserListener {
        void onItemSelected(AudioItem clip);

        void onItemPlay(AudioItem clip);
    }
}
