/*
 * Room DAO that can only clear the ConnectionTimeActive table.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Query;
import com.obrazo.sdk.database.ConnectionTimeActive;

@Dao
public interface ConnectionTimeActiveDAO {
    @Query("DELETE FROM ConnectionTimeActive")
    void deleteAll();
}
