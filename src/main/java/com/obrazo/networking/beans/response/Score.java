/*
 * value is a primitive double, so a missing or JSON-null value reads as 0.0, never null.
 */
package com.obrazo.networking.beans.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One ranking value of an operator: its type ("score", "quality" or "price") and the value.
 */
public class Score {
    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("value")
    @Expose
    public double value;
}
