/*
 * Top level of the reviews response. operators is null when the key is missing and empty for an
 * empty array.
 */
package com.obrazo.networking.beans.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A country's operators, each with its ratings and a page of its reviews.
 */
public class Review {
    @SerializedName("operators")
    @Expose
    public List<Operator> operators;
}
