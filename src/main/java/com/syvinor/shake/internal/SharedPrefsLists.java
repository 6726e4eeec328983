/*
 * Stores whole lists as Gson JSON strings under a key in the "SHAKE_PREFS_NAME" file, which is
 * separate from ShakePreferences' file, and reads them back as a CopyOnWriteArrayList.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedPrefsLists {

    public static <T> CopyOnWriteArrayList<T> loadList(Context context, String key, Class valueType) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SHAKE_PREFS_NAME", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString(key, "");
        ArrayList<T> list = gson.fromJson(
                json,TypeToken.getParameterized(ArrayList.class, valueType ).getType());
        // When Gson returns null, as it can for a missing key, the result is an empty list.
        if (list == null) {
            return new CopyOnWriteArrayList<T>();
        } else {
            return new CopyOnWriteArrayList<T>(list);
        }
    }

    public static <T> void saveList(Context context, List<T> list, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SHAKE_PREFS_NAME", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(list);
        sharedPreferences.edit().putString(key, json).apply();
    }

}
