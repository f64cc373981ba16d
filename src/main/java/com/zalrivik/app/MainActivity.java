/*
 * Drives the home screen: it reads the saved theme and security-switch choices from one
 * shared-preferences file, wires the buttons, drawer and bottom bar to other screens, and starts
 * or stops a location tracking service to match the switch. On creation it fills in device status,
 * the last known location with a city label, a brief weather card, drawer account details from the
 * API, an admin drawer entry from Firestore, and unread badges. Network, Firestore and location
 * replies arrive through listeners, so each one updates its views only when it lands, in no fixed
 * order. Weather is requested only after a location fix succeeds. onResume refreshes status and
 * badges, and onStart sends a signed-out user to the login screen and closes this one.
 */
package com.zalrivik.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalrivik.app.models.ProfileResponse;
import com.zalrivik.app.models.UnreadCountsResponse;
import com.zalrivik.app.models.WeatherResponse;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

    /**
     * Mirrors the saved security_switch_on preference; each change made in this class goes through
     * updateSecurityToggleUI and saveSecuritySwitchState together, so the field, the pill and the
     * stored value agree.
     */
    private boolean isSecurityOn = true;
    private DrawerLayout drawerLayout;
    private FrameLayout toggleSecurity;
    private TextView tvToggleState;
    private View toggleKnob;
    private TextView tvLocation, tvBattery, tvGpsStatus, tvNetworkStatus;
    private TextView tvNotifBadge, tvChatBadge;
    private FirebaseAuth mAuth;
    private FirebaseFirestore db;
    private ApiService apiService;
    /**
     * Captured once in onCreate and null when nobody is signed in; the account, admin and
     * unread-count loads check it and return early, but the location and weather path does not
     * depend on it.
     */
    private String myUid;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * These coordinates mean something only once myLocationKnown is true; until then they are 0.0
     * and the weather card ignores taps.
     */
    private double myLat, myLng;
    private boolean myLocationKnown = false;
    private View cardWeatherBrief;
    private TextView tvWeatherEmojiBrief, tvWeatherTempBrief;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode is set before super.onCreate so the layout is first inflated in the saved
        // theme; dark is the default when nothing is stored.
        SharedPreferences prefs = getSharedPreferences("png_safe_prefs", MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("dark_theme_on", true);
        AppCompatDelegate.setDefaultNightMode(
                isDark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        apiService = ApiClient.getInstance().create(ApiService.class);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        FirebaseUser currentUser = mAuth.getCurrentUser();
        myUid = currentUser != null ? currentUser.getUid() : null;

        drawerLayout = findViewById(R.id.drawerLayout);
        toggleSecurity = findViewById(R.id.toggleSecurity);
        tvToggleState = findViewById(R.id.tvToggleState);
        toggleKnob = findViewById(R.id.toggleKnob);
        tvLocation = findViewById(R.id.tvLocation);
        tvBattery = findViewById(R.id.tvBattery);
        tvGpsStatus = findViewById(R.id.tvGpsStatus);
        tvNetworkStatus = findViewById(R.id.tvNetworkStatus);
        tvNotifBadge = findViewById(R.id.tvNotifBadge);
        tvChatBadge = findViewById(R.id.tvChatBadge);
        cardWeatherBrief = findViewById(R.id.cardWeatherBrief);
        tvWeatherEmojiBrief = findViewById(R.id.tvWeatherEmojiBrief);
        tvWeatherTempBrief = findViewById(R.id.tvWeatherTempBrief);

        // The label text is passed as it reads at tap time, which can still be its earlier text if
        // the background geocoder lookup has not finished.
        cardWeatherBrief.setOnClickListener(v -> {
            if (!myLocationKnown) return;
            Intent intent = new Intent(this, WeatherDetailActivity.class);
            intent.putExtra("lat", myLat);
            intent.putExtra("lng", myLng);
            intent.putExtra("location", tvLocation.getText().toString());
            startActivity(intent);
        });

        RelativeLayout btnSOS = findViewById(R.id.btnSOS);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        ImageView btnNotification = findViewById(R.id.btnNotification);
        RelativeLayout hubFriends = findViewById(R.id.hubFriends);
        RelativeLayout hubBusiness = findViewById(R.id.hubBusiness);
        RelativeLayout hubHistory = findViewById(R.id.hubHistory);

        setupBottomNav();
        setupDrawer();

        // The saved switch state defaults to on, so a first launch tries to start tracking at
        // once, unless nobody is signed in and onStart sends the user to sign in.
        isSecurityOn = getSharedPreferences("png_safe_prefs", MODE_PRIVATE)
                .getBoolean("security_switch_on", true);
        updateSecurityToggleUI(isSecurityOn);

        // Each tap flips, repaints and saves the state before acting; turning it on can flip it
        // straight back off if location permission is missing.
        toggleSecurity.setOnClickListener(v -> {
            isSecurityOn = !isSecurityOn;
            updateSecurityToggleUI(isSecurityOn);
            saveSecuritySwitchState(isSecurityOn);
            if (isSecurityOn) {
                checkPermissionsAndStartService();
            } else {
                stopTrackingService();
                Toast.makeText(this, "Security Switch OFF - Tracking stopped", Toast.LENGTH_SHORT).show();
            }
        });

        // Only a signed-in user gets the automatic start; a signed-out launch shows the saved
        // state but starts nothing, and onStart then leaves for the login screen.
        if (isSecurityOn && myUid != null) {
            checkPermissionsAndStartService();
        }

        // SOS forces the switch on first when it is off, then opens the SOS screen in every case;
        // if the permission check turns the switch back off, the SOS screen still opens.
        btnSOS.setOnClickListener(v -> {
            if (!isSecurityOn) {
                isSecurityOn = true;
                updateSecurityToggleUI(true);
                saveSecuritySwitchState(true);
                checkPermissionsAndStartService();
            }
            startActivity(new Intent(this, EmergencySOSActivity.class));
        });
        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(androidx.core.view.GravityCompat.START));
        btnNotification.setOnClickListener(v ->
                startActivity(new Intent(this, NotificationActivity.class)));
        findViewById(R.id.homeLogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(android.net.Uri.parse("https://mobile-safety.example/"));
                startActivity(intent);
            }
        });
        findViewById(R.id.tvRadar).setOnClickListener(v ->
                startActivity(new Intent(this, LiveMapActivity.class)));

        hubFriends.setOnClickListener(v -> startActivity(new Intent(this, FriendsActivity.class)));
        hubBusiness.setOnClickListener(v -> startActivity(new Intent(this, BusinessHubActivity.class)));
        hubHistory.setOnClickListener(v -> startActivity(new Intent(this, TrackingHistoryActivity.class)));
        findViewById(R.id.hubTechSolutions).setOnClickListener(v ->
                startActivity(new Intent(this, TechSolutionsActivity.class)));
        findViewById(R.id.hubGuide).setOnClickListener(v ->
                startActivity(new Intent(this, GuideActivity.class)));
        findViewById(R.id.hubTodo).setOnClickListener(v ->
                startActivity(new Intent(this, TodoDetailActivity.class)));

        // These run after every view is bound; the asynchronous ones fill their views whenever
        // their replies arrive.
        refreshDeviceStatus();
        fetchMyLocation();
        loadDrawerAccountInfo();
        checkAdminAndShowDrawerItem();
        loadUnreadCounts();
    }

    // ─── Security Toggle UI (rounded pill with sliding knob) ──
    private void updateSecurityToggleUI(boolean isOn) {
        // On puts the label at the start with 14dp left padding and the knob at the end; off
        // mirrors both.
        toggleSecurity.setBackgroundResource(
                isOn ? R.drawable.bg_toggle_on : R.drawable.bg_toggle_off);
        tvToggleState.setText(isOn ? "ON" : "OFF");
        tvToggleState.setGravity((isOn ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        tvToggleState.setPadding(
                isOn ? dp(14) : 0, 0,
                isOn ? 0 : dp(14), 0);

        // The cast requires the knob's parent to be a FrameLayout; moving it into another
        // container type would throw ClassCastException here.
        FrameLayout.LayoutParams knobParams =
                (FrameLayout.LayoutParams) toggleKnob.getLayoutParams();
        knobParams.gravity = (isOn ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        // Setting the params back requests a layout, so the knob moves to its new side now rather
        // than at some later pass.
        toggleKnob.setLayoutParams(knobParams);
    }

    private int dp(int dp) {
        // Converts dp to whole pixels, rounding to nearest: 14dp at density 2.625 is 36.75 and
        // returns 37.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a press with the drawer shut leaves the screen.
        if (drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.START)) {
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    // ─── Bottom Nav ────────────────────────────────
    private void setupBottomNav() {
        // Only the home item is highlighted, as this screen is home; the chat and profile items
        // open other screens.
        highlightNavItem(R.id.navHome);
        findViewById(R.id.navHome).setOnClickListener(v -> {
            // Already on home
        });
        findViewById(R.id.navChat).setOnClickListener(v ->
                startActivity(new Intent(this, ChatListActivity.class)));
        findViewById(R.id.navProfile).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
    }

    private void highlightNavItem(int navId) {
        // A background resource of 0 clears the indicator, so only the item whose id matches navId
        // shows the active pill, and each icon takes the active or inactive tint.
        int activeTint = ContextCompat.getColor(this, R.color.nav_active_icon);
        int inactiveTint = ContextCompat.getColor(this, R.color.nav_inactive_icon);

        // Home
        findViewById(R.id.navHomeIndicator).setBackgroundResource(
                navId == R.id.navHome ? R.drawable.bg_nav_item_active : 0);
        ((ImageView) findViewById(R.id.ivNavHome)).setImageTintList(
                ColorStateList.valueOf(navId == R.id.navHome ? activeTint : inactiveTint));

        // Chat
        findViewById(R.id.navChatIndicator).setBackgroundResource(
                navId == R.id.navChat ? R.drawable.bg_nav_item_active : 0);
        ((ImageView) findViewById(R.id.ivNavChat)).setImageTintList(
                ColorStateList.valueOf(navId == R.id.navChat ? activeTint : inactiveTint));

        // Profile
        findViewById(R.id.navProfileIndicator).setBackgroundResource(
                navId == R.id.navProfile ? R.drawable.bg_nav_item_active : 0);
        ((ImageView) findViewById(R.id.ivNavProfile)).setImageTintList(
                ColorStateList.valueOf(navId == R.id.navProfile ? activeTint : inactiveTint));
    }

    // ─── Drawer ────────────────────────────────────
    private void setupDrawer() {
        // The admin entry gets its listener unconditionally; whether it can be seen is decided
        // later by checkAdminAndShowDrawerItem.
        findViewById(R.id.drawerAntiTheft).setOnClickListener(v -> openFromDrawer(AntiTheftActivity.class));
        findViewById(R.id.drawerAdmin).setOnClickListener(v -> openFromDrawer(AdminDashboardActivity.class));
        findViewById(R.id.drawerSettings).setOnClickListener(v -> openFromDrawer(SettingsActivity.class));
        findViewById(R.id.drawerWidgets).setOnClickListener(v -> openFromDrawer(WidgetSettingsActivity.class));
        findViewById(R.id.drawerAccountRow).setOnClickListener(v -> openFromDrawer(AccountActivity.class));
        // Logout closes the drawer itself instead of using openFromDrawer, because it shows a
        // dialog rather than starting a screen.
        findViewById(R.id.drawerLogout).setOnClickListener(v -> {
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
            confirmLogout();
        });

        // Dark/Light theme toggle
        Switch switchTheme = findViewById(R.id.switchTheme);
        SharedPreferences prefs = getSharedPreferences("png_safe_prefs", MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("dark_theme_on", true);
        // The checked state is restored before the listener is attached, so restoring it does not
        // re-save the key, change the mode or show a toast.
        switchTheme.setChecked(isDark);
        switchTheme.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Saved before the mode change so onCreate reads the new value next time. Changing the
            // default night mode makes AppCompat recreate started activities, so this screen is
            // rebuilt in the new theme.
            prefs.edit().putBoolean("dark_theme_on", isChecked).apply();
            AppCompatDelegate.setDefaultNightMode(
                    isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            Toast.makeText(this, isChecked ? "Dark theme enabled" : "Light theme enabled",
                    Toast.LENGTH_SHORT).show();
        });
    }

    private void openFromDrawer(Class<?> activityClass) {
        // Closing before starting leaves the drawer shut when the user comes back.
        drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        startActivity(new Intent(this, activityClass));
    }

    private void loadDrawerAccountInfo() {
        // Skipped when signed out; the email comes straight from Firebase Auth, while the name and
        // picture come from the profile API.
        if (myUid == null) return;
        TextView tvDrawerName = findViewById(R.id.tvDrawerName);
        TextView tvDrawerEmail = findViewById(R.id.tvDrawerEmail);
        TextView tvDrawerAvatar = findViewById(R.id.tvDrawerAvatar);
        ImageView ivDrawerAvatar = findViewById(R.id.ivDrawerAvatar);

        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null && user.getEmail() != null) {
            tvDrawerEmail.setText(user.getEmail());
        }

        apiService.getProfile(myUid).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                if (response.isSuccessful() && response.body() != null
                        && response.body().user != null) {
                    ProfileResponse.ProfileData data = response.body().user;
                    // The avatar letter is the first character of the name, for example "Alex"
                    // shows "A"; a null or empty name leaves both views as they were.
                    if (data.name != null && !data.name.isEmpty()) {
                        tvDrawerName.setText(data.name);
                        tvDrawerAvatar.setText(String.valueOf(data.name.charAt(0)));
                    }
                    // A non-empty picture swaps the letter for the image; otherwise the letter is
                    // shown and the image hidden.
                    if (data.profile_picture != null && !data.profile_picture.isEmpty()) {
                        ivDrawerAvatar.setVisibility(View.VISIBLE);
                        tvDrawerAvatar.setVisibility(View.GONE);
                        // The reply can arrive after the activity is finishing or destroyed, and
                        // Glide rejects a destroyed activity, so only the image load is skipped
                        // then; the visibility changes above still apply.
                        if (!isFinishing() && !isDestroyed()) {
                            String imgUrl = ApiClient.resolveUrl(data.profile_picture);
                            Glide.with(MainActivity.this)
                                    .load(imgUrl)
                                    .circleCrop()
                                    .into(ivDrawerAvatar);
                        }
                    } else {
                        ivDrawerAvatar.setVisibility(View.GONE);
                        tvDrawerAvatar.setVisibility(View.VISIBLE);
                    }
                }
            }
            // A failed request leaves the drawer with the Firebase email and the layout's
            // defaults.
            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) { /* ignore */ }
        });
    }

    private void checkAdminAndShowDrawerItem() {
        if (myUid == null) return;
        // Only an exact "admin" role shows the entry; a missing document or field yields a null
        // role, which fails the equals check. There is no failure listener, so on error the entry
        // keeps its layout visibility, and nothing here ever hides it again.
        db.collection("users").document(myUid).get().addOnSuccessListener(doc -> {
            String role = doc.getString("role");
            if ("admin".equals(role)) {
                findViewById(R.id.drawerAdmin).setVisibility(View.VISIBLE);
            }
        });
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("Log Out")
                .setMessage("Are you sure want to logout?")
                .setPositiveButton("Log Out", (dialog, which) -> {
                    // The tracking service is stopped before logout so it is not left running once
                    // the session ends.
                    stopTrackingService();
                    AuthUtils.performFullLogout(this);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void loadUnreadCounts() {
        // The request carries no uid, yet it is still skipped when nobody is signed in.
        if (myUid == null) return;
        apiService.getUnreadCounts().enqueue(new Callback<UnreadCountsResponse>() {
            @Override
            public void onResponse(Call<UnreadCountsResponse> call, Response<UnreadCountsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    setBadge(tvNotifBadge, response.body().unread_notifications);
                    setBadge(tvChatBadge, response.body().unread_chats);
                }
            }

            @Override
            public void onFailure(Call<UnreadCountsResponse> call, Throwable t) {
                Log.e("ZalriVikDebug", "Unread counts failed", t);
            }
        });
    }

    /**
     * Zero or negative counts hide the badge, 1 to 99 show the number, and anything higher shows
     * "99+", so 150 becomes "99+"; a null view is ignored.
     */
    private void setBadge(TextView badge, int count) {
        if (badge == null) return;
        if (count <= 0) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setVisibility(View.VISIBLE);
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }

    private void refreshDeviceStatus() {
        // The level is the battery capacity as a percentage, so 87 shows "87%".
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        tvBattery.setText(level + "%");

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // "Strong" only means the GPS provider is enabled, not that a fix or a good signal exists.
        boolean gpsOn = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        tvGpsStatus.setText(gpsOn ? "Strong" : "Off");

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // "Offline" covers a missing ConnectivityManager, no active network, or an active network
        // that is not connected.
        NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean online = active != null && active.isConnected();
        tvNetworkStatus.setText(online ? "Connected" : "Offline");
    }

    private void updateLocationText() {
        // With no fix, the label is set at once on the calling thread and no thread is started.
        if (!myLocationKnown) {
            tvLocation.setText("Unknown");
            return;
        }
        // Any geocoder failure, empty result or missing locality falls back to the coordinates at
        // three decimals. For example, 12.34567, 98.76543 becomes "12.346, 98.765", with the
        // locale's decimal separator. The lookup may wait on the network, so it runs on its own
        // thread and the label is set back on the main thread.
        new Thread(() -> {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // Only the first match is requested, and its locality becomes the label.
                List<Address> addresses = geocoder.getFromLocation(myLat, myLng, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    String city = addresses.get(0).getLocality();
                    runOnUiThread(() -> tvLocation.setText(city != null ? city
                            : String.format(Locale.getDefault(), "%.3f, %.3f", myLat, myLng)));
                } else {
                    runOnUiThread(() -> tvLocation.setText(String.format(Locale.getDefault(), "%.3f, %.3f", myLat, myLng)));
                }
            } catch (Exception e) {
                runOnUiThread(() -> tvLocation.setText(String.format(Locale.getDefault(), "%.3f, %.3f", myLat, myLng)));
            }
        }).start();
    }

    private void fetchMyLocation() {
        // Location is read only with fine permission; without it the label shows "Unknown" and no
        // weather is requested.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation can succeed with a null location when no recent fix exists; then
            // myLocationKnown stays false, the label shows "Unknown" and weather is skipped.
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    myLat = location.getLatitude();
                    myLng = location.getLongitude();
                    myLocationKnown = true;
                    fetchWeather(myLat, myLng);
                }
                // fetchWeather only enqueues a request, and the label's lookup runs on its own
                // thread. The weather callback reads tvLocation when the reply arrives, and by then
                // the label usually holds the city or the coordinates.
                updateLocationText();
            }).addOnFailureListener(e -> updateLocationText());
        } else {
            updateLocationText();
        }
    }

    private void checkPermissionsAndStartService() {
        // Without fine permission the switch is turned back off, repainted and saved off, with a
        // toast; this method never asks for the permission itself.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startTrackingService();
        } else {
            Toast.makeText(this, "Location permission is required for security tracking",
                    Toast.LENGTH_SHORT).show();
            isSecurityOn = false;
            updateSecurityToggleUI(false);
            saveSecuritySwitchState(false);
        }
    }

    private void startTrackingService() {
        Intent serviceIntent = new Intent(this, LocationTrackingService.class);
        // From API 26 a foreground start is used, which obliges the service to call
        // startForeground shortly after it starts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        // The toast shows on every start, including the automatic one during onCreate.
        Toast.makeText(this, "Security Switch ON - Tracking active", Toast.LENGTH_SHORT).show();
    }

    private void fetchWeather(double lat, double lng) {
        // A new proxy is built on each call; fetchMyLocation runs once per creation, so this runs
        // at most once per screen.
        WeatherApiService weatherApi = WeatherApiClient.getInstance()
                .create(WeatherApiService.class);
        // Asks for the current temperature, relative humidity and weather code fields.
        weatherApi.getCurrentWeather(lat, lng,
                "temperature_2m,relative_humidity_2m,weather_code")
                .enqueue(new Callback<WeatherResponse>() {
                    @Override
                    public void onResponse(Call<WeatherResponse> call, Response<WeatherResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            WeatherResponse weather = response.body();
                            // The label is read when the reply arrives, not when the request was
                            // sent, so it passes whatever the label shows at that moment.
                            weather.mapFromOpenMeteo(tvLocation.getText().toString());
                            displayCurrentWeather(weather);
                        }
                    }
                    @Override
                    public void onFailure(Call<WeatherResponse> call, Throwable t) {
                        android.util.Log.e("WeatherError", "Failed to fetch weather", t);
                    }
                });
    }

    private void displayCurrentWeather(WeatherResponse weather) {
        // Math.round rounds half up, so 21.5 gives "22°C" and -0.5 gives "0°C"; the temperature is
        // set even when the current block is missing.
        tvWeatherTempBrief.setText(Math.round(weather.main.temp) + "°C");
        if (weather.current != null) {
            int code = weather.current.weatherCode;
            // Codes outside the listed ranges keep the sun: code 2 lies in 1–3 and shows ⛅, 63
            // shows 🌧️ (the same emoji as 51–55), and 99 keeps ☀️.
            String emoji = "☀️";
            if (code >= 1 && code <= 3) emoji = "⛅";
            else if (code == 45 || code == 48) emoji = "🌫️";
            else if (code >= 51 && code <= 55) emoji = "🌧️";
            else if (code >= 61 && code <= 65) emoji = "🌧️";
            else if (code >= 71 && code <= 75) emoji = "❄️";
            else if (code >= 80 && code <= 82) emoji = "🌦️";
            else if (code == 95) emoji = "⛈️";
            tvWeatherEmojiBrief.setText(emoji);
        }
    }

    private void stopTrackingService() {
        Intent serviceIntent = new Intent(this, LocationTrackingService.class);
        // Stopping a service that is not running does nothing, so this is called both on
        // toggle-off and on logout without checking.
        stopService(serviceIntent);
    }

    private void saveSecuritySwitchState(boolean isOn) {
        SharedPreferences prefs = getSharedPreferences("png_safe_prefs", MODE_PRIVATE);
        // apply() writes asynchronously; onCreate reads this key back on the next creation.
        prefs.edit().putBoolean("security_switch_on", isOn).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each return to the screen the status texts and badges are refreshed, but location,
        // weather and the drawer are not; on first launch this repeats the loads onCreate just
        // made, sending the unread-count request twice.
        if (myUid != null) {
            refreshDeviceStatus();
            loadUnreadCounts();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // onCreate has already run by now, so its views and listeners exist; finish() removes this
        // screen, so going back from the login screen does not return here.
        if (currentUser == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
}
