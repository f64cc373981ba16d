/*
 * Robolectric tests of the SOS screen against the local servers, covering starting and stopping an
 * alert, its cancel window, the siren and torch switches, and refused permissions. The screen
 * starts SosForegroundService, but Robolectric only records that start. So startedSosService
 * builds and starts the service by hand, and the tests destroy it after the screen asks for it to
 * stop. Time moves only through the main looper's idle and idleFor, which is how the cancel window
 * is passed or kept open. The signed-in user, switched with signIn, decides whose view of the
 * server each check reads.
 */
package com.zalrivik.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static com.zalrivik.app.LocalServers.ask;
import static com.zalrivik.app.LocalServers.befriend;
import static com.zalrivik.app.LocalServers.deviceAt;
import static com.zalrivik.app.LocalServers.next;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.started;
import static com.zalrivik.app.LocalServers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.NearbySosResponse;
import com.zalrivik.app.models.UpdateLocationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class EmergencySOSActivityTest {

    /**
     * The device's position in these tests; other users are placed relative to it.
     */
    static final double LAT = 64.1466, LNG = -21.9426;

    private Application app;

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Three users are created, and the SOS runs as the last one signed up, whose uid names the
     * stream channel. The first is placed 0.002° of latitude north, about 0.22 km, which is inside
     * the 1.0 radius the nearby query uses. That user gets the nearby notice, while the friend
     * gets a notice naming the sender.
     */
    @Test
    public void sosFromHomeAlertsFriendsAndNearbyAfterTheCancelWindowAndStopResolvesIt() throws Exception {
        FirebaseUser ned = locate(LocalServers.signUp("Ned Near"), LAT + 0.002, LNG);
        FirebaseUser fay = LocalServers.signUp("Fay Friend");
        FirebaseUser vic = LocalServers.signUp("Vic Tim");
        befriend(fay, vic);
        // Granting camera, microphone and location up front lets the SOS tap start streaming at
        // once; the third test shows what happens when nothing is granted.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, ACCESS_FINE_LOCATION);
        deviceAt(LAT, LNG);

        try (ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup()) {
            home.get().findViewById(R.id.btnSOS).performClick();
            Intent open = started(home.get(), EmergencySOSActivity.class);
            try (ActivityController<EmergencySOSActivity> c = Robolectric.buildActivity(EmergencySOSActivity.class, open).setup()) {
                EmergencySOSActivity sos = c.get();
                TextView count = sos.findViewById(R.id.tvNearbyActiveCount);
                TextView timer = sos.findViewById(R.id.tvTimer);
                // The count reads " 1" with a leading space; the only user given a position is the
                // one placed nearby.
                LocalServers.waitFor(() -> count.getText().toString().equals(" 1"));

                sos.findViewById(R.id.btnSOSToggle).performClick();
                // Runs the tasks the tap posted to the main thread, so the timer and preview are
                // updated before they are checked.
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(timer.getText().toString().startsWith("⏳ Cancel window"));
                String channel = SosLiveStreamManager.generateChannelId(vic.getUid());
                assertEquals(View.VISIBLE, sos.findViewById(R.id.cardLiveCameraPreview).getVisibility());
                assertTrue(SosLiveStreamManager.getInstance().isChannelLive(channel));
                ServiceController<SosForegroundService> service = startedSosService();
                // During the cancel window nothing has reached the server yet.
                assertTrue(ask(LocalServers.api().getRecentAlerts()).alerts.isEmpty());

                // Fifteen seconds on the clock passes the cancel window. The second test cancels
                // after 10 s and nothing is sent, so the window ends after 10 s and no later than
                // 15 s.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
                LocalServers.waitFor(() -> timer.getText().toString().startsWith("● SOS ACTIVE"));
                assertEquals("active", ask(LocalServers.api().getRecentAlerts()).alerts.get(0).status);

                // Each check signs in as the user whose feed it reads.
                signIn(ned);
                NearbySosResponse.NearbySosItem seen = ask(LocalServers.api().getNearbySos(LAT, LNG, 1.0)).alerts.get(0);
                assertEquals("Vic Tim", seen.name);
                assertEquals(channel, seen.stream_channel_id);
                assertEquals("SOS nearby", ask(LocalServers.api().getNotifications()).notifications.get(0).title);
                signIn(fay);
                assertEquals("SOS from Vic Tim", ask(LocalServers.api().getNotifications()).notifications.get(0).title);

                // The stop tap must run as the user who raised the alert so the resolve applies to
                // that alert.
                signIn(vic);
                sos.findViewById(R.id.btnSOSToggle).performClick();
                LocalServers.waitFor(() -> "resolved".equals(ask(LocalServers.api().getRecentAlerts()).alerts.get(0).status));
                assertEquals("Tap SOS to start", timer.getText().toString());
                assertEquals(View.GONE, sos.findViewById(R.id.cardLiveCameraPreview).getVisibility());
                assertFalse(SosLiveStreamManager.getInstance().isChannelLive(channel));
                // Stopping the SOS asks for the service to stop, but Robolectric does not run its
                // teardown, so the test destroys it.
                assertNotNull(shadowOf(app).getNextStoppedService());
                service.destroy();
            }
        }
    }

    /**
     * A back camera with a flash is registered as id "0" so the torch can be switched, and every
     * MediaPlayer that is created is collected.
     */
    @Test
    public void theSwitchesDriveSirenAndTorchAndACancelInsideTheWindowSendsNothing() throws Exception {
        LocalServers.signUp("Cal Cancel");
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", back);
        List<MediaPlayer> players = new ArrayList<>();
        // Gives any data source a 3000 ms duration and no preparation delay; the shadow player
        // needs media info for a source before it can play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        try (ActivityController<EmergencySOSActivity> c = Robolectric.buildActivity(EmergencySOSActivity.class).setup()) {
            EmergencySOSActivity sos = c.get();
            Switch siren = sos.findViewById(R.id.switchSiren);
            siren.performClick();
            ((Switch) sos.findViewById(R.id.switchFlash)).performClick();
            assertEquals("Sound is ON", text(sos, R.id.tvSirenStatus));
            assertEquals("Flashlight is ON", text(sos, R.id.tvFlashStatus));
            SharedPreferences prefs = app.getSharedPreferences(AppPrefs.PREFS_NAME, Context.MODE_PRIVATE);
            assertTrue(prefs.getBoolean(AppPrefs.KEY_SIREN_ENABLED, false));
            assertTrue(prefs.getBoolean(AppPrefs.KEY_FLASH_ENABLED, false));

            sos.findViewById(R.id.btnSOSToggle).performClick();
            ServiceController<SosForegroundService> service = startedSosService();
            // With both switches on, starting SOS plays the siren and lights the torch straight
            // away, before any time has passed on the clock.
            assertTrue(players.get(0).isPlaying());
            assertTrue(shadowOf(cameras).getTorchMode("0"));
            siren.performClick();
            // Turning the siren off mid-SOS releases the player, leaving it in state END.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

            // Ten seconds is still inside the cancel window, so the second tap cancels instead of
            // resolving.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            sos.findViewById(R.id.btnSOSToggle).performClick();
            assertNotNull(shadowOf(app).getNextStoppedService());
            service.destroy();
            assertFalse(shadowOf(cameras).getTorchMode("0"));
            // Another 10 s takes the clock 20 s past the start, beyond the end of the window. No
            // alert exists and the timer is idle, so the cancel stopped the send.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals("Tap SOS to start", text(sos, R.id.tvTimer));
            assertTrue(ask(LocalServers.api().getRecentAlerts()).alerts.isEmpty());
        }
    }

    /**
     * With no permission granted, the SOS tap asks for camera and microphone, and a refusal shows
     * the toast and starts nothing. The flash switch then makes its own request under a different
     * code, and granting it turns on only the flash.
     */
    @Test
    public void aRefusedCameraStartsNoSosAndTheFlashSwitchsOwnGrantTurnsOnlyTheFlashOn() throws Exception {
        LocalServers.signUp("Pia Perm");
        try (ActivityController<EmergencySOSActivity> c = Robolectric.buildActivity(EmergencySOSActivity.class).setup()) {
            EmergencySOSActivity sos = c.get();
            sos.findViewById(R.id.btnSOSToggle).performClick();
            int sosCode = answerPermissionRequest(sos, PackageManager.PERMISSION_DENIED);
            assertEquals("Camera & Microphone permissions required for SOS video streaming.",
                    ShadowToast.getTextOfLatestToast());

            ((Switch) sos.findViewById(R.id.switchFlash)).performClick();
            assertEquals("Tap to turn on", text(sos, R.id.tvFlashStatus));
            // The grant is recorded before the answer arrives, so the screen finds camera
            // permission when it handles the result.
            shadowOf(app).grantPermissions(CAMERA);
            assertNotEquals(sosCode, answerPermissionRequest(sos, PackageManager.PERMISSION_GRANTED));
            assertEquals("Flashlight is ON", text(sos, R.id.tvFlashStatus));
            assertTrue(app.getSharedPreferences(AppPrefs.PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(AppPrefs.KEY_FLASH_ENABLED, false));

            assertFalse(SosForegroundService.isActive(sos));
            assertNull(shadowOf(app).getNextStartedService());
            assertEquals("Tap SOS to start", text(sos, R.id.tvTimer));
        }
    }

    /** Answers the screen's last permission request as the user did; returns its request code. */
    private static int answerPermissionRequest(EmergencySOSActivity sos, int answer) {
        // Every requested permission gets the same answer, delivered straight to the screen as if
        // the user had just closed the system dialog.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(sos).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, answer);
        sos.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestCode;
    }

    private ServiceController<SosForegroundService> startedSosService() {
        // Takes the next started-service intent aimed at SosForegroundService, then runs create
        // and onStartCommand with flags 0 and start id 1, which Robolectric does not do by itself.
        Intent intent = next(shadowOf(app)::getNextStartedService, SosForegroundService.class);
        return Robolectric.buildService(SosForegroundService.class, intent).create().startCommand(0, 1);
    }

    // ── Shared with the SOS live viewer test ──

    /** Sends the user's location to the server, as their tracking would. */
    static FirebaseUser locate(FirebaseUser user, double lat, double lng) {
        // Signs the user in first so the update is stored as theirs; the user is returned so the
        // call can wrap signUp in one expression, as the first test does.
        signIn(user);
        ask(LocalServers.api().updateLocation(new UpdateLocationRequest(lat, lng, "Harbour Road", 0f)));
        return user;
    }
}
