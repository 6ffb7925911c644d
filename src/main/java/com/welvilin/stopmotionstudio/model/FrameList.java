/*
 * Keeps a project's ordered frames and a playhead reference, and edits the order through insert,
 * move, reverse and remove operations. Both constructors leave exactly one capture frame, and
 * removal skips capture frames after moving the playhead off a removed frame. toMetadata writes
 * the frames in list order in the shape the loading constructor reads.
 */
package com.welvilin.stopmotionstudio.model;

import com.welvilin.stopmotionstudio.files.FrameSelection;
import com.welvilin.stopmotionstudio.files.Logger;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class FrameList implements Iterable<Frame> {

    private ArrayList<Frame> frames;

    public Frame getPlayhead() {
        return playhead;
    }

    /**
     * Falls back to 0 when the playhead is not in the list, so callers get 0 instead of -1.
     */
    public int getPlayheadIndex() {
        int index = indexOfFrame(playhead);
        if (index == -1) {
            Logger.log("Index not found for playhead. Change to 0 for now.");
            index = 0;
        }
        return index;
    }

    private Frame playhead;

    public void setPlayhead(Frame playhead) {
        this.playhead = playhead;
    }

    public int getCaptureIndex() {
        int index = indexOfType(Frame.FrameType.FrameTypeCapture);
        if (index == -1) {
            Logger.logDebugFormat("No capture index in frame list of length {0}", frames.size());
        }
        return index;
    }

    private int indexOfType(Frame.FrameType frameType) {
        for (int i = 0; i < frames.size(); i++) {
            if (frames.get(i).getFrameType() == frameType)
                return i;
        }

        return -1;
    }

    public int size() {
        return frames.size();
    }

    /**
     * Package-private; a fresh list holds only a capture frame, which is also the playhead.
     */
    FrameList() {
        Frame captureFrame = new Frame(Frame.FrameType.FrameTypeCapture);
        frames = new ArrayList<Frame>();
        frames.add(captureFrame);
        playhead = captureFrame;
    }

    FrameList(NSDictionary metaDict) {
        NSNumber framelistVersion = (NSNumber) metaDict.objectForKey("FRAMELIST_VERSION");
        NSArray framelistData = (NSArray) metaDict.objectForKey("FRAMELIST_DATA");

        frames = new ArrayList<Frame>();
        for (int i = 0; i < framelistData.count(); i++) {
            NSDictionary frameDict = (NSDictionary) framelistData.objectAtIndex(i);
            frames.add(new Frame(frameDict));
        }

        // A missing capture frame is appended at the end.
        if (indexOfType(Frame.FrameType.FrameTypeCapture) == -1) {
            Logger.logDebugFormat("No capture frame in frame list found. Better create one.");
            frames.add(new Frame(Frame.FrameType.FrameTypeCapture));
        }

        // The first capture frame is the one kept.
        Frame captureFrame = frames.get(indexOfType(Frame.FrameType.FrameTypeCapture));

        // Extra capture frames are gathered and removed after the loop, since removing while
        // iterating would throw ConcurrentModificationException.
        List<Frame> remove = new ArrayList<Frame>();
        for (Frame frame : frames) {
            if (frame.getFrameType() == Frame.FrameType.FrameTypeCapture && frame != captureFrame) {
                Logger.logFormat("Multiple capture frames found. Remove frame %s", frame.getFrameId());
                remove.add(frame);
            }
        }

        if (remove.size() != 0) {
            frames.removeAll(remove);
        }

        // The playhead starts on the first frame whatever its type.
        playhead = frames.get(0);
    }

    // Insert frames at given indices
    public void insertFrames(List<Frame> addedFrames, List<Integer> indices) {
        // Pairs frames with indices, which needs at least as many entries; a repeated index keeps
        // only the last frame. Insertions run in ascending index order on the growing list, and an
        // index at or past the end appends: on [A,B], X at 1 and Y at 0 gives [Y,X,A,B].
        Map<Integer, Frame> dict = new HashMap<Integer, Frame>();
        for (int i = 0; i < addedFrames.size(); i++) {
            dict.put(indices.get(i), addedFrames.get(i));
        }

        for (Integer index : new TreeSet<Integer>(dict.keySet())) {
            Frame frame = dict.get(index);
            if (index >= frames.size()) {
                frames.add(frame);
            } else {
                frames.add(index, frame);
            }
        }
    }

    // Reverse range
    public void reverseRange(FrameSelection frameRange) {
        // Removes the range, reverses it and puts it back at its start: on [A,B,C,D], start 1
        // length 2 gives [A,C,B,D].
        Logger.logFormat("Reverse frames in range [%d:%d]", frameRange.getStart(), frameRange.getLength());
        List<Frame> rangeFrames = getFramesInRange(frameRange);
        frames.removeAll(rangeFrames);
        Collections.reverse(rangeFrames);
        frames.addAll(frameRange.getStart(), rangeFrames);
    }

    // Removes the given frames that are removable
    public void removeRemovableFrames(List<Frame> removableFrames) {
        for (Frame frameToRemove : removableFrames) {
            if (frameToRemove.isRemovable())
                removeFrame(frameToRemove);
        }
    }

    private void removeFrame(Frame frame) {
        // The playhead moves to the next frame, or the previous one at the end, while the frame is
        // still in the list, since both neighbours are found by its index.
        if (getPlayhead() == frame) {
            Frame newPlayhead = nextFrame(frame);
            newPlayhead = newPlayhead != null ? newPlayhead : previousFrame(frame);
            setPlayhead(newPlayhead);
        }

        frames.remove(frame);
    }

    // Frame at index
    public Frame getFrame(int index) {
        // Out-of-range indices, including -1 from a failed lookup, return null after logging.
        if (frames.size() > index && index >= 0) {
            return frames.get(index);
        }

        Logger.logFormat("Access to frame at index %d is out of bound %d.", index, frames.size());
        return null;
    }

    // Index of frame
    public int indexOfFrame(Frame frame) {
        return frames.indexOf(frame);
    }

    // Retrieve frames array of 'frame list'.
    // This returns an array of frames where frames with a duration greater than one shall be placed multiple times.
    // frames  = [Frame1:10 Frame2:2, Frame3:1]
    // result  = [Frame1,Frame1,Frame1,Frame1,Frame1,Frame1,Frame1,Frame1,Frame1,Frame1,Frame2,Frame2,Frame3]
    public ArrayList<Frame> getExpandedFrames() {
        // A frame with duration 0 or less adds no entries.
        ArrayList<Frame> results = new ArrayList<Frame>();

        for (int i = 0; i < frames.size(); i++) {
            Frame frame = getFrame(i);
            for (int x = 0; x < frame.getDuration(); x++) {
                results.add(frame);
            }
        }

        return results;
    }

    // Retrieve frames inside the given range.
    public List<Frame> getFramesInRange(FrameSelection frameRange) {
        // Copies the sublist so later changes to frames don't alter the result; a range past the
        // end throws IndexOutOfBoundsException.
        return new ArrayList<Frame>(frames.subList(frameRange.getStart(), frameRange.getStart() + frameRange.getLength()));
    }

    // Move frame range
    public void moveFrames(FrameSelection frameRange, Integer target) {
        Logger.logFormat("Move frames in range [%d:%d] to:%d", frameRange.getStart(), frameRange.getLength(), target);
        List<Frame> rangeFrames = getFramesInRange(frameRange);
        frames.removeAll(rangeFrames);

        // target is an index in the list before removal, so moving forward subtracts the range
        // length: on [A,B,C,D,E], start 0 length 2 to 4 puts [A,B] at 2, giving [C,D,A,B,E].
        int corrected = frameRange.getStart() < target ? target - frameRange.getLength() : target;
        frames.addAll(corrected, rangeFrames);
    }

    // Neighbouring frames
    public Frame previousFrame(Frame frame) {
        // Returns null at the start of the list through getFrame's bounds check; nextFrame does
        // the same at the end.
        return getFrame(indexOfFrame(frame) - 1);
    }

    public Frame nextFrame(Frame frame) {
        return getFrame(indexOfFrame(frame) + 1);
    }

    // Serialization

    // Converts to a dictionary holding an info text, the version and the list of
    // frame dictionaries in the correct order.
    public NSDictionary toMetadata() {
        NSDictionary metaDict = new NSDictionary();
        metaDict.put("FRAMELIST_INFO", "Framelist, (c)2010-13 Example Studio");
        metaDict.put("FRAMELIST_VERSION", Double.valueOf(4.0));

        NSArray framesArray = new NSArray(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            framesArray.setValue(i, frames.get(i).toMetadata());
        }

        metaDict.put("FRAMELIST_DATA", framesArray);
        return metaDict;
    }

    @Override
    public Iterator<Frame> iterator() {
        // Iterates the live list, so changing it during iteration may throw
        // ConcurrentModificationException.
        return frames.iterator();
    }

}
