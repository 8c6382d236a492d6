/*
 * Declares the Retrofit endpoints the SDK uses to reach its backend and to fetch or send arbitrary
 * files and pages. Most methods put a caller-supplied base URL in front of a fixed relative path
 * through the encoded `fullUrl` path segment, so the caller picks the host on each call, for
 * example through UrlProvider. The metric senders each send a list of one metric type as the
 * request body and expect no response body (`Call<Void>`). The server list, file and site methods
 * instead take a complete URL through `@Url`.
 */
package com.obrazo.sdk.networking;

import com.obrazo.sdk.networking.beans.request.AuthRequestModel;
import com.obrazo.sdk.networking.beans.request.CellInfoMetric;
import com.obrazo.sdk.networking.beans.request.ConnectionMetric;
import com.obrazo.sdk.networking.beans.request.CoverageMetric;
import com.obrazo.sdk.networking.beans.request.DataUsageMetric;
import com.obrazo.sdk.networking.beans.request.DeviceInfoMetric;
import com.obrazo.sdk.networking.beans.request.FileTransferMetric;
import com.obrazo.sdk.networking.beans.request.GameMetric;
import com.obrazo.sdk.networking.beans.request.PageLoadMetric;
import com.obrazo.sdk.networking.beans.request.TimeToInteractionMetric;
import com.obrazo.sdk.networking.beans.request.TraceRouteMetric;
import com.obrazo.sdk.networking.beans.request.TrafficProfileMetric;
import com.obrazo.sdk.networking.beans.request.VideoMetric;
import com.obrazo.sdk.networking.beans.request.VoiceCallMetric;
import com.obrazo.sdk.networking.beans.request.WifiInfoMetric;
import com.obrazo.sdk.networking.beans.response.Game;
import com.obrazo.sdk.networking.beans.response.ProgressResponseBody;
import com.obrazo.sdk.networking.beans.response.Settings;
import com.obrazo.sdk.tti.models.Server;
import com.obrazo.sdk.tti.models.ServerConfig;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {

    @POST("{fullUrl}token")
    Call<ResponseBody> authorize(@Body AuthRequestModel model,
                                 @Path(value = "fullUrl", encoded = true) String url);

    @GET("{fullUrl}mobile/getMobileClientSettings")
    Call<Settings> loadSettings(@Path(value = "fullUrl", encoded = true) String url);

    /**
     * Each metric sender posts the whole list as one request body, so a batch of N metrics costs
     * one request rather than N.
     */
    @POST("{fullUrl}mobile/connection_metric")
    Call<Void> sendConnectionMetrics(@Body List<ConnectionMetric> connectionMetrics,
                                     @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/traceroute_metrics")
    Call<Void> sendTracerouteMetrics(@Body List<TraceRouteMetric> tracerouteMetrics,
                                     @Path(value = "fullUrl", encoded = true) String url);

    /**
     * Coverage is the only metric sender that uses PUT rather than POST, so the backend route must
     * accept PUT.
     */
    @PUT("{fullUrl}mobile/coverage_metric")
    Call<Void> sendCoverageMetrics(@Body List<CoverageMetric> coverageMetric,
                                   @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/traffic_profile_metric")
    Call<Void> sendTrafficProfileMetrics(@Body List<TrafficProfileMetric> trafficProfileMetrics,
                              @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/page_load_metric")
    Call<Void> sendPageLoadMetrics(@Body List<PageLoadMetric> pageLoadMetrics,
                                   @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/time_to_interaction_metric")
    Call<Void> sendTtiMetrics(@Body List<TimeToInteractionMetric> timeToInteractionMetrics,
                              @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/data_usage_metric")
    Call<Void> sendDataUsageMetrics(@Body List<DataUsageMetric> dataUsageMetrics,
                                    @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/file_transfer_metric")
    Call<Void> sendFileTransferMetrics(@Body List<FileTransferMetric> fileTransferMetrics,
                                       @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/device_info_metrics")
    Call<Void> sendDeviceInfoMetrics(@Body List<DeviceInfoMetric> deviceInfoMetrics,
                                     @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/wifi_info_metric")
    Call<Void> sendWifiInfoMetrics(@Body List<WifiInfoMetric> wifiInfoMetric,
                                   @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/cell_info_metric")
    Call<Void> sendCellInfoMetrics(@Body List<CellInfoMetric> cellInfoMetrics,
                                   @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/video_metric")
    Call<Void> sendVideoMetrics(@Body List<VideoMetric> videoMetrics,
                                @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/voice_call_metrics")
    Call<Void> sendVoiceCallMetrics(@Body List<VoiceCallMetric> voiceCallMetrics,
                                    @Path(value = "fullUrl", encoded = true) String url);

    @POST("{fullUrl}mobile/game_metrics")
    Call<Void> sendGameMetrics(@Body List<GameMetric> gameMetrics,
                               @Path(value = "fullUrl", encoded = true) String url);

    /**
     * Uses a GET with no body, so the user is identified only by the URL and whatever headers the
     * client adds.
     */
    @GET("{fullUrl}mobile/clearUserData")
    Call<Void> clearUserData(@Path(value = "fullUrl", encoded = true) String url);

    /**
     * The caller gives the full URL, and Retrofit appends the three query values. The no-cache
     * header asks HTTP caches not to answer from a stored list.
     */
    @Headers("Cache-Control: no-cache")
    @GET()
    Call<List<Server>> getTtiServers(
            @Url String url,
            @Query("engine") String engine,
            @Query("limit") int limit,
            @Query("https_functional") String httpsFunctional);

    @Headers("CustomTimeout:0")
    @GET()
    Call<ProgressResponseBody> downloadFile(@Url String url);

    /**
     * Sends exactly one multipart part to the full upload URL that the caller supplies.
     */
    @Headers("CustomTimeout:0")
    @Multipart
    @POST
    Call<ResponseBody> uploadFile(
            @Url String uploadURL,
            @Part MultipartBody.Part file
    );

    @Headers("Cache-Control: no-cache")
    @GET()
    Call<ResponseBody> downloadSite(@Url String url);

    /**
     * The four identifiers become query parameters after "mobile/getServerList". Retrofit leaves
     * out any parameter whose value is null rather than sending an empty one.
     */
    @GET("{fullUrl}mobile/getServerList")
    Call<ServerConfig> getTtiServerConfig(@Path(value = "fullUrl", encoded = true) String url,
                                          @Query("appName") String appName,
                                          @Query("appVersion") String appVersion,
                                          @Query("deviceModel") String deviceModel,
                                          @Query("deviceId") String deviceId);

    @GET("{fullUrl}mobile/games")
    Call<List<Game>> loadGames(@Path(value = "fullUrl", encoded = true) String url);

    /**
     * Hits the same token endpoint as `authorize` with the same body type. TokenAuthenticator uses
     * this method to refresh the token inside OkHttp's authentication path.
     */
    @POST("{fullUrl}token")
    Call<ResponseBody> reauthorize(@Body AuthRequestModel model,
                                 @Path(value = "fullUrl", encoded = true) String url);
}
