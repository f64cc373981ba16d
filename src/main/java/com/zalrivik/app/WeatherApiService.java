/*
 * Declares two Retrofit GET calls on the same "forecast" path of the weather client's base URL.
 * The query decides the data: current asks for present conditions for the listed variables, while
 * daily plus timezone asks for a per-day forecast.
 */
package com.zalrivik.app;

import com.zalrivik.app.models.ForecastResponse;
import com.zalrivik.app.models.WeatherResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WeatherApiService {

    @GET("forecast")
    Call<WeatherResponse> getCurrentWeather(
            @Query("latitude") double latitude,
            @Query("longitude") double longitude,
            @Query("current") String current
    );

    @GET("forecast")
    Call<ForecastResponse> getForecast(
            @Query("latitude") double latitude,
            @Query("longitude") double longitude,
            @Query("daily") String daily,
            @Query("timezone") String timezone
    );
}
