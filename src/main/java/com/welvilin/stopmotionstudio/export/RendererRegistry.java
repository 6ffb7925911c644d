package com.welvilin.stopmotionstudio.export;

import com.welvilin.stopmotionstudio.files.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry and factory to export.
 */
public class RendererRegistry {
	
	/** Return a list with the renderers. */
	public List<Renderer> getRenderers() {
		// New instances on every call. An AsyncTask can execute only once, so each lookup yields a
		// fresh task.
		List<Renderer> renders = new ArrayList<Renderer>();
		renders.add(new H264MovieRenderer());
		renders.add(new GifRenderer());
		renders.add(new AllImagesExportRenderer());
		renders.add(new FlipbookPdfRenderer());
		renders.add(new PngSequenceRenderer());
		renders.add(new DuplicateProjectRenderer());
		return renders;
	}
	
	/**
	 * Get a renderer for ExportOption.
	 * @param option A ExportOption
	 * @return A instance of Renderer or null.
	 */
	public Renderer getRendererFor(ExportFormat option) {
		List<Renderer> renderers = getRenderers();
		for (Renderer render : renderers) {
			List<ExportFormat> options = render.getOptions();
			for (ExportFormat cOption : options) {
				// Case-sensitive id match against every option of every renderer. The first
				// renderer in list order wins.
				if (cOption.getId().compareTo(option.getId())==0) {
					return render;
				}
			}
		}
		Logger.log("No renderer found.");
		return null;
	}
	
	/** Return a ExportOption using id */
	public ExportFormat getOptionById(String id) {
		for (ExportFormat option : this.getAllOptions()) {
			// Case-insensitive, and only default options are searched. A renderer whose default is
			// null is never found here.
			if (option.getId().equalsIgnoreCase(id)) return option;
		}
		return null;
	}
	
	/** Return all the ExportOption */
	public List<ExportFormat> getAllOptions() {
		List<ExportFormat> options = new ArrayList<ExportFormat>();
		List<Renderer> renders = this.getRenderers();
		for (Renderer renderer : renders) {
			// Renderers without a default option contribute nothing.
			ExportFormat option = renderer.getDefaultOption();
			if (option!=null) options.add(option);
		}
		return options;
	}
}
