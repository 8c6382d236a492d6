/*
 * Room DAO for queued file-transfer metrics. It reads unsent rows, inserts one or many, and
 * deletes given rows or the whole table.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.networking.beans.request.FileTransferMetric;
import java.util.List;

@Dao
public interface FileTransferMetricDAO {
    /**
     * Rows flagged isSent or isSending are both left out, so a batch being uploaded is not read
     * twice.
     */
    @Query("SELECT * FROM FileTransferMetric WHERE isSent = 0 AND isSending = 0")
    List<FileTransferMetric> getNotSentMetric();

    /**
     * REPLACE with an existing id overwrites that row. Returns the rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(FileTransferMetric item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<FileTransferMetric> items);

    @Query("DELETE FROM FileTransferMetric")
    void deleteAll();

    @Delete
    void delete(List<FileTransferMetric> items);
}
