/*
 * Room DAO for the single Preferences row.
 */
package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.obrazo.sdk.database.Preferences;
import java.util.List;

/**
 * insert replaces, because the same single row is written again after every change.
 */
@Dao
public interface PreferencesDAO {
    /**
     * The list is empty before the first insert. With the fixed id it holds at most one row.
     */
    @Query("SELECT * FROM Preferences")
    List<Preferences> getPreferences();

    @Query("DELETE FROM Preferences")
    void deleteAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Preferences item);
}
