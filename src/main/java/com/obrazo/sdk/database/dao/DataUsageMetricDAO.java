/*
 * Room DAO for queued data-usage metrics. Unsent rows are read, written back one at a time or in
 * bulk, and removed by entity or all at once.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.networking.beans.request.DataUsageMetric;
import java.util.List;

@Dao
public interface DataUsageMetricDAO {
    @Query("SELECT * FROM DataUsageMetric WHERE isSent = 0 AND isSending = 0")
    List<DataUsageMetric> getNotSentMetric();

    /**
     * With an existing id, REPLACE overwrites that row, so a loaded row can be saved again after
     * its flags change. Returns the rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(DataUsageMetric item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<DataUsageMetric> items);

    @Query("DELETE FROM DataUsageMetric")
    void deleteAll();

    /**
     * Matches rows by primary key only.
     */
    @Delete
    void delete(List<DataUsageMetric> items);
}
