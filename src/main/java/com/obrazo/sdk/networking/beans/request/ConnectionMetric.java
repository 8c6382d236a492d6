/*
 * Stores how one passive sampling window splits between 2G, 3G, 4G, Wi-Fi and no connection, with
 * the window's total time in totalTimePassive.
 */
package com.obrazo.sdk.networking.beans.request;

import androidx.room.Entity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Seconds spent on each access technology during one passive sampling window.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true, chain = true)
@Entity
public class ConnectionMetric extends BaseMetric {
    public int connectionTimePassive2g;
    public int connectionTimePassive3g;
    public int connectionTimePassive4g;
    public int connectionTimePassiveWifi;
    public int noConnectionTimePassive;
    public int totalTimePassive;
}
