/*
 * Reads the installed versionCode and empties a directory tree.
 */
package com.jm.gd.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class VersionUtils {

    /**
     * 当前APP的versionCode
     */
    public static int getCurrVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the version is 0.
            return 0;
        }
    }

    /**
     * 删除目录下的所有文件，保留目录本身
     */
    public static void clearCache(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, so nothing is
        // deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are emptied first because File.delete fails on a non-empty
                // directory; the top dir itself is kept.
                clearCache(file);
            }
            file.delete();
        }
    }
}
