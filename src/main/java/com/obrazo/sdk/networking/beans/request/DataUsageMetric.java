/*
 * Stores the traffic counted since the previous data usage measurement, split into Wi-Fi and
 * cellular and into sent and received. The counts are long because byte totals can exceed the int
 * range.
 */
package com.obrazo.sdk.networking.beans.request;

import androidx.room.Entity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Bytes sent and received over Wi-Fi and cellular since the previous measurement.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true, chain = true)
@Entity
public class DataUsageMetric extends BaseMetric {
    public long wiFiSentUsage;
    public long wiFiReceivedUsage;
    public long cellularSentUsage;
    public long cellularReceivedUsage;
}
