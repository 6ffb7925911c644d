package com.welvilin.stopmotionstudio.export;

import com.welvilin.stopmotionstudio.model.Project;

/**
 * A request to render a project.
 */
public class RenderRequest {

	/**
	 * The rendering format.
	 */
	private ExportFormat option;
	
	/**
	 * The project to render.
	 */
	private Project project;
	
	/**
	 * Holds the project and the export format. Both are set only here and never changed.
	 */
	public RenderRequest(Project project, ExportFormat option) {
		this.project = project;
		this.option = option;
	}
	
	public Project getProject() {
		return this.project;
	}
	
	public ExportFormat getOption() {
		return this.option;
	}
}
