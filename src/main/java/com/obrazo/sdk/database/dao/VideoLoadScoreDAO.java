/*
 * Room DAO for video-load scores, kept within a time window.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.database.VideoLoadScore;
import java.util.List;

@Dao
public interface VideoLoadScoreDAO {
    /**
     * Returns the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(VideoLoadScore item);

    /**
     * from is inclusive: a row at exactly from is returned.
     */
    @Query("SELECT * FROM VideoLoadScore WHERE timestamp >= :from")
    List<VideoLoadScore> getAllFromTimeVideoMetric(long from);

    /**
     * time is exclusive: a row at exactly time survives.
     */
    @Query("DELETE FROM VideoLoadScore WHERE timestamp < :time")
    void deleteByTime(long time);
}
