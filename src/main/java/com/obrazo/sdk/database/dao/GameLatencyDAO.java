/*
 * Room DAO for stored game-server pings. They are read by place or by game, and trimmed to the
 * newest rows.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.database.GPSPoint;
import com.obrazo.sdk.database.GameLatency;
import java.util.List;

@Dao
public interface GameLatencyDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GameLatency item);

    @Query("SELECT COUNT(*) FROM GameLatency")
    int getRowCount();

    /**
     * Keeps the keep newest rows by timestamp. Example: with 120 rows and keep 100, the 20 oldest
     * are deleted. A keep of 0 empties the table.
     */
    @Query("DELETE FROM GameLatency WHERE id NOT IN (SELECT id FROM GameLatency ORDER BY timestamp DESC LIMIT :keep)")
    void deleteOldItems(int keep);

    /**
     * DISTINCT lists each place once. Coordinates that differ even slightly count as separate
     * places.
     */
    @Query("SELECT DISTINCT latitude, longitude FROM GameLatency")
    List<GPSPoint> getPoints();

    /**
     * Coordinates are matched by exact equality, so pass values as read from getPoints.
     */
    @Query("SELECT * FROM GameLatency WHERE latitude = :latitude AND longitude = :longitude ORDER BY timestamp")
    List<GameLatency> getLatencies(double latitude, double longitude);

    @Query("SELECT * FROM GameLatency WHERE gameName = :gameName")
    List<GameLatency> getLatencies(String gameName);

    @Query("DELETE FROM GameLatency WHERE id IN (:ids)")
    void delete(List<Long> ids);
}
