/*
 * Room converter that stores ConnectionType as its constant name. Null passes through in both
 * directions, and an unknown name makes valueOf throw IllegalArgumentException.
 */
package com.obrazo.sdk.database;

import androidx.room.TypeConverter;

public class ConnectionTypeConverter {

    @TypeConverter
    public static String fromConnectionType(ConnectionType type) {
        return type == null ? null : type.name();
    }

    @TypeConverter
    public static ConnectionType toConnectionType(String name) {
        return name == null ? null : ConnectionType.valueOf(name);
    }
}
