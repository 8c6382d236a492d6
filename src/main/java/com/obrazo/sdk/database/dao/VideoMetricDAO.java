/*
 * Room DAO for queued video metrics. It reads unsent rows, inserts, and deletes given rows or the
 * whole table.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.networking.beans.request.VideoMetric;
import java.util.List;

@Dao
public interface VideoMetricDAO {
    /**
     * Leaves out rows flagged isSent or isSending.
     */
    @Query("SELECT * FROM VideoMetric WHERE isSent = 0 AND isSending = 0")
    List<VideoMetric> getNotSentVideoMetric();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(VideoMetric item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<VideoMetric> items);

    @Query("DELETE FROM VideoMetric")
    void deleteAll();

    /**
     * Matches each entity by its primary key.
     */
    @Delete
    void delete(List<VideoMetric> items);
}
