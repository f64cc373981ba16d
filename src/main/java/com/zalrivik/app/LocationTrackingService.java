package com.zalrivik.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.zalrivik.app.models.SimpleResponse;
import com.zalrivik.app.models.UpdateLocationRequest;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Foreground service behind the Security Switch. While it runs it reads the device location every
 * 30 s and posts it to update_location.php, adding a history point when the device has moved or
 * the last point is old.
 */
public class LocationTrackingService extends Service {

    /** Read by TrackingStatusWidgetProvider: true from the first start until the service ends. */
    public static boolean isRunning = false;

    private static final String CHANNEL_ID = "location_tracking_channel";
    private static final int NOTIFICATION_ID = 3101;
    private static final long UPDATE_INTERVAL_MS = 30_000L;
    // A history point is saved after this many metres of movement or this long without one.
    private static final float HISTORY_MIN_DISTANCE_M = 25f;
    private static final long HISTORY_MAX_GAP_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FusedLocationProviderClient fusedLocationClient;
    private ApiService apiService;
    private Location lastSavedLocation;
    private long lastSavedAt;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            sendLocation();
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        apiService = ApiClient.getInstance().create(ApiService.class);
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        // A repeated start keeps the one update loop already running.
        if (!isRunning) {
            isRunning = true;
            handler.post(updateRunnable);
            notifyWidget();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(updateRunnable);
        isRunning = false;
        notifyWidget();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The place lookup may wait on the network, so the fix is handled on its own thread.
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> new Thread(() -> {
            if (location == null) return;

            long now = System.currentTimeMillis();
            boolean saveHistory = lastSavedLocation == null
                    || now - lastSavedAt >= HISTORY_MAX_GAP_MS
                    || location.distanceTo(lastSavedLocation) >= HISTORY_MIN_DISTANCE_M;
            // The platform gives m/s; the server takes km/h.
            float speedKmh = location.hasSpeed() ? location.getSpeed() * 3.6f : 0f;

            UpdateLocationRequest request = new UpdateLocationRequest(location.getLatitude(),
                    location.getLongitude(),
                    placeName(this, location.getLatitude(), location.getLongitude()), speedKmh);
            request.save_history = saveHistory;

            apiService.updateLocation(request).enqueue(new Callback<SimpleResponse>() {
                @Override
                public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                    if (saveHistory && response.isSuccessful() && response.body() != null
                            && response.body().success) {
                        lastSavedLocation = location;
                        lastSavedAt = now;
                    }
                }

                @Override
                public void onFailure(Call<SimpleResponse> call, Throwable t) {
                    Log.e("ZalriVikDebug", "Location update failed", t);
                }
            });
        }).start());
    }

    /**
     * The locality of a point, or its coordinates at three decimals when the geocoder has none,
     * as the home screen shows it.
     */
    static String placeName(Context context, double lat, double lng) {
        String coords = String.format(Locale.getDefault(), "%.3f, %.3f", lat, lng);
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(lat, lng, 1);
            String city = addresses != null && !addresses.isEmpty()
                    ? addresses.get(0).getLocality() : null;
            return city != null ? city : coords;
        } catch (Exception e) {
            return coords;
        }
    }

    /** Lets the tracking widget show the new state. */
    private void notifyWidget() {
        Intent intent = new Intent(this, TrackingStatusWidgetProvider.class);
        intent.setAction(TrackingStatusWidgetProvider.ACTION_UPDATE_TRACKING);
        sendBroadcast(intent);
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Location Tracking",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shown while the Security Switch shares your location");
        manager.createNotificationChannel(channel);
    }

    private android.app.Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Security Switch ON")
                .setContentText("Your location is being shared with your friends")
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }
}
