/*
 * Room entity that keeps the SDK's settings, usage counters, call flags and cached server JSON as
 * plain columns. Callers read the row through PreferencesDAO, change fields with Lombok's fluent
 * setters, and insert the whole object back, so every column is rewritten on each save.
 */
package com.obrazo.sdk.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The SDK's stored state, kept in a single row: its id never changes, so each insert replaces it.
 */
@Data
@Accessors(fluent = true, chain = true)
@Entity
public class Preferences {
    @PrimaryKey
    public int id = 1;

    public String token;
    public String mobileClientId;
    public String clientKey;
    public String codename;
    public String marketName;
    public String manufacturer;
    public String ranksJson;
    public String countriesJson;
    public String fileTransferAccessTechs;
    public String cdnDownloadAccessTechs;
    public String externalDeviceId;
    public String cellInfoDebug;
    public String locationDebug;
    public long ranksTimestamp;
    public long callStartTime;
    public long wiFiSentUsage;
    public long wiFiReceivedUsage;
    public long cellularSentUsage;
    public long cellularReceivedUsage;
    public long dataUsageMeasurementTimestamp;
    public long fileTransferTimeout;
    public long currentRefreshCache;
    public long onLoadRefreshCache;
    public boolean isBackgroundMeasurementEnabled;
    public boolean isRinging;
    public boolean isOnCall;
    public boolean isCallEnded;
    public boolean isMeasurementsStopped;
}
