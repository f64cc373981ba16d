package com.zalrivik.app;

import android.view.View;

/**
 * Ring around a friend's avatar in the lists, coloured like the map markers.
 */
public class RingHelper {

    /** SOS wins over selected, selected over online. */
    public static void applyRingState(View ring, boolean sosActive, boolean selected, boolean online) {
        if (sosActive) {
            ring.setBackgroundResource(R.drawable.bg_marker_ring_sos);
        } else if (selected) {
            ring.setBackgroundResource(R.drawable.bg_marker_ring_selected_yellow);
        } else if (online) {
            ring.setBackgroundResource(R.drawable.bg_marker_ring_online);
        } else {
            ring.setBackgroundResource(R.drawable.bg_marker_ring_offline);
        }
    }
}
