package com.obrazo.sdk.networking.beans.response;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.List;

import lombok.Data;

/**
 * A game with its ping servers; subtitle is the URL of its icon.
 */
@Data
@Entity
public class Game {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String name;
    /**
     * It defaults to an empty string, so it is null only if it is set to null explicitly.
     */
    public String subtitle = "";
    public boolean isHidden;
    public List<Server> servers;
}
