/*
 * Room entity without Lombok, so its fields are set directly. latency is a boxed Float and may be
 * null, while the coordinates default to 0.0.
 */
package com.obrazo.sdk.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One ping of a game server at a place, in ms, drawn on the map.
 */
@Entity
public class GameLatency {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String gameName;
    public String serverName;
    public Float latency;
    public long timestamp;
    public double latitude;
    public double longitude;
}
