/*
 * When a request is rejected, this fetches a new token synchronously from the token endpoint,
 * stores it and retries the original request with it. It builds the auth request from stored
 * client identifiers and device and network data. Device initialisation is queued on a thread pool
 * in parallel. The shared retryCount caps the attempts, and returning null makes OkHttp give up.
 */
package com.obrazo.sdk.networking;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obrazo.sdk.networking.beans.request.AuthRequestModel;
import com.obrazo.sdk.utils.PreferencesManager;
import com.obrazo.sdk.utils.SettingsManager;
import com.obrazo.sdk.utils.ThreadPoolProvider;
import com.obrazo.sdk.utils.TrackingHelper;
import com.obrazo.sdk.workers.TrackingManager;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator {


    /**
     * The counter is shared by every request through this instance. It is reset when a token is
     * obtained, and when retries stop, so a later 401 is tried again.
     */
    int retryCount = 0;

    @Nullable
    @Override
    public Request authenticate(@NonNull Route route, @NonNull Response response) throws IOException {

        // Attempts one to three go ahead. On the fourth call the counter is reset and null ends
        // authentication, so OkHttp hands the 401 back to the caller.
        if (retryCount >= 3) {
            retryCount = 0;
            return null;
        }

        retryCount++;

        final PreferencesManager preferencesManager = PreferencesManager.getInstance();

        final String deviceModel = Build.MODEL;
        final String deviceManufacturer = Build.MANUFACTURER;
        final String deviceBrand = Build.BRAND;

        // Create and initialise device
        ThreadPoolProvider.getInstance().addCallable(() -> {
            PreferencesManager.getInstance().initDevice(deviceModel, deviceManufacturer, deviceBrand);
            return null;
        });

        // Authorize
        AuthRequestModel authRequestModel = new AuthRequestModel();

        authRequestModel.mobileClientId = preferencesManager.getMobileClientId(TrackingManager.getContext());
        authRequestModel.clientKey = preferencesManager.getClientKey();
        authRequestModel.os = "Android";
        authRequestModel.deviceBrand = deviceManufacturer;
        authRequestModel.deviceModel = deviceModel;
        authRequestModel.deviceVersion = Build.VERSION.RELEASE;
        authRequestModel.networkMcc = TrackingHelper.getInstance().getNetworkMcc(TrackingManager.getContext());
        authRequestModel.appId = TrackingManager.getContext().getApplicationContext().getPackageName();

        authRequestModel.tac = TrackingHelper.getInstance().getTac(TrackingManager.getContext());

        // `execute()` blocks the OkHttp thread that is handling the 401. The token endpoint's base
        // URL comes from the cached settings, or the default when none are cached.
        retrofit2.Response<ResponseBody> authResponse = ApiClient.
                apiService().
                reauthorize(authRequestModel, UrlProvider.getSettingUrl(SettingsManager.getInstance().getCachedSettings())).execute();

        if (!authResponse.isSuccessful()) {
            // Returning the unchanged request makes OkHttp resend it without a new token. If that
            // draws another 401, this method runs again and retryCount rises.
            return response.request();
        }

        // Save the auth token
        String authToken = null;
        if (authResponse.body() != null) {
            // `string()` reads and consumes the whole body, and the entire body text is used as
            // the token.
            authToken = authResponse.body().string();
        }

        if (authToken != null) {

            retryCount = 0;

            PreferencesManager.getInstance().putToken(authToken);

            // `header` replaces any existing Authorization value with the bare token, with no
            // scheme prefix added.
            return response.request().newBuilder()
                    .header("Authorization", authToken)
                    .build();
        }

        return response.request();
    }
}
