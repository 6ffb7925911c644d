/*
 * Shows one frame of a project as a large image, with up to four earlier frames layered beneath as
 * fading onion skins. Playhead notifications and direct calls go through showFrame, which loads a
 * preview-type image. A one-second timer then swaps in the frame-type image once more than half a
 * second has passed with no new display. displayFrame is the only path that sets the main image
 * and records currentFrame and lastUpdateTime, and it then redraws the onion skins from the frame
 * list. setProject must run before any frame is shown, and release stops the timer and unregisters
 * the observers.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer.ImageProducerType;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Frame.FrameType;
import com.welvilin.stopmotionstudio.model.FrameList;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer.ImageProducerType.ImageProducerTypeFrame;
import static com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer.ImageProducerType.ImageProducerTypePreview;
import static com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer.ImageProducerType.ImageProducerTypeThumb;

public class CAPreviewView extends LinearLayout {
    /**
     * Fires RefreshTask every second from construction until release cancels it and sets this
     * field to null.
     */
    private Timer refreshTimer;

    /**
     * Upper bound on echo frames. The constructor builds one ImageView per slot, each at half the
     * alpha of the one before.
     */
    private static int maxOnionSkinFrames = 4;
    private List<ImageView> onionSkinViews;
    /**
     * Number of earlier frames to layer, where 0 turns onion skin off. It is stored already
     * reduced by one, as setOnionSkinEchoFrames shows.
     */
    private int onionSkinEchoFrames;

    ImageView previewImage;
    Project movie ;

    FrameImageProducer imageProducer;
    /**
     * Wall-clock milliseconds of the last main-image load. RefreshTask waits until more than 500
     * ms have passed before upgrading.
     */
    long lastUpdateTime;

    Frame currentFrame;
    /**
     * True once the main image is the ImageProducerTypeFrame version, which stops RefreshTask from
     * reloading the same frame again.
     */
    boolean frameModeShown = false;
    /**
     * Set around the image load in displayFrame. A call that arrives while it is set is dropped,
     * not queued.
     */
    boolean updating = false;
    FrameList timelineModel;

    /**
     * Created on the thread that constructs the view, so the timer's message runs displayFrame
     * there rather than on the timer thread.
     */
    private Handler refreshHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Forced reload of the frame already shown, now as the frame type. Force is needed
            // because frame equals currentFrame here.
            displayFrame(currentFrame,ImageProducerTypeFrame, true);
            return true;
        }
    });

    public CAPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        refreshTimer = new Timer();
        onionSkinViews = new ArrayList<ImageView>();
        onionSkinEchoFrames = 0;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.capreviewview, this);

        // Grab references to interface elements.
        previewImage = (ImageView)this.findViewById(R.id.capreviewview_imageview);
        ViewGroup onionRootView = (ViewGroup)findViewById(R.id.capreviewview_onionRootView);
        float skinAlpha = 1f;

        // Alpha halves per slot: 0.5, 0.25, 0.125 and 0.0625 for four slots. Slot 0 later holds
        // the nearest earlier frame, so it is the most opaque.
        for (int i = 0; i < maxOnionSkinFrames; i++){
            ImageView imageView = new ImageView(getContext());

            onionSkinViews.add(imageView);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);

            onionRootView.addView(imageView);
            skinAlpha = (float)(skinAlpha * 0.50);
            imageView.setAlpha(skinAlpha);
        }


        // Create a refresh task to keep screen updated.
        refreshTimer.schedule(new RefreshTask(),0,1000);
    }

    /**
     * Set the project to use for display.
     * @param project Project.
     */
    public void setProject(Project project){
        movie = project;
        // Both the producer and timelineModel must exist before displayFrame or refreshOnionSkin
        // run.
        imageProducer = new FrameImageProducer(movie);
        timelineModel = movie.getFrameList();

        // The stored movie filter is applied before any frame is loaded.
        int filter = movie.getInt("RecordMovieFilter");
        this.imageProducer.setFilter(filter);

        // Expects the USER_DATA extra to hold a Hashtable with the frame under FRAME, which is the
        // key CATimelineView.setPlayhead fills.
        NotificationCenter.addObserver(this, getContext(), "NotificationDidMovePlayhead", new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Hashtable<String,Object> userData = (Hashtable<String,Object>)arg1.getSerializableExtra("USER_DATA");
                Frame frame = (Frame)userData.get("FRAME");

                showFrame(frame);
            }
        });


        // After the filter changes, the playhead frame is reloaded only if it is the one on
        // screen. Otherwise the next showFrame picks up the new filter.
        NotificationCenter.addObserver(this, getContext(), "NotificationDidChangeMovieEffect", new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                Hashtable<String,Object> userData = (Hashtable<String,Object>)arg1.getSerializableExtra("USER_DATA");
                int effect = (Integer) userData.get("EFFECT");

                imageProducer.setFilter(effect);
                // Reload current frame.
                refreshIfCurrent(movie.getFrameList().getPlayhead());

            }
        });
    }

    /**
     * Release resources and observers.
     */
    public void release(){
        // Unregister observers.
        NotificationCenter.removeObservers(this, getContext());

        // Stop the timer.
        refreshTimer.cancel();
        refreshTimer.purge();
        // A RefreshTask run that starts after this point sees null and returns.
        refreshTimer = null;
    }

    /**
     * Show frame in preview.
     * @param frame Frame to show.
     */
    public void showFrame(Frame frame){
        // Loads the preview-type image, and skips the load when the frame is already shown. The
        // timer upgrades it later.
        displayFrame(frame, ImageProducerTypePreview, false);
    }

    /**
     * Refresh image, if given frame is the one showing.
     * @param frame Frame to test.
     */
    public void refreshIfCurrent(Frame frame){
        // Uses identity comparison, so only the very Frame object on screen is reloaded, forced
        // and at preview type.
        if (currentFrame == frame) {
            displayFrame(frame,ImageProducerTypePreview, true);
        }
    }

    /**
     * Show preview image.
     * @param frame Frame.
     * @param imageType Type.
     * @param force Force update.
     */
    private void displayFrame(Frame frame,ImageProducerType imageType,boolean force){
        // Without force, a repeat of the current frame is dropped. Both the timer and
        // refreshIfCurrent pass force to reload in place.
        if (frame == currentFrame && force == false)
        {
            Logger.log("Ignore update. Frame is already shown.");
            return;
        }

        if (!updating){
            updating = true;
            // Sized to the view's current width and height, which are both 0 before layout.
            Bitmap image = imageProducer.loadFrameBitmap(frame,imageType, new Size2D(getWidth(),getHeight()));
            previewImage.setImageBitmap(image);
            // A preview-type load clears this flag, which re-arms the timer upgrade.
            frameModeShown = (imageType == ImageProducerTypeFrame);
            currentFrame = frame;

            lastUpdateTime = (new Date()).getTime();
            updating = false;

            // Refresh onion skin.
            ImageProducerType onionType = imageType == ImageProducerTypeFrame ? ImageProducerTypePreview : ImageProducerTypeThumb;
            refreshOnionSkin(currentFrame, onionType);
        }
    }

    /**
     * Set alpha for onion skin.
     * @param alpha Alpha for onion skin.
     */
    public void setOnionSkinAlpha(float alpha){
        ViewGroup onionRootView = (ViewGroup)findViewById(R.id.capreviewview_onionRootView);
        // This alpha multiplies with each slot's own alpha, so 0.5 here shows slot 0 at 0.25.
        onionRootView.setAlpha(alpha);
    }

    /**
     * Set frame count for onion skin.
     * @param frameCount Frame count for onion skin.
     */
    public void setOnionSkinEchoFrames(int frameCount){
        // Reduced by one, so a count of 3 keeps 2 earlier frames and 1 keeps none. Values of 0 or
        // below are stored as given.
        frameCount = frameCount > 0 ? frameCount - 1 : frameCount;
        if (frameCount == onionSkinEchoFrames){
            // No need to set.
            return;
        }

        // The clearing below matters when the new value is 0, because refreshOnionSkin then
        // returns before clearing anything.
        onionSkinEchoFrames = frameCount;

        // Clear all onion skin images.
        for(ImageView imageView : onionSkinViews){
            imageView.setImageBitmap(null);
        }

        // Refresh of skin frames.
        refreshOnionSkin(currentFrame,ImageProducerTypePreview);
    }

    /**
     * Fills slot i with the frame i+1 positions before frame, walking back until the echo count or
     * the list start is reached. For example, at index 5 with 2 echo frames, slot 0 shows frame 4
     * and slot 1 shows frame 3. At index 1, only slot 0 is filled.
     */
    private void refreshOnionSkin(Frame frame,ImageProducerType imageType){
        int frames = this.onionSkinEchoFrames;
        if (frames < 1){
            // No preview.
            return;
        }

        // Clamped so the loop never indexes past the slot views.
        frames = frames < maxOnionSkinFrames ? frames : maxOnionSkinFrames;

        if (frame == null){
            Logger.log("No frame!");
            return;
        }
        // A frame missing from the list leaves the old skins in place, since the clearing below is
        // never reached.
        int currentIndex = this.timelineModel.indexOfFrame(frame);
        if (currentIndex == -1){
            Logger.log("Frame not found!");
            return;
        }
        for (ImageView imageView : this.onionSkinViews) {
            imageView.setImageBitmap(null);
        }
        for(int i = 0; i < frames; i++){
            currentIndex = currentIndex - 1;
            if (currentIndex < 0){
                // No more frames to process.
                return;
            }

            Frame skinFrame = this.timelineModel.getFrame(currentIndex);
            // Capture frames are skipped and leave view i empty.
            if (skinFrame.getFrameType() == FrameType.FrameTypeCapture){
                continue;
            }

            // Load image.
            Bitmap image = this.imageProducer.loadFrameBitmap(skinFrame,imageType, new Size2D(getWidth(),getHeight()));

            ImageView imageView =  this.onionSkinViews.get(i);
            imageView.setImageBitmap(image);
        }
    }

    /**
     * Runs on the Timer's background thread, so it only reads the shared fields and hands the
     * reload to refreshHandler.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (refreshTimer == null){
                return;
            }

            long currenTime = (new Date()).getTime();
            long dt = currenTime - lastUpdateTime;

            // Example: showFrame at t=0 loads a preview. A tick at t=300 sees dt 300 and waits,
            // and the tick at t=1300 posts the upgrade, after which frameModeShown blocks further
            // posts.
            if (frameModeShown == true
                    || dt <=  500
                    || updating == true
                    || currentFrame == null){
                // Do nothing.
                return;
            }

            // Do update.
            refreshHandler.obtainMessage(1).sendToTarget();
        }

    }
}
