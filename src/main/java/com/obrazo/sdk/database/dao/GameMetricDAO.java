/*
 * Room DAO for queued game metrics.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.networking.beans.request.GameInfoMetric;
import java.util.List;

@Dao
public interface GameMetricDAO {
    /**
     * Leaves out rows that are sent or being sent.
     */
    @Query("SELECT * FROM GameInfoMetric WHERE isSent = 0 AND isSending = 0")
    List<GameInfoMetric> getNotSentMetric();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<GameInfoMetric> items);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(GameInfoMetric item);

    /**
     * Deletes one row, matched by its primary key.
     */
    @Delete
    void delete(GameInfoMetric item);

    /**
     * isSent picks sent or unsent rows of one game and server. Unlike getNotSentMetric, this query
     * ignores isSending.
     */
    @Query("SELECT * FROM GameInfoMetric WHERE gameName = :gameName AND serverUrl = :serverUrl AND isSent = :isSent")
    List<GameInfoMetric> getServerByName(String gameName, String serverUrl, boolean isSent);
}
