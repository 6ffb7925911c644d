package com.welvilin.stopmotionstudio.export;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.FileManagerException;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.FrameList;
import com.welvilin.stopmotionstudio.model.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports the image of every non-capture frame of a project into one zip archive.
 */
public class AllImagesExportRenderer extends Renderer {
	
	/**
	 * Render the project and return the full path to the rendered file.
	 * @param options Render options.
	 * @return Path to file or null if fails.
	 */
	@Override
	protected String render(RenderRequest... options) {
		RenderRequest option = options[0];
		return renderToZip(option.getProject(), option.getOption());
	}
	
	/**
	 * Send progress update to the listener.
	 */
	@Override
	protected void onProgress(Float... progress) {
		super.onProgress(progress);
		if (this.listener!=null) this.listener.onProgress(progress[0]);
	}

	/**
	 * Called when this task is finished.
	 * @param outputFile Full path to rendered file or null.
	 */
	@Override
	protected void onRenderFinished(String outputFile) {
		super.onRenderFinished(outputFile);
		
		// A cancelled task reports neither success nor failure to the listener.
		if (this.isCancelled()) return;
		
		if (this.listener!=null && outputFile==null) this.listener.onFailure();
		else if (this.listener!=null && outputFile!=null) this.listener.onComplete(outputFile);
	}
	
	
	private String renderToZip(Project project, ExportFormat option) {
		try {
			String extension = option.getExtension();
			// The archive name is the sanitized project name plus the format extension, which is
			// "zip" for the only option.
			String outputFile = String.format("%s.%s", FileManager.getInstance().sanitizeName(project.getName()), extension);
			String outputDir = this.getRenderFolder(project);
			// The archive sits in the project's render cache folder. An existing file of this name
			// is returned as is, without being rebuilt.
			File fileName = new File(outputDir, outputFile);
			
			// Si ya se redenrizo, solo retornar la ruta.
			if (this.isRendered(option, fileName.getPath()))
				return fileName.getPath();
			
			File projectFolder = new File(FileManager.getInstance().rootDir, project.getProjectPath());
			FileOutputStream fo = new FileOutputStream(fileName);
			ZipOutputStream zos = new ZipOutputStream(fo);
			
			// Get all frames.
			// Capture frames are skipped.
			FrameList frames = project.getFrameList();
			for (int i=0; i<frames.size(); i++) {
				// Cancelling is checked between frames and makes the render return null; the archive
				// is closed, and onCancelled clears the render cache.
				if (this.isCancelled()) { zos.close(); return null; } // cancel
				
				Frame frame = frames.getFrame(i);
				Logger.logFormat("Render frame %d - %s", i, frame.getFrameId());
				
				// Progress is published every 10th frame, and only when a listener is set. For
				// example, frame 30 of 120 reports 0.25, and frame 0 reports 0.
				if (i % 10 == 0 && this.listener!=null) {
					float progress = ((float) i) / ((float) frames.size());
					this.publishProgress(progress);
				}
				
				// Capture frames are left out of the archive.
				if (frame.getFrameType()!=Frame.FrameType.FrameTypeCapture) {
					String frameFileName = String.format(Locale.US, "frame-%s.jpg", frame.getFrameId());
					File frameFile = new File(projectFolder, frameFileName);
					// Entry names use the timeline index zero-padded to five digits, so index 12
					// gives frame-00012.jpg and entries sort in frame order. Skipped capture
					// frames leave gaps in the numbering. Locale.US keeps the digits ASCII.
					String frameEntrieName = String.format(Locale.US,"frame-%05d.jpg", i);
					
					// A frame whose image file is missing is skipped without error.
					if (frameFile.exists()) {
						byte[] buffer = new byte[1024];
						FileInputStream fi = new FileInputStream(frameFile);
						ZipEntry entry = new ZipEntry(frameEntrieName);
						zos.putNextEntry(entry);
						
						int len;
						while ((len = fi.read(buffer)) > 0) {
							zos.write(buffer, 0, len);
						}
						
				        zos.closeEntry();
			    		fi.close();
					}
				}
			}
			
		    zos.close();
		    
			return fileName.getPath();
		}
		catch (FileManagerException ex) {
			// The error is stored for the caller. The null return then makes onRenderFinished
			// report failure.
			this.error = ex;
		}
		catch (Exception ex) {
			Logger.logException(ex);
			// Other exceptions are logged and wrapped, so error always holds a
			// FileManagerException.
			this.error = new FileManagerException(ex.getLocalizedMessage(), "CAExportAllImagesRenderer", 136, ex);
		}
		
		return null;
	}
	
	/**
	 * Get a list of all the ways to export.
	 */
	@Override
	public List<ExportFormat> getOptions() {
		// Exactly one option, a full HD zip, which is therefore also the default option.
		ArrayList<ExportFormat> options = new ArrayList<ExportFormat>();
		ExportFormat option = new ExportFormat(Localization.translate("All Images"), 
				Resolutions.fullHdSize(), "zip", "com.welvilin.stopmotion.all-images");
		options.add(option);
		return options;
	}
}
