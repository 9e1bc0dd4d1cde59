package com.zalvitro.superjump;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsThePageUnderTheSplash() {
        MainActivity.SERVER_URL = "http://127.0.0.1:1/";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) activity.findViewById(R.id.cordovaWebView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashView).getVisibility());
    }
}
