package com.welvilin.stopmotionstudio.frameeditor;

import android.os.AsyncTask;

import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.ValueStore;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.model.ProjectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copied frames live in the ValueStore under one key, as a map holding the frame list and the
 * source project path. Pasting duplicates each frame and copies its files into the target project.
 */
class FramePasteboard {

	public interface Callback {
		public void onStart();
		public void onProgress(float progress);
		public void onComplete(List<Frame> frames);
	}
	
	/**
	 * Async task to paste frames.
	 */
	private static class CopyFramesTask extends AsyncTask<Void, Float, List<Frame>> {

		private Callback listener;
		private Project targetProject;
		
		CopyFramesTask(Project targetProject, Callback listener) {
			this.targetProject = targetProject;
			this.listener = listener;
		}
		
	    // Before the tasks execution
	    protected void onPreExecute() {
	    	if (listener != null) {
	    		listener.onStart();
	    	}
	    }

		@Override
		protected List<Frame> doInBackground(Void... params) {
			return copyFrames(params);
		}
		
	    // Update the progress
	    protected void onProgressUpdate(Float... values) {
	    	updateProgress(values);
	    }

	    // After the tasks execution
	    protected void onPostExecute(List<Frame> result) {
	    	notifyComplete(result);
	    }
		
		/**
		 * Runs on the background thread. targetProject is the project pasted into, as startCopy
		 * passes it. Returns an empty list when the source path no longer resolves to a project.
		 * Frames with a missing file are left out but still advance progress.
		 */
		protected List<Frame> copyFrames(Void... params) {
			// Create frames.
        	List<Frame> frames = new ArrayList<Frame>();
        	
        	// Copy frames from pasteboard Buffer.
        	@SuppressWarnings("unchecked")
        	Map<String,Object> map = (Map<String,Object>) ValueStore.getInstance().get("com.welvilin.funapps.stopmotion_6");
        	
        	String source = (String) map.get( "UIPASTEBOARD_LOCATION");
        	Project sourceProject = ProjectManager.getInstance().findProject(source);
        	if (sourceProject == null) {
        		// Project not found.
        		Logger.log("Source project cannot be found!");
        		return frames;
        	}
        	
         	@SuppressWarnings("unchecked")
        	ArrayList<Frame> buffer = (ArrayList<Frame>) map.get( "UIPASTEBOARD_FRAMES" );
         	int i = 0;
         	for (Frame frame : buffer) {
         		
         		
	 			// To create a copy of the frame, we duplicate it
        		// and copy the files of the other project.
        		Frame copy = frame.duplicate();
        		boolean ok = true;
        		
        		// Locate the associated files.
        		for (String fileName : sourceProject.listFiles(frame.getFrameId())) {
        			File file = sourceProject.getFile(fileName);
        			if (!file.exists()) {
        				Logger.log("File has been deleted.");
        				ok = false;
        				break;
        			}
        			
        			// Copy to the new project folder,
        			// with the new frame id.
        			fileName = fileName.replace(frame.getFrameId(), copy.getFrameId());
					targetProject.addFileAs(file, fileName);
        		}
        		
        		// Copy audio, if required.
        		if (ok && frame.getAudio() != null) {
        			// Copy audio files.
        			File file = sourceProject.getFile(frame.getAudio().getFileName());
        			targetProject.addFileAs(file, frame.getAudio().getFileName());
        		}
        		
        		if (ok) {
					frames.add(copy);
				}
				
				i++;					
				// Example: the third of four frames reports 0.75, so the last frame always reports
				// 1.0.
				publishProgress(i / (float) buffer.size());
         	}
         	
         	return frames;
		}
		
		protected void updateProgress(Float... values) {
			if (listener != null) {
				listener.onProgress(values[0]);
        	}
		}
		
		/**
		 * A cancelled task never reports completion.
		 */
		protected void notifyComplete(List<Frame> result) {
			if (isCancelled()) {
				return;
			}
			
	    	if (listener != null) {
	    		listener.onComplete(result);
	    	}
		}
	}


	/**
	 * Returns 0 when nothing has been copied yet or the map holds no frame list.
	 */
	int getPasteboardFrameCount() {
		int frameCount = 0;
		
    	// Read frames from pasteboard Buffer.
    	if (ValueStore.getInstance().contains("com.welvilin.funapps.stopmotion_6")) {
	    	@SuppressWarnings("unchecked")
	    	Map<String,Object> map = (Map<String,Object>) ValueStore.getInstance().get("com.welvilin.funapps.stopmotion_6");
	    	
	     	@SuppressWarnings("unchecked")
	    	ArrayList<Frame> buffer = (ArrayList<Frame>) map.get("UIPASTEBOARD_FRAMES");
	     	if (buffer != null) {
	     		frameCount = buffer.size();
	     	}
    	}
     	return frameCount;
	}
	
	/**
	 * Save frames and the source project location to the pasteboard buffer.
	 */
	void saveToPasteboard (final Project source, final List<Frame> frames) {
		
		// Each save replaces the previous pasteboard content entirely. The path lets a later paste
		// find the source project through ProjectManager.
		Map<String,Object> map = new HashMap<String, Object>();
	  	map.put( "UIPASTEBOARD_FRAMES", frames);
		map.put( "UIPASTEBOARD_LOCATION", source.getProjectPath());
  		ValueStore.getInstance().put("com.welvilin.funapps.stopmotion_6", map);
	}
	
	/**
	 * Starts at once. Cancelling the returned task suppresses onComplete.
	 */
	AsyncTask startCopy(final Project targetProject, final Callback listener) {
		return new CopyFramesTask(targetProject, listener).execute();
	}
	
	boolean pasteboardContains(Frame frame) { 
		 
		// Look up frames in pasteboard Buffer.
		if (ValueStore.getInstance().contains("com.welvilin.funapps.stopmotion_6")) {
	    	@SuppressWarnings("unchecked")
	    	Map<String,Object> map = (Map<String,Object>) ValueStore.getInstance().get("com.welvilin.funapps.stopmotion_6");
	    	
	     	@SuppressWarnings("unchecked")
	    	ArrayList<Frame> buffer = (ArrayList<Frame>) map.get("UIPASTEBOARD_FRAMES");
	     	for (Frame frameinBuffer : buffer) {
	     		// Matches on frame id only.
	     		if (frame.getFrameId().compareTo(frameinBuffer.getFrameId()) == 0) {
	     			return true;
	     		}
	     	}
		}
     	return false;
	}
}
