/*
 * Stores one voice call: its start time, its duration and whether it has ended, next to the common
 * device fields.
 */
package com.obrazo.sdk.networking.beans.request;

import androidx.room.Entity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * State of one voice call.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true, chain = true)
@Entity
public class VoiceCallMetric extends BaseMetric {
    public long callStartTime;
    public long callDuration;
    public boolean isCallEnded;
}
