/*
 * Saved anti-theft settings under settings, or an error string.
 */
package com.zalrivik.app.models;

public class AntiTheftResponse {
    public SettingsData settings;
    public String error;

    /**
     * These flags use anti_theft_ prefixed names, unlike the short keys that AntiTheftBody sends.
     */
    public static class SettingsData {
        public int anti_theft_protection;
        public int anti_theft_sa;
        public int anti_theft_rl;
        public int anti_theft_track_device;
        public int anti_theft_ra;
    }
}
