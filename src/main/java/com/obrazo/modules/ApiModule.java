/*
 * Two provider methods chain together. createTrustManager returns the platform trust manager.
 * provideApiService uses it to build the OkHttp client, then Retrofit, then the interface proxy.
 * Both are marked @Singleton, so a component builds each of them once.
 */
package com.obrazo.modules;

import android.os.Handler;
import android.os.Looper;

import com.obrazo.networking.ApiService;
import com.obrazo.sdk.networking.ApiClient;
import com.obrazo.sdk.networking.TLSSocketFactory;
import com.obrazo.sdk.networking.UrlProvider;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides the app's ApiService: Retrofit with Gson and RxJava 2 over an OkHttp client that
 * speaks TLS 1.2, at the backend setting's address, with callbacks on the main thread.
 */
@Module
public class ApiModule {

    @Provides
    @Singleton
    X509TrustManager createTrustManager() {
        return ApiClient.fullX509TrustManager();
    }

    @Provides
    @Singleton
    ApiService provideApiService(X509TrustManager trustManager) {
        // Only connect and read timeouts are set here; writes keep OkHttp's default.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers and a null random source make init use its defaults; only the
            // trust manager is chosen here.
            sslContext.init(null, new X509TrustManager[]{trustManager}, null);
            // OkHttp needs the trust manager alongside the factory. If getInstance or init throws,
            // this line is skipped and the default socket factory stays.
            client.sslSocketFactory(new TLSSocketFactory(sslContext.getSocketFactory()), trustManager);
        } catch (Exception ignored) {
            // The platform's default TLS set-up stays in place.
        }
        return new Retrofit.Builder()
                .baseUrl(UrlProvider.backendUrl("https://api.app.example/"))
                .client(client.build())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
