package com.welvilin.stopmotionstudio.export;

import android.os.AsyncTask;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.FileManagerException;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.model.Project;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Base class for export renderers running as background tasks.
 */
public abstract class Renderer extends AsyncTask<RenderRequest, Float, String> {
	
	/**
	 * May be null. Subclasses call it from onProgressUpdate and onPostExecute, which AsyncTask
	 * runs on the UI thread.
	 */
	protected Listener listener;
	/**
	 * Set by a failing render. It goes together with a null result.
	 */
	public Exception error;
	
	/**
	 * Interface to listener render events.
	 */
	public interface Listener {
		public void onFailure();
		public void onProgress(float progress);
		public void onComplete(String outputFile);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected String doInBackground(RenderRequest... req) {
		// Runs on the background thread. The returned path, or null, is passed to onPostExecute.
		return this.render(req);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String outputFile) {
		this.onRenderFinished(outputFile);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(Float... progress) {
		onProgress(progress);
	}

	/**
	 * Send progress update to the listener.
	 */
	protected void onProgress(Float... progress) {
		super.onProgressUpdate(progress);
	}

	/**
	 * Called when the rendering is cancelled.
	 */
	@Override
	protected void onCancelled() {
		// Cancelling deletes the whole render cache, including finished exports of other projects.
		clearCache();
		super.onCancelled();
	}
	
	/**
	 * Called when this task is finished.
	 * @param outputFile Full path to rendered file or null.
	 */
	protected void onRenderFinished(String outputFile) {
		super.onPostExecute(outputFile);
	}
	
	/**
	 * Return the default render option or null.
	 */
	public ExportFormat getDefaultOption() {
		// Returns the first option in getOptions order, or null when the list is null or empty.
		List<ExportFormat> options = this.getOptions();
		if (options!=null && options.size()>0) {
			return options.get(0);
		}
		return null;
	}
	
	private static String getRenderCacheDir() throws FileManagerException {

		File extStore = FileManager.getInstance().getStorageDir();
		
		// No storage directory means no path at all. Callers get a FileManagerException instead.
		if (extStore==null) {
			throw new FileManagerException("External storage not available.", "CARenderer", 59);
		}
		File renderCache = new File(extStore.getPath(), "rendercache");
		return renderCache.getPath();
	}
	
	public String getRenderFolder(Project project) throws FileManagerException {
		String renderCache = getRenderCacheDir();

		// Uses one subfolder per project uid, created if missing, so renders of different projects
		// never share a file.
		File renderedPath = new File(renderCache, project.getUid());
		renderedPath.mkdirs();
		// A render older than the project's last change is stale.
		File[] renders = renderedPath.listFiles();
		for (File render : renders != null ? renders : new File[0]) {
			if (render.lastModified() < project.getDateModified().getTime()) render.delete();
		}

		Logger.log("Use rendercache folder:" + renderedPath.getPath());

		return renderedPath.getPath();
	}

	/**
	 * Errors are only printed, so clearing never throws to the caller.
	 */
	public static void clearCache() {
		try {
			String canvasDir = getRenderCacheDir();
			File fileDir = new File(canvasDir);
			FileManager.getInstance().deleteRecursively(fileDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Check if the rendered file already exists, so it can be reused.
	 */
	protected boolean isRendered(ExportFormat option, String fileName) throws IOException {
		// Only existence is checked. The option is not compared.
		File file = new File(fileName);
		return file.exists();
	}
		
	/**
	 * Get the values if options to render this project.
	 */
	abstract public List<ExportFormat> getOptions();
	
	/**
	 * Render the project and return the full path to the rendered file.
	 * @param options Render options.
	 * @return Path to file or null if fails.
	 */
	protected String render(RenderRequest... options) { return null; }
	
	/** 
	 * Set the listener for render process.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
