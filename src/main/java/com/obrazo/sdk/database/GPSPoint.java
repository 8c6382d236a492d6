/*
 * Not an entity. Room fills it from latitude and longitude columns, as in
 * GameLatencyDAO.getPoints.
 */
package com.obrazo.sdk.database;

/**
 * A place where latencies were measured.
 */
public class GPSPoint {
    public double latitude;
    public double longitude;
}
