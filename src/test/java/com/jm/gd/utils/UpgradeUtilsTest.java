package com.jm.gd.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.jm.gd.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upgrade from a version URL, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeUtilsTest {
    private HttpServer server;
    /**
     * Counts the requests the server has finished; it is incremented on the server's thread and
     * read on the test thread, hence atomic.
     */
    private final AtomicInteger answered = new AtomicInteger();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; serve reads it back to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String serve(String path, int status, byte[] body) {
        server.createContext(path, exchange -> {
            // A length of 0, as for the empty body, makes HttpServer use chunked encoding; the
            // reply still ends with no bytes.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The count rises only after close, so a reply has been fully sent once it is counted.
            answered.incrementAndGet();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Volley and AsyncTask deliver on the main looper. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Fails the test once 10 seconds have passed without done turning true.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives network threads time to progress between drains of the looper.
            Thread.sleep(10);
        }
    }

    /** Waits until the server has answered that many requests and the replies have been handled. */
    private void settleAfter(int answers) throws InterruptedException {
        idleUntil(() -> answered.get() >= answers);
        // The server counts a reply before the client has handled it, so the pause and one more
        // drain let Volley deliver the reply and its handlers finish.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the version at url and waits until its reply has been handled. */
    private void checkAndSettle(String url) throws InterruptedException {
        // Counting from the current total lets several checks share one server.
        int before = answered.get();
        UpgradeUtils.checkUpgrade(activity, url);
        settleAfter(before + 1);
    }

    @Test
    public void failedDownloadStartsNoInstaller() throws Exception {
        String appurl = serve("/gone.apk", 404, "not found".getBytes(UTF_8));
        UpgradeUtils.checkUpgrade(activity, serve("/version", 200,
                ("{\"version\":\"2\",\"appurl\":\"" + appurl + "\"}").getBytes(UTF_8)));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for two answers, the version and the 404 APK, after the dialog is confirmed; no
        // installer may start.
        settleAfter(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerVersionDownloadsTheApkAndStartsTheInstaller() throws Exception {
        byte[] apk = new byte[20000];
        for (int i = 0; i < apk.length; i++) {
            // Casting to byte wraps every 256, giving a repeating 0..127, -128..-1 pattern, so the
            // file comparison catches truncation or reordering.
            apk[i] = (byte) i;
        }
        String appurl = serve("/app.apk", 200, apk);
        UpgradeUtils.checkUpgrade(activity, serve("/version", 200,
                ("{\"version\":\"2\",\"feature\":\"New levels\",\"appurl\":\"" + appurl + "\"}").getBytes(UTF_8)));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New levels", shadowOf(dialog).getMessage());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The install intent comes only after the download finishes, so the test waits for the
        // intent rather than for a request count.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        File file = new File(UpgradeUtils.APK_UPGRADE);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file at APK_UPGRADE must hold exactly the bytes that were served.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingBadOrNotNewerVersionShowsNoDialog_risingCacheControlEmptiesTheCache() throws Exception {
        checkAndSettle(serve("/missing", 404, "not found".getBytes(UTF_8)));
        checkAndSettle(serve("/empty", 200, new byte[0]));
        // A 404, an empty body and JSON without a version must each end with no dialog; each check
        // is awaited so the next one starts after it.
        checkAndSettle(serve("/noversion", 200, "{\"feature\":\"New levels\"}".getBytes(UTF_8)));

        // The file is placed in a subfolder so the test shows that clearing reaches nested folders
        // too.
        File page = new File(activity.getCacheDir(), "pages/page.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "cached".getBytes(UTF_8));
        UpgradeUtils.checkUpgrade(activity, serve("/version", 200,
                "{\"version\":\"1\",\"cacheControl\":3}".getBytes(UTF_8)));
        SharedPreferences config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Waits for the stored cacheControl to become "3", which marks that the reply was handled.
        idleUntil(() -> "3".equals(config.getString("cacheControl", null)));
        // The cache dir must be empty, with the pages folder removed as well, although the dir
        // itself remains.
        assertEquals(0, activity.getCacheDir().list().length);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void getTimestrFormatsByThePattern() {
        // GregorianCalendar months are zero-based, hence Calendar.DECEMBER; HH pads the hour 6 to
        // 06.
        long time = new GregorianCalendar(2026, Calendar.DECEMBER, 12, 6, 30).getTimeInMillis();
        assertEquals("2026-12-12 06:30", UpgradeUtils.getTimestr("yyyy-MM-dd HH:mm", time));
    }
}
