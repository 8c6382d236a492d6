/*
 * Gson fills code and mcc. The mcc values are strings, so leading zeros are kept, and the list is
 * null when the key is absent.
 */
package com.obrazo.networking.beans.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A covered country: its ISO code and the mobile country codes of its networks.
 */
public class CountryBean {
    @SerializedName("code")
    @Expose
    public String code;

    @SerializedName("mcc")
    @Expose
    public List<String> mcc;
}
