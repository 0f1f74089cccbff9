/*
 * Bridges Java and the page in a WebView: it registers itself under a chosen name and runs script
 * by loading javascript: URLs. callFunction wraps a call so the page reports its value or error
 * through _setResult or _setException, then polls those volatile fields until one is set or the
 * wait runs out. callProcedure and execute run script without waiting. setWebView must run before
 * any call, because prepareCall and loadUrl use the stored name and view.
 */
package com.jm.gd.h5;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JavascriptInteraction {

	private WebView webview;
	private String _name;
	private volatile String _result;
	private volatile String _exception;
	/**
	 * With the default -10, waitResult starts at -1 tries and counts down past 0, so it waits
	 * until a result or exception arrives.
	 */
	private int _timeout = -10;

	/**
	 * Poll interval for waitResult, in milliseconds.
	 */
	private final int INSTANT = 10;

    public JavascriptInteraction() {

    }

	public JavascriptInteraction(WebView view, String name) {
		setWebView(view, name);
	}

    // 将webJs加入到webview
	public JavascriptInteraction setWebView(WebView view, String name) {
		webview = view;
		_name = name;
		// Page script reaches this object as window.<name>; only methods marked
		// @JavascriptInterface are callable from it.
		view.addJavascriptInterface(this, name);
		return this;
	}

	public void setTimeout(int ms) {
		_timeout = ms;
	}

    /**
     * 注解JavascriptInterface,目的是允许js调用
     *      这个方法目的是获取h5回调ajax的数据
     * @param result
     */
	@JavascriptInterface
	public void _setResult(String result) {
		Log.d("Javascript Result", result);
		_result = result;
	}

    /**
     * 注解JavascriptInterface，目的是允许js调用
     * @param exception
     */
	@JavascriptInterface
	public void _setException(String exception) {
		Log.e("Javascript Error", exception);
		_exception = exception;
	}

    /**
     * 私有方法，获取h5的ajax结果
     * @return
     */
	private JavascriptResult waitResult() {
		// Number of 10 ms sleeps: 500 gives 50 tries, and any value from 0 to 9 gives 0, so the
		// wait returns at once.
		int times = _timeout / INSTANT;

		while(0 != times && null == _result && null == _exception) {
			times--;
            try {
                Thread.sleep(INSTANT);
            } catch (InterruptedException e) {
                Log.e("Error", "Sleeping in waitResult()!");
            }
        }

		// If the wait ends with neither field set, the result counts as a success with an empty
		// result.
		return new JavascriptResult(_result, _exception);
	}

    // 这个方法用于拼接调用function的js语句
    /**
     * @param function 你要调用的函数名
     * @param args 调用该函数的参数，多参数转为数组了
     * @return
     */
	private String prepareCall(String function, String... args) {
		String params = "";

		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				params += ",";
			}
			// Each argument becomes a quoted literal, with backslashes escaped before quotes so
			// the added escapes are not doubled; null becomes "". For example, a"b becomes "a\"b".
			params += String.format("\"%s\"", null == args[i] ? "" : args[i].replace("\\", "\\\\").replace("\"", "\\\""));
		}

        //h5数据处理这块，return 回调的数据，若catch则回调操作
		String format = "javascript:var r;try{r=%s(%s);window.%s._setResult(r||'');}catch(e){window.%s._setException(e);}";
		// The name fills both window references so the wrapper can report back to this object;
		// r||'' turns an undefined or falsy return into an empty string.
		return String.format(format, function, params, _name, _name);
	}

    public void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * execute's generated catch block calls this from the page.
     */
    @JavascriptInterface
    public void logError(String tag, String message) {
        Log.e(tag, message);
    }

    // function（参数） void 返回空
	public void callProcedure(String function, String... args) {
		String call = prepareCall(function, args);
		Log.d("callProcedure", call);
		// Loading a javascript: URL runs the script in the current page and returns without a
		// result.
		webview.loadUrl(call);
	}

    // 用于js的调用
	public JavascriptResult callFunction(String function, String... args) {
		String call = prepareCall(function, args);
		Log.d("callFunction", call);
		// Clears the previous call's values so that waitResult cannot return stale data.
		_exception = null;
		_result = null;
		webview.loadUrl(call);
		return waitResult();
	}

    public void execute(String script) {
        //发生异常的处理方法
        String format = "javascript:try{%s}catch(e){window.%s.logError('Javascript Error',e);}";
        String exec = String.format(format, script, _name);
        webview.loadUrl(exec);
    }
}
