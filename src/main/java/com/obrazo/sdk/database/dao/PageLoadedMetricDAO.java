/*
 * Room DAO for queued page-load metrics. It reads unsent rows, inserts, and deletes given rows or
 * the whole table.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.networking.beans.request.PageLoadMetric;
import java.util.List;

@Dao
public interface PageLoadedMetricDAO {
    /**
     * Rows already sent or being sent are left out.
     */
    @Query("SELECT * FROM PageLoadMetric WHERE isSent = 0 AND isSending = 0")
    List<PageLoadMetric> getNotSentMetric();

    /**
     * REPLACE overwrites a row that has the same id. Returns the rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(PageLoadMetric item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<PageLoadMetric> items);

    @Query("DELETE FROM PageLoadMetric")
    void deleteAll();

    /**
     * Deletes by each entity's primary key.
     */
    @Delete
    void delete(List<PageLoadMetric> items);
}
