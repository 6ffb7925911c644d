/*
 * Robolectric test that finds the app's launcher activity through the package manager and runs it
 * through its start-up lifecycle. It then draws the activity's decor view into a bitmap on a
 * 360x640 dp xhdpi screen and writes the bitmap as a PNG. The test fails if the manifest declares
 * no launcher activity or the PNG cannot be encoded.
 */
package com.welvilin.stopmotionstudio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app without a device: launches the manifest's MAIN/LAUNCHER activity under Robolectric,
 * draws its window and writes launch.png.
 * Run: mvn -B test -Dtest=LaunchApp [-Dscreenshot.dir=DIR] (default target/screenshots)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launchAndScreenshot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity handles MAIN/LAUNCHER. The
        // assertion turns that into a readable failure.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        // mkdirs makes the output folder, including missing parents; it returns false if the
        // folder already exists.
        dir.mkdirs();
        // setup() drives create, start, postCreate, resume and visible, so the window has been
        // laid out and the decor view has a size. Try-with-resources closes the controller after
        // the picture is taken.
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup()) {
            View root = controller.get().getWindow().getDecorView();
            // At xhdpi (2x), the 360x640 dp qualifier gives a bitmap of about 720x1280 pixels. A
            // zero width or height would make createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File out = new File(dir, "launch.png");
            try (OutputStream os = new FileOutputStream(out)) {
                assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, os));
            }
            System.out.println("screenshot " + picture.getWidth() + "x" + picture.getHeight() + " -> " + out.getAbsolutePath());
        }
    }
}
