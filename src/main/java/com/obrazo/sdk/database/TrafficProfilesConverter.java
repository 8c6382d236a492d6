/*
 * Room converter between a list of strings and its JSON text, using a new Gson on each call.
 */
package com.obrazo.sdk.database;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Stores a list of traffic profile names as JSON text.
 */
public class TrafficProfilesConverter {

    @TypeConverter
    public static String fromTrafficProfiles(List<String> profiles) {
        return new Gson().toJson(profiles);
    }

    @TypeConverter
    public static List<String> toTrafficProfiles(String json) {
        // The TypeToken keeps the List<String> element type, which erasure would lose. A null
        // column reads back as null.
        Type type = new TypeToken<List<String>>() {}.getType();
        return new Gson().fromJson(json, type);
    }
}
