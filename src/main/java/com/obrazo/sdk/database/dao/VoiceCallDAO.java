/*
 * Room DAO for queued voice-call metrics. It reads unsent rows, inserts, and deletes given rows or
 * the whole table.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.networking.beans.request.VoiceCallMetric;
import java.util.List;

@Dao
public interface VoiceCallDAO {
    /**
     * Leaves out rows already sent or being sent.
     */
    @Query("SELECT * FROM VoiceCallMetric WHERE isSent = 0 AND isSending = 0")
    List<VoiceCallMetric> getNotSentAll();

    /**
     * REPLACE overwrites a row with the same id. Returns the rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(VoiceCallMetric item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<VoiceCallMetric> items);

    @Query("DELETE FROM VoiceCallMetric")
    void deleteAll();

    /**
     * Deletes by each entity's primary key.
     */
    @Delete
    void delete(List<VoiceCallMetric> items);
}
