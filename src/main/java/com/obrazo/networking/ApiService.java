/*
 * Retrofit interface for the app backend. Observable methods send their request when subscribed
 * to, while Call methods need execute or enqueue. A ResponseBody return leaves parsing to the
 * caller. Retrofit drops a @Query whose value is null from the URL.
 */
package com.obrazo.networking;

import com.obrazo.networking.beans.request.ContactRequestModel;
import com.obrazo.networking.beans.request.RateRequestModel;
import com.obrazo.networking.beans.request.ReviewRequestModel;
import com.obrazo.networking.beans.response.Countries;
import com.obrazo.networking.beans.response.Rank;
import com.obrazo.networking.beans.response.Review;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The app's calls: countries, operator ranks and reviews, rating and reviewing an operator, and
 * the contact form. A country that is not known yet is sent as no country at all.
 */
public interface ApiService {

    @GET("countries")
    Observable<Countries> getCountries();

    /**
     * Every country's ranks, shaped {"ranks":{"<CC>":...}}.
     */
    @GET("ranks/cache")
    Call<ResponseBody> getRanksCache();

    @GET("ranks")
    Observable<Rank> getRanks(@Query("iso") String countryIso, @Query("lang") String language);

    @GET("reviews")
    Observable<Review> getReviews(@Query("country") String countryCode);

    /**
     * This overload adds a page query. The one-argument form sends none, so the server picks the
     * page.
     */
    @GET("reviews")
    Observable<Review> getReviews(@Query("country") String countryCode, @Query("page") int page);

    @POST("contact")
    Call<ResponseBody> sendContactUs(@Body ContactRequestModel model);

    /**
     * The operator id goes into the path, URL-encoded by Retrofit.
     */
    @POST("operators/{id}/rate")
    Observable<ResponseBody> sendRate(@Path("id") String operatorId, @Body RateRequestModel model);

    @POST("operators/{id}/reviews")
    Observable<ResponseBody> sendReview(@Path("id") String operatorId, @Body ReviewRequestModel model);
}
