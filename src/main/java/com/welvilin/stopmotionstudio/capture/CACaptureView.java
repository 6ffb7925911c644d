package com.welvilin.stopmotionstudio.capture;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.NotificationCenter;
import com.welvilin.stopmotionstudio.files.Point2;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.files.SoundPlayer;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.store.BillingManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.AlertView;
import com.welvilin.stopmotionstudio.ui.CAProgressView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.Hashtable;

/**
 * Hosts the preview of the current capture source, plays capture sounds and hands captured bitmaps
 * to the listener on the UI thread.
 */
public class CACaptureView extends RelativeLayout {

	public interface CaptureSourceListener {
		void onBitmapCaptured(Bitmap bitmap);
	}

	protected CaptureSourceListener captureListener;

	private boolean released;
	private Context context;

	private int shutterSoundId;
	private int errorSoundId;
	private int clickSoundId;

	private CAProgressView progressView; // used when taking a picture with
											// remote camera

	private Project project;
	private SoundPlayer soundPlayer;
	private boolean permissionRequestPending = false;

	public CACaptureView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		LayoutInflater.from(context).inflate(R.layout.cacaptureview, this);
		this.context = context;
	}

	public void setProject(Project project) {
		final CACaptureView self = this;

		this.project = project;
		// Progress view shown while a remote camera delivers a photo.
		this.progressView = (CAProgressView) this
				.findViewById(R.id.cacaptureactivity_progress);

		// Load sounds used when taking picture.
		this.soundPlayer = new SoundPlayer(1, getContext());
		this.clickSoundId = soundPlayer.load(getContext(),
				R.raw.camera_click, 1);
		this.errorSoundId = soundPlayer.load(getContext(),
				R.raw.camera_error, 1);
		this.shutterSoundId = soundPlayer.load(getContext(), 
				R.raw.camera_shutter, 1);

		NotificationCenter.addObserver(this, getContext(),
				"DidSelectCaptureSourceNotification", new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {

						// The sender must put CAPTURESOURCE into USER_DATA; DEVICE is optional and
						// the index defaults to 0.
						Hashtable<String, Object> userData = (Hashtable<String, Object>) intent
								.getSerializableExtra("USER_DATA");

						String sourceId = (String) userData
								.get("CAPTURESOURCE");
						int deviceIndex = 0;
						if (userData.containsKey("DEVICE")) {
							deviceIndex = ((Integer) userData.get("DEVICE"))
									.intValue();
						}

						CaptureSourceManager sourceManager = CaptureSourceManager
								.getInstance();
						CaptureSource captureSource = sourceManager
								.findSource(sourceId);
						self.switchCaptureSource(captureSource, deviceIndex);
					}
				});
	}

	// Try to select the last used capturesource.
	private void selectLastUsedSource() {
		CaptureSourceManager sourceManager = CaptureSourceManager.getInstance();
		String sourceId = Preferences.getInstance().getString(
				"LAST_USED_CAPTURESOURCE_ID");

		// Select the last selected camera.
		CaptureSource captureSource = null;
		// Falls back to the first source when no id is saved or the saved id is no longer found.
		// This relies on at least one source being registered.
		if (sourceId == null) {
			captureSource = sourceManager.getSources().get(0);
		} else {
			captureSource = sourceManager.findSource(sourceId);
		}
		
		// default to the first source.
		if (captureSource==null) {
			captureSource = sourceManager.getSources().get(0);
		}
		
		selectCaptureSource(captureSource);
	}

	public void resume() {
		// Select the last used capture source!
		this.selectLastUsedSource();
	}

	// Release the capture source.
	public void releaseCaptureSource() {
		if (this.captureSource != null) {
			this.captureSource.releaseContext();
			this.captureSource.setListener(null);
			this.captureSource = null;
		}
	}

	// Destroy the references and memory used.
	// Call the release camera!
	public void destroy() {

		// Set before tearing down so that frames still arriving from the source are dropped in
		// onFrameCaptured.
		released = true;

		// Remove the notification.
		NotificationCenter.removeObservers(this, getContext());

		// Stops the capture source if it is running.
		// Release the used memory.
		try {
			this.releaseCaptureSource();
			this.captureSource = null;
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	public boolean isCaptureSourceReady() {
		if (this.captureSource != null) {
			return this.captureSource.isReady();
		}
		return false;
	}

	public boolean focusAt(Point2 point) {
		if (this.captureSource != null) {
			return this.captureSource.focusAt(point);
		}
		return false;
	}

	public void captureImage() {
		Logger.log("Capture button clicked.");

		// Should we playback the shutter sound?
		boolean isShutterSound = Preferences.getInstance().getBoolean(
				"isShutterSoundEnabled", true);

		// Capturing needs a ready source; otherwise only the error sound plays.
		if (this.captureSource != null && this.captureSource.isReady()) {
			if (isShutterSound) {
				this.soundPlayer.playSound(this.clickSoundId);
			}
			// If we are using remote camera then show the progress bar
			if (this.captureSource.getSourceType() == CaptureSource.SourceType.RemoteCamera) {
				((Activity) this.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressView.setVisibility(View.VISIBLE);
					}
				});
			}

			this.captureSource.captureFrame(); // This call will execute the on bitmap
										// captured!
		} else {
			Logger.log("Camera is not ready to capture yet.");

			if (isShutterSound) {
				this.soundPlayer.playSound(this.errorSoundId);
			}
		}
	}

	// The current capture source.
	private CaptureSource captureSource;

	public CaptureSource getCaptureSource() {
		return captureSource;
	}

	private void selectCaptureSource(CaptureSource captureSource) {
		this.switchCaptureSource(captureSource, 0);
	}

	private void switchCaptureSource(CaptureSource captureSource, int deviceIndex) {
		final CACaptureView self = this;

		// Without camera permission the switch stops here. The result receiver only shows an alert
		// on denial and does not retry the switch.
		boolean isPermission = hasCameraPermission();
		if (!isPermission) {
			// request permissions.
			this.requestCameraPermission(captureSource);
			return;
		}

		// Capture sources that need a purchase are only used once bought.
		if (captureSource.getDeviceName() != null) {
			// The device name doubles as the purchase id. If it isn't bought, the store opens and
			// the current source stays active.
			String id = captureSource.getDeviceName();
			boolean isPurchased = BillingManager.getInstance().isPurchased(id);
			if (isPurchased == false) {
				StoreView.launch(getContext(), id);
				return;
			}
		}

		Logger.logFormat("Switch capture source to: %s",
				captureSource.getName());

		// Remove the existing capture source if any.
		if (this.captureSource != null) {
			// The old source is released and its listener detached before the new one is set up,
			// so its late callbacks can't reach this view.
			this.captureSource.releaseContext();
			this.captureSource.setListener(null);
			this.captureSource = null;
		}

		// remove the old capture source if any.
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.cacaptureactivity_camera_preview);
		frameLayout.removeAllViews();

		// Setup the capture source.
		this.captureSource = captureSource;
		// The project is handed to the source before the context and preview
		// are set.
		this.captureSource.project = this.project;
		this.captureSource.setContext(this.getContext()); // set the context
															// used when
															// creating the
															// view.

		this.captureSource.setListener(new CaptureSource.FrameListener() {
			@Override
			public void onInitialized(int sourceDeviceIndex) {

				// Setup the correct autoexposure and white balance mode.
				// Disable all manual modes!
				CACaptureView.this.captureSource.setWhiteBalanceMode(CaptureSource.WhiteBalanceMode.AutoWhiteBalance);
				CACaptureView.this.captureSource.setFocusMode(CaptureSource.FocusMode.AutoFocus);
				CACaptureView.this.captureSource.setExposureMode(CaptureSource.ExposureMode.AutoExposure);

				Preferences.getInstance().setInt("CameraMode", CaptureSource.CameraMode.AutoContinuous.ordinal());
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// Hide the camera not found view.
						View noCamera = findViewById(R.id.cacaptureactivity_no_camera);
						noCamera.setVisibility(View.GONE);

						// let others know we initalized a capture source.
						if (CACaptureView.this.captureSource != null) {
							NotificationCenter.post(getContext(),
									"DidInitCaptureSourceNotification",
									new Hashtable<String, Object>() {
										{
											put("CAPTURESOURCE",
													CACaptureView.this.captureSource.getDeviceId());
										}
									});
						}
					}
				});
			}

			@Override
			public void onFrameCaptured(Bitmap bitmap) {
				// Frames delivered after destroy are ignored.
				if (released) {
					return;
				}

				// Should we playback the shutter sound?
				boolean isShutterSound = Preferences.getInstance().getBoolean(
						"isShutterSoundEnabled", true);

				// No frames has been captured, indicate that with a sound
				if (isShutterSound && bitmap == null) {
					soundPlayer.playSound(errorSoundId);
				}

				// Playback the shutter sound to indicate that a frame has been
				// captured.
				if (isShutterSound && bitmap != null) {
					soundPlayer.playSound(shutterSoundId);
				}

				((Activity) CACaptureView.this.context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (captureListener != null) {
							captureListener.onBitmapCaptured(bitmap);
						}

						// Hide the progress view if we are using a remote
						// capture source.
						if (CACaptureView.this.captureSource != null
								&& CACaptureView.this.captureSource.getSourceType() == CaptureSource.SourceType.RemoteCamera) {
							progressView.setVisibility(View.GONE);
						}
					}
				});
			}
		});
		
		// The device must be selected before the preview starts.
		this.captureSource.setCameraId(deviceIndex);
		this.captureSource.attachToContainer(frameLayout);
		this.captureSource.startPreview();

		// Save this capture source as the last source!
		Preferences.getInstance().setString("LAST_USED_CAPTURESOURCE_ID",
				this.captureSource.getDeviceId());
	}

	public void setCACaptureViewListener(CaptureSourceListener listener) {
		this.captureListener = listener;
	}

	/**
	 * hasCameraPermission
	 * 
	 * @return boolean has permission to access the camera or not.
	 */
	private boolean hasCameraPermission() {

		int permission = ContextCompat.checkSelfPermission(this.getContext(),
				Manifest.permission.CAMERA);
		return permission == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * requestCameraPermission
	 * 
	 * @param captureSource
	 */
	private void requestCameraPermission(CaptureSource captureSource) {
		// Only one request at a time; later calls are ignored until the result notification
		// arrives.
		if (permissionRequestPending)
			return;

		permissionRequestPending = true;
		// make a observer on permissions.
		NotificationCenter.addObserver(this, getContext(),
				"NotificationRequestPermissionsResult",
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// The receiver removes itself after the first result, so each request gets
						// one answer.
						permissionRequestPending = false;
						NotificationCenter.removeObserver(getContext(), this);

						// Test for permission.
						if (!hasCameraPermission()) {
							// Display alert!!
							final AlertView alertView = new AlertView(
									getContext());
							alertView
									.setType(AlertView.AlertViewType.CAAlertViewTypeError);
							alertView
									.setMessage(Localization
											.translate(Localization
													.translate("The app needs access to your camera in order to capture photos.")));
							alertView.setTitle(Localization
									.translate("Error"));
							alertView.setPositiveButton(
									Localization.translate("OK"),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});

							alertView.setNegativeButton(
									Localization.translate("Settings"),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Utils.openAppSettings(getContext());
										}
									});

							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									alertView.show();
								}
							});
						}
					}
				});
		
		// Request the camera permission with a request code.
		ActivityCompat.requestPermissions(
				(Activity) getContext(), new String[] { Manifest.permission.CAMERA }, 98521);
	}
}
