/*
 * Room assigns id on insert when it is 0. Lombok's fluent setters return this, so a sample can be
 * built in one chained expression.
 */
package com.obrazo.sdk.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One passive sample: the access technology seen and the seconds it stands for.
 */
@Data
@Accessors(fluent = true, chain = true)
@Entity
public class ConnectionTimePassive {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public ConnectionType connectionType;
    public int duration;
}
