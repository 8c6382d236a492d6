/*
 * Room entity with a generated id and a url. Lombok's fluent, chaining setters let a row be built
 * in one expression.
 */
package com.obrazo.sdk.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A server that files are downloaded from.
 */
@Data
@Accessors(fluent = true, chain = true)
@Entity
public class FileTransferServer {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String url;
}
