/*
 * Gson fills both fields by their serialized names. A missing key leaves its field null, so
 * callers must check list and detected before use.
 */
package com.obrazo.networking.beans.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The countries the service covers, with the ISO code it detected for this device.
 */
public class Countries {
    @SerializedName("detected")
    @Expose
    public String detected;

    @SerializedName("list")
    @Expose
    public List<CountryBean> list;
}
