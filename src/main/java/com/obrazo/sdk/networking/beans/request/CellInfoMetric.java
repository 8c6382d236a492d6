package com.obrazo.sdk.networking.beans.request;

import androidx.room.Entity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Serving and neighbouring cells. Only the common metric fields are kept.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true, chain = true)
@Entity
public class CellInfoMetric extends BaseMetric {

}
