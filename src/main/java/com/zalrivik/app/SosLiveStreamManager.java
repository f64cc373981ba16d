package com.zalrivik.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalrivik.stubs.livevideo.LiveVideoService;

/**
 * The SOS live camera stream: the victim broadcasts on a channel derived from their uid, and
 * viewers join that channel. One broadcast at a time per process.
 */
public class SosLiveStreamManager {

    private static SosLiveStreamManager instance;

    /** The channel being broadcast, or null when not broadcasting. */
    private String channelId;
    private View preview;

    public static synchronized SosLiveStreamManager getInstance() {
        if (instance == null) instance = new SosLiveStreamManager();
        return instance;
    }

    /** The same uid always gives the same channel, so viewers can find a broadcast by uid. */
    public static String generateChannelId(String uid) {
        return "sos_live_" + uid;
    }

    /**
     * Starts broadcasting on the uid's channel unless already doing so, and shows the camera
     * preview in container. Called again on each resume, it moves the preview to the new
     * container.
     */
    public void startBroadcasting(Context context, String uid, ViewGroup container) {
        String channel = generateChannelId(uid);
        if (!channel.equals(channelId)) {
            stopBroadcasting();
            LiveVideoService.joinAsBroadcaster(channel);
            channelId = channel;
        }
        if (preview == null || preview.getParent() != container) {
            removePreview();
            preview = LiveVideoService.createLocalPreview(context);
            container.addView(preview, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void stopBroadcasting() {
        removePreview();
        if (channelId != null) {
            LiveVideoService.leaveAsBroadcaster(channelId);
            channelId = null;
        }
    }

    public boolean isBroadcasting() {
        return channelId != null;
    }

    public boolean isChannelLive(String channelId) {
        return LiveVideoService.isLive(channelId);
    }

    private void removePreview() {
        if (preview != null && preview.getParent() instanceof ViewGroup) {
            ((ViewGroup) preview.getParent()).removeView(preview);
        }
        preview = null;
    }
}
