/*
 * Robolectric tests of the push-message service, covering how each kind of message becomes a
 * notification on its own channel that opens its own screen, and how a new push token is sent to
 * the server. setUp checks that the manifest resolves the messaging action to FCMService, then
 * builds one instance that the tests call directly. The token test points the API base URL at a
 * throwaway local HTTP server that records every request. It runs LocalServers.start() again in
 * its finally block.
 */
package com.zalrivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    private Application app;
    private FCMService service;

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        app = RuntimeEnvironment.getApplication();
        // The push service finds the app's receiver through the manifest's messaging filter.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // If no service answered this action, pushes could not reach the app, so the tests stop
        // here before anything else.
        assertEquals(FCMService.class.getName(), found.get(0).serviceInfo.name);
        service = Robolectric.buildService(FCMService.class).create().get();
    }

    @Test
    public void eachPushPostsOnItsChannelAndOpensItsScreen() {
        // An SOS push names the sender's uid and name. Its notification opens the live viewer on
        // the channel made from that uid, which shows the sender and says the stream is not live.
        Notification sos = push(new RemoteMessage(Map.of("type", "SOS_ALERT", "from_uid", "u-vic",
                "from_name", "Vic"), "SOS from Vic", "Vic needs help"));
        assertEquals("SOS Emergency Alerts", channelName(sos));
        assertEquals("SOS from Vic", sos.extras.getString(Notification.EXTRA_TITLE));
        Intent viewer = opens(sos, SosLiveViewerActivity.class);
        assertEquals(SosLiveStreamManager.generateChannelId("u-vic"), viewer.getStringExtra("extra_channel_id"));
        try (ActivityController<SosLiveViewerActivity> c = Robolectric.buildActivity(SosLiveViewerActivity.class, viewer).setup()) {
            assertEquals("Vic", LocalServers.text(c.get(), R.id.tvVictimName));
            assertEquals("Stream is not live", LocalServers.text(c.get(), R.id.tvStreamStatus));
        }

        // A chat push opens ChatActivity with the sender's uid and name as extras, and shows the
        // message as the notification text.
        Notification chat = push(new RemoteMessage(Map.of("type", "message", "sender_id", "u-fay",
                "name", "Fay"), "Fay", "Are you home?"));
        assertEquals("Messages", channelName(chat));
        assertEquals("Are you home?", chat.extras.getString(Notification.EXTRA_TEXT));
        Intent open = opens(chat, ChatActivity.class);
        assertEquals("u-fay", open.getStringExtra("friendUid"));
        assertEquals("Fay", open.getStringExtra("friendName"));

        // A message carrying only a title and body in its data lands on the general channel and
        // opens the notifications screen.
        Notification other = push(new RemoteMessage(Map.of("title", "New friend request",
                "body", "Ned wants to connect with you")));
        assertEquals("General Alerts", channelName(other));
        assertEquals("New friend request", other.extras.getString(Notification.EXTRA_TITLE));
        opens(other, NotificationActivity.class);
    }

    @Test
    public void aNewTokenReachesTheServerOnlyWhileSomeoneIsSignedIn() throws Exception {
        FirebaseUser toby = LocalServers.signUp("Toby Token");
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // Binding to loopback on port 0 lets the system choose a free port, which is then put into
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request gets a 200 with a success body, so the sender sees no error.
            byte[] reply = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.setProperty("zalrivik.api.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // Signed out, the first token must not be sent; the recorded list holding exactly one
            // entry at the end shows it never arrived.
            FirebaseAuth.getInstance().signOut();
            service.onNewToken("token-signed-out");
            LocalServers.signIn(toby);
            service.onNewToken("token-signed-in");
            LocalServers.waitFor(() -> received.toString().contains("token-signed-in"));
            assertEquals(List.of("/update_fcm_token.php {\"fcm_token\":\"token-signed-in\"}"), received);
        } finally {
            // The server is stopped, and LocalServers.start() runs again because the base-URL
            // property set above still names the stopped server's port.
            server.stop(0);
            LocalServers.start();
        }
    }

    /** Delivers the push as the push service does; returns the one notification it posted. */
    private Notification push(RemoteMessage message) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Clears earlier notifications so that only the one posted for this message is counted.
        manager.cancelAll();
        service.onMessageReceived(message);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * The name is read from the channel the notification was posted on, which must already exist
     * in the manager.
     */
    private String channelName(Notification n) {
        return app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getName().toString();
    }

    private static Intent opens(Notification n, Class<?> screen) {
        // The shadow keeps the intent the PendingIntent wraps. The intent needs
        // FLAG_ACTIVITY_NEW_TASK because it is started from a notification, not from an activity.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }
}
