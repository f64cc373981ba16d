/*
 * Builds the settings screen, where most rows either open another activity or show a short toast.
 * One switch mirrors the signed-in user's allow-tracking flag: the profile is fetched
 * asynchronously to set it, and every later change is posted back through the same ApiService
 * instance. The switch listener is attached right after the profile request is queued, so it is
 * already active when the response calls setChecked. Logging out goes through a confirmation
 * dialog before AuthUtils does the work.
 */
package com.zalrivik.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.zalrivik.app.models.AllowTrackingBody;
import com.zalrivik.app.models.ProfileResponse;
import com.zalrivik.app.models.SimpleResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageView btnBack           = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());
        LinearLayout rowProfile     = findViewById(R.id.rowProfile);
        LinearLayout rowSecurity    = findViewById(R.id.rowSecurity);
        LinearLayout rowNotifications = findViewById(R.id.rowNotifications);
        LinearLayout rowLocation    = findViewById(R.id.rowLocation);
        LinearLayout rowAbout       = findViewById(R.id.rowAbout);
        LinearLayout rowLogout      = findViewById(R.id.rowLogout);

        // Allow-tracking toggle, initialised from the user's profile
        Switch switchAllowTracking = findViewById(R.id.switchAllowTracking);
        ApiService apiService = ApiClient.getInstance().create(ApiService.class);
        // The profile is looked up by the current Firebase user's uid, so this screen must only be
        // opened while a user is signed in.
        apiService.getProfile(FirebaseAuth.getInstance().getCurrentUser().getUid())
            .enqueue(new Callback<ProfileResponse>() {
                @Override public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> res) {
                    // allow_tracking is numeric and any nonzero value counts as on, so 1 checks
                    // the switch and 0 clears it. If setChecked changes the state, it also fires
                    // the listener below, which posts that same value back.
                    if (res.isSuccessful() && res.body() != null && res.body().user != null)
                        switchAllowTracking.setChecked(res.body().user.allow_tracking != 0);
                }
                // A network failure is ignored, so the switch keeps its default position from the
                // layout.
                @Override public void onFailure(Call<ProfileResponse> call, Throwable t) {}
            });
        // Each flip sends one request carrying only the new checked value, and nothing reverts the
        // switch if that request fails.
        switchAllowTracking.setOnCheckedChangeListener((btn, checked) -> {
            apiService.updateAllowTracking(new AllowTrackingBody(checked))
                .enqueue(new Callback<SimpleResponse>() {
                    // An error status and a network failure show the same message, and the
                    // switch keeps its new position either way.
                    @Override public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> res) {
                        if (!res.isSuccessful())
                            Toast.makeText(SettingsActivity.this, "Failed to update setting", Toast.LENGTH_SHORT).show();
                    }
                    @Override public void onFailure(Call<SimpleResponse> call, Throwable t) {
                        Toast.makeText(SettingsActivity.this, "Failed to update setting", Toast.LENGTH_SHORT).show();
                    }
                });
        });

        rowProfile.setOnClickListener(v ->
                startActivity(new Intent(this, AccountActivity.class)));

        // Upgrade plan
        LinearLayout rowUpgradePlan = findViewById(R.id.rowUpgradePlan);
        rowUpgradePlan.setOnClickListener(v ->
                startActivity(new Intent(this, UpgradePlanActivity.class)));

        rowSecurity.setOnClickListener(v ->
                Toast.makeText(this, "Security & Privacy - Coming soon", Toast.LENGTH_SHORT).show());

        rowNotifications.setOnClickListener(v ->
                Toast.makeText(this, "Notification Preferences - Coming soon", Toast.LENGTH_SHORT).show());

        rowLocation.setOnClickListener(v ->
                Toast.makeText(this, "Location Settings - Coming soon", Toast.LENGTH_SHORT).show());

        rowAbout.setOnClickListener(v ->
                Toast.makeText(this, "PNG SAFE v1.0.0", Toast.LENGTH_SHORT).show());

        // Navigation rows
        LinearLayout rowVehicleTracking = findViewById(R.id.rowVehicleTracking);
        rowVehicleTracking.setOnClickListener(v ->
                startActivity(new Intent(this, VehicleTrackingActivity.class)));

        LinearLayout rowSmartTags = findViewById(R.id.rowSmartTags);
        rowSmartTags.setOnClickListener(v ->
                startActivity(new Intent(this, SmartTagActivity.class)));

        LinearLayout rowAntiTheft = findViewById(R.id.rowAntiTheft);
        rowAntiTheft.setOnClickListener(v ->
                startActivity(new Intent(this, AntiTheftActivity.class)));

        LinearLayout rowTrackingHistory = findViewById(R.id.rowTrackingHistory);
        rowTrackingHistory.setOnClickListener(v ->
                startActivity(new Intent(this, TrackingHistoryActivity.class)));

        // Logout never runs straight from the row; it always waits for the dialog's confirming
        // button.
        rowLogout.setOnClickListener(v -> confirmLogout());
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("Log Out")
                .setMessage("Are you sure want to logout?")
                .setPositiveButton("Log Out", (dialog, which) ->
                        AuthUtils.performFullLogout(SettingsActivity.this))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
