/*
 * Holds one frame's type, duration, pause flag and optional audio, and converts it to and from a
 * property-list dictionary. The dictionary constructor and toMetadata use the same keys, so the
 * two must stay in step, and duplicate relies on that round trip.
 */
package com.welvilin.stopmotionstudio.model;

import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.frameeditor.audio.AudioItem;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

public class Frame {
	
	private String uid;
	private String frameId;
	private FrameType frameType;
	private Boolean pausedForAudio = false;
	private int duration = 1;
	private AudioItem audio;

	/**
	 * A new frame uses one random id for both uid and frameId.
	 */
	public Frame(FrameType type) {
		uid = Utils.randomUuid();
		frameId = uid;
		frameType = type;
	}

	public Frame(NSDictionary frameDict) {
		// Each missing key gets a default; a missing FRAME_ID gets its own random id, separate
		// from uid.
		if (frameDict.containsKey("UID")) {
			uid = frameDict.objectForKey("UID").toString();
		} else {
			uid = Utils.randomUuid();
		}

		if (frameDict.containsKey("FRAME_ID")) {
			frameId = frameDict.objectForKey("FRAME_ID").toString();
		} else {
			frameId = Utils.randomUuid();
		}

		if (frameDict.containsKey("FRAME_TYPE")) {			
			NSNumber nsn = (NSNumber)frameDict.objectForKey("FRAME_TYPE");
			// The type is stored by ordinal, so a number outside the enum's range throws
			// ArrayIndexOutOfBoundsException.
			frameType = FrameType.values()[nsn.intValue()];
		} else {
			frameType = FrameType.FrameTypeImage;
		}

		if (frameDict.containsKey("DURATION")) {
			NSNumber nsn = (NSNumber)frameDict.objectForKey("DURATION");
			duration = nsn.intValue();
		} else {
			duration = 1;
		}

		if (frameDict.containsKey("IS_FRAME_PAUSED_FOR_AUDIO")) {
			NSNumber nsn = (NSNumber)frameDict.objectForKey("IS_FRAME_PAUSED_FOR_AUDIO");
			pausedForAudio = nsn.boolValue();
		} else {
			pausedForAudio = false;
		}

		if (frameDict.containsKey("AUDIO")) {
			NSDictionary nsd = (NSDictionary)frameDict.objectForKey("AUDIO");
			audio = new AudioItem(nsd);
		}
	}

	public int getDuration() {
		return duration;
	}

	public FrameType getFrameType() {
		return frameType;
	}

	public String getFrameId() {
		return frameId;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public AudioItem getAudio() {
		return audio;
	}

	public void setAudio(AudioItem audio) {
		this.audio = audio;
	}

	public Boolean getPausedForAudio() {
		return pausedForAudio;
	}

	public void setPausedForAudio(Boolean pausedForAudio) {
		this.pausedForAudio = pausedForAudio;
	}

	public NSDictionary toMetadata()  {
		NSDictionary frameDict = new NSDictionary();

		frameDict.put("FRAME_ID", this.frameId);
		frameDict.put("UID", this.uid);
		frameDict.put("FRAME_TYPE", Integer.valueOf(this.frameType.ordinal()));
		frameDict.put("DURATION", Integer.valueOf(this.duration));
		// Unboxes the flag, so pausedForAudio must not be null when this runs.
		frameDict.put("IS_FRAME_PAUSED_FOR_AUDIO", new NSNumber(this.pausedForAudio.booleanValue()));

		if (this.audio != null)  {
			frameDict.put("AUDIO", this.audio.toDictionary());
		}

		return frameDict;
	}

	public boolean isNotCaptureFrame() {
		return this.frameType != FrameType.FrameTypeCapture;
	}

	public boolean isRemovable() {
		return this.frameType != FrameType.FrameTypeCapture;
	}	

	/**
	 * Ordinals are what toMetadata writes, so reordering or inserting constants changes how saved
	 * frames load.
	 */
	public enum FrameType
	{
		FrameTypeImage,
		FrameTypeCapture, 
		FrameTypeCardTitle,
		FrameTypeCardCredits,
		FrameTypeCard,
		FrameTypePlaceholder, FrameTypeEmpty
	}

	/**
	 * Copies through toMetadata and the dictionary constructor, so the copy keeps type, duration,
	 * pause flag and an audio item rebuilt from its dictionary, but gets a fresh uid and frameId.
	 */
	public Frame duplicate() {
		NSDictionary frameDict = this.toMetadata();
		String uuid = Utils.randomUuid();
		frameDict.put("UID", uuid);
		frameDict.put("FRAME_ID", uuid);
		return new Frame(frameDict);
	}
}
