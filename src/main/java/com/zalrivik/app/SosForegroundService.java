/*
 * Runs an SOS from a toggle. startSos writes the active flag and start time to shared preferences
 * and starts this foreground service, which turns on the siren and torch as saved and schedules
 * the server alert for the end of the confirm delay. stopSos clears the same keys, resolves any
 * raised alert and stops the service. The static callers, the service and the network callbacks
 * all re-read these preferences rather than keeping their own copy. The static listener and the
 * static running instance let screens and preference changes reach the live service.
 */
package com.zalrivik.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.ResolveSosRequest;
import com.zalrivik.app.models.SimpleResponse;
import com.zalrivik.app.models.TriggerSosRequest;
import com.zalrivik.app.models.TriggerSosResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Owns the SOS state. A toggle starts the SOS at once (siren and torch as their preferences say)
 * and, after the cancel window that EmergencySOSActivity counts down, raises the alert through
 * trigger_sos.php. The next toggle stops it and resolves the alert. The state is kept in AppPrefs,
 * so it is readable without the service and survives the screen.
 */
public class SosForegroundService extends Service {

    /** Told about state changes while a screen is listening. Calls arrive on the main thread. */
    public interface UiListener {
        /**
         * active is false with startTimeMillis 0 after a stop. serverTriggered becomes true only
         * once the server has accepted the alert for that same start time.
         */
        void onStateChanged(boolean active, boolean serverTriggered, long startTimeMillis);
        void onLocationText(String text);
        void onAlertError(String message);
    }

    /** Same as EmergencySOSActivity.SOS_CONFIRM_DELAY_SEC, which the screen counts down. */
    private static final long CONFIRM_DELAY_MS = 15_000L;
    private static final String CHANNEL_ID = "sos_active_channel";
    private static final int NOTIFICATION_ID = 3201;

    /**
     * Static, so one screen receives events from both the static calls and the service callbacks;
     * it stays set until setUiListener(null).
     */
    private static UiListener uiListener;
    /** The running service, or null. */
    private static SosForegroundService running;

    /**
     * Main-thread handler for the delayed trigger; onDestroy removes the pending run, so a stop
     * inside the window sends nothing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable triggerRunnable = this::triggerOnServer;
    /**
     * Set on the first onStartCommand of this instance, so further start requests while the SOS
     * runs do not schedule a second trigger.
     */
    private boolean started = false;
    private MediaPlayer siren;
    /**
     * Lets applyTorch skip camera calls when nothing changes; it becomes true only after a flash
     * camera accepted the request.
     */
    private boolean torchOn = false;

    // ── State for callers ─────────────────────────────────────────────────────

    public static boolean isActive(Context context) {
        return prefs(context).getBoolean(AppPrefs.KEY_SOS_ACTIVE, false);
    }

    /** Epoch ms at which the running SOS started; 0 when none runs. */
    public static long getStartTime(Context context) {
        return prefs(context).getLong(AppPrefs.KEY_SOS_START_TIME, 0L);
    }

    /**
     * Saves the choice and applies it at once if the service is running; otherwise it is only read
     * in onStartCommand at the next start.
     */
    public static void updateSirenPreference(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(AppPrefs.KEY_SIREN_ENABLED, enabled).apply();
        if (running != null) running.applySiren(enabled);
    }

    public static void updateFlashPreference(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(AppPrefs.KEY_FLASH_ENABLED, enabled).apply();
        if (running != null) running.applyTorch(enabled);
    }

    /** null clears the listener. */
    public static void setUiListener(UiListener listener) {
        uiListener = listener;
    }

    public static void triggerToggle(Context context) {
        if (isActive(context)) {
            stopSos(context);
        } else {
            startSos(context);
        }
    }

