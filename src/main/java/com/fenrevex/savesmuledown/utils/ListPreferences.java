package com.fenrevex.savesmuledown.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Stores lists as JSON in the shared preferences, with only the fields marked @Expose.
 */
public class ListPreferences {
    private final SharedPreferences preferences;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public ListPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public <T> void saveList(String key, ArrayList<T> list) {
        preferences.edit().putString(key, gson.toJson(list)).apply();
    }

    /** The stored list, or an empty one when nothing is stored under the key. */
    public <T> ArrayList<T> getList(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, type).getType());
    }
}
