/*
 * Reuses the filter thumbnails but previews them on the project's first frame, and turns each tap
 * into a movie-effect notification instead of a listener call. filterIndex holds the pending
 * choice: loadProject reads it from RecordMovieFilter, taps replace it and applyFilter writes it
 * back. notifyCurrentEffect re-announces the stored project value rather than the pending one.
 * loadProject must come first, since it sets both the project and the preview bitmap that the
 * inherited getItemBitmap filters.
 */
package com.welvilin.stopmotionstudio.frameeditor.configuration;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.Hashtable;

// This class will handle the selection view to select the movie filter
// in the record view for movie recording.
public class MovieFilterSelectionView extends FilterSelectionView {

    private Project project;

    private int filterIndex;

    public MovieFilterSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadProject(Project p) {
        // Store the project.
        this.project = p;

        // Load the image producer.
        FrameImageProducer imageProducer = new FrameImageProducer(p);

        // Load thumbnail image.
        Frame firstFrame = this.project.getFrameList().getFrame(0);
        // Capture frames use the project's 110dp thumbnail, while other frame types are rendered
        // by the image producer. Setting previewImage here keeps the base class from loading its
        // sample image.
        if (firstFrame.getFrameType() == Frame.FrameType.FrameTypeCapture) {
            // Use the thumbnail file.
            this.previewImage = this.project.getThumbnail(FrameImageProducer.ImageProducerType.ImageProducerTypeThumb, new Size2D(DeviceInfo.dpToPx(110), DeviceInfo.dpToPx(110)));
        } else {
            this.previewImage = imageProducer.loadThumbnail(firstFrame);
        }

        // The stored filter number is used directly as the item index, matching the icon resource
        // order 0 to 13.
        this.filterIndex = project.getInt("RecordMovieFilter");
        this.setSelectedIndex(this.filterIndex);

        this.selectionLabel = Localization.translate("Filter");
    }

    @Override
    protected void onItemSelected(ConfigurationItem selectedItem) {
        // Get the filter index.
        this.filterIndex = selectedItem.getIconRes();

        // Nofity about the index.
        final int index = this.filterIndex;
        // Fire notification.
        NotificationCenter.post(this.getContext(), "NotificationDidChangeMovieEffect", new Hashtable<String, Object>() {
            {
                // EFFECT carries the item's icon resource, which equals its position in the list.
                put("EFFECT", index);
            }
        });
    }

    public void notifyCurrentEffect() {
        // Nofity about the index.

        // Fire notification.
        NotificationCenter.post(this.getContext(), "NotificationDidChangeMovieEffect", new Hashtable<String, Object>() {
            {
                // Reads the project's saved filter each time, so after selections that were never
                // applied, listeners return to the saved effect.
                put("EFFECT", MovieFilterSelectionView.this.project.getInt("RecordMovieFilter"));
            }
        });
    }

    public void applyFilter() {
        // Persists the pending choice; without this call, taps only change the preview.
        this.project.putInt("RecordMovieFilter", this.filterIndex);
    }

}
