/*
 * Holds the in-memory project list, built on the first getInstance call by scanning the data root
 * for folders that contain a stopmotion.meta file, plus one leading entry without a project path.
 * Imports unzip into a new folder and register it through addProject. Removals delete the folder
 * and drop the entry. reload rebuilds the list from disk, and getProjects sorts the shared list in
 * place before handing out a copy.
 */
package com.welvilin.stopmotionstudio.model;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ProjectManager {

	private static ProjectManager instance;
	private List<Project> projects;

	// Sort the projects by modification date, newest first. Synchronized with addProject, which
	// an import calls from its worker thread, and a copy, which callers may sort meanwhile.
	public synchronized List<Project> getProjects() {

		Collections.sort(projects, new Comparator<Project>() {

			@Override
			public int compare(Project project1, Project project2) {
				return this.compareProjects(project1, project2);
			}

			public int compareProjects(Project c1, Project c2) {
				// When the second project has no path, the first sorts after it, which moves the
				// path-less entry ahead of real projects.
				if (c2.getProjectPath() == null) {
					return 1;
				}

				// The dates are taken in swapped order so the newer project compares lower and
				// comes first.
				Date date1 = c2.getDateModified();
				Date date2 = c1.getDateModified();

				return date1.compareTo(date2);
			}
		});
		return new ArrayList<>(this.projects);
	}

	private ProjectManager() {
		projects = new ArrayList<>();
	}

	public static ProjectManager getInstance() {
		if (instance == null) {
			instance = new ProjectManager();
			instance.loadProjects();
		}

		return instance;
	}

	public synchronized void addProject(Project project) {
		// The contains check stops a project equal to one already listed from being added twice.
		if (!projects.contains(project)) {
			projects.add(project);
		}
	}

	public void removeProject(Project project) {
		Logger.log("Delete project");

		// Delete the project folder.
		if (!FileManager.getInstance().deleteFile(project.getProjectPath())) {
			Logger.logFormat("Error removing folder [%s]",
					project.getProjectPath());
		}

		// The entry is dropped even when deleting the folder failed; that failure is only logged.
		projects.remove(project);
	}

	public Project findProject(String projectPath) {
		for (Project project : this.projects) {
			if (project.getProjectPath() != null
					&& project.getProjectPath().equals(projectPath)) {
				return project;
			}
		}
		return null;
	}

	private void loadProjects() {

		projects = new ArrayList<>();
		projects.add(new Project(null)); // Entry without a project path.

		// Every folder in the data directory that holds a stopmotion.meta
		// file is a project.
		File[] fileArray = FileManager.getInstance().rootDir.listFiles();
		// listFiles gives null when the root cannot be listed, and the list then keeps only the
		// path-less entry.
		if (fileArray == null) {
			Logger.log("No files in data folder found.");
			return;
		}

		for (File file : fileArray) {
			Logger.logFormat("FileName: %s", file.getName());
			if (file.isDirectory()) {
				if (new File(file, "stopmotion.meta").exists()) {
					projects.add(new Project(file.getName()));
				}
			}
		}
	}

	public void reload() {
		this.projects.clear();
		this.loadProjects();
	}

	public void importProject(String suffix, InputStream inputStream,
			FileManager.ProgressListener progressListener) throws IOException {

		String fileName = Project.createProjectFolder(suffix);
		File file = new File(FileManager.getInstance().rootDir, fileName);

		FileManager.getInstance().unzipWithProgress(inputStream, file.getPath(),
				progressListener);

		Project project = new Project(fileName);
		addProject(project);
	}
}
