/*
 * Checks a server's JSON description of the app and offers an upgrade dialog when its version is
 * newer than the installed one. Accepting downloads the package to external storage, shows
 * progress in a custom notification, then opens the installer and ends the process. Both response
 * handlers first compare cacheControl with the stored value, clear web caches when it rises and
 * store the new value. The steps share static fields: a checkUpgrade overload must set mContext
 * before the dialog, task and notification helpers run, and contentLength links the download to
 * the progress display.
 */
package com.jm.gd.utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.jm.gd.R;
import com.jm.gd.h5.JavascriptInteraction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UpgradeUtils {
    /**
     * Fixed target path: each download overwrites this file, and the installer intent reads it.
     */
    public static final String APK_UPGRADE = Environment.getExternalStorageDirectory()+"/gd/upgrade/upgrade.apk";
    private static Upgrade upgrade;
    private static int currVersion;
    private static int version;
    private static int contentLength;
    private static Context mContext;
    private static NotificationManager mNotifiMgr;
    private static Notification mNotifi;
    private static RemoteViews mNotifiviews;

    /**
     * Formats a millisecond time with the given pattern in the device locale, for example
     * "yyyy-MM-dd".
     */
    public static String getTimestr(String pattern,Long date){
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(date);
    }

    public static void checkUpgrade(Context context,String url) {
        mContext = context;
        // The request runs asynchronously; on failure nothing is stored and no dialog appears.
        HTTPUtils.get(context,url,new VolleyListener() {
            @Override
            public void onResponse(String response) {
                checkUpgrade(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // 检查版本失败
            }
        });
    }

    public static void checkUpgrade(String response ) {
        try {
            // A parse failure returns before any cache or version work.
            upgrade = GsonUtils.parseJSON(response, Upgrade.class);
        } catch (Exception e) {
            return;
        }

        // 检查APP缓存是否有更新
        SharedPreferences config = mContext.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        int oldCacheControl = 0;
        try {
            oldCacheControl = Integer.parseInt(config.getString("cacheControl", "0"));
        } catch (Exception e) {
            return;
        } finally {
            // Runs even when the stored value fails to parse, and then oldCacheControl is still 0.
            // For example, with 3 stored and 4 received, the caches are cleared and 4 is stored.
            if (upgrade.cacheControl > oldCacheControl) {

                // 清理保留下的缓存文件
                WebView webView = new WebView(mContext);
                // Clears the WebView HTTP cache, the app cache directory and the two WebView
                // database files; errors from deleting the databases are ignored.
                webView.clearCache(true);
                VersionUtils.clearCache(mContext.getCacheDir());
                try {
                    mContext.deleteDatabase("webview.db");
                    mContext.deleteDatabase("webviewCache.db");
                } catch (Exception e) {
                    // 忽略删除失败
                }
            }
            // The received value is stored even when it is not higher, so a lower value lowers the
            // stored mark.
            SharedPreferences.Editor edit = config.edit();
            edit.putString("cacheControl", String.valueOf(upgrade.cacheControl));
            edit.apply();
            currVersion = VersionUtils.getCurrVersion(mContext);
            try {
                // A non-numeric version ends the check without a dialog.
                version = Integer.parseInt(upgrade.version);
            } catch (Exception e) {
                return;
            }
            // For example, server 12 against installed 11 offers the upgrade; an equal or lower
            // version shows nothing.
            if ((version - currVersion) > 0) {
                new AlertDialog.Builder(mContext)
                        .setTitle("升级")
                        .setMessage(upgrade.feature)
                        .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        upgrade(upgrade);
                    }
                })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }
    /**
     * Works like the response-only overload, but it sets mContext itself, clears only the WebView
     * cache, and calls the page's changeVersion when no upgrade is due.
     */
    public static void checkUpgrade(Context context, String response, final JavascriptInteraction js) {
        mContext = context;
       //解析json
        try {
            upgrade = GsonUtils.parseJSON(response,Upgrade.class);
        }catch(Exception e){

            return;
        }
        //检查App缓存
        SharedPreferences config =context.getSharedPreferences("config",Context.MODE_PRIVATE);
        // Unlike the other overload, a non-numeric stored value throws here instead of returning.
        int oldCacheControl = Integer.parseInt(config.getString("cacheControl", "0"));
        if (upgrade.cacheControl>oldCacheControl){
            WebView webView = new WebView(mContext);
            webView.clearCache(true);
        }
        SharedPreferences.Editor edit = config.edit();
        edit.putString("cacheControl",String.valueOf(upgrade.cacheControl));
        edit.apply();
        currVersion = VersionUtils.getCurrVersion(context);
        try {
            version = Integer.parseInt(upgrade.version);
        }catch(Exception e)
        {
            return;
        }
        if((version - currVersion) > 0) {
            new AlertDialog.Builder(context)
                    .setTitle("升级")
                    .setMessage(upgrade.feature)
                    .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            upgrade(upgrade);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }else{
            // Runs changeVersion in the page with no arguments and does not wait for a result.
            js.callProcedure("changeVersion");
        }

    }

    protected static void upgrade(Upgrade upgrade) {
        // Downloads on a background thread from the package URL parsed from the response.
        new UpgradeTask().execute(upgrade.appurl);
    }

    /**
     * Compares values from the last check; before any check both are 0, giving false.
     */
    public static boolean hasUpgrade() {
        return (version - currVersion) > 0;
    }

    // 下载APK
    static class UpgradeTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download starts, so mNotifiMgr and mNotifiviews
            // exist before the first progress update.
            sendNotify();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String apkUrl = params[0];
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // Shared with updateNotify, which divides by it to get the percentage;
                // HttpURLConnection gives -1 when the length is unknown.
                contentLength = con.getContentLength();
                con.setConnectTimeout(25 * 1000);
                con.setReadTimeout(25 * 1000);

                // Only HTTP 200 saves a file; any other status returns false, and onPostExecute
                // then cancels the notification.
                if (con.getResponseCode() == 200) {
                    is = con.getInputStream();
                    File file = new File(APK_UPGRADE);
                    // Creates the upgrade folder on first use.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    int loadedLen = 0;
                    // Progress is published on the first read and then each time loadedLen passes
                    // updateSize*i. For example, 1300000 bytes publishes about every 100000 bytes,
                    // roughly 14 times in all.
                    int updateSize = contentLength / 13;
                    int i = 0;
                    while (-1 != (len = is.read(buffer))) {
                        loadedLen += len; // 记住加载的压缩包数量长度
                        fos.write(buffer, 0, len);
                        if (loadedLen > (updateSize * i)) {
                            i++;
                            publishProgress(loadedLen);
                        }
                    }
                    fos.flush(); // 刷新
                    // The finally block still closes both streams after this return.
                    return true;
                } else {
                    return false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                // 超时不做处理
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is!=null)
                        is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fos!=null)
                        fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after a caught exception, including a timeout, which is ignored without
            // logging.
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateNotify(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the installer opens and the process ends; on failure the notification is
            // simply removed.
            if (result) {
                finishNotify();
            } else {
                mNotifiMgr.cancel(12345);
            }
        }
    }

    //创建下载通知
    private static void sendNotify() {
        //此意图没有用
        Intent intent=new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,intent,0);
        // The custom layout holds the percentage text and the progress bar that updateNotify
        // changes.
        mNotifiviews = new RemoteViews(mContext.getPackageName(), R.layout.custom_notify);
        //设置进度条显示
        mNotifiviews.setViewVisibility(R.id.tv_subtitle,View.VISIBLE);
        mNotifiviews.setViewVisibility(R.id.progressBar1,View.VISIBLE);
        //build 出来
        mNotifi = new NotificationCompat.Builder(mContext)
                .setContent(mNotifiviews).setAutoCancel(true).setSmallIcon(R.mipmap.logo).setTicker("版本更新")
                .setWhen(System.currentTimeMillis()) .setContentIntent(contentIntent).build();
        //load 出来
        mNotifiMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 12345 is shared with the update, cancel and finish calls, so they all act on this one
        // notification.
        mNotifiMgr.notify(12345, mNotifi);
    }

    //更新内容
    private static void updateNotify(int loadedLen) {
        // Integer percent: 512000 of 1024000 gives 50; loadedLen*100 stays within int range only
        // while loadedLen is below about 21.4 million bytes.
        int done = loadedLen*100/contentLength;
        mNotifiviews.setTextViewText(R.id.tv_subtitle, done+"%");
        //更新进度条
        mNotifiviews.setProgressBar(R.id.progressBar1, contentLength, loadedLen, false);

        // Posting the same Notification object again under the same id makes the changed
        // RemoteViews appear.
        mNotifiMgr.notify(12345, mNotifi); // 实时刷新
    }

    //下载完成
    private static void finishNotify() {
        Intent i=new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer activity start from any Context, not only from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.fromFile(new File(APK_UPGRADE)),"application/vnd.android.package-archive");

        mNotifiMgr.cancel(12345);
        mContext.startActivity(i);
        // Ends this app's own process right after the installer is started.
        Process.killProcess(Process.myPid());
    }

    // 升级文件信息
    class Upgrade {
        /**
         * Filled from the response JSON by field name: version is parsed as an integer, appurl is
         * the download address, and cacheControl is the cache-clearing mark.
         */
        String version;
        String feature;
        String appurl;
        int cacheControl;
        int fileLen;
    }
}
