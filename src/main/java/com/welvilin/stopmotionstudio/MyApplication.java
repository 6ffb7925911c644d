/*
 * Process-wide startup: onCreate first calls SavesRestoring.DoSmth with this application, then the
 * framework's onCreate, then setUpServices. setUpServices points FileManager, Preferences,
 * Localization, AnalyticsTracker and DeviceInfo at the application context and two private
 * directories, then installs assets, loads preferences and initializes billing.
 */
package com.welvilin.stopmotionstudio;

import android.app.Application;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudio.store.BillingManager;
import com.savegame.SavesRestoring;

import java.io.File;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		
		// Restoring all saved data
		SavesRestoring.DoSmth(this);
		
		super.onCreate();
		this.setUpServices();

	}
	
	protected void setUpServices() {
		// Context.getDir returns a private directory under this name, creating it if needed;
		// projects and assets get separate roots.
		File filesDir = this.getDir("projects", MODE_PRIVATE);
		File assetsDir = this.getDir("assets", MODE_PRIVATE);
		
		// Locations for storing projects and assets.
		FileManager.getInstance().assetsDir = assetsDir;
		FileManager.getInstance().rootDir = filesDir;
		// All directories and contexts are assigned before installAssets() and load() are called
		// further down, so those calls find them already set.
		FileManager.getInstance().context = getApplicationContext();
		
		// Env context
		Preferences.getInstance().context = getApplicationContext();
		Localization.context = getApplicationContext();
		
		// Analytics: no tracker id, so no hit is sent.
		AnalyticsTracker.getInstance().configure(getApplicationContext(), null);
		
		// Holder.
		DeviceInfo.context = getApplicationContext();
		
		// Install assets
		FileManager.getInstance().installAssets();
		
		// Load default settings.
		Preferences.getInstance().load();
		
		if("stop_motion_studio_pro".compareToIgnoreCase("stop_motion_studio_pro_amazon") != 0) {
			BillingManager.getInstance().init(getApplicationContext());
		}
		

	}
	
}
