package com.obrazo.sdk.database.dao;

import androidx.room.Dao;

/**
 * Access to the TrafficProfileMetric table; nothing queries it yet.
 */
@Dao
public interface TrafficProfileDAO {
}
