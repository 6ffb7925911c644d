/*
 * Represents one project folder: stopmotion.meta holds a dictionary of settings and record values,
 * read and written through typed getters and setters, and frames.meta holds the frame list. The
 * constructor loads only the metadata; the frame list stays null until loadFrames or create fills
 * it. save first puts the playhead index, thumbnail frame id and frame count into the metadata and
 * writes frames.meta, then stamps and writes the metadata. Several file helpers resolve names
 * against the project folder under the file manager's root directory.
 */
package com.welvilin.stopmotionstudio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.FileManagerException;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.Resolutions.VideoQuality;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudiopro.R;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Project {


    private FrameList frameList;
    private NSDictionary metadata;    
    /**
     * Random per instance and never saved, so it differs on each load.
     */
    private String uid = Utils.randomUuid();
    private String projectPath;

	public Project(String path) {
		projectPath = path;
		// A load failure is only logged, leaving metadata null, so the getters check for null and
		// fall back to defaults.
		try {
			loadMetadata();
		} catch (FileManagerException e) {
			Logger.logException(e);
		}
	}

	// #region Accessor
	public String getUid() {
		return uid;
	}


	public String getName() {
		// The stored RecordName overrides the folder's base name.
		String name = FileManager.getBaseName(getProjectPath());
		if (metadata != null && metadata.containsKey("RecordName")) {
			Object nso = metadata.objectForKey("RecordName");
			name = nso.toString();
		}
		return name;
	}

	public boolean renameProject(String name) throws Exception {
			// The folder gets the .stopmotion suffix; RecordName is dropped so getName follows the
			// new folder name, and save writes the change. An exception from save surfaces after
			// the folder is already renamed.
			String newName = String.format("%s.%s", name, "stopmotion");
			
			if (!FileManager.getInstance().renameFile(getProjectPath(), newName)) {
				Logger.log("Error renaming project.");
				return false;
			}
			
			projectPath = newName;
			if (metadata != null) 
				metadata.remove("RecordName");
			save();
			
			return true;
	}

	public int getFps() {       
		// Falls back from RecordFPS to the LAST_USED_FPS preference, default 5, and then to 5, so
		// a stored 0 with a preference of 0 still gives 5.
		int fps = 0;
		if (metadata != null && metadata.containsKey("RecordFPS")) {
			NSNumber nsnfps = (NSNumber)metadata.objectForKey("RecordFPS");
			if (nsnfps != null)
				fps = nsnfps.intValue();
		}
		if (fps == 0)
			fps = Preferences.getInstance().getInt("LAST_USED_FPS", 5);
		if (fps == 0) {
			Logger.log("The FPS is 0. Change to default value.");
			fps = 5;            
		}

		return fps;
	}

	public void setFps(int value) {

		// The preference is written even when metadata is null, so a project without RecordFPS
		// picks up the last value set.
		if (metadata != null)
			metadata.put("RecordFPS", new NSNumber(value));
		Preferences.getInstance().setInt("LAST_USED_FPS", value);       
	}

	public Bitmap getThumbnail(FrameImageProducer.ImageProducerType imageProducerType, Size2D size) {
		// A thumb.jpg takes priority.
		Bitmap thumb = loadThumbnailFile("thumb.jpg");

		// Next comes the preview JPEG of the frame named by META_RECORD_THUMB_FRAME_ID, scaled to
		// size, then the bundled placeholder.
		if (thumb == null) {

			String frameId = null;
			if (metadata != null && metadata.containsKey("META_RECORD_THUMB_FRAME_ID")) {
				Object frameIdObj = metadata.objectForKey("META_RECORD_THUMB_FRAME_ID");
				frameId = frameIdObj.toString();                
				String filepath = new File(getProjectPath(), String.format(Locale.US, "preview-%s.jpg", frameId)).getPath();

				thumb = FileManager.getInstance().loadScaledBitmapFromDir(filepath, size);
			}
		}
		if (thumb == null) {
			
			thumb = FileManager.getInstance().loadBitmapResource(R.drawable.project_placeholder);
			

		}

		return thumb;
	}

	public void updateThumbnailFrameId() { 

		if (metadata == null) 
			return;

		// frameList must be loaded; saveProject calls this only when it is.
		Frame currentFrame = frameList.getPlayhead();

		// do not set a thumbnail from the capture frame
		if (currentFrame.getFrameType() == Frame.FrameType.FrameTypeCapture) {
			// A list holding only the capture frame leaves the stored id unchanged.
			if (frameList.size() == 1) {
				return;
			}

			// try previous frame 
			int frameIndex = frameList.indexOfFrame(currentFrame);
			// Otherwise the frame before the capture frame is used, wrapping to the last frame
			// when capture is first: [Capture, A, B] picks B.
			frameIndex--;
			if (frameIndex >= 0) {
				currentFrame = frameList.getFrame(frameIndex);
			} else {
				currentFrame = frameList.getFrame(frameList.size() - 1);
			}
		}


		metadata.put("META_RECORD_THUMB_FRAME_ID", currentFrame.getFrameId());
	} 

	public Date getDateCreated() {		
		// Stored values are seconds since the epoch; without one, the current time is returned, so
		// the value changes between calls.
		Date date = new Date();
		if (metadata != null && metadata.containsKey("RecordDateCreated")) {
			NSNumber dateNumber = (NSNumber)metadata.objectForKey("RecordDateCreated");
			return Utils.dateFromSeconds(dateNumber.longValue());
		}        
		return date;
	}


	public Date getDateModified() {
		// Without RecordDateModified this falls back to the created date, and so to now if that is
		// missing too.
		Date date = this.getDateCreated();        
		if (metadata != null && metadata.containsKey("RecordDateModified")) {
			NSNumber dateNumber = (NSNumber)metadata.objectForKey("RecordDateModified");
			return Utils.dateFromSeconds(dateNumber.longValue());
		}        
		return date;
	}

	public VideoQuality getImageQuality() {
		// Default
		VideoQuality videoQuality = VideoQuality.HD;

		if (metadata != null && metadata.containsKey("RecordStoreImageQuality")) {
			NSNumber numberObject = (NSNumber)metadata.objectForKey("RecordStoreImageQuality");
			// The stored code is passed to VideoQuality.fromCode; HD is the default when the key
			// is absent.
			videoQuality = VideoQuality.fromCode(numberObject.intValue());
		}   

		return videoQuality;
	}

	public void setImageQuality(VideoQuality value) {
		// Writes straight into metadata, so it needs metadata loaded or created.
		metadata.put("RecordStoreImageQuality", Integer.valueOf(value.getCode()));
	}


	public String getProjectPath() {
		return projectPath;
	}

	public void loadFrames() throws FileManagerException {
		// Does nothing once a list exists.
		if (frameList == null) {
			if (projectPath == null) {
				frameList = new FrameList();
			}
			else {
				// Load frames.
				NSDictionary framesFile = FileManager.getInstance().loadDictionary(new File(projectPath, "frames.meta"));
				// Without frames.meta the project starts with a new list.
				frameList = framesFile != null ? new FrameList(framesFile) : new FrameList();


				// Set playhead.
				if (metadata != null && metadata.containsKey("CurrentFrameIndex")) {

					// A saved index outside the list leaves the playhead where the FrameList
					// constructor put it, as getFrame returns null.
					int currentFrameIndex = getInt("CurrentFrameIndex");
					Frame frame = frameList.getFrame(currentFrameIndex);
					if (frame != null) {
						frameList.setPlayhead(frame);
					}
				}

			}
		}

	}

	public FrameList getFrameList() {
		return frameList;
	}

	public void putInt(String key, int value) {
		// Like putBoolean and setImageQuality, this needs non-null metadata; putDouble instead
		// skips the write.
		metadata.put(key, Integer.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		metadata.put(key, Boolean.valueOf(value));
	}	

	public int getInt(String key, int defaultValue) {
		if (metadata != null && metadata.containsKey(key)) {            
			// The value must be stored as a number, or the cast throws ClassCastException.
			NSNumber numberObject = (NSNumber)metadata.objectForKey(key);
			return numberObject.intValue();
		}

		return defaultValue;
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public double getDouble(String key) {
		if (metadata != null && metadata.containsKey(key)) {
			NSNumber numberObject = (NSNumber)metadata.objectForKey(key);
			return numberObject.doubleValue();
		}   
		return 0; 
	}    

	public boolean getBoolean(String key, Boolean defaultValue) {
		if (metadata != null && metadata.containsKey(key)) {                
			NSNumber numberObject = (NSNumber)metadata.objectForKey(key);
			return numberObject.boolValue();
		}        
		return defaultValue;
	}
	
	public boolean getBooleanOrFalse(String key) {
		return getBoolean(key, false);
	}

	public void putDouble(String key, double value) {
		if (metadata != null) {
			metadata.put(key, Double.valueOf(value));
		}    
	}

	//#region Loading project
	private NSDictionary createMetadata() {
		// Seeds a new project's dictionary with the creation time in seconds, the current FPS from
		// getFps, and the app and device that created it.
		NSDictionary newMetadata = new NSDictionary();

		newMetadata.put("ProductVersion", Double.valueOf(5.0));            
		newMetadata.put("RecordDateCreated", Long.valueOf(Utils.toMillis(new Date()) / 1000L));   
		newMetadata.put("RecordFPS", Integer.valueOf(getFps()));

		newMetadata.put("META_RECORD_CREATED_ON_SYSTEM", "Android");
		newMetadata.put("Created with app version", DeviceInfo.getAppVersion());
		newMetadata.put("Created with device", DeviceInfo.getDeviceName());
		return newMetadata;
	}

	private void loadMetadata() throws FileManagerException {

		// Load meta data.
		
		metadata = FileManager.getInstance().loadDictionary(new File(projectPath, "stopmotion.meta"));
		// A missing file is an error only for a real path; with a null path metadata just stays
		// null.
		if (metadata == null) {
			if (projectPath != null) {
				throw new FileManagerException("Could not load project. No metadata found.", "CAProject", 388);
			}
		}
	}

	private void saveMetadata() throws Exception {
		if (projectPath == null)
			return;

		// Stamps the modification time in seconds plus app and device, then overwrites the file.
		metadata.put("RecordDateModified", Long.valueOf(Utils.toMillis(new Date()) / 1000L));
		metadata.put("Last modified with app version", DeviceInfo.getAppVersion());
		metadata.put("Last modified with device", DeviceInfo.getDeviceName());

		// Overwrite existing meta data.         
		FileManager.getInstance().saveDictionary(metadata, new File(projectPath, "stopmotion.meta").getPath());
	}

	private void saveProject() throws Exception {
		if (projectPath == null)
			return;
		// Save current frame index and sort file order to current order.
		if (frameList != null) {
			// These keys go into metadata before saveMetadata at the end writes it, so they land
			// in the same write; without a loaded list only the metadata is saved.
			updateThumbnailFrameId();
			Integer index = frameList.getPlayheadIndex();
			metadata.put("CurrentFrameIndex", index);            
			// Counts the film's expanded frames, which is the sum of durations without the capture
			// frame: durations 10, 2 and 1 store 13.
			metadata.put("RecordNumberOfFrames", Integer.valueOf((int) frameList.getExpandedFrames().stream().filter(Frame::isNotCaptureFrame).count()));

			// Persist frame list.
			NSDictionary metaDataTrack = frameList.toMetadata();
			// frames.meta is written before stopmotion.meta, so an exception here skips the
			// metadata write.
			FileManager.getInstance().saveDictionary(metaDataTrack, new File(projectPath, "frames.meta").getPath());
		}

		saveMetadata();
	}

	public void save() throws Exception {        
		saveProject();
	}


	//#region Factory
	public static String createProjectFolder(String name) {      
		// A null name becomes the translated default, and the file manager turns an existing name
		// into a unique variant.
		if (name == null)
			name = Localization.translate("My First Movie");
		String pathName = String.format("%s.%s", name, "stopmotion");        
		String uniquePathName = FileManager.getInstance().getUniqueFileName(pathName);
		FileManager.getInstance().createFolder(uniquePathName);
		Logger.logFormat("Create project folder at path [%s]", uniquePathName);
		return uniquePathName;
	}    
	public void reload() throws FileManagerException {
		// loadMetadata replaces the dictionary, but loadFrames keeps any list already loaded.
		loadMetadata();
		loadFrames();
	}    

	public void create() throws Exception {
		// Order matters: the path must exist before save, and metadata and the capture-only list
		// must be set so save writes both files.
		projectPath = Project.createProjectFolder(null);
		this.metadata = this.createMetadata();        
		this.frameList = new FrameList();
		this.save();        
	}        

	public Bitmap loadImage(String filename, Size2D renderSize) {     
		// A null path is only logged; the file is then resolved by name alone.
		if (projectPath == null) {
			Logger.logFormat("Access to empty project path. %s", getUid());
		}
		String path =  new File(projectPath, filename).getPath();
		return FileManager.getInstance().loadScaledBitmapFromDir(path, renderSize);
	}
	
	public Bitmap loadThumbnailFile(String filename) {          
		String path =  new File(projectPath, filename).getPath();
		return FileManager.getInstance().loadBitmapFromDir(path);
	}	

	public void saveImage(Bitmap image,  Size2D imageSize, double scalingFactor, float quality, String filenamePath) {
		String path = new File(projectPath, filenamePath).getPath();
		// JPEG via the scaling-factor overload; saveImageAtQuality below writes PNG instead.
		FileManager.getInstance().saveJpegThumbnail(image, imageSize, scalingFactor, quality, path);
	}

	public void saveImageAtQuality(Bitmap image,  Size2D imageSize, float quality, String filenamePath) {
		String path = new File(projectPath, filenamePath).getPath();
		FileManager.getInstance().savePngThumbnail(image, imageSize, quality, path);
	}

	public void addFile(File file) throws IOException {
		// Unlike loadImage, these file helpers resolve the project folder under the file manager's
		// root directory.
		File root = new File(FileManager.getInstance().rootDir.getPath(), getProjectPath());
		Logger.log("Project add file: " + file.getPath());
		FileManager.getInstance().copyFileTo(file.getPath(), root.getPath());
	}
	
	public void importFile(Context context, Uri fileUri, String targetName) throws IOException {
		File root = new File(FileManager.getInstance().rootDir.getPath(), getProjectPath());
		File targetFile = new File(root.getPath(), targetName);        		
		InputStream stream = context.getContentResolver().openInputStream(fileUri);
		// The project folder is created if missing before the target file is opened.
		File sourceDirectory = new File(root.getPath());        
        if (!sourceDirectory.exists()) {
            sourceDirectory.mkdirs();
        }
		FileOutputStream output = new FileOutputStream(targetFile);
		FileManager.getInstance().copyStream(stream, output);	
	}
	
	public void addFileAs(File sourceFile, String filename) {
		// A null source is ignored.
		if (sourceFile == null)
			return;
		File root = new File(FileManager.getInstance().rootDir.getPath(), getProjectPath());
		File targetFile = new File(root, filename);
		Logger.log("Project add file: " + targetFile);
		FileManager.getInstance().copyFile(sourceFile, targetFile);
	}

	// empty filename for root dir
	public File getFile(String filename) {
		File root = new File(FileManager.getInstance().rootDir.getPath(), getProjectPath());
		// Logs each lookup and returns the File without checking that it exists.
		File targetFile = new File(root, filename);
		Logger.logFormat("Project get file: %s", targetFile.getPath());
		return targetFile;
	}	
	  
	// Deletes matching files in the project directory.
	public void exportTo(String filename) {
		File root = new File(FileManager.getInstance().rootDir.getPath(), getProjectPath());
		FileManager.getInstance().deleteFilesContaining(root, filename);
	}
	
	public List<String> listFiles(String filename) {
		// Returns names in the project folder that contain the given text.
		File root = new File(FileManager.getInstance().rootDir.getPath(), getProjectPath());
		return FileManager.getInstance().listNamesContaining(root, filename);
	}
	
	public void deleteFile(String filename) {
		File root = new File(FileManager.getInstance().rootDir.getPath(), getProjectPath());
		File targetFile = new File(root, filename);
		FileManager.getInstance().deleteSingleFile(targetFile);
	}

	public NSDictionary readMetadata(String metafile) throws FileManagerException {
		// Resolves against projectPath directly, as loadMetadata does.
		File file = new File(projectPath, metafile);        
		return FileManager.getInstance().loadDictionary(file);
	}

	public boolean writeMetadata(NSDictionary metadata, String metafile) throws Exception {
		// Exceptions from saving propagate; otherwise the result is always true.
		FileManager.getInstance().saveDictionary(metadata, new File(projectPath, metafile).getPath());
		
		return true;
	}

	public int getNumberOfFrames() {
		// Reads the count saveProject stores; 1 when it is absent.
		if (metadata != null && metadata.containsKey("RecordNumberOfFrames")) {
			NSNumber numberObject = (NSNumber)metadata.objectForKey("RecordNumberOfFrames");
			return numberObject.intValue();
		} 
		return 1;
	}

}
