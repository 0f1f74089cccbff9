/*
 * Main screen: it sets the page address for the base activity before running its onCreate, then
 * stores isPlay "0" and os "android" in the shared config and writes it back.
 */
package com.jm.gd.activity;

import android.os.Bundle;

import com.jm.gd.utils.Shared;

/**
 * 主页
 *
 */
public class MainActivity extends BaseActivity {

    /**
     * 生命周期：创建
     *
     * @param savedInstanceState 保存实例的对象
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setActivityUrl("http://203.0.113.10:81/app/app");
        super.onCreate(savedInstanceState);
        Shared.loadConfig().put("isPlay", "0");
        Shared.loadConfig().put("os", "android");
        // Writes the whole cached config map back to the "config" preferences file, including any
        // keys read earlier.
        Shared.saveConfig();
    }
}
