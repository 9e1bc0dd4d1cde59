/*
 * Launches MainActivity under Robolectric with native graphics and lets real background fetches
 * and the main-looper clock run together for about six seconds. It then saves a PNG of the window
 * and prints the loaded page, whether the splash is still up, and the message of any dialog that
 * is showing. The server address comes from the "server" system property and defaults to port 8080
 * on localhost.
 */
package com.zalvitro.superjump;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches MainActivity as a device would, with Robolectric as the host, and shows what
 * came up. Run with mvn test -Dtest=Launcher [-Dserver=http://127.0.0.1:8080/].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // Set before setup() so the address is in place when the activity starts.
        MainActivity.SERVER_URL = System.getProperty("server", "http://127.0.0.1:8080/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fetch threads run in real time while the clock moves past the 5 second splash.
        for (int i = 0; i < 60; i++) {
            // The real sleep lets background threads finish and post their results, and idleFor
            // then runs what they posted; 60 rounds of 100 ms move each clock 6 s.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View window = activity.getWindow().getDecorView();
        // The decor view has its laid-out size after setup(), so the bitmap matches the window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels, not a blank bitmap.
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven.
        FileOutputStream out = new FileOutputStream("target/launch.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // This may be a dialog that was already dismissed, hence the isShowing check below.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("page: " + shadowOf((WebView) activity.findViewById(R.id.cordovaWebView)).getLastLoadedUrl());
        System.out.println("splash: " + (activity.findViewById(R.id.splashView).getVisibility() == View.VISIBLE ? "up" : "gone"));
        System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : "none"));
        System.out.println("screenshot: target/launch.png");
    }
}