    private static void startSos(Context context) {
        long start = System.currentTimeMillis();
        // Removing the old alert ID makes onStartCommand schedule a fresh trigger. The new start
        // time sets the deadline and lets a late trigger response see that it belongs to an
        // earlier SOS.
        prefs(context).edit()
                .putBoolean(AppPrefs.KEY_SOS_ACTIVE, true)
                .putLong(AppPrefs.KEY_SOS_START_TIME, start)
                .remove(AppPrefs.KEY_SOS_ALERT_ID)
                .apply();
        ContextCompat.startForegroundService(context, new Intent(context, SosForegroundService.class));
        if (uiListener != null) uiListener.onStateChanged(true, false, start);
    }

    /** Stopped within the cancel window, no alert was raised, so there is nothing to resolve. */
    private static void stopSos(Context context) {
        Context app = context.getApplicationContext();
        // Read before the keys are cleared; a non-null ID means a server alert was raised and has
        // to be resolved.
        String alertId = prefs(app).getString(AppPrefs.KEY_SOS_ALERT_ID, null);
        prefs(app).edit()
                .putBoolean(AppPrefs.KEY_SOS_ACTIVE, false)
                .remove(AppPrefs.KEY_SOS_START_TIME)
                .remove(AppPrefs.KEY_SOS_ALERT_ID)
                .apply();
        if (alertId != null) resolveOnServer(app, alertId);
        // Stopping the service runs onDestroy, which cancels a pending trigger and turns off the
        // siren and torch.
        app.stopService(new Intent(app, SosForegroundService.class));
        SosLiveStreamManager.getInstance().stopBroadcasting();
        if (uiListener != null) uiListener.onStateChanged(false, false, 0L);
    }

    /**
     * Local state is already cleared when this runs, so a failure is only logged and passed to the
     * listener.
     */
    private static void resolveOnServer(Context app, String alertId) {
        ApiClient.getInstance().create(ApiService.class)
                .resolveSos(new ResolveSosRequest(alertId))
                .enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                        // Fails on a non-2xx status, a missing body or a false success flag; the
                        // server's own error text is preferred when present.
                        if (!response.isSuccessful() || response.body() == null
                                || !response.body().success) {
                            String error = response.body() != null && response.body().error != null
                                    ? response.body().error : "Could not resolve the SOS alert";
                            reportError(error);
                        }
                    }

