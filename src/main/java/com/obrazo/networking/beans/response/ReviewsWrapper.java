/*
 * Wraps a review total and a list of Data entries from the API response. It is parceled as an int
 * followed by a typed list, and the private constructor reads them back in that order.
 */
package com.obrazo.networking.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReviewsWrapper implements Parcelable {

    @SerializedName("total")
    @Expose
    public int total;

    @SerializedName("data")
    @Expose
    public List<Data> data = null;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        // writeTypedList writes each element through Data.writeToParcel without class names. A
        // null list is written as a length of -1.
        dest.writeTypedList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private ReviewsWrapper(Parcel in) {
        total = in.readInt();
        // A length of -1 makes createTypedArrayList return null, so a null list stays null after
        // the round trip.
        data = in.createTypedArrayList(Data.CREATOR);
    }

    public static final Parcelable.Creator<ReviewsWrapper> CREATOR = new Parcelable.Creator<ReviewsWrapper>() {
        @Override
        public ReviewsWrapper createFromParcel(Parcel in) {
            return new ReviewsWrapper(in);
        }

        @Override
        public ReviewsWrapper[] newArray(int size) {
            return new ReviewsWrapper[size];
        }
    };
}
