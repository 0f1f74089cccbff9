/*
 * Robolectric test that launching MainActivity loads the home page into its WebView and writes the
 * first config values.
 */
package com.jm.gd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jm.gd.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: Robolectric launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsThePageAndStoresTheConfig() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // BaseActivity.onCreate sets the WebView as the whole content view, so it is child 0 of
        // android.R.id.content.
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("http://203.0.113.10:81/app/app", shadowOf(webView).getLastLoadedUrl());
        // MainActivity is expected to write these values into the private "config" preferences
        // during setup.
        SharedPreferences config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals("0", config.getString("isPlay", null));
        assertEquals("android", config.getString("os", null));
    }
}
