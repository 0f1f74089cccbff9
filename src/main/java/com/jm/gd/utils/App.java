/*
 * Stores the Application in a static field during onCreate; getInstance returns null until then.
 */
package com.jm.gd.utils;

import android.app.Application;

/**
 * 应用，保存自身实例供Shared使用
 */
public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
