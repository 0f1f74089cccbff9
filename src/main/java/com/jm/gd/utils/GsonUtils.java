/*
 * Parses JSON into the given class with a new Gson on each call, and throws JsonParseException
 * when Gson returns null, as it does for empty input.
 */
package com.jm.gd.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonUtils {

    public static <T> T parseJSON(String json, Class<T> clazz) {
        T result = new Gson().fromJson(json, clazz);
        if (result == null) {
            throw new JsonParseException("empty JSON");
        }
        return result;
    }
}
