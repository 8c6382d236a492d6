/*
 * Holds one operator's data as parsed by Gson: names, ids, several rating numbers and strings,
 * nested reviews and per-star UX counts. The object travels between Android components as a
 * Parcelable. writeToParcel and the protected Parcel constructor walk the same fixed sequence of
 * eighteen fields, and nested ReviewsWrapper and UxRatings objects go through their own CREATORs.
 * recommendRatings and scores are not written, so an instance rebuilt from a Parcel has both as
 * null. Gson still fills those two from JSON.
 */
package com.obrazo.networking.beans.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Operator implements Parcelable {
    @SerializedName("recommendRatings")
    @Expose
    public RecommendRatings recommendRatings;

    /**
     * Stays null when the JSON has no scores key.
     */
    @SerializedName("scores")
    @Expose
    public List<Score> scores = null;

    @SerializedName("mobileOperatorId")
    @Expose
    public int mobileOperatorId;

    @SerializedName("mobileOperator")
    @Expose
    public String mobileOperator;

    @SerializedName("operatorRating")
    @Expose
    private int operatorRating;

    @SerializedName("operatorRatingFloat")
    @Expose
    public double operatorRatingFloat;

    @SerializedName("halfStar")
    @Expose
    public int halfStar;

    @SerializedName("reviews")
    @Expose
    public ReviewsWrapper reviews;

    @SerializedName("id")
    @Expose
    public int id;

    @SerializedName("country_code")
    @Expose
    public String countryCode;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("rating_float")
    @Expose
    public double ratingFloat;

    @SerializedName("recommend_float")
    @Expose
    private double recommendFloat;

    @SerializedName("uxRatings")
    @Expose
    public UxRatings uxRatings;

    @SerializedName("uxRatingsStr")
    @Expose
    private String uxRatingsStr;

    @SerializedName("recommendRatingsStr")
    @Expose
    private String recommendRatingsStr;

    @SerializedName("rating")
    @Expose
    private int rating;

    @SerializedName("recommend")
    @Expose
    private int recommend;

    @SerializedName("rating_halfstar")
    @Expose
    private int ratingHalfstar;

    @SerializedName("recommend_halfstar")
    @Expose
    private int recommendHalfstar;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of the writes is the wire format. Each write must line up with the read at the
        // same position in the constructor, or every later field will be read wrongly.
        dest.writeInt(mobileOperatorId);
        dest.writeString(mobileOperator);
        dest.writeInt(operatorRating);
        dest.writeDouble(operatorRatingFloat);
        dest.writeInt(halfStar);
        // writeParcelable stores the concrete class name before the contents. A null reviews
        // object is written as a null marker and read back as null.
        dest.writeParcelable(reviews, flags);
        dest.writeInt(id);
        dest.writeString(countryCode);
        dest.writeString(name);
        dest.writeDouble(ratingFloat);
        dest.writeDouble(recommendFloat);
        dest.writeParcelable(uxRatings, flags);
        dest.writeString(uxRatingsStr);
        dest.writeString(recommendRatingsStr);
        dest.writeInt(rating);
        dest.writeInt(recommend);
        dest.writeInt(ratingHalfstar);
        dest.writeInt(recommendHalfstar);
    }

    /**
     * The reads mirror writeToParcel one for one. Ints, doubles and strings each take a different
     * call, so a type mismatch would also misalign the rest.
     */
    protected Operator(Parcel in) {
        mobileOperatorId = in.readInt();
        mobileOperator = in.readString();
        operatorRating = in.readInt();
        operatorRatingFloat = in.readDouble();
        halfStar = in.readInt();
        // The ReviewsWrapper class loader is used to resolve the class name written by
        // writeParcelable.
        reviews = in.readParcelable(ReviewsWrapper.class.getClassLoader());
        id = in.readInt();
        countryCode = in.readString();
        name = in.readString();
        ratingFloat = in.readDouble();
        recommendFloat = in.readDouble();
        // Same approach as for reviews, with the UxRatings class loader.
        uxRatings = in.readParcelable(UxRatings.class.getClassLoader());
        uxRatingsStr = in.readString();
        recommendRatingsStr = in.readString();
        rating = in.readInt();
        recommend = in.readInt();
        ratingHalfstar = in.readInt();
        recommendHalfstar = in.readInt();
    }

    /**
     * Android uses this CREATOR to rebuild an Operator from a Parcel.
     */
    public static final Parcelable.Creator<Operator> CREATOR = new Parcelable.Creator<Operator>() {
        @Override
        public Operator createFromParcel(Parcel in) {
            return new Operator(in);
        }

        @Override
        public Operator[] newArray(int size) {
            return new Operator[size];
        }
    };
}
