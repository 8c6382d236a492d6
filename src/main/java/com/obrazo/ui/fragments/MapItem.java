/*
 * Plain record of web and video latency, both starting at zero, with coordinates and a timestamp;
 * Lombok adds getters, equality and toString.
 */
package com.obrazo.ui.fragments;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
class MapItem {

    public double latencyVideo = 0;
    public double latencyWeb = 0;
    public double latitude;
    public double longitude;
    public long timestamp;

    public MapItem() {}
}
