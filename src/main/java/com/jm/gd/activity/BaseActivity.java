/*
 * Shows a page in a full-screen WebView with JavaScript enabled and registers this activity as
 * window.android, so page scripts can open the play screen, go back home, or pass version JSON for
 * an upgrade check. A subclass must call setActivityUrl before BaseActivity.onCreate runs, because
 * onCreate loads whatever URL is stored at that point. The upgrade check receives a
 * JavascriptInteraction built on the same WebView under the name h5.
 */
package com.jm.gd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jm.gd.h5.JavascriptInteraction;
import com.jm.gd.utils.UpgradeUtils;

/**
 * 显示网页的基类，页面通过window.android调用下面的方法
 */
public class BaseActivity extends Activity {
    private String activityUrl;
    private JavascriptInteraction js;

    protected void setActivityUrl(String url) {
        activityUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        js = new JavascriptInteraction(webView, "h5");
        webView.addJavascriptInterface(this, "android");
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        webView.loadUrl(activityUrl);
    }

    /**
     * 打开播放页面
     */
    @JavascriptInterface
    public void openPlay(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        SecondActivity.actionStart(this, bundle);
    }

    /**
     * 返回主页
     */
    @JavascriptInterface
    public void goBack() {
        SecondActivity.actionStop();
    }

    /**
     * 用页面取得的版本json检查升级，在UI线程执行
     */
    @JavascriptInterface
    public void checkUpgrade(final String json) {
        // Bridge methods run on a WebView background thread, and the upgrade check can show a
        // dialog, so the call is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpgradeUtils.checkUpgrade(BaseActivity.this, json, js);
            }
        });
    }
}
