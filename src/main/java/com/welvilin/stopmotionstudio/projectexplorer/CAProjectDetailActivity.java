package com.welvilin.stopmotionstudio.projectexplorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.f;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.analytics.Analytics;
import com.welvilin.stopmotionstudio.logging.DebugLog;
import com.welvilin.stopmotionstudio.project.Project;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.frameeditor.ImageProducerType;
import com.welvilin.stopmotionstudio.export.ExportSettings;
import com.welvilin.stopmotionstudio.share.IShareable;
import com.welvilin.stopmotionstudio.share.ShareOption;
import com.welvilin.stopmotionstudio.share.ShareOptionExport;
import com.welvilin.stopmotionstudio.share.ShareOptionSaveFile;
import com.welvilin.stopmotionstudio.share.ShareView;
import com.welvilin.stopmotionstudio.util.AppContext;
import com.welvilin.stopmotionstudio.util.DefaultSettings;
import com.welvilin.stopmotionstudio.util.DeviceInfo;
import com.welvilin.stopmotionstudio.util.TextFormatter;
import com.welvilin.stopmotionstudiopro.R;

import java.io.File;
import java.util.Date;

/**
 * Shows the project stored under "CAProject" in DefaultSettings and offers edit, play, share,
 * save, delete and rename.
 */
public class CAProjectDetailActivity extends f {

	// Project.
	Project project;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Call base.
		super.onCreate(savedInstanceState);
		// Set fullscreen.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // Configure the action bar.
	    this.g().a(true);
	    
		// Get content view.
		this.setContentView(R.layout.activity_caproject_detail);
		// The project comes from shared settings, not from the intent; without one the screen
		// closes.
		this.project = (Project)DefaultSettings.sharedInstance().getValue("CAProject");
		if (this.project == null)
		{
			DebugLog.log("Warning project is null!");
			// finish() does not return from onCreate, so the else branch is what keeps the rest
			// from running with a null project.
			this.finish();
		}
		else
		{
		    // Check if project is empty.
		    if (this.project.getFirstFrame() == null)
		    {
		        // Show capture activity.
		        Intent intent = new Intent(this, CAFrameEditorActivity.class);
		        // An empty project goes straight to the editor. onActivityResult then decides
		        // whether to stay; it does not check request code 193.
		        startActivityForResult(intent, 193);
		    }
		    else
		    {
		        // Else refresh details.
		        this.refreshDetails();
		    }
		}
	}
	
	/**
	 * Fills every label from the current project. It runs again after editing and renaming, and
	 * each call starts a new LoadFramesTask and logs the screen again.
	 */
	final void refreshDetails()
	{
		// Get thumb image.
		ImageView thumbView = (ImageView)this.findViewById(R.id.caprojectdetail_thumbimage);
		Bitmap thumb = this.project.getImage(ImageProducerType.ImageProducerTypeFrame, null); 
		thumbView.setImageBitmap(thumb);
		
		// Set title.
		TextView titleLabel = (TextView)this.findViewById(R.id.caprojectdetail_titlelabel);
		String title = TextFormatter.truncate(this.project.getName(),100);
		titleLabel.setText(title);
		// The same truncated name is used for the label and the window title.
		this.setTitle(title);
				
		// Get duration information.
		int numberOfFrames = this.project.getFrameStore().getFrameList().size();
		int framesPerSecond = this.project.getFrameRate();
		Date created = this.project.getCreatedDate();
		
		// Put created label.
		TextView createdLabel = (TextView)this.findViewById(R.id.caprojectdetail_createdlabel);
		createdLabel.setText(TextFormatter.formatDate(created));
				
		// Put duration label.
		double duration = ((double)numberOfFrames / (double)framesPerSecond);
		String durationText = TextFormatter.formatDuration(duration);
		
		String durationTextText = durationText;
		TextView durationLabel = (TextView)this.findViewById(R.id.caprojectdetail_durationlabel);
		durationLabel.setText(durationTextText);
		
		TextView frameNumberLabel = (TextView)this.findViewById(R.id.caprojectdetail_frameslabel);
		// Concatenating turns the count into text; setText(int) would treat the number as a
		// resource id.
		frameNumberLabel.setText("" + numberOfFrames);
		
		LoadFramesTask task = new LoadFramesTask(this);
		task.execute();
                
        Analytics.sharedInstance().logScreen("CAProjectDetailActivity");
	}
	
	/**
	 * Runs for any request and result code. If the editor left the project empty, the screen
	 * closes instead of showing no details.
	 */
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check if still empty.
		DebugLog.log("Back from capture.");
		if (this.project.getFirstFrame() == null)
		{
			// Exit.
			this.finish();
		}
		else
		{
			// Refresh details.
			this.refreshDetails();
		}
	}
	
	
	public void onClickEditButton(View button)
    {	    
        // Open the project in the frame editor.
        Intent intent = new Intent(this, CAFrameEditorActivity.class);
        // The editor gets the project serialized as an extra; the empty-project path in onCreate
        // passes no extra.
        intent.putExtra("CAProject", this.project.getSerialized());
        this.startActivityForResult(intent, 193);
    }

	public void onClickShareButton(View button) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        ShareView shareView = new ShareView(this,null,this.project);
        
        builder.setView(shareView);
        AlertDialog dialog = builder.create();
        dialog.show();
        
        // The listener is attached after the dialog is shown. Only onDismiss does anything here,
        // and it closes the dialog.
        shareView.setShareViewListener(new ShareView.ShareViewListener(){

            @Override
            public void onCancelButtonClick(View view) {
                
            }

            @Override
            public void onShareButtonClick(View view, ShareOption shareOption) {
                
            }

            @Override
            public void onShareButtonClick(View view, ShareOption shareOption,
                    IShareable shareable) {
                
            }

            @Override
            public void onDismiss(AlertDialog dialog) {
                dialog.dismiss();
                
            }});
        
        // Logged when the dialog opens, whether or not anything is shared.
        Analytics.sharedInstance().logEvent("CAProjectDetailActivity", "Share");
        
	
	}
	
