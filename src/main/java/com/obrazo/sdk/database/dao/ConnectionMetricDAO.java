package com.obrazo.sdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import com.obrazo.sdk.networking.beans.request.ConnectionMetric;

@Dao
public interface ConnectionMetricDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ConnectionMetric item);
}
