/*
 * Room DAO for the game list. Clearing and bulk inserting are separate calls, so a reader between
 * them sees an empty table.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.networking.beans.response.Game;
import java.util.List;

@Dao
public interface GameListDAO {
    @Query("DELETE FROM Game")
    void deleteAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Game> items);
}
