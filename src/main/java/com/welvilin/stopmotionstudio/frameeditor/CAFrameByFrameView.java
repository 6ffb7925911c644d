/*
 * Shows a project's frames as a horizontal filmstrip of thumbnails on a carousel, keeps the
 * playhead in step with the carousel position, and turns taps into notifications. A confirmed
 * single tap picks a frame or keeps the current range. The carousel then scrolls to that frame,
 * and pendingSelectionAction posts "NotificationDidSelectFrame" once the playhead is there. Each
 * change of carousel position sets the frame list's playhead, updates the "n/total" text and posts
 * "NotificationDidMovePlayhead". A range selection runs from selectedFrameIndex to the frame
 * list's playhead index. setProject supplies the frame list, and until it is called the adapter
 * reports no items.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.popover.view.base.Popover;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FrameSelection;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.FrameList;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselLayoutManager;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;
import com.welvilin.stopmotionstudio.ui.carusel.CaruselChildListener;
import com.welvilin.stopmotionstudio.ui.carusel.CaruselSelectionListener;
import com.welvilin.stopmotionstudio.ui.carusel.CaruselSpacingDecoration;
import com.welvilin.stopmotionstudiopro.R;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CAFrameByFrameView extends FrameLayout {

    /**
     * Constructor.
     */
    public CAFrameByFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // BIND VIEW FROM XML.
        LayoutInflater.from(context)
                .inflate(R.layout.caframebyframeview, this);

        // Load playhead text
        this.playheadText = findViewById(R.id.frame_by_frame_view_textPlayhead);

        // Find the frame filmstrip in the layout, and set the listener for carusel.
        carusel = findViewById(R.id.framebyframelistview);

        CaruselSpacingDecoration itemDecoration = new CaruselSpacingDecoration(0,0);
        CACaruselLayoutManager layoutManager = new CACaruselLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        carusel.setLayoutManager(layoutManager);
        carusel.addItemDecoration(itemDecoration);
        carusel.setContinuousUpdate(true);

        // Create the frame adapter using this view as context.
        this.adapter = new FrameAdapter(getContext());
        // The adapter reads frameList from this outer view, so it shows nothing until setProject
        // has run.
        carusel.setAdapter(adapter);

        // onChildTapped comes from a confirmed single tap and onChildDoubleTapped from a double
        // tap (see FrameGestureListener).
        adapter.setChildListener(new CaruselChildListener() {
            @Override
            public void onChildTapped(View view, int position) {
                Logger.log("Click on item " + position);

                // Ignore positions outside the frame list.
                if ((position < 0) || (position >= frameList.size())) {
                    return;
                }

                // Get the selected frame.
                final Frame frame = frameList.getFrame(position);

                // Lets send a notification saying that we have selected a frame.
                final Rect mainViewRect = Popover.getViewRect(findViewById(R.id.frame_by_frame_view_playhead));
                // Keeps only a 10-pixel strip at the top of the playhead's rectangle. For example,
                // (100,40,160,200) becomes (100,40,160,50).
                final Rect viewRect = new Rect(mainViewRect.left, mainViewRect.top, mainViewRect.right,mainViewRect.top+10);

                // Grab the selection current selection.
                FrameSelection selection = getSelection();
                // Tapping a thumb inside the current range keeps the whole range. A tap outside it
                // drops the range and selects only that one frame.
                if (!selection.contains(position)) {
                    // The selection changed.
                    clearSelection();
                    selection = new FrameSelection(position, 1);
                }

                // Make a copy.
                final FrameSelection captured = new FrameSelection(selection.getStart(), selection.getLength());

                // Whichever comes first runs this action and clears it: the scroll listener's
                // first onScrolled, or the runnable posted by scrollToFrame. As a result the
                // notification is posted at most once per tap.
                pendingSelectionAction = new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.post(getContext(), "NotificationDidSelectFrame", new Hashtable<String, Object>() {{
                            put("FRAME", frame);
                            put("VIEWRECT", viewRect);
                            put("SELECTION", captured);
                        }});
                    }
                };

                // The tapped frame is already under the playhead, so no scroll will follow and the
                // action runs at once.
                if (position == frameList.getPlayheadIndex()) {
                    pendingSelectionAction.run();
                    pendingSelectionAction = null;
                    return;
                } else {
                    // Scroll to the selected frame. The pending action runs once the playhead is
                    // there (or on the scroll listener's first report, if that comes first).
                    scrollToFrame(frame, true);
                    return;
                }
            }

            @Override
            public void onChildDoubleTapped(View view, int position) {
                Logger.log("Double Tap.");
                // Posted without user data; listeners get only the notification name.
                NotificationCenter.post(getContext(), "NotificationFrameByFrameViewDoubleTapped");
            }
        });

        carusel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Is scroll stopped?
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    CACaruselView caruselView = (CACaruselView)recyclerView;
                    caruselView.scrollToOffset(caruselView.getSelectedItemPosition(), true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Runs a pending tap action on the first scroll report, then clears it so later
                // scroll events do nothing.
                if (pendingSelectionAction != null) {
                    pendingSelectionAction.run();
                }
                pendingSelectionAction = null;
            }
        });

        carusel.setCaruselViewListener(new CACaruselView.CaruselPositionListener() {
            @Override
            public void onPositionChanged(int index) {
                Logger.logFormat("Index:%d", index);

                // We have selected another frame in the carusel, update the frame number
                // only if it is different form the selected one.
                if ((index != playheadIndex) && (index >= 0) && (index < frameList.size())) {
                    playheadIndex = index;
                    final Frame frame = frameList.getFrame(index);
                    if (frame != null) {
                        // Sets the playhead and posts the move once.
                        updatePlayhead(index);
                    }
                }

                // A range's far end follows the playhead, so the highlight is recomputed on every
                // position change while a range exists.
                if (selectedFrameIndex != -1) {
                    Logger.log("OnItemSelectedListener");
                    updateThumbSelection();
                }
            }
        });

        // A posted runnable runs only after the constructor returns, so a setProject call made
        // right after construction is in place when the frames load.
        post(new Runnable() {
            @Override
            public void run() {
                reloadFrames();
            }
        });
    }

    /**
     * Returns the thumb height in pixels.
     */
    public int getThumbHeight() {
        // Width and height are both 90 dp, so the thumbs are square.
        return DeviceInfo.dpToPx(90);
    }

    /**
     * Returns the thumb width in pixels.
     */
    public int getThumbWidth() {
        return DeviceInfo.dpToPx(90);
    }

    /**
     * Only stores the producer and frame list and loads nothing; refresh redraws the strip for the
     * new project.
     */
    public void setProject(Project project) {
        this.imageProducer = new FrameImageProducer(project);
        this.frameList = project.getFrameList();
    }

    private FrameImageProducer imageProducer;
    private FrameList frameList;

    private TextView playheadText;
    private CACaruselView carusel;
    private FrameAdapter adapter;
    private Runnable pendingSelectionAction;

    /**
     * Last carousel index handled by the position listener; -1 before any report.
     */
    int playheadIndex = -1;
    /**
     * Index of the thumb at the far end of a range selection; -1 means a single-frame selection at
     * the playhead.
     */
    int selectedFrameIndex = -1;

    /**
     * One item per frame in frameList. Every item's touches go to a single shared TouchDetector,
     * which calls back the carousel's child listener.
     */
    public class FrameAdapter extends RecyclerView.Adapter implements CaruselSelectionListener {

        public FrameViewHolder inflateItem(ViewGroup viewGroup, int type) {
            View itemView = inflater.inflate(
                    R.layout.caframeitemview,
                    viewGroup,
                    false);
            return new FrameViewHolder(itemView);
        }

        public FrameAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // One detector serves all holders; each touch first records its view and position so
            // the gesture callbacks can read them.
            touchDetector = new TouchDetector(getContext(), new FrameGestureListener());
        }

        public void bindFrame(FrameViewHolder viewHolder, int position) {
            // Positions past the end of the list leave the holder as it was.
            if (position >= CAFrameByFrameView.this.frameList.size()) {
                return;
            }
            Frame frame = CAFrameByFrameView.this.frameList.getFrame(position);
            // Placeholder frames get no thumb.
            viewHolder.thumbImage.setImageBitmap(null);
            if (imageProducer != null && frame.getFrameType() != Frame.FrameType.FrameTypePlaceholder) {
                Bitmap bitmap = imageProducer.loadFrameBitmap(
                        frame,
                        FrameImageProducer.ImageProducerType.ImageProducerTypeThumb,
                        new Size2D(viewHolder.thumbImage.getWidth(), viewHolder.thumbImage.getHeight()));
                viewHolder.thumbImage.setImageBitmap(bitmap);
            }
            // The hold count shows only for frames held longer than one unit. For example, a
            // duration of 3 shows "3", while a duration of 1 hides the label.
            if (frame.getDuration() > 1) {
                viewHolder.holdText.setText(String.format(Locale.US, "%d", frame.getDuration()));
                viewHolder.holdText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.holdText.setVisibility(View.INVISIBLE);
            }
            viewHolder.audioIcon.setVisibility(frame.getAudio() == null ? View.INVISIBLE : View.VISIBLE);
            // Always hidden on bind; updateThumbSelection sets the highlight for the children that
            // are on screen.
            viewHolder.selectIcon.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindFrame((FrameViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return inflateItem(viewGroup, viewType);
        }

        @Override
        public int getItemCount() {
            // 0 until setProject has provided a frame list.
            if (CAFrameByFrameView.this.frameList != null) {
                return CAFrameByFrameView.this.frameList.size();
            }
            return 0;
        }

        private final class FrameGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent event)
            {
                // Returning true claims the gesture, so the detector goes on to receive the rest
                // of the sequence and can recognize taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Logger.log("Single Tap on Frame.");

                // A single tap is confirmed only after the double-tap timeout, so a double tap
                // never also fires onChildTapped.
                if (listener != null) {
                    listener.onChildTapped(touchDetector.touchedView, touchDetector.touchedPosition);
                }

                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Logger.log("Double Tap on Frame.");
                if (listener != null) {
                    listener.onChildDoubleTapped(touchDetector.touchedView, touchDetector.touchedPosition);
                }
                return super.onDoubleTap(e);
            }


        }

        public class FrameViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

            ImageView thumbImage;
            TextView holdText;
            View audioIcon;
            View selectIcon;

            FrameViewHolder(View itemView) {
                super(itemView);
                this.thumbImage = itemView.findViewById(R.id.thumbimage);
                this.holdText = itemView.findViewById(R.id.frameitem_thumbHold);
                this.audioIcon = itemView.findViewById(R.id.thumbAudio);
                this.selectIcon = itemView.findViewById(R.id.thumbselect);

                // The whole item view feeds the shared detector.
                itemView.setOnTouchListener(this);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getAdapterPosition is -1 while the holder's position is pending; the tap handler
                // rejects that value.
                return touchDetector.onFrameTouch(event, v, getAdapterPosition());
            }
        }


        @Override
        public void setChildListener(CaruselChildListener listener) {
            this.listener = listener;
        }

        private class TouchDetector extends GestureDetector {

            View touchedView;
            int touchedPosition;

            TouchDetector(Context context, GestureDetector.OnGestureListener listener) {
                super(context, listener);
            }

            /**
             * Stores the touched view and position before delegating, because the gesture
             * callbacks have no other way to learn which item was hit.
             */
            public boolean onFrameTouch(MotionEvent event, View v, int position) {
                touchedView = v;
                touchedPosition = position;
                return super.onTouchEvent(event);
            }
        }

        private TouchDetector touchDetector;
        private CaruselChildListener listener;
        private LayoutInflater inflater;
    }

    /**
     * Finds the frame's index, then on the carousel's message queue jumps there, moves the
     * playhead and runs any pending tap action. Frames not in the list, and a missing list, are
     * ignored.
     */
    public void scrollToFrame(Frame frame, boolean animate) {
        if (this.frameList == null) {
            return;
        }

        final int index =  this.frameList.indexOfFrame(frame);
        if (index == -1) {
            return;
        }

        carusel.post(new Runnable() {
            @Override
            public void run() {
                carusel.jumpToOffset(index);
                updatePlayhead(index);
                // RecyclerView reports a scroll only when the visible items change, so a tap's
                // action does not wait for one.
                if (pendingSelectionAction != null) {
                    pendingSelectionAction.run();
                    pendingSelectionAction = null;
                }
            }
        });
    }

    /**
     * Sets the frame list's playhead and updates the 1-based counter. For example, index 4 of 12
     * shows "5/12". Out-of-range indexes only log.
     */
    private void updatePlayhead(int number) {
        if ((number >= this.frameList.size()) ||
                (number < 0)) {
            Logger.logFormat("WARNING: Frame number is out of bounds. [%d]", number);
            return;
        }

        playheadText.setText(String.format(Locale.US, "%d/%d",
                number+1, this.frameList.size()));

        final Frame frame = this.frameList.getFrame(number);
        this.frameList.setPlayhead(frame);

        // The playhead is set even to a null frame, but a move is posted only for a real frame.
        if (frame == null) {
            Logger.log("No frame here!!!");
            return;
        }

        NotificationCenter.post(getContext(), "NotificationDidMovePlayhead", new Hashtable<String, Object>() {{
            put("FRAME", frame);
        }});
    }

    /**
     * Rebinds every item, then on a later pass scrolls to the stored playhead and takes the
     * counter from the carousel's selected position. Without a frame list it only invalidates.
     */
    private void reloadFrames() {
        if (this.frameList != null) {
            adapter.notifyDataSetChanged();

            carusel.post(new Runnable() {
                @Override
                public void run() {
                    scrollToFrame(CAFrameByFrameView.this.frameList.getPlayhead(), false);

                    int selectedIndex = carusel.getSelectedItemPosition();
                    updatePlayhead(selectedIndex);
                }
            });
        }
        // Runs with or without a frame list.
        invalidate();
    }

    /**
     * Called when the frames at the given indexes changed.
     *
     * @param changedFrame Indexes of the changed frames
     */
    public void onFramesChanged(List<Integer> changedFrame) {
        // An empty list logs and changes nothing.
        if (changedFrame.size() == 0) {
            // Something went wrong.
            Logger.log("Something went wrong. No frames.");
            return;
        }

        int firstIndex = changedFrame.get(0);
        int lastIndex = changedFrame.get(changedFrame.size()-1);

        // Treated as one block when the last index minus the first equals the count minus one. For
        // example, [3,4,5] gives 5-3 = 2 = 3-1 and is reported to the adapter as three items
        // removed from 3. [3,5,6] gives 3 ≠ 2, so everything reloads.
        if ((lastIndex-firstIndex) == (changedFrame.size()-1)) {
            // We have a exact block of frames here...
            adapter.notifyItemRangeRemoved(firstIndex, changedFrame.size());
            scrollToFrame(this.frameList.getPlayhead(), false);
        } else {
            // The change is fragmented. In this case we just reload all frames.
            refresh();
        }
    }

    /**
     * Called when the frames have been updated.
     *
     * @param changedFrame Updated frames
     * @param indexes Indexes of the updated frames
     */
    public void onFramesUpdated(List<Frame> changedFrame, List<Integer> indexes) {
        // Each frame must be paired with an index; a mismatch logs and does nothing.
        if (changedFrame.size() != indexes.size()) {
            // Something went wrong.
            Logger.log("Something went wrong. Frames indexes are not equal.");
            return;
        }

        if (changedFrame.size() == 0) {
            // Something went wrong.
            Logger.log("Something went wrong. No frames.");
            return;
        }

        int firstIndex = indexes.get(0);
        int lastIndex = indexes.get(indexes.size()-1);

        // Uses the same block test as onFramesChanged, but reports an insertion and then scrolls
        // to the last inserted frame.
        if ((lastIndex-firstIndex) == (indexes.size()-1)) {
            // We have a exact block of frames here...
            adapter.notifyItemRangeInserted(firstIndex, indexes.size());
            scrollToFrame(changedFrame.get(changedFrame.size()-1), false);
        } else {
            // The change is fragmented. In this case we just reload all frames.
            refresh();
        }
    }

    /**
     * Called when a frame has been updated.
     *
     * @param frame Updated frame
     */
    public void onFrameUpdated(Frame frame) {
        // Frames no longer in the list are skipped.
        int position = this.frameList.indexOfFrame(frame);
        if (position == -1) {
            return;
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * Called when the images have been reloaded. If more than threshold
     * frames are reloaded the frame view is just reloaded.
     *
     * @param changedFrames Reloaded frames
     */
    public void onFramesReloaded(List<Frame> changedFrames) {
        // More than 10 frames reload the whole strip; up to 10 are rebound one by one, so 10
        // frames make 10 notifyItemChanged calls.
        if (changedFrames.size() > 10) {
            refresh();
        } else {
            for (Frame frame : changedFrames) {
                onFrameUpdated(frame);
            }
        }
    }

    /**
     * Refresh the framelist.
     */
    public void refresh() {
        reloadFrames();
    }

    /**
     * Selects a specific frame.
     *
     * @param frame Frame to select
     */
    public void selectFrame(Frame frame) {
        // indexOfFrame returns -1 for a frame not in the list, which leaves a single-frame
        // selection.
        selectedFrameIndex = frameList.indexOfFrame(frame);
        updateThumbSelection();
    }

    /**
     * Clear the current frame selection.
     */
    public void clearSelection() {
        // Same effect as resetSelection.
        selectedFrameIndex = -1;
        updateThumbSelection();
    }

    /**
     * Resets the selection to nothing.
     */
    public void resetSelection() {
        selectedFrameIndex = -1;
        updateThumbSelection();
    }

    /**
     * Update the visual representation of the selection.
     */
    private void updateThumbSelection() {
        // Only children currently on screen are touched; items bound later start hidden. A thumb
        // is lit when its position lies between sFrame and the playhead in either order. For
        // example, sFrame 2 and playhead 5 light 2 through 5. With sFrame -1 neither test holds
        // for a position of 0 or more.
        int sFrame = selectedFrameIndex;
        int pHead = this.frameList.getPlayheadIndex();

        for (int i = 0; i < carusel.getChildCount(); i++)
        {
            View child = carusel.getChildAt(i);
            int pos = carusel.getChildAdapterPosition(child);

            if (((sFrame != -1) && (pos >= sFrame) && (pos <= pHead)) ||
                    ((pos <= sFrame) && (pos >= pHead))) {
                // the selection is inside.
                child.findViewById(R.id.thumbselect).setVisibility(View.VISIBLE);
            } else {
                child.findViewById(R.id.thumbselect).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the current frame selection.
     *
     * @return The current selection or null if there is no playhead
     */
    public FrameSelection getSelection() {
        // Returns start and length. For example, sFrame 7 with playhead 3 gives (3, 5) for frames
        // 3–7, and sFrame 2 with playhead 5 gives (2, 4). Without a selected thumb the result is
        // just the playhead frame, and it is null when there is no playhead.
        int sFrame = selectedFrameIndex;
        int pHead = this.frameList.getPlayheadIndex();

        if (pHead < 0) {
            Logger.log("Something went wrong we do not have a playhead!");
            return null;
        }

        if (sFrame == -1) {
            // No selfction we return the current position.
            return new FrameSelection(pHead, 1);
        } else {
            // Calculate the interval given the playhead position and the selected thumb.
            if (sFrame > pHead) {
                // Selection goes for up.
                return new FrameSelection(pHead, (sFrame+1-pHead));
            } else {
                // Selection goes down
                return new FrameSelection(sFrame, (pHead+1-sFrame));
            }
        }
    }

}
