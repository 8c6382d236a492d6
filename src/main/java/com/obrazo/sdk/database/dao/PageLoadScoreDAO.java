/*
 * Room DAO for page-load scores, kept within a time window.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.database.PageLoadScore;
import java.util.List;

@Dao
public interface PageLoadScoreDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PageLoadScore item);

    /**
     * from is inclusive: a row at exactly from is returned.
     */
    @Query("SELECT * FROM PageLoadScore WHERE timestamp >= :from")
    List<PageLoadScore> getAllFromTimeMetric(long from);

    /**
     * time is exclusive: a row at exactly time survives. Passing the same bound to both queries
     * therefore loses no row.
     */
    @Query("DELETE FROM PageLoadScore WHERE timestamp < :time")
    void deleteByTime(long time);
}
