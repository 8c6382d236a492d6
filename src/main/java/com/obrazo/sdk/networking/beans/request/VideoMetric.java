/*
 * Stores one video playback test: the source, start and buffering times, failures, the access
 * technology over the run, and how long the video played at each resolution.
 */
package com.obrazo.sdk.networking.beans.request;

import androidx.room.Entity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * One video playback: start time, rebuffering and the time spent at each quality, in ms.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true, chain = true)
@Entity
public class VideoMetric extends BaseMetric {
    public String fileUrl;
    public String videoSource;
    public String accessTechStart;
    public String accessTechEnd;
    public int accessTechNumChanges;
    public long bytesSent;
    public long bytesReceived;
    public long videoTimeToStart;
    public boolean isVideoFailsToStart;
    public boolean inStreamFailure;
    public int videoRebufferingCount;
    public long videoRebufferingTime;
    public long videoInitialBufferingTime;
    /**
     * There is one time counter per resolution from 144p to 2160p, plus counters for
     * high-resolution, default and unknown quality.
     */
    public long videoQualityTime144p;
    public long videoQualityTime240p;
    public long videoQualityTime360p;
    public long videoQualityTime480p;
    public long videoQualityTime720p;
    public long videoQualityTime1080p;
    public long videoQualityTime1440p;
    public long videoQualityTime2160p;
    public long videoQualityTimeHighRes;
    public long videoQualityTimeDefault;
    public long videoQualityTimeUnknown;
    public int videoLength;
    public String debugString;
}
