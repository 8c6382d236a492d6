/*
 * Holds one review entry that Gson parses from JSON and Android passes between components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the seven fields in the
 * same sequence, because a Parcel has no field names.
 */
package com.obrazo.networking.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data implements Parcelable {

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("details")
    @Expose
    public String details;

    @SerializedName("author")
    @Expose
    public String author;

    @SerializedName("diff")
    @Expose
    private String diff;

    @SerializedName("added")
    @Expose
    private String added;

    @SerializedName("created_at")
    @Expose
    public String createdAt;

    @SerializedName("ux_rating")
    @Expose
    public int uxRating;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order differs from the declaration order: createdAt and uxRating come before
        // diff and added. The constructor reads back in this same order, so any reordering or new
        // field must be changed in both places.
        dest.writeString(title);
        dest.writeString(details);
        dest.writeString(author);
        dest.writeString(createdAt);
        dest.writeInt(uxRating);
        dest.writeString(diff);
        dest.writeString(added);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    private Data(Parcel in) {
        title = in.readString();
        details = in.readString();
        author = in.readString();
        createdAt = in.readString();
        uxRating = in.readInt();
        diff = in.readString();
        added = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild instances. ReviewsWrapper passes it to
     * createTypedArrayList to restore its list.
     */
    public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };
}
