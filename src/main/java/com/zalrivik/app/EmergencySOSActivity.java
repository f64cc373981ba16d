/*
 * Runs the emergency SOS screen: a toggle that starts or stops SOS through SosForegroundService,
 * siren and flash switches whose choices are sent to that service, a running timer, a count of
 * nearby active users, and a live camera preview. The service holds the SOS state. The activity
 * registers as its UiListener in onResume and clears it in onPause, and onStateChanged copies the
 * active flag, trigger flag and start time into fields that the one-second tick reads. Two
 * main-thread handlers drive the timer and a 30-second refresh of the nearby count, and both are
 * cleared when the screen pauses or is destroyed.
 */
package com.zalrivik.app;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.NearbyUsersResponse;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmergencySOSActivity extends BaseActivity implements SosForegroundService.UiListener {

    /** The SOS button's request: a full grant toggles SOS in onRequestPermissionsResult. */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 400;
    /** The flash switch's request: a grant turns the flash preference on. */
    private static final int FLASH_PERMISSION_REQUEST_CODE = 401;

    /**
     * Opened in onCreate from the "png_safe_prefs" file and read only there, to restore the two
     * switch states.
     */
    private SharedPreferences prefs;
    private Switch switchSiren, switchFlash;
    private TextView tvSirenStatus, tvFlashStatus;
    /**
     * A TextView that acts as the SOS button; its label and opacity come only from updateToggleUI.
     */
    private TextView btnSOSToggle;
    private TextView tvTimer;
    private TextView tvNearbyActiveCount;
    /**
     * Status line under the count; each step of the location lookup and the nearby request writes
     * its outcome here.
     */
    private TextView nearbydetails;

    // Live Camera Components
    private LinearLayout cardLiveCameraPreview;
    /**
     * Container for the broadcaster's preview views; SosLiveStreamManager gets it when
     * broadcasting starts and stopCameraBroadcasting empties it.
     */
    private FrameLayout surfaceContainerBroadcaster;
    /**
     * Runs only tickRunnable, so clearing it with removeCallbacksAndMessages(null) stops the timer
     * and nothing else.
     */
    private final Handler uiTickHandler = new Handler(Looper.getMainLooper());
    /**
     * Mirrors of the service state, all set in onStateChanged; onCreate and onResume also reload
     * the active flag and start time, and tickRunnable reads them.
     */
    private boolean isSosActive = false;
    private boolean sosServerTriggered = false;
    private long sosStartTimeMillis = 0;

    // Nearby user count — refreshes every 30 s while screen is open
    public static final double  NEARBY_RADIUS_KM = 1.0;
    /**
     * 30000 ms, so the nearby count is fetched again every 30 seconds while the screen is resumed.
     */
    private static final long NEARBY_REFRESH_INTERVAL_MS = 30000L;

    // How long after pressing SOS the app waits in local delay before server trigger
    private static final long SOS_CONFIRM_DELAY_SEC = 15L;
    /**
     * Both are created in onCreate and used only for the nearby-users lookup.
     */
    private ApiService apiService;
    private FusedLocationProviderClient fusedLocationClient;

    private final Handler nearbyHandler = new Handler(Looper.getMainLooper());
    /**
     * Fetches the count and then reschedules itself, so once onResume posts it the refresh repeats
     * until onPause removes it. The first run comes 30 s after resume because onResume also
     * fetches once directly.
     */
    private final Runnable nearbyRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            fetchNearbyActiveCount();
            nearbyHandler.postDelayed(this, NEARBY_REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Redraws the timer once a second while SOS is active, and stops rescheduling itself as soon
     * as isSosActive is false.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isSosActive) return;

            // Whole seconds since the service's start time; for example 3725 s gives h=1, m=2,
            // s=5, shown as 01:02:05.
            long elapsedSec = (System.currentTimeMillis() - sosStartTimeMillis) / 1000;

            int h = (int) (elapsedSec / 3600);
            int m = (int) ((elapsedSec % 3600) / 60);
            int s = (int) (elapsedSec % 60);

            // Until the server trigger is reported or 15 s pass, the label shows the time left to
            // cancel: at 7 s elapsed it reads "Alert in 8 sec" with 00:00:07 below.
            if (!sosServerTriggered && elapsedSec < SOS_CONFIRM_DELAY_SEC) {
                // Still counting down the server-trigger confirmation window
                long remaining = SOS_CONFIRM_DELAY_SEC - elapsedSec;
                tvTimer.setText(String.format(Locale.getDefault(),
                        "⏳ Cancel window\nAlert in %d sec\n%02d:%02d:%02d",
                        remaining, h, m, s));
            } else {
                // Server trigger has fired — show real elapsed timer
                tvTimer.setText(String.format(Locale.getDefault(),
                        "● SOS ACTIVE\n%02d:%02d:%02d", h, m, s));
            }
            uiTickHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure screen wakes up and shows over lock screen when window starts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases get the same
            // effect from the window flags.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        setContentView(R.layout.activity_emergency_sos);

        prefs = getSharedPreferences("png_safe_prefs", MODE_PRIVATE);
        apiService = ApiClient.getInstance().create(ApiService.class);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        ImageView btnBack = findViewById(R.id.btnBack);
        btnSOSToggle   = findViewById(R.id.btnSOSToggle);
        tvTimer        = findViewById(R.id.tvTimer);
        switchSiren    = findViewById(R.id.switchSiren);
        switchFlash    = findViewById(R.id.switchFlash);
        tvSirenStatus  = findViewById(R.id.tvSirenStatus);
        tvFlashStatus  = findViewById(R.id.tvFlashStatus);
        tvNearbyActiveCount = findViewById(R.id.tvNearbyActiveCount);
        nearbydetails = findViewById(R.id.nearbydetails);

        // Connect the Live Camera views out of activity_emergency_sos.xml
        cardLiveCameraPreview = findViewById(R.id.cardLiveCameraPreview);
        surfaceContainerBroadcaster = findViewById(R.id.surfaceContainerBroadcaster);

        // Restore toggle states from prefs
        boolean sirenEnabled = prefs.getBoolean("siren_enabled", false);
        boolean flashEnabled = prefs.getBoolean("flash_enabled", false);

        // The switches are set before their listeners are attached below, so restoring the saved
        // state does not push the preferences to the service again.
        switchSiren.setChecked(sirenEnabled);
        switchFlash.setChecked(flashEnabled);
        tvSirenStatus.setText(sirenEnabled ? "Sound is ON" : "Sound is OFF");
        tvFlashStatus.setText(flashEnabled ? "Flashlight is ON" : "Tap to turn on");

        // The service is asked directly so that a screen opened while SOS is already running shows
        // the stop label; the timer itself starts in onResume, and "…" fills the label until the
        // first tick.
        isSosActive = SosForegroundService.isActive(this);
        sosStartTimeMillis = SosForegroundService.getStartTime(this);
        updateToggleUI(isSosActive);
        tvTimer.setText(isSosActive ? "…" : "Tap SOS to start");
        nearbydetails.setText(" Checking nearby users...");

        btnBack.setOnClickListener(v -> finish());

        setupSosButtonPressEffect();

        switchSiren.setOnCheckedChangeListener((buttonView, isChecked) -> {
            tvSirenStatus.setText(isChecked ? "Sound is ON" : "Sound is OFF");
            // Each change is pushed to the service at once, so the siren choice applies to an SOS
            // that is already running as well.
            SosForegroundService.updateSirenPreference(this, isChecked);
        });

        switchFlash.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Without camera permission, the flash preference is not sent to the service and the
            // status text is not updated. The request returns through its own request code.
            if (isChecked) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            FLASH_PERMISSION_REQUEST_CODE);
                    return;
                }
            }
            tvFlashStatus.setText(isChecked ? "Flashlight is ON" : "Tap to turn on");
            SosForegroundService.updateFlashPreference(this, isChecked);
        });

        // Fetch stored location then start nearby count
        fetchMyLocationThenNearbyCount();
    }

    // ── Location + Nearby Count ───────────────────────────────────────────────

    private void fetchMyLocationThenNearbyCount() {
        // Without fine location permission no lookup or network request is made, and the status
        // line asks for the permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            nearbydetails.setText("📡 Location permission needed");
            return;
        }

        // getLastLocation can succeed with a null location when no fix is cached; that case and a
        // failure both end with "Location unavailable" and no nearby request.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        myLat = location.getLatitude();
                        myLng = location.getLongitude();
                        // Setting this flag before calling fetchNearbyActiveCount keeps that
                        // method from coming back here, so the two methods do not call each other
                        // in a loop.
                        myLocationKnown = true;
                        fetchNearbyActiveCount();
                    } else {
                        nearbydetails.setText("📡 Location unavailable");
                    }
                })
                .addOnFailureListener(e -> nearbydetails.setText("📡 Location unavailable"));
    }

    private void fetchNearbyActiveCount() {
        // Until a location is known, the location lookup runs instead, and on success it calls
        // back into this method.
        if (!myLocationKnown) {
            fetchMyLocationThenNearbyCount();
            return;
        }

        // Retrofit runs the request off the main thread and, on Android, delivers these callbacks
        // on the main thread, which is why they update views directly.
        apiService.getNearbyActiveUsers(myLat, myLng, NEARBY_RADIUS_KM)
                .enqueue(new Callback<NearbyUsersResponse>() {
                    @Override
                    public void onResponse(Call<NearbyUsersResponse> call,
                                           Response<NearbyUsersResponse> response) {
                        // A non-2xx reply or an empty body hides the count rather than leaving an
                        // older number on screen.
                        if (response.isSuccessful() && response.body() != null) {
                            int count = response.body().count;
                            tvNearbyActiveCount.setVisibility(View.VISIBLE);
                            tvNearbyActiveCount.setText(
                                    String.format(Locale.getDefault(), " %d", count));
                            nearbydetails.setText(" Nearby Active users within 1km...");
                        } else {
                            nearbydetails.setText("📡 Unable to load nearby users");
                            tvNearbyActiveCount.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Call<NearbyUsersResponse> call, Throwable t) {
                        nearbydetails.setText("Load faild");
                        tvNearbyActiveCount.setVisibility(View.GONE);
                    }
                });
    }

    

    // ── Button press animation ────────────────────────────────────────────────

    private void setupSosButtonPressEffect() {
        // The listener consumes every event by returning true, so a click happens only through
        // performClick when the finger lifts inside the button; dragging off the button or a
        // cancel only restores its look.
        btnSOSToggle.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animateButtonPress(v, true);
                    break;
                case MotionEvent.ACTION_UP:
                    animateButtonPress(v, false);
                    if (isPointInsideView(event, v)) v.performClick();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    animateButtonPress(v, false);
                    break;
            }
            return true;
        });

        // Starting SOS needs both camera and microphone. If either is missing, both are requested
        // and onRequestPermissionsResult toggles SOS after a full grant. Stopping skips the check.
        btnSOSToggle.setOnClickListener(v -> {
            vibrate();
            if (!isSosActive) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                            CAMERA_PERMISSION_REQUEST_CODE);
                    return;
                }
            }
            // The button's label is not changed here; it changes only when onStateChanged reports
            // the new state.
            SosForegroundService.triggerToggle(this);
        });
    }

    /**
     * Bounds are in the view's own coordinates, so on a 200 px wide button an x of -3 or 205
     * counts as outside and the release does not click.
     */
    private boolean isPointInsideView(MotionEvent event, View v) {
        return event.getX() >= 0 && event.getX() <= v.getWidth()
                && event.getY() >= 0 && event.getY() <= v.getHeight();
    }

    /**
     * Pressing shrinks the button to 92% and moves it down 6 px over 90 ms, lowering the elevation
     * to 2 at the end. Releasing drops the elevation to 2 at once, springs back over 220 ms with
     * an overshoot, and restores elevation 8 when done.
     */
    private void animateButtonPress(View v, boolean pressedDown) {
        if (pressedDown) {
            v.animate().scaleX(0.92f).scaleY(0.92f).translationY(6f)
                    .setDuration(90).setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> v.setElevation(2f)).start();
        } else {
            v.setElevation(2f);
            v.animate().scaleX(1.0f).scaleY(1.0f).translationY(0f)
                    .setDuration(220).setInterpolator(new OvershootInterpolator(4.0f))
                    .withEndAction(() -> v.setElevation(8f)).start();
        }
    }

    private void vibrate() {
        // A 40 ms pulse: VibrationEffect is used from API 26, the plain millisecond call below
        // that, and no vibrator service means no pulse.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(40,
                    VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(40);
        }
    }

    /**
     * Idle shows the start label at half opacity; active shows the stop label fully opaque.
     */
    private void updateToggleUI(boolean active) {
        btnSOSToggle.setText(active ? "🚨\nSOS\nTAP TO STOP"  : "🚨\nSOS\nTAP TO START");
        btnSOSToggle.setAlpha(active ? 1.0f : 0.5f);
    }

    // ── Live camera broadcasting ──────────────────────────────────────────────

    private void startCameraBroadcasting() {
        // If either view is missing from the layout, nothing is shown and no broadcast is started.
        if (cardLiveCameraPreview == null || surfaceContainerBroadcaster == null) return;
        cardLiveCameraPreview.setVisibility(View.VISIBLE);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A user who is not signed in broadcasts under the id "anon".
        String myUid = user != null ? user.getUid() : "anon";
        SosLiveStreamManager.getInstance().startBroadcasting(this, myUid, surfaceContainerBroadcaster);
    }

    private void stopCameraBroadcasting() {
        if (cardLiveCameraPreview == null || surfaceContainerBroadcaster == null) return;
        // The preview views are removed from the container before it is hidden, and then the
        // manager is told to stop.
        surfaceContainerBroadcaster.removeAllViews();
        cardLiveCameraPreview.setVisibility(View.GONE);
        SosLiveStreamManager.getInstance().stopBroadcasting();
    }

    // ── UiListener ────────────────────────────────────────────────────────────

    @Override
    public void onStateChanged(boolean active, boolean serverTriggered, long startTimeMillis) {
        // Field and view updates go through runOnUiThread so the listener can be called from any
        // thread.
        runOnUiThread(() -> {
            isSosActive         = active;
            sosServerTriggered  = serverTriggered;
            sosStartTimeMillis  = startTimeMillis;

            updateToggleUI(active);

            if (!active) {
                tvTimer.setText("Tap SOS to start");
                // Clearing the tick handler stops the timer from being redrawn after SOS ends.
                uiTickHandler.removeCallbacksAndMessages(null);
                stopCameraBroadcasting();
            } else {
                startUiTicker();
                startCameraBroadcasting();
            }
        });
    }

    /**
     * Location text from the service is not shown on this screen.
     */
    @Override public void onLocationText(String text) {}

    @Override
    public void onAlertError(String message) {
        runOnUiThread(() ->
                Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    private void startUiTicker() {
        // Removing first keeps repeated calls from leaving two copies of tickRunnable running,
        // which would redraw twice a second.
        uiTickHandler.removeCallbacks(tickRunnable);
        uiTickHandler.post(tickRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because the flash request asks for one permission; a
        // denial leaves the status text as it was.
        if (requestCode == FLASH_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            tvFlashStatus.setText("Flashlight is ON");
            SosForegroundService.updateFlashPreference(this, true);
        }
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // A cancelled request arrives with empty results, and the loop then leaves allGranted
            // true, so the length check is what sends that case to the denial toast.
            if (allGranted && grantResults.length > 0) {
                Toast.makeText(this, "Permissions granted. Starting SOS...", Toast.LENGTH_SHORT).show();
                SosForegroundService.triggerToggle(this);
            } else {
                Toast.makeText(this, "Camera & Microphone permissions required for SOS video streaming.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and clearing in onPause means the service reaches this screen only
        // while it is in the foreground; the state is read again below to catch changes made in
        // the meantime.
        SosForegroundService.setUiListener(this);
        boolean activeInService = SosForegroundService.isActive(this);
        boolean broadcastingInManager = SosLiveStreamManager.getInstance().isBroadcasting();
        // SOS counts as active if either the service says so or the stream manager is still
        // broadcasting.
        this.isSosActive = activeInService || broadcastingInManager;
        this.sosStartTimeMillis = SosForegroundService.getStartTime(this);

        updateToggleUI(isSosActive);
        if (isSosActive) {
            startUiTicker();
            startCameraBroadcasting();
        }
        // One fetch now, then the runnable repeats every 30 s.
        fetchNearbyActiveCount();
        nearbyHandler.postDelayed(nearbyRefreshRunnable, NEARBY_REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SosForegroundService.setUiListener(null);
        uiTickHandler.removeCallbacksAndMessages(null);
        nearbyHandler.removeCallbacks(nearbyRefreshRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An SOS that is still active keeps its stream when the screen closes; broadcasting is
        // stopped here only when the service is inactive.
        if (!SosForegroundService.isActive(this)) {
            stopCameraBroadcasting();
        }
        uiTickHandler.removeCallbacksAndMessages(null);
        nearbyHandler.removeCallbacksAndMessages(null);
    }

    
    // Last known device location used for the nearby-users query
    private double myLat = 0;
    private double myLng = 0;
    /**
     * myLat and myLng are used only once this is true; fetchNearbyActiveCount sends no request
     * while it is false.
     */
    private boolean myLocationKnown = false;
}
