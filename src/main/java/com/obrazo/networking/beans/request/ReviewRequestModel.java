/*
 * Request body for a written review of one operator. Lombok's callSuper equality includes
 * BaseMetric state, and fluent setters chain.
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
public class ReviewRequestModel extends BaseMetric {
    @SerializedName("operator_id")
    @Expose
    int operatorId;

    /**
     * JSON keys here are camelCase, while operator_id and ux_rating are snake_case. Each key must
     * stay exactly as written, because Gson uses these names and not the field names.
     */
    @SerializedName("reviewTitle")
    @Expose
    String reviewTitle;

    @SerializedName("reviewText")
    @Expose
    String reviewText;

    @SerializedName("reviewerName")
    @Expose
    String reviewerName;

    @SerializedName("ux_rating")
    @Expose
    int uxRating;
}
