package com.welvilin.stopmotionstudio.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.welvilin.stopmotionstudio.export.ExportFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds share targets: built-in options, plus apps that answer ACTION_SEND for the MIME families
 * of an export format.
 */
public class ShareTargetFinder {

    /**
     * getServices replaces this list, and the find and merge helpers read it. So getServices must
     * run before they mean anything.
     */
    private List<ShareService> shareServices = new ArrayList<ShareService>();
    private Context context;

    public ShareTargetFinder(Context context) {
        this.context = context;
    }

    /**
     * Save is always offered. Print is added only for pdf exports on Lollipop (API 21) or later.
     */
    public List<ShareService> getBuiltInServices(ExportFormat shareFormat) {
        List<ShareService> builtInShareServices = new ArrayList<ShareService>();

        builtInShareServices.add(new SaveShareOption());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (shareFormat.getExtension().compareTo("pdf") == 0) {
                builtInShareServices.add(new PrintShareOption());
            }
        }

        return  builtInShareServices;
    }

    public List<ShareService> getServices(ExportFormat registeredFormat) {

        // 1. Collect the available share targets
        shareServices = queryShareTargets("application/*");
        if (registeredFormat.getExtension().compareTo("mp4") == 0) {
            List<ShareService> s = queryShareTargets("video/*");
            mergeServices(s);
        }
        if (registeredFormat.getExtension().compareTo("gif") == 0) {
            List<ShareService> s = queryShareTargets("image/*");
            mergeServices(s);
        }


        // 2. Create the custom share cloud targets for the available share targets
        if (registeredFormat.getExtension().compareTo("mp4") == 0) {
            // Show if a dedicated share service is available
            ShareService youtubeService = findServiceContaining("youtube");
            YoutubeShareOption youtubeShareTarget = null;
            if (youtubeService != null) {
                shareServices.remove(youtubeService);
                youtubeShareTarget = new YoutubeShareOption(youtubeService.getIcon());
            } else {
                if (isYouTubeInstalled(context)) {
                    // Show for the case the service list does not contain the youtube app
                    youtubeShareTarget = new YoutubeShareOption();
                }
            }
            if (youtubeShareTarget != null) {
                // Index 0 puts it first among the app targets. Built-in options still come before
                // it in the chooser.
                shareServices.add(0, youtubeShareTarget);
            }
        }


        // Return the collected services.
        return shareServices;
    }

    /**
     *  Merge a list of share services into the collected ones.
     */
    private void mergeServices(List<ShareService> services) {
        ShareService existingService;
        for (ShareService service : services) {
            existingService = findServiceByKey(service.getKey());
            if (existingService != null) {
                // Merge the mime types.
                existingService.getMimeTypes().addAll(service.getMimeTypes());
            } else {
                shareServices.add(service);
            }
        }
    }

    /**
     * Search for a service whose key contains the given text.
     * @param key the text to look for
     * @return the corresponding service or null.
     */
    private ShareService findServiceContaining(String key) {
        // Returns the first service in list order whose key contains the text anywhere.
        for (ShareService service : shareServices) {
            if (service.getKey().contains(key)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Search for a service with a specific key.
     * @param key the key to look for
     * @return the corresponding service or null.
     */
    private ShareService findServiceByKey(String key) {
        for (ShareService service : shareServices) {
            if (service.getKey().equals(key)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Collect a list of available share activities
     */
    private List<ShareService> queryShareTargets(String type) {
        // Each resolved activity becomes a ShareAppService keyed by its package name. It has icon
        // resource -1 and a loaded icon drawable, and its only MIME type is the queried one.
        List<ShareService> activityList = new ArrayList<ShareService>();
        // Create a share intent.
        Intent share = new Intent(Intent.ACTION_SEND, null);
        share.putExtra(Intent.EXTRA_TEXT, "getAllShareAppForType");
        share.setType(type);
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> resList = manager.queryIntentActivities(share, 0);
        for (ResolveInfo info : resList) {
            ShareAppService service = new ShareAppService(
                info.activityInfo.applicationInfo.packageName,
                info.loadLabel(manager).toString(),
                    -1,
                    type
            );
            service.setIcon(info.loadIcon(manager));
            service.setActivityName(info.activityInfo.name);
            service.setPackageName(info.activityInfo.packageName);
            activityList.add(service);
        }
        return activityList;
    }

    /**
     * Reports whether the YouTube app is installed; the check is disabled and always reports false.
     * @param context
     * @return always false.
     */
    public boolean isYouTubeInstalled(Context context){
        return false;
    }
}
