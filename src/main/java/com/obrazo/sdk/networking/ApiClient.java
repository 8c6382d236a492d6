/*
 * Builds one process-wide Retrofit service on the first apiService() call. Requests pass through
 * addToken first, which adds the stored token unless the call sets its own, and then through
 * applyCustomTimeout. The progress converter is registered before Gson, so it handles
 * ProgressResponseBody returns, and every other type falls through to Gson.
 */
package com.obrazo.sdk.networking;

import android.os.Handler;
import android.os.Looper;

import com.obrazo.sdk.networking.beans.response.ProgressResponseBody;
import com.obrazo.sdk.utils.PreferencesManager;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The SDK's Retrofit client. Every endpoint carries its full server address, so the base URL is
 * only nominal. Requests carry the stored token; a 401 renews it through TokenAuthenticator.
 * Callbacks run on the main thread.
 */
public class ApiClient {

    /**
     * Null until first use; written only inside the synchronized getter.
     */
    private static ApiService apiService;

    /**
     * synchronized so that two threads making the first call cannot build two services.
     */
    public static synchronized ApiService apiService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(UrlProvider.getSettingUrl(null))
                    .client(httpClient())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(new ProgressBodyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }

    private static OkHttpClient httpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(ApiClient::addToken)
                .addInterceptor(ApiClient::applyCustomTimeout)
                .authenticator(new TokenAuthenticator())
                .eventListenerFactory(call -> new RequestEventListener());
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null managers make init use the platform defaults. fullX509TrustManager supplies the
            // matching default trust for OkHttp.
            sslContext.init(null, null, null);
            builder.sslSocketFactory(new TLSSocketFactory(sslContext.getSocketFactory()), fullX509TrustManager());
        } catch (Exception ignored) {
            // The platform's default TLS set-up stays in place.
        }
        return builder.build();
    }

    private static Response addToken(Interceptor.Chain chain) throws IOException {
        String token = PreferencesManager.getInstance().getToken();
        Request request = chain.request();
        // A call that already sets Authorization keeps its own value. A null or empty token sends
        // the request unchanged.
        if (token != null && !token.isEmpty() && request.header("Authorization") == null) {
            request = request.newBuilder().header("Authorization", token).build();
        }
        return chain.proceed(request);
    }

    /**
     * A CustomTimeout header gives the call's timeouts in seconds; 0 means none. The header is
     * not sent on.
     */
    private static Response applyCustomTimeout(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String timeout = request.header("CustomTimeout");
        if (timeout == null) return chain.proceed(request);
        // A non-numeric value throws NumberFormatException and the call fails. Example: "15" sets
        // 15 s for connect, read and write.
        int seconds = Integer.parseInt(timeout.trim());
        return chain.withConnectTimeout(seconds, TimeUnit.SECONDS)
                .withReadTimeout(seconds, TimeUnit.SECONDS)
                .withWriteTimeout(seconds, TimeUnit.SECONDS)
                .proceed(request.newBuilder().removeHeader("CustomTimeout").build());
    }

    /**
     * The platform's trust manager with all its trusted certificate authorities.
     */
    public static X509TrustManager fullX509TrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore loads the system's trusted certificate authorities.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
            }
        } catch (Exception ignored) {
        }
        // Reached when no X509 manager is found or a lookup throws. httpClient catches this and
        // keeps the default TLS set-up.
        throw new IllegalStateException("No X509TrustManager");
    }

    /**
     * Hands a response body on as a ProgressResponseBody, which records when its first byte came.
     */
    private static class ProgressBodyConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Returning null makes Retrofit try the next factory, which here is Gson.
            if (type != ProgressResponseBody.class) return null;
            return body -> new ProgressResponseBody(body, null);
        }
    }
}
