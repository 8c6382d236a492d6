/*
 * Holds the SDK configuration as one Room row. It covers upload URLs, measurement periods,
 * background targets, ping options for game and loaded latency, and connection test values. The
 * nested connectionTestSettings is not a column. Code that stores or restores settings must
 * therefore move its values through the six flat connectionTest fields.
 */
package com.obrazo.sdk.networking.beans.response;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Server-side configuration of the SDK, cached as one row. Periods are in minutes; the nested
 * connection test settings are stored through their flat copies.
 */
@Data
@Accessors(fluent = true, chain = true)
@Entity
public class Settings {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String settingsUrl;
    public String reportingUrl;
    public String secondaryReportingUrls;

    public int pageLoadPeriodicityMeasurement;
    public int fileTransferPeriodicityTimer;
    public int videoBackgroundPeriodicityMeasurement;

    /** Background targets: comma-separated pages, a video, and a file of fileTransferTimeout s at most. */
    public String pageLoadUrls;
    public String videoUrl;
    public String fileTransferUrl;
    public int fileTransferTimeout;
    /** Further background periods in minutes; 0 switches the measurement off. */
    public int gameLatencyPeriodicity;
    public int loadedLatencyPeriodicity;
    public int dataUsagePeriodicity;
    public boolean voiceCallMeasurements;

    public boolean connectionMeasurements;
    /**
     * The Integer and Long fields here can be null. Reading one into an int or long without a null
     * check throws a NullPointerException.
     */
    public Integer connectionMeasurementPeriodicity;
    public Integer connectionMeasurementFrequency;

    public int gamePingsPerServer;
    public int parallelLatencyPingsPerServer;
    public Integer gameTimeoutTimer;
    public boolean gameServersCacheEnabled;
    public boolean foregroundGameMeasurement;

    public boolean loadedLatencyServersCacheEnabled;
    public Integer loadedLatencyMeasurementsPerServer;
    public Integer loadedLatencyTimeoutTimer;

    public boolean audioManagerEnabled;
    public Long videoBufferingThreshold;
    public boolean anonymize;

    public String connectionTestVideoUrl;
    public int connectionTestVideoTimeout;
    public double connectionTestVideoScore;
    public String connectionTestPageLoadUrl;
    public int connectionTestPageLoadTimeout;
    public double connectionTestPageLoadScore;

    @Ignore
    public ConnectionTestSettings connectionTestSettings;
}
