/*
 * Request body holding five anti-theft switches as int flags of 1 or 0.
 */
package com.zalrivik.app.models;

public class AntiTheftBody {
    public int protection;
    public int track_device;
    public int s_a;   // SIM alert
    public int r_l;   // remote lock
    public int r_a;   // remote alarm

    /**
     * Arguments bind by position in this exact order, so a swap sets the wrong switch; each true
     * becomes 1 and each false 0.
     */
    public AntiTheftBody(boolean protection, boolean track_device, boolean s_a,
                         boolean r_l, boolean r_a) {
        this.protection   = protection   ? 1 : 0;
        this.track_device = track_device ? 1 : 0;
        this.s_a          = s_a          ? 1 : 0;
        this.r_l          = r_l          ? 1 : 0;
        this.r_a          = r_a          ? 1 : 0;
    }
}
