package com.obrazo.sdk.database.dao;

import androidx.room.Dao;

/**
 * Access to the CellInfoMetric table; nothing queries it yet.
 */
@Dao
public interface CellInfoDAO {
}
