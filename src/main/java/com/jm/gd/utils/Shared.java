/*
 * Static holders for the whole process: extras is a free-form map, and config is the "config"
 * preferences map, loaded on first use and written back by saveConfig.
 */
package com.jm.gd.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Shared {

    private static Context context = App.getInstance();

    // 这个类用于记录配置信息，这个相当于一个内存工具，无需去数据库查询了
    public static final HashMap<String, Object> extras = new HashMap<String, Object>();

    private static Map<String, String> config = null;

    /**
     * 加载配置表
     *
     * @return
     */
    public static Map<String, String> loadConfig() {
        if (config == null) {
            // Read only on the first call; later calls return the same map, so edits accumulate
            // until saveConfig.
            config = new PrefsHelper(context).read("config");
        }
        return config;
    }

    public static void saveConfig() {
        new PrefsHelper(context).save(config, "config");
    }
}