public void onClickPlayButton(View button) {
        
        // Play preselects the export option with mp4 settings.
        ExportSettings exportSettings = new ExportSettings(AppContext.getString(R.string.share_export_hd_720),
                                                           DeviceInfo.getDeviceName(),
                                                           "mp4",
                                                           "public.mpeg-4");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        ShareView shareView = new ShareView(this,null,this.project, new ShareOptionExport(),exportSettings);
        
        builder.setView(shareView);
        AlertDialog dialog = builder.create();
        dialog.show();
        
        shareView.setShareViewListener(new ShareView.ShareViewListener(){

            @Override
            public void onCancelButtonClick(View view) {
                
            }

            @Override
            public void onShareButtonClick(View view, ShareOption shareOption) {
                
            }

            @Override
            public void onShareButtonClick(View view, ShareOption shareOption, IShareable shareable) {
                // The finished shareable is played rather than shared; the transition flag is set
                // before playback starts.
                CAVideoPlaybackActivity.sharedInstance().setShowBackModalTransition(true);
                CAVideoPlaybackActivity.sharedInstance().playShareable(shareable);
                
            }

            @Override
            public void onDismiss(AlertDialog dialog) {
                dialog.dismiss();
                
            }});
        
        Analytics.sharedInstance().logEvent("CAProjectDetailActivity", "Play");
}

public void onClickSaveButton(View button) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        ShareView shareView = new ShareView(this,null,this.project, new ShareOptionSaveFile());
        
        builder.setView(shareView);
        AlertDialog dialog = builder.create();
        dialog.show();
        
        shareView.setShareViewListener(new ShareView.ShareViewListener(){

            @Override
            public void onCancelButtonClick(View view) {
                
            }

            @Override
            public void onShareButtonClick(View view, ShareOption shareOption) {
                
            }

            @Override
            public void onShareButtonClick(View view, ShareOption shareOption, IShareable shareable) {
                
            }

            @Override
            public void onDismiss(AlertDialog dialog) {
                dialog.dismiss();
                
            }});
        
        Analytics.sharedInstance().logEvent("CAProjectDetailActivity", "Save");
}

	public void onClickDeleteButton(View button) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    builder.setMessage(R.string.projectdetail_delete_message)
	            .setTitle(R.string.projectdetail_delete_title);
	    
	    builder.setPositiveButton(R.string.deleteappbarbutton_label, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   // Deletes by project name inside the root projects folder, then refreshes the
	        	   // explorer before this screen closes.
	        	   Project.deleteProjectFromRootFolder(new File(AppContext.rootProjectsFolder()), project.getName());
	        	   ProjectExplorerViewController.sharedInstance().refreshView();
	        	   finish();
	           }
	      });
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            // User backs up...
	        }
	      });

	    builder.create().show();	    
	}
	public void onClickRenameButton(View button) {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    final EditText renameText = new EditText(this);
	    renameText.setMaxLines(1);
	    // Keeps the new name on one line.
	    renameText.setSingleLine(true);
	    renameText.setText(this.project.getName());
	    alert.setView(renameText);

	    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

	        public void onClick(final DialogInterface dialog, final int whichButton) {
	        	String task = renameText.getText().toString();
	        	// The entered text is used as it stands. It is saved before the explorer and this
	        	// screen refresh, so both show the new name.
	        	CAProjectDetailActivity.this.project.setName(task);
	        	CAProjectDetailActivity.this.project.save();
	        	ProjectExplorerViewController.sharedInstance().refreshView();
	        	CAProjectDetailActivity.this.refreshDetails();
	        }
	    });

	    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialog, final int whichButton) {
	        }
	    });

	    alert.show();
	    
	    // Logged when the dialog opens, not when the name changes.
	    Analytics.sharedInstance().logEvent("CAProjectDetailActivity", "Rename");
	}

}
