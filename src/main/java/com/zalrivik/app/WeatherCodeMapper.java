/*
 * Turns a WMO weather code into a lower-case description and an icon code by way of two
 * independent switches. Codes absent from a switch get that switch's default, so the two maps can
 * be extended separately.
 */
package com.zalrivik.app;

/**
 * WMO weather codes (as the weather API sends them) to lower-case text ("light rain") and the
 * "01d"-style icon codes that WeatherDetailActivity puts in icon URLs.
 */
public class WeatherCodeMapper {

    public static String getDescription(int code) {
        switch (code) {
            case 0: return "clear sky";
            case 1: return "mainly clear";
            case 2: return "partly cloudy";
            case 3: return "overcast";
            case 45: return "fog";
            case 48: return "depositing rime fog";
            case 51: return "light drizzle";
            case 53: return "moderate drizzle";
            case 55: return "dense drizzle";
            case 56: return "light freezing drizzle";
            case 57: return "dense freezing drizzle";
            case 61: return "light rain";
            case 63: return "moderate rain";
            case 65: return "heavy rain";
            case 66: return "light freezing rain";
            case 67: return "heavy freezing rain";
            case 71: return "light snow";
            case 73: return "moderate snow";
            case 75: return "heavy snow";
            case 77: return "snow grains";
            case 80: return "light rain showers";
            case 81: return "moderate rain showers";
            case 82: return "violent rain showers";
            case 85: return "light snow showers";
            case 86: return "heavy snow showers";
            case 95: return "thunderstorm";
            case 96: return "thunderstorm with light hail";
            case 99: return "thunderstorm with heavy hail";
            // Any code not listed, including negative ones, reads as "unknown".
            default: return "unknown";
        }
    }

    public static String getIcon(int code) {
        switch (code) {
            case 0: return "01d";
            case 1: return "02d";
            case 2: return "03d";
            case 3: return "04d";
            // Both fog codes share the fog icon.
            case 45: case 48: return "50d";
            case 51: case 53: case 55: case 56: case 57: return "09d";
            case 61: case 63: case 65: return "10d";
            // Freezing rain uses the same "13d" icon as snow. For example, code 66 gives "light
            // freezing rain" with icon "13d".
            case 66: case 67: return "13d";
            case 71: case 73: case 75: case 77: return "13d";
            // Rain showers share "09d" with drizzle, while plain rain 61 to 65 uses "10d".
            case 80: case 81: case 82: return "09d";
            case 85: case 86: return "13d";
            case 95: case 96: case 99: return "11d";
            // Unknown codes fall back to "03d", the same icon as partly cloudy, so an unexpected
            // code still yields a valid icon URL.
            default: return "03d";
        }
    }
}
