/*
 * Saves an already rendered file to a place the user picks in the system document creator.
 * onCreate reads the source path and the format id from the launching intent. onResume opens the
 * picker with ACTION_CREATE_DOCUMENT, proposing the file's own name and a MIME type derived from
 * the format id. onActivityResult then either copies the file into the returned URI or finishes.
 * The resultReceived flag links the two callbacks, so the picker is not opened again when the
 * activity resumes after returning from it.
 */
package com.welvilin.stopmotionstudio.share;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CAShareFileSaveActivity extends Activity {

    private String videoFilePath;
    private String uti;
    /**
     * Set in onActivityResult, which Android runs before onResume when returning from the picker,
     * so that resume sees true and does not start a second picker.
     */
    private boolean resultReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps a tap outside the window from finishing the activity while the picker or the copy
        // is still pending.
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        this.videoFilePath = intent.getStringExtra("video file path");
        this.uti = intent.getStringExtra("UTI");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!resultReceived) {
            shareFile();
        }
    }

    public void shareFile() {
        // For example, the id "public.mpeg-4" gives "video/mp4", so the picker offers an MP4
        // document named after the source file.
        String mimeType = mimeTypeForUti(this.uti);
        File file = new File(videoFilePath);
        String fileName = file.getName();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        // The request code 4322 must match the check in onActivityResult, or every result falls
        // through to finish().
        startActivityForResult(intent, 4322);
    }



    /**
     * Maps the known format ids to MIME types. An unrecognised id is logged and yields an empty
     * string.
     */
    private String mimeTypeForUti(String uti) {
        String result;
        switch (uti) {
            case "image.gif":
                result = "image/gif";
                break;

            case "com.welvilin.stopmotion.all-images":
                result = "application/zip";
                break;

            case "application.pdf":
                result = "application/pdf";
                break;

            case "public.mpeg-4":
                result = "video/mp4";
                break;

            case "com.welvilin.stopmotion.archive":
                result = "application/stopmotionstudiomobile";
                break;

            default:
                Logger.log("Unknown mime type.");
                result = "";
                break;

        }
        return result;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("Back from file picker.");
        // Set before the result is checked, so a cancelled picker also stops onResume from
        // reopening it.
        resultReceived = true;
        // A cancelled picker, a different request code or missing data all skip the save and just
        // finish.
        if (resultCode == RESULT_OK && requestCode == 4322 && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // Returns without finishing, because saveToUri finishes only on success; on
                // failure its error dialog stays over the open activity.
                saveToUri(uri);
                return;
            }
        }
        finish();
    }

    private void saveToUri(Uri uri) {
        try {
            // Mode "w" opens the picked document for writing; a null descriptor is turned into an
            // exception so the error dialog handles it.
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
            if (pfd == null) {
                throw new Exception("ParcelFileDescriptor is null.");
            }
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            FileInputStream in = new FileInputStream(videoFilePath);
            FileManager.getInstance().copyStream(in, fileOutputStream);

            // The stream is closed before the descriptor it wraps.
            fileOutputStream.close();
            pfd.close();

            // Only the PDF, MP4 and GIF ids request a media scan; the zip and archive formats are
            // saved without one.
            boolean triggerMediaScannerConnection = false;
            switch (uti) {
                case "application.pdf":
                case "public.mpeg-4":
                case "image.gif":
                    triggerMediaScannerConnection = true;
                    break;
            }

            // The scan sits in its own try, so a scan failure is only logged and cannot turn a
            // finished copy into an error dialog.
            try {
                if (triggerMediaScannerConnection && uri.getPath() != null) {
                    File newFile = new File(uri.getPath());
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{
                            newFile.getAbsolutePath()
                    }, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                            Logger.log("MediaScannerConnection onScanCompleted.");
                        }
                    });
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            Toast.makeText(this, String.format(Localization.translate("File %@ was successfully saved."), new File(videoFilePath).getName()), Toast.LENGTH_LONG).show();
            AnalyticsTracker.getInstance().trackScreen("share_file_saved_successfully");
            finish();

        } catch (Exception ex) {
            String msg = String.format(Localization.translate("File %@ couldn't be saved."), new File(videoFilePath).getName());
            // The translated message and the exception's message are joined into the text of the
            // error dialog, and the activity is left open.
            Utils.showErrorDialog(this, new Exception(msg + ex.getMessage()), "CAShareFileSaveActivity", 196);
        }
    }

}
