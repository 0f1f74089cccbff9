/*
 * Robolectric tests that drive BaseActivity's bridge as a page would. Each call is made on a
 * separate thread, and then the main looper is drained so that work posted to the UI thread runs.
 * The tests cover opening and leaving the play page, upgrade checks from JSON supplied by the
 * page, and JavascriptInteraction calls into the page that are answered from another thread.
 */
package com.jm.gd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jm.gd.h5.JavascriptInteraction;
import com.jm.gd.h5.JavascriptResult;
import com.jm.gd.utils.PrefsHelper;
import com.jm.gd.utils.UpgradeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's bridge, called as the page calls it: from another thread. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private static WebView webViewOf(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static BaseActivity bridgeOf(Activity activity) {
        // Gets the bridge from the interfaces registered on the WebView under "android", which is
        // the object the page calls: the activity itself.
        return (BaseActivity) shadowOf(webViewOf(activity)).getJavascriptInterface("android");
    }

    private static void fromPage(Runnable call) throws InterruptedException {
        Thread page = new Thread(call);
        page.start();
        page.join();
        // join makes sure the call has finished before idle runs, so anything it posted with
        // runOnUiThread then executes on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers a call of the page's function once the WebView has been asked to run it. */
    private static void answerLater(WebView webView, String function, Runnable answer) {
        new Thread(() -> {
            try {
                // Polls until the last loaded URL contains "r=function(", which shows that
                // callFunction has sent the call; String.valueOf turns a null URL into "null"
                // instead of throwing.
                while (!String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("r=" + function + "(")) {
                    Thread.sleep(5);
                }
                // The extra 50 ms lets callFunction start waiting before the answer is set.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            answer.run();
        }).start();
    }

    @Test
    public void openThePlayPageThenGoBack() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        fromPage(() -> bridgeOf(main).openPlay("http://127.0.0.1/play", "Play"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), intent.getComponent().getClassName());

        // openPlay only records an intent for SecondActivity, so the test builds that activity
        // itself from the recorded intent.
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
        assertEquals("http://127.0.0.1/play", shadowOf(webViewOf(second)).getLastLoadedUrl());
        assertEquals("Play", second.getTitle());
        fromPage(() -> bridgeOf(second).goBack());
        assertEquals(MainActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upgradeCheckFromThePage() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webViewOf(main);
        fromPage(() -> bridgeOf(main).checkUpgrade("not json"));
        fromPage(() -> bridgeOf(main).checkUpgrade(""));
        // Unparsable JSON and empty JSON must both leave the WebView alone, so its last URL is
        // still the home page.
        assertEquals("http://203.0.113.10:81/app/app", shadowOf(webView).getLastLoadedUrl());

        fromPage(() -> bridgeOf(main).checkUpgrade("{\"version\":\"1\",\"cacheControl\":1}"));
        // With version 1 and cacheControl 1, the page's changeVersion is called through the
        // WebView, but no upgrade dialog may appear.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("r=changeVersion()"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // as at a restart: the config is read and saved again
        PrefsHelper prefs = new PrefsHelper(main);
        prefs.save(prefs.read("config"), "config");
        fromPage(() -> bridgeOf(main).checkUpgrade("{\"version\":\"2\",\"feature\":\"New levels\",\"cacheControl\":2}"));
        // Version 2 is expected to count as newer: the dialog titled 升级 shows the feature text,
        // and hasUpgrade then reports true.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("升级", shadowOf(dialog).getTitle());
        assertEquals("New levels", shadowOf(dialog).getMessage());
        assertTrue(UpgradeUtils.hasUpgrade());
    }

    @Test
    public void javaCallsIntoThePage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webViewOf(main);
        JavascriptInteraction js = (JavascriptInteraction) shadowOf(webView).getJavascriptInterface("h5");
        // A 5 second timeout limits how long callFunction waits if no answer comes.
        js.setTimeout(5000);

        // The answer must come from another thread because callFunction blocks the test thread
        // until _setResult or _setException is called or the timeout ends.
        answerLater(webView, "getScore", () -> js._setResult("42"));
        JavascriptResult result = js.callFunction("getScore", "say \"hi\\");
        assertTrue(result.isSuccess());
        assertEquals("42", result.getResult());
        // The argument contains a quote and a backslash, so say "hi\ must reach the page as "say
        // \"hi\\"", with each one escaped inside a double-quoted JavaScript string.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("r=getScore(\"say \\\"hi\\\\\")"));

        // _setException makes callFunction return a failed result that carries the message.
        answerLater(webView, "missing", () -> js._setException("ReferenceError: missing"));
        JavascriptResult failed = js.callFunction("missing");
        assertFalse(failed.isSuccess());
        assertEquals("ReferenceError: missing", failed.getException());
    }
}
