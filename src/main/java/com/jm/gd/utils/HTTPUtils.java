/*
 * Sends a GET on a new Volley queue for each call; the one listener receives both the response
 * string and any error.
 */
package com.jm.gd.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class HTTPUtils {

    /**
     * GET请求，结果交给监听器
     */
    public static void get(Context context, String url, VolleyListener listener) {
        Volley.newRequestQueue(context).add(new StringRequest(Request.Method.GET, url, listener, listener));
    }
}
