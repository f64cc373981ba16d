/*
 * Holds the SharedPreferences file name and the key strings for theme, anti-theft toggles, active
 * SOS state and selected company. BaseActivity reads the file and theme key through string
 * literals equal to PREFS_NAME and KEY_DARK_THEME, so changing either value here also requires
 * changing those literals.
 */
package com.zalrivik.app;

/**
 * SharedPreferences file name and keys used across the app.
 */
public class AppPrefs {

    // ── File name ─────────────────────────────────────────────────────────
    public static final String PREFS_NAME = "png_safe_prefs";

    // ── Theme ─────────────────────────────────────────────────────────────
    /** true = dark,  false = light */
    public static final String KEY_DARK_THEME = "dark_theme_on";

    // ── Security / anti-theft toolkit ────────────────────────────────────
    public static final String KEY_SECURITY_SWITCH = "security_switch_on";

    public static final String KEY_SIREN_ENABLED = "siren_enabled";

    public static final String KEY_FLASH_ENABLED    = "flash_enabled";

    // ── Active SOS state ──────────────────────────────────────────────────
    public static final String KEY_SOS_ACTIVE        = "sos_active";
    /**
     * Renaming any key string orphans values already saved under the old name on installed
     * devices, and reads then fall back to their defaults.
     */
    public static final String KEY_SOS_ALERT_ID      = "sos_alert_id";
    public static final String KEY_SOS_NEXT_SLOT     = "sos_next_slot";
    public static final String KEY_SOS_START_TIME    = "sos_start_time";

    // ── Company mode ──────────────────────────────────────────────────────
    public static final String KEY_SELECTED_COMPANY_ID   = "selected_company_id";
    public static final String KEY_SELECTED_COMPANY_NAME = "selected_company_name";
}
