/*
 * Room entity whose only column is the generated id; Lombok adds fluent id() and id(long)
 * accessors.
 */
package com.obrazo.sdk.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An active connection sample.
 */
@Data
@Accessors(fluent = true, chain = true)
@Entity
public class ConnectionTimeActive {
    @PrimaryKey(autoGenerate = true)
    public long id;

}
