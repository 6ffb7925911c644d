/*
 * Opens one frame of the shared project in the painter and saves the painting back as canvas
 * metadata plus exported frame images. onCreate reads the frame index from the intent, takes the
 * project from ValueStore and wires the next, frame-label and clean-slate buttons; the frame
 * itself is loaded later, in onLayoutReady, through loadFrame, which hands the previous frame's
 * image and the content image to the inherited loadCanvasData. Moving to another frame always goes
 * through switchFrame: save the current frame, clear the editor with the base closeEditor, then
 * load the new frame. The frame picker and the masking-frame picker both return their choice
 * through the project's playhead.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welvilin.stopmotionstudio.files.FileManagerException;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.files.Size2D;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.files.ValueStore;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer.ImageProducerType;
import com.welvilin.stopmotionstudio.model.Frame;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.configuration.CAConfigurationView;
import com.welvilin.stopmotionstudiopro.R;
import com.dd.plist.NSDictionary;

import java.util.Locale;

/**
 * Painter activity for editing a single frame of a project.
 */
public class CAProjectPainterActivity extends CAPainterActivity {

	private Frame currentFrame;
	private Project project;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the frame.
		Intent i = getIntent();
		// A missing extra yields -1, so the activity ends with RESULT_CANCELED and returns before
		// any project lookup or button wiring.
		int frameIndex = i.getIntExtra("FRAME_INDEX", -1);
		if (frameIndex == -1) {
			Logger.log("No frame index found in intend.");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Only the index comes with the intent; the project is shared through ValueStore under
		// "CAProject", and the index selects the frame in its frame list.
		project = (Project) ValueStore.getInstance().get("CAProject");
		currentFrame = project.getFrameList().getFrame(frameIndex);
		
		// Setup the editor
		ImageButton nextButton = (ImageButton) findViewById(R.id.capainter_next);
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					nextFrame();
				} catch (Exception e) {
					Utils.showErrorDialog(CAProjectPainterActivity.this, e, "CAProjectPainter", 61);
				}
			}
		});
		
		Button frameLabel = (Button) findViewById(R.id.capainter_labelframe);
		frameLabel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					showFrameSelector();
				} catch (Exception e) {
					Utils.showErrorDialog(CAProjectPainterActivity.this, e, "CAProjectPainter", 76);
				}
			}
		});
		
		CAImageButton btnCleanSlate = (CAImageButton) findViewById(R.id.capainter_btncleanslate);
		btnCleanSlate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					showCleanSlateConfig();
				} catch (Exception e) {
					Utils.showErrorDialog(CAProjectPainterActivity.this, e, "CAProjectPainter", 98);
				}
			}
		});
		
		// Sets the next button's enabled state and the "n / m" label for the starting frame; the
		// image is not loaded until onLayoutReady.
		updateNextButton();
	}
	
	@Override
	protected void onLayoutReady() {

		try {
			// A load failure only shows an error dialog; the activity stays open.
			loadFrame(currentFrame);
		} catch (Exception e) {
			Utils.showErrorDialog(this, e, "CAProjectPainter", 82);
		}
	}
	
	/**
	 * The previous frame is rendered at full HD in both branches; with magicEraser the canvas data
	 * passed is null and the content is freshly rendered, otherwise the content comes from a
	 * cached "canvas-<frameId>.jpg" and the strokes from "canvas-<frameId>.cv2".
	 */
	private void loadFrame(Frame frame) throws FileManagerException {
		
		FrameImageProducer frameImageFactory = new FrameImageProducer(project);
		
		// Load the previous image.
		Bitmap prevFrameImage = frameImageFactory.loadFrameBitmap(project.getFrameList().previousFrame(frame), ImageProducerType.ImageProducerTypeFrame, Resolutions.fullHdSize());
		if (magicEraser) {
			
			// Generate content image for the layer.
			Bitmap content = frameImageFactory.loadFrameBitmap(frame, ImageProducerType.ImageProducerTypeFrame, Resolutions.fullHdSize());
			loadCanvasData(null, prevFrameImage, content);
			
		} else {
			
			// Generate content
			String fileName = String.format("canvas-%s.jpg", frame.getFrameId());
			Bitmap content = project.loadThumbnailFile(fileName);
			// On the first edit of a frame no cached image exists, so the frame is rendered and
			// saved under the same name for later loads to reuse.
			if (content == null) {
				content = frameImageFactory.loadFrameBitmap(frame, ImageProducerType.ImageProducerTypeFrame, Resolutions.fullHdSize());
				Size2D size = new Size2D(content.getWidth(), content.getHeight());
				project.saveImage(content, size , 0.7, 0, fileName);
			}
			
			String dpcFileName = String.format("canvas-%s.cv2", frame.getFrameId());
			NSDictionary canvasData = project.readMetadata(dpcFileName);
			loadCanvasData(canvasData, prevFrameImage, content);
		}
	}
	
	/**
	 * Update the frame label.
	 */
	void updateFrameLabel() {
		Button btnLabel = (Button) findViewById(R.id.capainter_labelframe);
		int frameIndex = project.getFrameList().indexOfFrame(currentFrame);
		int frameCount = project.getFrameList().size();
		btnLabel.setText(String.format(Locale.US, "%d / %d",(frameIndex+1),frameCount));
	}

	/**
	 * When magicEraser is off and the XML of the new canvas data equals that of canvasData, nothing is
	 * written, not even the frame images. With magicEraser the images are always exported.
	 */
	private void saveFrameChanges(Frame frame) throws Exception {
		
		// Save the canvas data
		if (!magicEraser) {
			
			NSDictionary dpcDictionary = buildCanvasData();
			String currentXml = dpcDictionary.toXMLPropertyList();
			// The fresh and the loaded canvas data are compared as XML text; an equal string means
			// no stroke changed, so both the metadata write and the image export are skipped.
			if (currentXml.compareTo(canvasData.toXMLPropertyList()) == 0) {
				Logger.log("No changes. Omit save.");
				return;
			}
			String fileName = String.format("canvas-%s.cv2", frame.getFrameId());
 			project.writeMetadata(dpcDictionary, fileName);
		}
		
		// Export all sizes of the frame.
		FrameImageProducer frameImageFactory = new FrameImageProducer(project);
		// The captured bitmap gets density 72 before all sizes are exported, and it is recycled
		// right afterwards, so it must not be used past this method.
		Bitmap image = captureBitmap();
		image.setDensity(72);
		frameImageFactory.saveAllSizes(image, 0, frame);
		image.recycle();
	}
	
	@Override
	protected void closeEditor() {
		try {
			// Saving comes before the base closeEditor; if it throws, the return below keeps the
			// editor open with the painting instead of finishing.
			saveFrameChanges(currentFrame);
		} catch (Exception e){
			// A failed save shows a dialog and keeps the editor open with the painting.
			Utils.showErrorDialog(this, e, "CAProjectPainter", 205);
			return;
		}
		
		super.closeEditor();
		
		// RESULT_OK is set only after a successful save, so the caller can refresh the edited
		// frame.
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	private void updateNextButton() {
		ImageButton nextButton = (ImageButton) findViewById(R.id.capainter_next);
		
		// Setup the next button.
		Frame nextFrame = project.getFrameList().nextFrame(currentFrame);
		// The button is disabled when the current frame is last or the next one is a capture
		// frame; for example, a painted frame followed by a capture frame cannot be stepped into.
		if (nextFrame == null || nextFrame.getFrameType() == Frame.FrameType.FrameTypeCapture) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
		
		updateFrameLabel();
	}
	
	private void nextFrame() throws Exception {
		
		Frame nextFrame = project.getFrameList().nextFrame(currentFrame);
		switchFrame(nextFrame);
	}
	
	/**
	 * The order matters: the painting is saved before the base closeEditor clears it, and
	 * currentFrame changes only after that save, so the strokes are stored under the old frame's
	 * id.
	 */
	private void switchFrame(Frame frame) throws Exception {
		
		// Frames are compared by identity; choosing the frame already open does nothing, not even
		// a save.
		if (currentFrame == frame) {
			Logger.log("We are already on this frame. Do nothing.");
			return;
		}
		
		
		// Save the painting
		saveFrameChanges(currentFrame);
		
		// Clear the painter
		super.closeEditor();
		
		// Assign the new frame, and load the picture.
		currentFrame = frame;
		// A failure here propagates to the caller's error dialog after currentFrame has already
		// been replaced.
		loadFrame(currentFrame);
		
		// Setup the next button.
		updateNextButton();
	}
	
	/**
	 * Highlights the label button and opens a frame picker in the settings area; the picked frame
	 * is read back from the project's playhead when the panel closes.
	 */
	private void showFrameSelector() {
		
		// Mark the button as selected.
		final Button labelButton = (Button) findViewById(R.id.capainter_labelframe);
		labelButton.setSelected(true);
		
		// Create config view.
		LinearLayout settingsView = (LinearLayout) findViewById(R.id.capainter_currentSettingsView);
		final CAConfigurationView configView = new CAConfigurationView(this, null, settingsView);
		FrameLayout zoomView = (FrameLayout) findViewById(R.id.view_zoom);
		
		// Setup the frame configuration.
		FrameConfiguration frameConfig = new FrameConfiguration(this, null, project, currentFrame, zoomView, Localization.translate("Select Frame to Edit"),R.drawable.ic_edit);
		configView.setConfigurationContentView(frameConfig);
		
		// Dismiss listener
		configView.setConfigurationViewListener(new CAConfigurationView.ConfigurationDismissListener() {
			
			@Override
			public void onDismissed() {
				// The selected frame becomes current only when configView.cancelled is false. The
				// button is deselected either way.
				if (!configView.cancelled) {
					try {
						// switchFrame saves the current frame first; if the playhead still points
						// at the current frame, its identity check makes this a no-op.
						switchFrame(project.getFrameList().getPlayhead());
					} catch (Exception e) {
						Utils.showErrorDialog(CAProjectPainterActivity.this, e, "CAProjectPainter", 303);
					}
				}
				labelButton.setSelected(false);
			}
		});
	}
	
	/**
	 * Opens a picker for a masking frame; on confirm, a frame other than the current one is
	 * rendered at full HD and replaces the image of the first layer, which is cast to ImageLayer.
	 */
	private void showCleanSlateConfig() {
		
		// Mark the button as selected.
		final CAImageButton cleanSlateButton = (CAImageButton) findViewById(R.id.capainter_btncleanslate);
		cleanSlateButton.setSelected(true);
		
		// Create config view.
		LinearLayout settingsView = (LinearLayout) findViewById(R.id.capainter_currentSettingsView);
		final CAConfigurationView configView = new CAConfigurationView(this, null, settingsView);
		FrameLayout zoomView = (FrameLayout) findViewById(R.id.view_zoom);
		
		// Setup the frame configuration.
		FrameConfiguration frameConfig = new FrameConfiguration(this, null, project, currentFrame, zoomView, Localization.translate("Select Masking Frame"),R.drawable.ic_cleanslate);
		configView.setConfigurationContentView(frameConfig);
		
		// Dismiss listener
		configView.setConfigurationViewListener(new CAConfigurationView.ConfigurationDismissListener() {
			
			@Override
			public void onDismissed() {
				
				if (!configView.cancelled) {
					
					try {
						FrameImageProducer frameImageFactory = new FrameImageProducer(project);
						Frame f = project.getFrameList().getPlayhead();
						
						if (f != currentFrame) {
							
							Bitmap prevFrameImage = frameImageFactory.loadFrameBitmap(f, ImageProducerType.ImageProducerTypeFrame, Resolutions.fullHdSize());
							
							// Set the previous image
							ImageLayer layer = (ImageLayer) getLayers().get(0);
							layer.setImage(prevFrameImage);
						}
						
					} catch (Exception e) {
						Utils.showErrorDialog(CAProjectPainterActivity.this, e, "CAProjectPainter", 353);
					}
					
					
				}
				// The playhead is moved back to the edited frame in every case, because the picker
				// moves it while choosing; otherwise the project would point at the masking frame.
				project.getFrameList().setPlayhead(currentFrame);
				
				cleanSlateButton.setSelected(false);
			}
		});
	}
}
