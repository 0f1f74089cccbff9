/*
 * Reads and writes string maps in a private SharedPreferences file named by suffix, using the
 * Context given at construction.
 */
package com.jm.gd.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PrefsHelper {
    private Context context;

    public PrefsHelper(Context context) {
        this.context = context;
    }

    public boolean save(Map<String, String> obj, String suffix) {
        SharedPreferences sp = context.getSharedPreferences(suffix,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (String key : obj.keySet()) {
            // String.valueOf stores a null value as the text "null" rather than removing the key;
            // stored keys missing from the map are kept.
            editor.putString(key, String.valueOf(obj.get(key)));
        }
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public Map<String, String> read(String suffix) {
        SharedPreferences sp = context.getSharedPreferences(suffix,
                Context.MODE_PRIVATE);
        // The cast is unchecked, so every stored entry is assumed to be a String.
        return (Map<String, String>) sp.getAll();
    }
}
