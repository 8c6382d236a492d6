/*
 * Accumulates the ping results for one game server and stores them as a Room row.
 * convertToGameInfo makes a zeroed metric for a server that carries another metric's context. The
 * caller then updates latency and pingsCount as pings come in, updates jitter through setJitter,
 * and calls save or saveOffline. save writes the returned row id back into the object.
 */
package com.obrazo.sdk.networking.beans.request;

import androidx.room.Entity;
import androidx.room.Ignore;

import com.google.gson.Gson;
import com.obrazo.sdk.database.DatabaseClient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Ping result of one game server: the running average latency and jitter in ms over pingsCount
 * pings. save() keeps one row per object, so repeated saves update the same row.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true, chain = true)
@Entity
public class GameInfoMetric extends BaseMetric {
    public String gameName;
    public String serverName;
    public String serverUrl;
    public String loadedLatencyTestFileTransferUrl;
    public float latency;
    public float jitter;
    public float pingsCount;
    public float failedMeasurementsCount;
    public int latencyType;
    public int numberOfParallelThreads;
    public Integer fileTransferId;
    public boolean isCached;
    public boolean isOffline;
    public boolean isUnderAdditionalLoad;
    public boolean isParallel;
    public boolean isFullServerList;

    public GameInfoMetric() {
    }

    @Ignore
    public GameInfoMetric(String gameName, String serverUrl, String serverName, float latency, float pingsCount,
                          float jitter, String loadedLatencyTestFileTransferUrl, Integer fileTransferId,
                          String measurementSequenceId) {
        this.gameName = gameName;
        this.serverUrl = serverUrl;
        this.serverName = serverName;
        this.latency = latency;
        this.pingsCount = pingsCount;
        this.jitter = jitter;
        this.loadedLatencyTestFileTransferUrl = loadedLatencyTestFileTransferUrl;
        this.fileTransferId = fileTransferId;
        this.measurementSequenceId = measurementSequenceId;
    }

    /**
     * A new metric for this server, carrying the device, network and sequence fields of base.
     */
    public GameInfoMetric convertToGameInfo(GameInfoMetric base) {
        // Latency, pings count and jitter start at 0, so the new metric accumulates from scratch.
        GameInfoMetric info = new GameInfoMetric(gameName, serverUrl, serverName, 0F, 0F, 0F,
                loadedLatencyTestFileTransferUrl, fileTransferId, base.measurementSequenceId);
        // copyFrom runs after the constructor and touches only BaseMetric fields. The game and
        // server fields set above therefore survive, while id, the flags and the device fields
        // come from base.
        info.copyFrom(base);
        // copyFrom brought in base's id. Setting it to 0 makes Room assign a fresh id on insert
        // instead of targeting base's row.
        info.id = 0;
        return info;
    }

    public GameInfoMetric copy() {
        // The JSON round trip yields a separate object with the same field values, id included.
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), GameInfoMetric.class);
    }

    /**
     * Folds the difference between this ping and the previous one into the average jitter over
     * the pingsCount - 1 differences seen so far.
     */
    public void setJitter(int current, int previous) {
        float difference = Math.abs(current - previous);
        // Example: with pingsCount 3, jitter 4, previous 20 and current 30, the difference is 10
        // and jitter becomes (4 * 2 + 10) / 3 = 6. When pingsCount is 1 or less, jitter is just
        // the difference.
        jitter = pingsCount > 1 ? (jitter * (pingsCount - 1) + difference) / pingsCount : difference;
    }

    public void save() {
        // With no database the call does nothing, and id keeps its previous value.
        if (DatabaseClient.getAppDatabase() == null) return;
        id = DatabaseClient.getAppDatabase().gameInfoDAO().insert(this);
    }

    public void saveOffline() {
        // The flag is set before save, so it is part of the stored row.
        isOffline = true;
        save();
    }
}
