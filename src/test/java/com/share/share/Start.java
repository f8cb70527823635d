/*
 * A runnable helper rather than a check: it launches MainActivity, prints the URL that the main
 * WebView loaded last, and draws the whole window into target/start.png for a look by eye.
 */
package com.share.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/** Starts the app on this machine: MainActivity from its launcher intent, under Robolectric. `mvn -q test -Dtest=Start` */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager, so the start goes through the
        // manifest's launcher entry rather than an intent built by hand.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        View window = activity.getWindow().getDecorView();
        WebView webView = window.findViewById(R.id.wv_main_webView);
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());

        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to target/start.png");
    }
}
