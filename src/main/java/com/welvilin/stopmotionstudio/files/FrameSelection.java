package com.welvilin.stopmotionstudio.files;

/**
 * A range of frames: the index of the first and how many.
 */
public class FrameSelection {

    private final int start;
    private final int length;

    public FrameSelection(Integer start, Integer length) {
        this.start = start;
        this.length = length;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public boolean contains(int index) {
        return index >= start && index < start + length;
    }
}
