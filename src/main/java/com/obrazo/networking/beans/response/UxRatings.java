/*
 * Holds counts of UX ratings for each star value, taken from the JSON keys "1" to "5". The counts
 * are parceled in order from 1 to 5, and total() adds them up.
 */
package com.obrazo.networking.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UxRatings implements Parcelable {
    @SerializedName("1")
    @Expose
    public int _1;

    @SerializedName("2")
    @Expose
    public int _2;

    @SerializedName("3")
    @Expose
    public int _3;

    @SerializedName("4")
    @Expose
    public int _4;

    @SerializedName("5")
    @Expose
    public int _5;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the private constructor below.
        dest.writeInt(_1);
        dest.writeInt(_2);
        dest.writeInt(_3);
        dest.writeInt(_4);
        dest.writeInt(_5);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private UxRatings(Parcel in) {
        _1 = in.readInt();
        _2 = in.readInt();
        _3 = in.readInt();
        _4 = in.readInt();
        _5 = in.readInt();
    }

    public static final Parcelable.Creator<UxRatings> CREATOR = new Parcelable.Creator<UxRatings>() {
        @Override
        public UxRatings createFromParcel(Parcel in) {
            return new UxRatings(in);
        }

        @Override
        public UxRatings[] newArray(int size) {
            return new UxRatings[size];
        }
    };

    /**
     * Adds the five counts. For example, counts of 2, 0, 1, 3 and 4 give 10. The int sum wraps if
     * it exceeds Integer.MAX_VALUE.
     */
    public int total() {
        return _1 + _2 + _3 + _4 + _5;
    }
}
