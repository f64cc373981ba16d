// Stand-in for the live video service (the device camera and the streaming server) behind the SOS
// broadcast and viewer, used under Robolectric here. Nothing is captured or sent: a process-wide
// registry counts the broadcasters in each channel, and a channel is live while at least one
// broadcaster is in it. The camera preview is a plain placeholder view.
package com.zalrivik.stubs.livevideo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class LiveVideoService {

    private static final Map<String, Integer> broadcasters = new HashMap<>();

    private LiveVideoService() {
    }

    /** Enters the channel as a broadcaster: the channel is live from now on. */
    public static synchronized void joinAsBroadcaster(String channelId) {
        Integer count = broadcasters.get(channelId);
        broadcasters.put(channelId, count == null ? 1 : count + 1);
    }

    /** Leaves the channel as a broadcaster; the last one to leave ends the stream. */
    public static synchronized void leaveAsBroadcaster(String channelId) {
        Integer count = broadcasters.get(channelId);
        if (count == null) return;
        if (count <= 1) {
            broadcasters.remove(channelId);
        } else {
            broadcasters.put(channelId, count - 1);
        }
    }

    public static synchronized boolean isLive(String channelId) {
        return broadcasters.containsKey(channelId);
    }

    /** The local camera preview: a dark placeholder with a label. */
    public static View createLocalPreview(Context context) {
        TextView preview = new TextView(context);
        preview.setBackgroundColor(Color.rgb(0x21, 0x21, 0x21));
        preview.setTextColor(Color.WHITE);
        preview.setGravity(Gravity.CENTER);
        preview.setText("Camera preview");
        return preview;
    }
}
