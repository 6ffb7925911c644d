/*
 * Shows a sequence of help cards, one page per dismissal, inside a host container. A saved index
 * picks the page from a fixed list. shouldShow gates display on that index, an enabled flag and
 * the time since a stored timestamp. show adds this view, inflates the layout, fills in a
 * translated text and an animated GIF, and slides the dialog in. Dismissing advances the index,
 * records the time, animates out, then empties the container and notifies the listener. Call show
 * only after shouldShow returns true, since setupViews reads the list at the saved index.
 */
package com.welvilin.stopmotionstudio.frameeditor.help;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.files.DeviceInfo;
import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Logger;
import com.welvilin.stopmotionstudio.files.Preferences;
import com.welvilin.stopmotionstudiopro.R;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HelpManagerView extends RelativeLayout {

    /**
     * Order in which pages appear. The saved index walks through it, and each name builds both a
     * text key and an image file name.
     */
    private static List<String> helpPages = Arrays.asList("timeline","media","speed","hold","sound","paint",
            "themes","effects","greenscreen","remote","rotoscoping","face");

    private ViewGroup container;

    protected HelpManagerListener listener;

    /**
     * parent is the container this view adds itself to in show and clears in dismiss.
     */
    public HelpManagerView(Context context, AttributeSet attrs, ViewGroup parent) {
        super(context, attrs);

        container = parent;

    }

    public void show() {
        container.addView(this);
        container.setVisibility(View.VISIBLE);

        setupViews();
    }

    private void setupViews() {
        LayoutInflater inflater;
        inflater = LayoutInflater.from(this.getContext());
        inflater.inflate(R.layout.cahelpmanager, this);

        Button btn = (Button) findViewById(R.id.cahelpmanager_dismissbtn);
        btn.setOnClickListener(t -> dismiss());
        btn.setText(Localization.translate("Dismiss"));

        Button btnBg = (Button) findViewById(R.id.cahelpmanager_bg);
        btnBg.setOnClickListener(t -> dismiss());

        // For example, index 2 gives "speed": the text key help_info_speed and the image
        // help_speed.gif, or help_speed_tablet.gif on large screens.
        int helpPagIdx = Preferences.getInstance().getInt("HELP_MANAGER_INDEX",0);
        String helpPag = helpPages.get(helpPagIdx);
        TextView description = (TextView) findViewById(R.id.cahelpmanager_description);
        description.setText(Localization.translate(String.format("help_info_%s",helpPag)));

        WebView helpImage = (WebView) findViewById(R.id.cahelpmanager_imageview);
        String helpImageName = String.format("help_%s",helpPag);
        if (DeviceInfo.getLargeScreen()) {
            helpImageName = String.format(Locale.US,"%s_tablet",helpImageName);
        }
        helpImageName = String.format(Locale.US,"%s.gif",helpImageName);

        callAnimationFile(helpImage,helpImageName);

        // Entrar.
        animateIn();

    }

    /**
     * Returns false when every page has been seen, when help is disabled, on the very first call,
     * or when under 20 minutes have passed.
     */
    public static boolean shouldShow() {
        // Verificar que hayan pasado más de x tiempo.
        int helpPagIdx = Preferences.getInstance().getInt("HELP_MANAGER_INDEX",0);
        if (helpPagIdx >= helpPages.size()) return false;

        boolean enabled = Preferences.getInstance().getBoolean("isHelpManagerEnabled",true);
        if (!enabled) return false;

        long lastDateMS = (long)Preferences.getInstance().getFloat("HELP_MANAGER_LAST_SHOWN_DATE",0f);
        // The first call stores a time 15 minutes ahead rather than now. Combined with the
        // 20-minute rule, the first card can appear only about 35 minutes after this first check.
        if (lastDateMS == 0) {
            Logger.log("First time start.");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.MINUTE,15);
            long nextDate = calendar.getTime().getTime();
            Preferences.getInstance().setFloat("HELP_MANAGER_LAST_SHOWN_DATE",nextDate);

            return false;
        }

        Date currentDate = new Date();
        Date lastDate = new Date(lastDateMS);
        long diff = currentDate.getTime() - lastDate.getTime();

        // toMinutes truncates, so 19 minutes 59 seconds counts as 19 and still blocks.
        long mins = TimeUnit.MILLISECONDS.toMinutes(diff);

        if (mins < 20) {
            Logger.logFormat("No the time yet. [%d]",mins);
            return false;
        }
        return true;
    }

    private void animateIn() {
        View dialogView = findViewById(R.id.cahelpmanager_dialog);
        // The dialog starts 3000 px below and decelerates into place over 250 ms, while the
        // background fades to 25% opacity.
        dialogView.setTranslationY(3000f);
        dialogView.animate().setInterpolator(new DecelerateInterpolator()).translationY(0f).setDuration(250).start();

        View bgView = findViewById(R.id.cahelpmanager_bg);
        bgView.animate().setDuration(250).alpha(0.25f).start();

    }

    /**
     * Set on the first dismiss and never reset in this class; after one dismissal the view is
     * removed.
     */
    private boolean dismissing;

    private void dismiss() {
        // A second tap during the exit animation changes nothing.
        if (dismissing) return;
        dismissing = true;
        // Animar.
        int helpPagIdx = Preferences.getInstance().getInt("HELP_MANAGER_INDEX",0);
        helpPagIdx++;
        Preferences.getInstance().setInt("HELP_MANAGER_INDEX",helpPagIdx);

        long currenteDate = new Date().getTime();
        Preferences.getInstance().setFloat("HELP_MANAGER_LAST_SHOWN_DATE",currenteDate);

        final View dialogView = findViewById(R.id.cahelpmanager_dialog);
        dialogView.animate().setInterpolator(new AccelerateInterpolator()).translationY(3000f).setDuration(250).start();

        View bgView = findViewById(R.id.cahelpmanager_bg);
        // The end action of the 250 ms background fade completes the dismissal; the dialog slide
        // runs for the same time.
        bgView.animate().setDuration(250).alpha(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Removes every child of the container, not only this view, then hides the
                // container.
                container.removeAllViews();
                container.setVisibility(View.GONE);

                if (listener != null) listener.onDismiss();

            }
        }).start();
    }

    //region run animated gif in WebView
    private void callAnimationFile(WebView wv, String fileName) {

        // When the asset is found, the image points at its path. Otherwise the bare name is kept,
        // resolved against the drawable base URL below, and the miss is sent to analytics.
        File assetFile = FileManager.getInstance().findAssetFile(fileName);

        if (assetFile != null) fileName = assetFile.getPath();
        else {

            Exception exception = new Exception(String.format(Locale.US,"File not found %s",fileName));
            AnalyticsTracker.getInstance().sendException("CAStoreView", exception);
        }


        //html for webView
        String dataForWeb = "<style>\n" +
                "* {\n" +
                "  margin: 0;\n" +
                "  padding: 0;\n" +
                "}\n" +
                "</style>" +
                "<img src='" + fileName + "' style='width:100%;' />";

        // The base URL lets a bare file name resolve. The inline style drops all margins and
        // stretches the image to the full width.
        wv.loadDataWithBaseURL("file:///android_res/drawable/", dataForWeb, "text/html","utf-8", null);
        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setDisplayZoomControls(false);
    }
    //endregion

    public void setHelpManagerListener(HelpManagerListener listener) {
        this.listener = listener;
    }

    public interface HelpManagerListener {
        void onDismiss();
    }

}
