package com.welvilin.stopmotionstudio;

import android.app.Application;

import com.welvilin.stopmotionstudio.analytics.Analytics;
import com.welvilin.stopmotionstudio.project.AssetInstaller;
import com.welvilin.stopmotionstudio.util.AppContext;
import com.welvilin.stopmotionstudio.util.AppContextHolder;
import com.welvilin.stopmotionstudio.util.BillingManager;
import com.welvilin.stopmotionstudio.util.ContextInitializer;
import com.welvilin.stopmotionstudio.util.DefaultSettings;
import com.welvilin.stopmotionstudio.StorageLocations;
import com.savegame.SavesRestoring;

import java.io.File;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		
		// Restoring all saved data
		SavesRestoring.DoSmth(this);
		
		// The restore call runs before super.onCreate, so it finishes before setUpServices starts.
		super.onCreate();
		this.setUpServices();

	}
	
	protected void setUpServices() {
		// getDir creates each private directory if it is missing, so both paths can be used
		// straight away.
		File filesDir = this.getDir("projects", MODE_PRIVATE);
		File assetsDir = this.getDir("assets", MODE_PRIVATE);
		
		// Locations for storing projects and assets.
		StorageLocations.getInstance().assetsDir = assetsDir;
		StorageLocations.getInstance().projectsDir = filesDir;
		StorageLocations.getInstance().context = getApplicationContext();
		
		// Env context
		ContextInitializer.init(getApplicationContext());
		AppContext.context = getApplicationContext();
		
		// Analytics
		Analytics.getInstance().init(getApplicationContext());
		
		// Holder.
		AppContextHolder.getInstance().context = getApplicationContext();
		
		// Install assets
		AssetInstaller.install();
		
		// Load default settings.
		DefaultSettings.load();
		
		// The two literals differ, so this condition always holds and billing is always
		// initialized.
		if("stop_motion_studio_pro".compareToIgnoreCase("stop_motion_studio_pro_amazon") != 0) {
			BillingManager.getInstance().init(getApplicationContext());
		}
		

	}
	
}
