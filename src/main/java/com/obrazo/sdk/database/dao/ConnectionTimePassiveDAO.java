/*
 * Room DAO with no filtering: getAll returns every passive sample, and deleteAll removes them all.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.database.ConnectionTimePassive;
import java.util.List;

@Dao
public interface ConnectionTimePassiveDAO {
    @Query("SELECT * FROM ConnectionTimePassive")
    List<ConnectionTimePassive> getAll();

    /**
     * REPLACE matters only when id is already set; with id 0, Room generates a new id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ConnectionTimePassive item);

    @Query("DELETE FROM ConnectionTimePassive")
    void deleteAll();
}
