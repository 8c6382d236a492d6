/*
 * Outer wrapper of the ranks response; the operators sit under ranks.national.
 */
package com.obrazo.networking.beans.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Rank {
    @SerializedName("ranks")
    @Expose
    public Ranks ranks;
}
