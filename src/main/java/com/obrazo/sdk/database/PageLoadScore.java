/*
 * Room entity for one page-load score, with when and where it was taken. PageLoadScoreDAO selects
 * and deletes these rows by timestamp.
 */
package com.obrazo.sdk.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Fluent accessors: fields are read as id() and set with id(x), and setters return this.
 */
@Data
@Accessors(fluent = true, chain = true)
@Entity
public class PageLoadScore {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public long timestamp;
    public double score;
    public double latitude;
    public double longitude;
}
