package com.obrazo.sdk.database.dao;

import androidx.room.Dao;

/**
 * Access to the WifiInfoMetric table; nothing queries it yet.
 */
@Dao
public interface WifiInfoMetricDAO {
}
