/*
 * Room entity holding only a generated id; Lombok adds fluent accessors that return this.
 */
package com.obrazo.sdk.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Times of the last measurements.
 */
@Data
@Accessors(fluent = true, chain = true)
@Entity
public class Timestamps {
    @PrimaryKey(autoGenerate = true)
    public long id;

}
