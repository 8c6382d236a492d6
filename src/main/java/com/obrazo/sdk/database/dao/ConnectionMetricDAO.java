/*
 * Room DAO for queued connection metrics.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.networking.beans.request.ConnectionMetric;
import java.util.List;

@Dao
public interface ConnectionMetricDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ConnectionMetric item);

    /**
     * Returns only rows that are neither sent nor being sent, so a row flagged isSending is
     * skipped by the next read.
     */
    @Query("SELECT * FROM ConnectionMetric WHERE isSent = 0 AND isSending = 0")
    List<ConnectionMetric> getNotSentMetric();

    /**
     * An empty id list deletes nothing.
     */
    @Query("DELETE FROM ConnectionMetric WHERE id IN (:ids)")
    void delete(List<Long> ids);
}
