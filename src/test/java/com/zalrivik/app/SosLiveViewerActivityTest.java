/*
 * Checks that a friend in an active SOS can be watched live. One user triggers SOS with a stream
 * channel and starts broadcasting, then is befriended. The friends list then opens the live viewer
 * for that friend. The viewer shows name, place and live status. After broadcasting stops and the
 * viewer resumes, it shows the stream is not live. It closes from its button. Both controllers are
 * closed by try-with-resources.
 */
package com.zalrivik.app;

import static com.zalrivik.app.LocalServers.ask;
import static com.zalrivik.app.LocalServers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.TriggerSosRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SosLiveViewerActivityTest {

    @Test
    public void aFriendInSosOpensTheViewerWithNameAndPlaceWhileTheStreamIsLive() throws Exception {
        FirebaseUser fay = LocalServers.signUp("Fay Watcher");
        FirebaseUser vic = EmergencySOSActivityTest.locate(LocalServers.signUp("Vic Stream"), 64.1, -21.9);
        // The channel id comes from the streamer's uid and is the same one sent with the SOS
        // request.
        String channel = SosLiveStreamManager.generateChannelId(vic.getUid());
        ask(LocalServers.api().triggerSos(new TriggerSosRequest(64.1, -21.9, "Harbour Road", 0, channel)));
        // A bare FrameLayout stands as the preview surface for broadcasting.
        SosLiveStreamManager.getInstance().startBroadcasting(RuntimeEnvironment.getApplication(), vic.getUid(),
                new FrameLayout(RuntimeEnvironment.getApplication()));
        LocalServers.befriend(vic, fay);

        try (ActivityController<FriendsActivity> friends = Robolectric.buildActivity(FriendsActivity.class).setup()) {
            LinearLayout list = friends.get().findViewById(R.id.layoutFriendsList);
            // Waits until the list has inflated a friend row. The row's name then confirms that it
            // is the streaming friend.
            LocalServers.waitFor(() -> list.findViewById(R.id.rootRow) != null);
            assertEquals("Vic Stream", ((TextView) list.findViewById(R.id.tvName)).getText().toString());
            list.findViewById(R.id.rootRow).performClick();
            // The viewer is built from the intent that the row click started, so it gets whatever
            // the row put on it.
            Intent open = LocalServers.started(friends.get(), SosLiveViewerActivity.class);

            try (ActivityController<SosLiveViewerActivity> c = Robolectric.buildActivity(SosLiveViewerActivity.class, open).setup()) {
                SosLiveViewerActivity viewer = c.get();
                assertEquals("Vic Stream", text(viewer, R.id.tvVictimName));
                assertEquals("📍 Harbour Road", text(viewer, R.id.tvVictimLocation));
                assertEquals("🔴 LIVE", text(viewer, R.id.tvStreamStatus));

                SosLiveStreamManager.getInstance().stopBroadcasting();
                // Broadcasting has stopped, and pause and resume make the viewer show the status
                // anew.
                c.pause().resume();
                assertEquals("Stream is not live", text(viewer, R.id.tvStreamStatus));
                viewer.findViewById(R.id.btnCloseViewer).performClick();
                assertTrue(viewer.isFinishing());
            }
        }
    }
}
