package com.welvilin.stopmotionstudio.capture.remotecamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Preferences;

/**
 * The remote camera at an address the user enters (Configure), kept in the preference
 * "REMOTE_CAMERA_ADDRESS". Always listed, beside the cameras found on the network.
 */
public class RemoteCamera extends RemoteCameraDevice {

    public RemoteCamera() {
        String address = Preferences.getInstance().getString("REMOTE_CAMERA_ADDRESS");
        if (address != null)
            baseUrl = address;
    }

    /** Asks for the camera's address, e.g. http://10.0.0.5:8080, and keeps it. */
    public void openConfiguration() {
        final EditText input = new EditText(context);
        input.setText(baseUrl);
        new AlertDialog.Builder(context)
                .setTitle(Localization.translate("Remote Camera"))
                .setView(input)
                .setPositiveButton(Localization.translate("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        baseUrl = input.getText().toString().trim();
                        Preferences.getInstance().setString("REMOTE_CAMERA_ADDRESS", baseUrl);
                    }
                })
                .setNegativeButton(Localization.translate("Cancel"), null)
                .show();
    }

    @Override
    public String getDeviceId() {
        return "remotecamera";
    }

    @Override
    public String getName() {
        return Localization.translate("Remote Camera");
    }
}
