/*
 * Holds the fields shared by every metric entity and copies them from one metric to another by
 * reflection. Each metric class extends it, so these fields become columns of every metric table.
 * copyFrom lets a new metric take its device, network, location and sequence context from an
 * existing one, and leaves the subclass's own fields alone.
 */
package com.obrazo.sdk.networking.beans.request;

import androidx.room.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Fields every metric carries: its place in a measurement sequence, the device, network and
 * location at measurement time, and the upload flags that the Send workers select on.
 */
@Data
@Accessors(fluent = true, chain = true)
public class BaseMetric {
    /**
     * Leave at 0 before the first insert so Room assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    public int metricId;
    public String measurementSequenceId;
    public int stateDuringMeasurement;
    public String dateTimeOfMeasurement;
    public String mobileClientId;
    public String os;
    public String osVersion;
    public String deviceBrand;
    public String deviceModel;
    public String networkMcc;
    public String networkMnc;
    public String networkOperatorName;
    public String accessTechnology;
    public String cellInfo;
    public String serverIp;
    public double latitude;
    public double longitude;
    /**
     * isSending and isSent both start false on a new object, but copyFrom copies them too. A copy
     * of a metric that was already sent therefore carries the same flags until they are reset.
     */
    public boolean isSending;
    public boolean isSent;

    /**
     * Copies every BaseMetric field of the other metric into this one.
     */
    public void copyFrom(BaseMetric other) {
        // Only fields declared on BaseMetric are walked, so a subclass instance passed as other
        // adds none of its own fields. id is copied as well, so a caller that needs a new row must
        // reset it afterwards.
        for (Field field : BaseMetric.class.getDeclaredFields()) {
            // Skipping static fields means a value shared by all instances is never overwritten.
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                // These fields are public, so the access check passes. An IllegalAccessException
                // would leave just that field unchanged while the loop carries on.
                field.set(this, field.get(other));
            } catch (IllegalAccessException ignored) {
            }
        }
    }
}
