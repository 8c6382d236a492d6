/*
 * Lets Room store a list of servers in one column as a Gson JSON string and read it back.
 */
package com.obrazo.sdk.database;

import androidx.room.TypeConverter;

import com.obrazo.sdk.networking.beans.response.Server;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ServerConverter {

    @TypeConverter
    public static String fromServer(List<Server> serverList) {
        Gson gson = new Gson();
        return gson.toJson(serverList);
    }

    @TypeConverter
    public static List<Server> toServer(String serverJson) {
        // TypeToken keeps the List<Server> element type that erasure would otherwise drop.
        Type type = new TypeToken<List<Server>>() {}.getType();
        return new Gson().fromJson(serverJson,type );
    }
}
