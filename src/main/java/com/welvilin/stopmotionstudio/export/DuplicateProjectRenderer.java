package com.welvilin.stopmotionstudio.export;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.FileManagerException;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.model.ProjectManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies a project into a new project folder and registers it. The result is the new folder uid,
 * not a file path.
 */
public class DuplicateProjectRenderer extends Renderer {
	
	/**
	 * Duplicate the project and return the folder name of the new project.
	 * @param options Render options.
	 * @return Folder name of the new project or null if fails.
	 */
	@Override
	protected String render(RenderRequest... options) {
		RenderRequest option = options[0];
		// Only the first request is used.
		return duplicateProject(option.getProject(), option.getOption());
	}
	
	/**
	 * Send progress update to the listener.
	 */
	@Override
	protected void onProgress(Float... progress) {
		super.onProgress(progress);
		// Progress is forwarded only when a listener is set. This task publishes none itself.
		if (this.listener!=null) this.listener.onProgress(progress[0]);
	}

	/**
	 * Called when this task is finished.
	 * @param outputFile Result of the task or null.
	 */
	@Override
	protected void onRenderFinished(String outputFile) {
		super.onRenderFinished(outputFile);
		
		// A cancelled task reports neither success nor failure.
		if (this.isCancelled()) return;
		
		if (this.listener!=null && outputFile==null) this.listener.onFailure();
		else if (this.listener!=null && outputFile!=null) this.listener.onComplete(outputFile);
	}
	
	
	private String duplicateProject(Project project, ExportFormat option) {
		try {
			// Original and new project folders
			String uid = Project.createProjectFolder(project.getName());
			File originalProjectDir = new File(FileManager.getInstance().rootDir, project.getProjectPath());
			File newProjectDir = new File(FileManager.getInstance().rootDir, uid);
	
			// Copy project files
			FileManager.getInstance().copyFiles(originalProjectDir.getPath(), newProjectDir.getPath());
			
			// Add project to list.
			Project newProject = new Project(uid);
			
			// Calculate the new name
			String originalName = project.getName();
			String newName = originalName;
			
			if (originalName.length()>3)
			{
				char parOpen = originalName.charAt(originalName.length()-3);
				char number = originalName.charAt(originalName.length()-2);
				char parEnd = originalName.charAt(originalName.length()-1);
				
				if (Character.isDigit(number) && parOpen=='(' && parEnd==')')
				{
					Logger.log("Change name.");
					int intNumber = ((int) number) - 48;
					newName = String.format("%s (%d)",
							originalName.substring(0, originalName.length()-3).trim(),
							intNumber+1);
				}
				else
				{
					newName = String.format("%s (%d)", originalName, 1);
				}
			}
			
			// Registration happens only after the copy succeeded. Any exception before it skips
			// the add and returns null.
			if (!newName.equals(originalName) && newProject.renameProject(newName)) {
				uid = newProject.getProjectPath();
			}
			ProjectManager.getInstance().addProject(newProject);
		    
			return uid;
		}
		catch (Exception ex) {
			Logger.logException(ex);
			// The exception is logged and wrapped. The null return makes onRenderFinished report
			// failure.
			this.error = new FileManagerException(ex.getMessage(), "CAExportProjectRenderer", 98, ex);
		}
		return null;
	}
	
	/**
	 * Get a list of all the ways to export.
	 */
	@Override
	public List<ExportFormat> getOptions() {
		ArrayList<ExportFormat> options = new ArrayList<ExportFormat>();
		ExportFormat option = new ExportFormat(Localization.translate("Duplicate Project"), 
				Resolutions.emptySize(), "stopmotionstudiomobile", "com.welvilin.stopmotion.duplicate_project");
		options.add(option);
		return options;
	}
	
	/**
	 * No default option keeps duplication out of getAllOptions and getOptionById, while
	 * getRendererFor still finds it through getOptions.
	 */
	@Override
	public ExportFormat getDefaultOption() {
		return null;
	}
}
