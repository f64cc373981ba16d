package com.zalrivik.app.models;

import com.google.gson.annotations.SerializedName;
import com.zalrivik.app.WeatherCodeMapper;

import java.util.ArrayList;
import java.util.List;

public class WeatherResponse {

    // --- Mapped fields ---
    public Main main;
    public float windSpeed;
    public float feelsLike;
    public float pressure;
    public String name;  // set from the location name passed to mapFromOpenMeteo
    public List<Weather> weather;

    // --- Raw Open-Meteo fields ---
    @SerializedName("current")
    public Current current;

    @SerializedName("timezone")
    public String timezone;

    // --- Copies the raw Open-Meteo values into the mapped fields ---
    public void mapFromOpenMeteo(String locationName) {
        this.name = locationName;

        // Main: temperature & humidity
        main = new Main();
        main.temp = current.temp;
        main.humidity = current.humidity;

        // Top-level fields
        feelsLike = current.feelsLike;
        windSpeed = current.windSpeed;
        pressure = current.pressure;

        // Weather list with description + icon name from the weather code
        weather = new ArrayList<>();
        Weather w = new Weather();
        w.description = WeatherCodeMapper.getDescription(current.weatherCode);
        w.icon = WeatherCodeMapper.getIcon(current.weatherCode);
        weather.add(w);
    }

    // --- Inner classes ---
    public static class Main {
        public float temp;
        public int humidity;
    }

    /**
     * SerializedName binds the Open-Meteo keys to these fields, so the Java names can change
     * freely.
     */
    public static class Current {
        @SerializedName("temperature_2m")
        public float temp;

        @SerializedName("relative_humidity_2m")
        public int humidity;

        @SerializedName("apparent_temperature")
        public float feelsLike;

        @SerializedName("wind_speed_10m")
        public float windSpeed;

        @SerializedName("surface_pressure")
        public float pressure;

        @SerializedName("weather_code")
        public int weatherCode;
    }

    public static class Weather {
        public String description;
        public String icon;
    }


}
