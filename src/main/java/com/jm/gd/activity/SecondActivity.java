/*
 * A screen whose page address comes from the "url" extra of the intent that launches it.
 * actionStart builds that intent from a bundle, and actionStop uses the instance recorded in
 * onCreate to open MainActivity.
 */
package com.jm.gd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SecondActivity extends BaseActivity {
    /**
     * Set in onCreate; actionStop dereferences it, so actionStop must only run after an instance
     * has been created.
     */
    private static Activity secondActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setActivityUrl(getIntent().getStringExtra("url"));
        super.onCreate(savedInstanceState);
        //指定当前activity
        secondActivity = this;
    }

    /**
     * 用于启动此activity,跳转到此播放页面
     * @param context
     * @param bundle
     */
    public static  void actionStart(Context context, Bundle bundle) {
        Intent intent = new Intent(context,SecondActivity.class);
        // A bundle without "url" gives a null extra, and onCreate passes that on as the page
        // address.
        intent.putExtra("url",bundle.getString("url"));
        intent.putExtra("title",bundle.getString("title"));
        context.startActivity(intent);
    }
    /**
     * 返回到MainActivity
     */
    public static  void actionStop(){
        Intent intent = new Intent(secondActivity,MainActivity.class);
        secondActivity.startActivity(intent);
    }
}
