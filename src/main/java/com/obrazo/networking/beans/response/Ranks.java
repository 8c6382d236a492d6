/*
 * Wraps the national operator list. Gson leaves it null when the response has no national key.
 */
package com.obrazo.networking.beans.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A country's operators with their ranking values.
 */
public class Ranks {
    @SerializedName("national")
    @Expose
    public List<Operator> national;
}
