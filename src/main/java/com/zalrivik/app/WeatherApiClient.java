package com.zalrivik.app;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the weather API (WeatherApiService, path "forecast"). The base URL is a setting
 * (system property "zalrivik.weather.base.url", else BuildConfig.WEATHER_BASE_URL) ending in
 * "/v1/".
 */
public class WeatherApiClient {

    private static Retrofit instance;
    private static String instanceBaseUrl;

    public static synchronized Retrofit getInstance() {
        String baseUrl = System.getProperty("zalrivik.weather.base.url", BuildConfig.WEATHER_BASE_URL);
        // Built again only when the setting changes (a test starting the server on a new port).
        if (instance == null || !baseUrl.equals(instanceBaseUrl)) {
            instance = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks on the main thread, as on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            instanceBaseUrl = baseUrl;
        }
        return instance;
    }
}
