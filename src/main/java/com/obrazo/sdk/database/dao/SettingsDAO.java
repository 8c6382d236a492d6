/*
 * Room DAO for stored Settings rows.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.networking.beans.response.Settings;
import java.util.List;

@Dao
public interface SettingsDAO {
    /**
     * Returns every row; an empty list means none has been inserted yet.
     */
    @Query("SELECT * FROM Settings")
    List<Settings> getSettings();

    @Query("DELETE FROM Settings")
    void deleteAll();

    /**
     * REPLACE overwrites a row only when the primary keys match.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Settings item);
}
