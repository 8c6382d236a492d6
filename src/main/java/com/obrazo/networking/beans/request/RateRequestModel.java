/*
 * Request body for an operator rating: an operator id and three integer ratings, sent under
 * snake_case keys. Lombok equality also compares the BaseMetric fields.
 */
package com.obrazo.networking.beans.request;

import com.obrazo.sdk.networking.beans.request.BaseMetric;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(fluent = true)
public class RateRequestModel extends BaseMetric {

    @SerializedName("operator_id")
    @Expose
    int operatorId;

    @SerializedName("ux_rating")
    @Expose
    int uxRating;

    @SerializedName("recommend_rating")
    @Expose
    int recommendRating;

    @SerializedName("price_rating")
    @Expose
    int priceRating;
}
