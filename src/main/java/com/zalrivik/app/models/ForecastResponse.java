/*
 * Holds a daily forecast that Gson parses into parallel lists under daily, then turns it into one
 * ForecastItem per day in list. Callers must run mapFromOpenMeteo after parsing, because until
 * then list stays empty.
 */
package com.zalrivik.app.models;

// Supports the Open-Meteo daily forecast format
public class ForecastResponse {
    @com.google.gson.annotations.SerializedName("daily")
    public Daily daily;

    // Normalized list for easy UI access
    public java.util.List<ForecastItem> list = new java.util.ArrayList<>();

    /**
     * Rebuilds list from scratch on each call, so a second call does not duplicate days; with no
     * daily block or no time list, list stays empty.
     */
    public void mapFromOpenMeteo() {
        list = new java.util.ArrayList<>();
        if (daily == null || daily.time == null) return;

        // The day count comes from time, and each other list is read only up to its own size; for
        // example, three times with two maxima give a third item whose tempMax stays 0f.
        for (int i = 0; i < daily.time.size(); i++) {
            ForecastItem item = new ForecastItem();
            // Each date string gets a fixed noon suffix, so a date d becomes d + " 12:00:00".
            item.dtTxt = daily.time.get(i) + " 12:00:00";
            
            if (daily.tempMax != null && i < daily.tempMax.size()) {
                item.main.tempMax = daily.tempMax.get(i).floatValue();
            }
            if (daily.tempMin != null && i < daily.tempMin.size()) {
                item.main.tempMin = daily.tempMin.get(i).floatValue();
            }
            
            // Every item gets exactly one Weather; without a code at that index, it keeps the
            // class defaults for icon and description.
            Weather w = new Weather();
            if (daily.weatherCode != null && i < daily.weatherCode.size()) {
                w.icon = com.zalrivik.app.WeatherCodeMapper.getIcon(daily.weatherCode.get(i));
                w.description = com.zalrivik.app.WeatherCodeMapper.getDescription(daily.weatherCode.get(i));
            }
            item.weather.add(w);
            
            list.add(item);
        }
    }

    public static class Daily {
        @com.google.gson.annotations.SerializedName("time")
        public java.util.List<String> time;
        
        @com.google.gson.annotations.SerializedName("temperature_2m_max")
        public java.util.List<Float> tempMax;
        
        @com.google.gson.annotations.SerializedName("temperature_2m_min")
        public java.util.List<Float> tempMin;
        
        @com.google.gson.annotations.SerializedName("weather_code")
        public java.util.List<Integer> weatherCode;
    }

    // Normalized item
    public static class ForecastItem {
        public String dtTxt = "";
        public Main   main   = new Main();
        public java.util.List<Weather> weather = new java.util.ArrayList<>();
    }

    public static class Main {
        public float tempMax = 0f;
        public float tempMin = 0f;
    }

    public static class Weather {
        public String icon        = "03d";
        public String description = "Unknown";
    }
}
