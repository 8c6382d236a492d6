/*
 * Stores one page load test: the URL, whether it failed, its load time, the bytes moved, and the
 * access technology at start and end with the number of changes in between.
 */
package com.obrazo.sdk.networking.beans.request;

import androidx.room.Entity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * One page load: its time in ms, its bytes and the access technology around it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true, chain = true)
@Entity
public class PageLoadMetric extends BaseMetric {
    public String pageUrl;
    public String accessTechStart;
    public String accessTechEnd;
    public int accessTechNumChanges;
    public boolean isPageFailsToLoad;
    public int pageLoadTime;
    /**
     * Being a Long, it can stay null when no first byte time is set.
     */
    public Long firstByteTime;
    public long bytesSent;
    public long bytesReceived;
}
