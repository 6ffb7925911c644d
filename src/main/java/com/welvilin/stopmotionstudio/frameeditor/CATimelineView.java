/*
 * Shows a horizontally scrolling strip of 15 thumbnails that sample the project's expanded frames,
 * with audio dots beneath and a time label for the playhead. On each scroll, scrollX becomes an
 * expanded-frame index, the label updates, the frame list's playhead is set and
 * NotificationDidMovePlayhead is posted. The scrollTo methods map a time or frame back to an
 * offset with the same pixels-per-frame scale. refresh, called from setProject, fills frames and
 * must run before any scrolling or scrollTo call. Double taps on any strip element post
 * NotificationTimelineViewDoubleTapped.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.frameeditor.audio.AudioItem;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudiopro.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CATimelineView extends LinearLayout {
	private Context context;
	private Project project;

	/**
	 * Number of thumbnail views. The strip width does not depend on the frame count, so each
	 * thumbnail stands for frames.size()/15 frames.
	 */
	private int thumbCount = 15;
	/**
	 * Thumbnail width in dp. refresh uses it directly to produce audio positions in dp, while the
	 * scroll math uses the laid-out pixel width.
	 */
	private static int thumbWidth = 44;
	
	/**
	 * Expanded frame list from the last refresh. Every index-based mapping in this view points
	 * into this list.
	 */
	private ArrayList<Frame> frames;
	private ArrayList<ImageView> thumbViews = new ArrayList<ImageView>();
	private LinearLayout timelineLayout;
	private CATimelineAudioView audioView;
	private TextView playheadLabel;
	private View leadingSpacer;
	private View trailingSpacer;
	private View waveformPlaceholder;
	private HorizontalScrollView scrollView;
	
	private FrameImageProducer imageProducer;
	/**
	 * Starts at 0, so scrolling to index 0 posts nothing until another index has been set first.
	 */
	private int playheadIndex;
	
	private GestureDetector gestureDetector;
	
	public CATimelineView(Context context,AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.catimelineview, this);
        
        this.gestureDetector = new GestureDetector(context,new TimelineGestureListener());
		
		// Load components.
		playheadLabel = (TextView)findViewById(R.id.catimeline_textPlayhead);
		timelineLayout = (LinearLayout)findViewById(R.id.catimeline_timeline);
		audioView = (CATimelineAudioView)findViewById(R.id.catimeline_waveline);
		waveformPlaceholder = findViewById(R.id.catimeline_waveline_placeholder);

		// Leading space. Will be resized once the view is laid out.
		this.leadingSpacer = new ImageView(context);
		// Placeholder size only. The runnable posted below replaces it with half the root width.
		this.leadingSpacer.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
		this.timelineLayout.addView(this.leadingSpacer);
		
		
		OnTouchListener touchListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Every strip element forwards touches to the same detector, so a double tap is
				// seen wherever it lands.
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		leadingSpacer.setOnTouchListener(touchListener);
		
		// Create frame views.
		for(int i = 0; i < thumbCount; i++){
			ImageView thumb = new ImageView(context);
			thumb.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			thumb.getLayoutParams().width = DeviceInfo.dpToPx(thumbWidth);
			thumb.setOnTouchListener(touchListener);

			this.timelineLayout.addView(thumb);
			thumbViews.add(thumb);
		}
		
		// Audio View
		this.audioView.getLayoutParams().width = thumbViews.size() * DeviceInfo.dpToPx(thumbWidth);
		audioView.setOnTouchListener(touchListener);
		waveformPlaceholder.setOnTouchListener(touchListener);
		
		// Trailing space. Will be resized once the view is laid out.
		this.trailingSpacer = new View(context);
		this.trailingSpacer.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
		this.timelineLayout.addView(this.trailingSpacer);
		trailingSpacer.setOnTouchListener(touchListener);
		
		scrollView = (HorizontalScrollView)findViewById(R.id.catimeline_scrollview);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			
			@Override
			public void onScrollChanged() {
				// Scroll view changed. Inform others.
				int scrollX = scrollView.getScrollX();
				// Pixels per expanded frame: with 88 px thumbs and 30 frames, 1320 / 30 = 44 px,
				// so scrollX 100 rounds to index 2.
				double frameWidth = (double)thumbViews.get(0).getWidth() * thumbViews.size() / frames.size();
				int index = (int)Math.round(scrollX / frameWidth);
				
				setPlayhead(index);
			}
		});
		
		// Posted so it runs after layout, when the root width is known. Half-width spacers let the
		// strip's start and end both be scrolled to the middle of the root.
		this.post(new Runnable() {
			
			@Override
			public void run() {
				FrameLayout rootLayout = (FrameLayout)findViewById(R.id.catimelineview_rootlayout);
				int rootWidth = rootLayout.getWidth();
				
				int spacerWidth = rootWidth / 2;
				
				leadingSpacer.setLayoutParams(new LinearLayout.LayoutParams(spacerWidth, 100));
				trailingSpacer.setLayoutParams(new LinearLayout.LayoutParams(spacerWidth, 100));
				waveformPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(spacerWidth, 100));
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Set project for timeline.
	 * @param project Project
	 */
	public void setProject(Project project){
		this.project = project;
		this.refresh();
	}
	
	/**
	 * Scroll to a time of the expanded frames.
	 * @param milliseconds Time from the film's start.
	 * @param animated Animation.
	 */
	public void scrollToTime(int milliseconds,boolean animated){
		// At 12 fps a frame lasts 83.3 ms, so 30 frames give 2500 ms. The local thumbWidth below
		// is the laid-out pixel width.
		double frameDuration = (1.0 / project.getFps()) * 1000.0;
		int thumbWidth = thumbViews.get(0).getWidth();
		double totalDuration = frames.size() * frameDuration;
		
		// The offset is the strip's pixel width divided by the total duration in ms, multiplied by
		// the time.
		double pixelsPerMs = ((double)thumbWidth * thumbViews.size()) / totalDuration;
		// Example: 1320 px / 2500 ms = 0.528 px per ms, so 1000 ms scrolls to 528 px.
		double offset = pixelsPerMs * milliseconds;
		
		// Set scroll offset.
		scrollView.scrollTo((int)offset, 0);
	}
	
	/**
	 * Scroll to front in expanded data.
	 * @param frame Frame to scroll to.
	 * @param animated Animation.
	 */
	public void scrollToFrame(Frame frame,boolean animated){
		// A frame not in the expanded list leaves the scroll position unchanged. Index 10 of 30 on
		// a 1320 px strip scrolls to 440 px.
		int index = frames.indexOf(frame);
		if (index >= 0){
			double totalWidth = ((double)thumbViews.get(0).getWidth() * thumbViews.size());
			double totalFrames = (double)frames.size();
			double offset = (double)index * (totalWidth / totalFrames);
			scrollView.scrollTo((int)offset, 0);			
		}
	}
	
	/**
	 * Refresh timline.
	 */
	public void refresh(){
		if (imageProducer == null){
			// Created on the first refresh, from the project set at that time.
			imageProducer = new FrameImageProducer(this.project);
		}
		
		frames = project.getFrameList().getExpandedFrames();
		double frameIndex = 0; 
		// Frames per thumbnail. With 10 frames this is 0.667, so rounding makes the thumbs show
		// frames 0,1,1,2,3,3,... With 30 frames it is 2, giving 0,2,4,...,28.
		double offset = ((double)frames.size() / (double)thumbViews.size());
		
		for(ImageView thumb : this.thumbViews){
			int frameInt =  (int)Math.round(frameIndex); 
			// With no frames every index fails this check, and the thumbnails keep whatever bitmap
			// they had.
			if (frameInt >= 0 && frameInt < frames.size()){
				Frame frame = frames.get(frameInt);
				Bitmap thumbImage = imageProducer.loadThumbnail(frame);
				
				thumb.setImageBitmap(thumbImage);
			}
			
			frameIndex =  frameIndex + offset;
		}
		
		// Update audio view.
		List<AudioItem> layers = new ArrayList<AudioItem>();
		final int fps = project.getFps();
		for(int i = 0; i < frames.size(); i++){
			Frame frame = frames.get(i);
			if (frame.getAudio() == null){
				continue;
			}
			
			AudioItem audio = frame.getAudio();
			
			// Each distinct AudioItem is placed once, at the first expanded frame that carries it.
			if (layers.contains(audio) == false){
			    // Start time of frame i in ms, then floored to a multiple of 100 by integer
			    // division. At 12 fps, i = 7 gives 583, which is stored as layer 500.
			    int position = Math.round(1000f / fps * i);
			    
			    audio.setLayer(Math.max(position,0) / 100 * 100);
			    
				layers.add(audio);
			}
		}
		
		// Update audio view in density-independent pixels.
		double totalWidth = ((double)thumbWidth * thumbViews.size());
		double totalFrames = (double)frames.size();
		double totalTime = totalFrames * (1.0 / fps * 1000.0);
		double pxPerMiliseconds = totalWidth / totalTime;
		List<Integer> positions = new ArrayList<Integer>();
		for(AudioItem layer : layers){
			positions.add((int)((double)layer.getLayer() * pxPerMiliseconds));
		}
		
		audioView.setAudioPositions(positions);
		audioView.invalidate();
	}
	
	/**
	 * Internal Gesture listener.
	 *
	 */
	private class TimelineGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture, so the detector keeps receiving the events it
			// needs to recognise a double tap.
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Logger.log("Double Tap.");
			
        	NotificationCenter.post(context, "NotificationTimelineViewDoubleTapped");
			
			return true;
		}
	}
	
	/**
	 * Update playhead label and post NotificationDidMovePlayhead.
	 * @param index Current playhead index.
	 */
	private void setPlayhead(int index){
		// Set new time label.
		double seconds = ((double)index) / (double)project.getFps();
		// The label follows every scroll change, including out-of-range indices. For example,
		// index 24 at 12 fps passes 2.0 seconds.
		String time = Utils.formatDuration(seconds);

		playheadLabel.setText(time);
		
		// Inform others.
		// Check if index == current index.
		if (index != playheadIndex && index >= 0 && index < frames.size()){
			playheadIndex = index;
			final Frame frame = this.frames.get(index);
			project.getFrameList().setPlayhead(frame);
			// CAPreviewView's observer reads only FRAME from this table.
			NotificationCenter.post(context, "NotificationDidMovePlayhead", new Hashtable<String,Object>() {
				{
			        put("FRAME",frame);
					put("EXPANDED_INDEX", index);
					put("EXPANDED_TOTAL_FRAMES", frames.size());
				}
			});
		}
	}
}
