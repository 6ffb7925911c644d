/*
 * Debug launcher screen: onCreate inflates activity_debug, and each of four handlers starts one of
 * the app's activities through an explicit Intent. The handlers share no state, so they can run in
 * any order and any number of times.
 */
package com.welvilin.stopmotionstudio;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import com.welvilin.stopmotionstudio.capture.CACaptureActivity;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.projectexplorer.CAProjectExplorerActivity;
import com.welvilin.stopmotionstudio.projectexplorer.CAWelcomeActivity;
import com.welvilin.stopmotionstudiopro.R;

/**
 * Each handler below is public, returns void and takes a single View, the form a layout's
 * android:onClick attribute can invoke; renaming one or changing its parameters breaks such a
 * binding.
 */
public class DebugActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
	}

	/** Show the capture screen */
	public void actionCapture(View v){
		startActivity(new Intent(this, CACaptureActivity.class));
	}
	
	
	/** Show the frame editor */
	public void actionFrameEditor(View v){
		startActivity(new Intent(this, CAFrameEditorActivity.class));
		
	}
	
	/** Show the project explorer */
	public void onProjectExplorerButtonClick(View v){
		startActivity(new Intent(this, CAProjectExplorerActivity.class));
		
	}
	
	/** Show the welcome screen */
	public void onProjectDetailButtonClick(View v){
		startActivity(new Intent(this, CAWelcomeActivity.class));
		
	}
}
