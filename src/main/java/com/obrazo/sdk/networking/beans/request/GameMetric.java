/*
 * Groups several game server results under one set of device fields for upload. It is not a Room
 * entity, so it is never stored itself.
 */
package com.obrazo.sdk.networking.beans.request;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Upload body of the game metrics: the device fields once, with every server's result.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true, chain = true)
public class GameMetric extends BaseMetric {
    public List<GameInfoMetric> games;
    public boolean anonymize;
}
