/*
 * Both methods rely entirely on the Gson instance the caller passes, so its settings apply.
 */
package com.syvinor.shake.internal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Converts header maps to JSON text and back.
 */
public class JsonUtils {

    public static String toJson(Gson gson, Map<String, String> map) {
        return gson.toJson(map);
    }

    public static Map<String, String> fromJson(Gson gson, String json) {
        // The anonymous TypeToken subclass keeps the full generic type for Gson.
        return gson.fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
    }

}
