package com.obrazo.sdk.database.dao;

import androidx.room.Dao;

/**
 * Access to the Timestamps table; nothing queries it yet.
 */
@Dao
public interface TimestampsDAO {
}