                    @Override
                    public void onFailure(Call<SimpleResponse> call, Throwable t) {
                        reportError("Could not resolve the SOS alert: " + t.getMessage());
                    }
                });
    }

    private static void reportError(String message) {
        Log.e("ZalriVikDebug", message);
        if (uiListener != null) uiListener.onAlertError(message);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AppPrefs.PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ── Service ───────────────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static preference updates can reach this instance; cleared in
        // onDestroy.
        running = this;
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires this call even when the SOS was stopped meanwhile.
        startForeground(NOTIFICATION_ID, buildNotification());
        // A start request can arrive after a stop that came in meanwhile, or as a sticky restart
        // of an SOS that has already ended; in both cases the service leaves at once.
        if (!isActive(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!started) {
            started = true;
            SharedPreferences p = prefs(this);
            applySiren(p.getBoolean(AppPrefs.KEY_SIREN_ENABLED, false));
            applyTorch(p.getBoolean(AppPrefs.KEY_FLASH_ENABLED, false));
            // The window runs from the SOS start, so a restarted service keeps the same deadline.
            if (p.getString(AppPrefs.KEY_SOS_ALERT_ID, null) == null) {
                // Example: the SOS started at 10:00:00.000 and this runs 2 s later, so the delay
                // is 15 000 − 2 000 = 13 000 ms. Run 40 s after the start, the delay is negative
                // and Math.max makes it fire at once.
                long delay = getStartTime(this) + CONFIRM_DELAY_MS - System.currentTimeMillis();
                handler.postDelayed(triggerRunnable, Math.max(0L, delay));
            }
        }
        // Sticky, so if the system kills the process the service is recreated and brings back the
        // siren, torch and any pending trigger while the SOS flag stays set.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(triggerRunnable);
        applySiren(false);
        applyTorch(false);
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ── Alert ─────────────────────────────────────────────────────────────────

    private void triggerOnServer() {
        // The runnable can fire just after a stop cleared the flag, and then nothing is sent.
        if (!isActive(this)) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The server falls back to the last location it has for the user.
            sendTrigger(null);
            return;
        }
        // getLastLocation can succeed with a null location; sendTrigger then sends no coordinates,
        // the same as on failure.
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                // The place lookup may wait on the network, so it runs on its own thread.
                .addOnSuccessListener(location -> new Thread(() -> sendTrigger(location)).start())
                .addOnFailureListener(e -> sendTrigger(null));
    }

    private void sendTrigger(Location location) {
        Context app = getApplicationContext();
        Double lat = null;
        Double lng = null;
        String locationName = null;
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
            locationName = LocationTrackingService.placeName(this, lat, lng);
            if (uiListener != null) uiListener.onLocationText(locationName);
        }

        // The channel the SOS screen broadcasts on, for the same user.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String uid = user != null ? user.getUid() : "anon";
        // The stored slot is sent now and increased only after a successful response, so a failed
        // send reuses it.
        int slot = prefs(app).getInt(AppPrefs.KEY_SOS_NEXT_SLOT, 0);
        // Captured so the response can tell whether the same SOS is still running.
        long start = getStartTime(app);

        TriggerSosRequest request = new TriggerSosRequest(lat, lng, locationName, slot,
                SosLiveStreamManager.generateChannelId(uid));
        ApiClient.getInstance().create(ApiService.class).triggerSos(request)
                .enqueue(new Callback<TriggerSosResponse>() {
                    @Override
                    public void onResponse(Call<TriggerSosResponse> call, Response<TriggerSosResponse> response) {
                        TriggerSosResponse body = response.body();
                        if (response.isSuccessful() && body != null && body.success) {
                            // Stopped while the request was on its way: the new alert is over.
                            if (!isActive(app) || getStartTime(app) != start) {
                                // A stop or a new start happened during the request, so the alert
                                // just raised belongs to an ended SOS and is resolved at once
                                // rather than stored.
                                if (body.alert_id != null) resolveOnServer(app, body.alert_id);
                                return;
                            }
                            // Storing the ID marks the SOS as raised: a later stop resolves it,
                            // and a restarted service does not schedule another trigger.
                            prefs(app).edit()
                                    .putString(AppPrefs.KEY_SOS_ALERT_ID, body.alert_id)
                                    .putInt(AppPrefs.KEY_SOS_NEXT_SLOT, slot + 1)
                                    .apply();
                            if (uiListener != null) uiListener.onStateChanged(true, true, start);
                        } else {
                            reportError(body != null && body.error != null
                                    ? body.error : "Could not send the SOS alert");
                        }
                    }

                    @Override
                    public void onFailure(Call<TriggerSosResponse> call, Throwable t) {
                        reportError("Could not send the SOS alert: " + t.getMessage());
                    }
                });
    }

    // ── Siren and torch ───────────────────────────────────────────────────────

    private void applySiren(boolean on) {
        // Creates the looping player only when none exists, so repeated calls with on leave a
        // single siren. If MediaPlayer.create returns null, siren stays null and a later call
        // tries again.
        if (on && siren == null) {
            siren = MediaPlayer.create(this, R.raw.siren);
            if (siren != null) {
                siren.setLooping(true);
                siren.start();
            }
        } else if (!on && siren != null) {
            siren.stop();
            siren.release();
            siren = null;
        }
    }

    private void applyTorch(boolean on) {
        if (on == torchOn) return;
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) return;
        try {
            // Uses the first camera that reports a flash. torchOn is set only after setTorchMode
            // succeeds, so with no flash camera it stays false.
            for (String cameraId : cameraManager.getCameraIdList()) {
                Boolean hasFlash = cameraManager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(hasFlash)) {
                    cameraManager.setTorchMode(cameraId, on);
                    torchOn = on;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            Log.e("ZalriVikDebug", "Torch unavailable", e);
        }
    }

    // ── Notification ──────────────────────────────────────────────────────────

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Active SOS",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Shown while your SOS is running");
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, EmergencySOSActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; tapping the ongoing
        // notification opens the SOS screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("🚨 SOS active")
                .setContentText("Tap to open the SOS screen")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }
}
