/*
 * Groups the six connection test parameters in one object. Settings keeps the same values in flat
 * fields so that they can be stored in its row.
 */
package com.obrazo.sdk.networking.beans.response;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Connection test parameters: the video and the comma-separated page URLs, their timeouts in
 * seconds, and the scores a test starts from before its time is taken off.
 */
@Data
@Accessors(fluent = true, chain = true)
public class ConnectionTestSettings {
    public String videoUrl;
    public int videoTimeout;
    public double videoScore;
    public String pageLoadUrl;
    public int pageLoadTimeout;
    public double pageLoadScore;
}
