package com.jm.gd.utils;

import com.android.volley.Response;

/**
 * 监听器,继承了Response类的两个接口
 */
 public interface VolleyListener extends Response.ErrorListener, Response.Listener<String> {

}
