/*
 * Shows the details of the project held in ValueStore under "CAProject" and runs the actions on
 * it. An empty project skips the details and goes straight to the frame editor. On return,
 * onActivityResult either closes the screen or fills in the details. The play, share and save
 * buttons each open a ShareFlowView inside a dialog through showShareFlow. Delete and rename first
 * ask in an AlertDialog. The project field is set once in onCreate, and every later method reads
 * it.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.export.RendererRegistry;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.files.Utils;
import com.welvilin.stopmotionstudio.files.ValueStore;
import com.welvilin.stopmotionstudio.model.Project;
import com.welvilin.stopmotionstudio.model.ProjectManager;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer.ImageProducerType;
import com.welvilin.stopmotionstudio.share.PlayVideoService;
import com.welvilin.stopmotionstudio.share.SaveShareOption;
import com.welvilin.stopmotionstudio.share.ShareFlowView;
import com.welvilin.stopmotionstudiopro.R;

import java.util.Date;

/**
 * Shows the project stored under "CAProject" in ValueStore and offers edit, play, share,
 * save, delete and rename.
 */
public class CAProjectDetailActivity extends AppCompatActivity {

	// Project.
	Project project;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Call base.
		super.onCreate(savedInstanceState);
		// Set fullscreen.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // Configure the action bar.
	    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
		// Get content view.
		this.setContentView(R.layout.activity_caproject_detail);
		// The project is taken from the shared store, not from the intent. If the store holds
		// none, the screen closes. The else branch keeps the rest of onCreate from using the null
		// field, since finish does not stop this method.
		this.project = (Project)ValueStore.getInstance().get("CAProject");
		if (this.project == null)
		{
			Logger.log("Warning project is null!");
			this.finish();
		}
		else
		{
		    // Check if project is empty: it holds only its capture frame.
		    if (this.project.getFrameList().size() <= 1)
		    {
		        // Show capture activity.
		        Intent intent = new Intent(this, CAFrameEditorActivity.class);
		        intent.putExtra("CAProject", this.project.getUid());
		        // onActivityResult checks neither this request code nor the result code. Every
		        // return from the editor re-checks the frame count.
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
	 * Views are looked up by id, so this works only after setContentView. It runs after creation,
	 * after each return from the editor, and after a rename, and each run tracks the screen view
	 * again.
	 */
	final void refreshDetails()
	{
		// Get thumb image.
		ImageView thumbView = (ImageView)this.findViewById(R.id.caprojectdetail_thumbimage);
		Bitmap thumb = this.project.getThumbnail(ImageProducerType.ImageProducerTypeFrame, null);
		thumbView.setImageBitmap(thumb);
		
		// Set title.
		TextView titleLabel = (TextView)this.findViewById(R.id.caprojectdetail_titlelabel);
		// The truncated name is used for both the label and the window title, so they always
		// match.
		String title = Utils.truncate(this.project.getName(),100);
		titleLabel.setText(title);
		this.setTitle(title);
				
		// Get duration information.
		int numberOfFrames = this.project.getNumberOfFrames();
		int framesPerSecond = this.project.getFps();
		Date created = this.project.getDateCreated();
		
		// Put created label.
		TextView createdLabel = (TextView)this.findViewById(R.id.caprojectdetail_createdlabel);
		createdLabel.setText(Utils.formatDate(created));
				
		// Put duration label.
		double duration = ((double)numberOfFrames / (double)framesPerSecond);
		// Duration in seconds is frames divided by fps, done in double so it keeps the fraction.
		// For example, 30 frames at 12 fps gives 2.5 rather than 2. With an fps of 0 the double
		// division gives infinity or NaN instead of throwing.
		String durationText = Utils.formatDuration(duration);
		
		String durationTextText = durationText;
		TextView durationLabel = (TextView)this.findViewById(R.id.caprojectdetail_durationlabel);
		durationLabel.setText(durationTextText);
		
		TextView frameNumberLabel = (TextView)this.findViewById(R.id.caprojectdetail_frameslabel);
		// Concatenating with an empty string turns the frame count into its decimal text.
		frameNumberLabel.setText("" + numberOfFrames);
		
        AnalyticsTracker.getInstance().trackScreen("CAProjectDetailActivity");
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check if still empty.
		Logger.log("Back from capture.");
		// One frame or fewer means the editor left the project empty. In that case the screen
		// closes instead of showing details for nothing.
		if (this.project.getFrameList().size() <= 1)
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
        // The editor finds the project in ValueStore by the uid in the extra.
        intent.putExtra("CAProject", this.project.getUid());
        // The editor uses the same request code, so if its frames are all removed there, the
        // screen closes on return.
        this.startActivityForResult(intent, 193);
    }

	public void onClickShareButton(View button) {
        // Share uses the constructor that takes the export option and then the project. Play and
        // save pass the project, a service and a format.
        showShareFlow(new ShareFlowView(this, null, new RendererRegistry().getOptionById("public.mpeg-4"), this.project));
        AnalyticsTracker.getInstance().trackEvent("CAProjectDetailActivity", "Share");
	}

	/** The share flow in a dialog that closes when the flow ends. */
	private void showShareFlow(ShareFlowView shareView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(shareView);
        // The dialog is final so the anonymous listener can dismiss it when the share flow reports
        // that it ended.
        final AlertDialog dialog = builder.create();
        dialog.show();
        shareView.setShareViewListener(new ShareFlowView.ShareViewListener() {
            @Override
            public void onDismissed() {
                dialog.dismiss();
            }
        });
	}

public void onClickPlayButton(View button) {
        // Play renders a 720p MP4 and plays it.
        ExportFormat exportSettings = new ExportFormat(Localization.translate("HD - 720p"), Resolutions.hdSize(), "mp4", "public.mpeg-4");
        showShareFlow(new ShareFlowView(this, null, this.project, new PlayVideoService(), exportSettings));
        AnalyticsTracker.getInstance().trackEvent("CAProjectDetailActivity", "Play");
}

public void onClickSaveButton(View button) {
        showShareFlow(new ShareFlowView(this, null, this.project, new SaveShareOption(), new RendererRegistry().getOptionById("public.mpeg-4")));
        AnalyticsTracker.getInstance().trackEvent("CAProjectDetailActivity", "Save");
}

	public void onClickDeleteButton(View button) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    builder.setMessage(R.string.projectdetail_delete_message)
	            .setTitle(R.string.projectdetail_delete_title);
	    
	    builder.setPositiveButton(R.string.deleteappbarbutton_label, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   // Deletes the project's folder; the explorer refreshes when it shows again.
	        	   ProjectManager.getInstance().removeProject(project);
	        	   // finish runs only after the removal, and only on confirmation. Cancel leaves
	        	   // everything as it was.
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
	    // The input is kept to one line and starts with the current name, so confirming it
	    // unchanged passes the same name back.
	    renameText.setMaxLines(1);
	    renameText.setSingleLine(true);
	    renameText.setText(this.project.getName());
	    alert.setView(renameText);

	    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

	        public void onClick(final DialogInterface dialog, final int whichButton) {
	        	String task = renameText.getText().toString();
	        	// The entered text is used as it stands; renaming moves the folder, and a name that
	        	// is taken changes nothing. The explorer shows the new name when it shows again.
	        	try {
	        		// A failed rename is reported in an error dialog with code 325. refreshDetails
	        		// still runs afterwards, so the title shows whatever name the project holds
	        		// now.
	        		CAProjectDetailActivity.this.project.renameProject(task);
	        	} catch (Exception e) {
	        		Utils.showErrorDialog(CAProjectDetailActivity.this, e, "CAProjectDetail", 325);
	        	}
	        	CAProjectDetailActivity.this.refreshDetails();
	        }
	    });

	    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialog, final int whichButton) {
	        }
	    });

	    alert.show();
	    
	    // The event is tracked when the dialog opens, whether or not the rename is confirmed.
	    AnalyticsTracker.getInstance().trackEvent("CAProjectDetailActivity", "Rename");
	}

}
