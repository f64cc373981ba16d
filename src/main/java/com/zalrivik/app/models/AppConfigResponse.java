/*
 * Config values keyed by name, each held as an Integer, plus an error string.
 */
package com.zalrivik.app.models;

import java.util.Map;

public class AppConfigResponse {
    public Map<String, Integer> config;
    public String error;
}
