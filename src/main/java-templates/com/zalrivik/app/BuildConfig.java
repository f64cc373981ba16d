package com.zalrivik.app;

/**
 * Settings written by the build from pom.xml properties (api.base.url, weather.base.url).
 */
public final class BuildConfig {
    public static final String API_BASE_URL = "${api.base.url}";
    public static final String WEATHER_BASE_URL = "${weather.base.url}";

    private BuildConfig() {
    }
}
