/*
 * Screen for five anti-theft on/off flags kept on the server: a master protection switch and four
 * feature rows. onCreate binds views and listeners, then loadSettings fetches the stored values,
 * overwrites all five fields and repaints the status labels. Each switch change or row tap updates
 * one field, repaints its label and calls saveSettings, which posts all five current values. Until
 * a load succeeds or the user taps, the labels keep their layout text while the fields hold the
 * defaults below.
 */
package com.zalrivik.app;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.app.models.AntiTheftBody;
import com.zalrivik.app.models.AntiTheftResponse;
import com.zalrivik.app.models.SimpleResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AntiTheftActivity extends BaseActivity {

    private Switch switchProtection;
    private TextView tvProtectionStatus, tvShieldStatus;
    private TextView tvTrackStatus, tvSimStatus, tvLockStatus, tvAlarmStatus;

    /**
     * In-memory defaults; if loading fails they remain, and the next tap saves them to the server
     * together with the toggled flag.
     */
    private boolean protectionOn = true;
    private boolean trackDeviceOn = true;
    private boolean simAlertOn = true;
    private boolean remoteLockOn = true;
    private boolean remoteAlarmOn = false;

    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_theft);

        apiService = ApiClient.getInstance().create(ApiService.class);

        ImageView btnBack = findViewById(R.id.btnBack);
        switchProtection = findViewById(R.id.switchProtection);
        tvProtectionStatus = findViewById(R.id.tvProtectionStatus);
        tvShieldStatus = findViewById(R.id.tvShieldStatus);
        tvTrackStatus = findViewById(R.id.tvTrackStatus);
        tvSimStatus = findViewById(R.id.tvSimStatus);
        tvLockStatus = findViewById(R.id.tvLockStatus);
        tvAlarmStatus = findViewById(R.id.tvAlarmStatus);

        LinearLayout rowTrackDevice = findViewById(R.id.rowTrackDevice);
        LinearLayout rowSimAlert = findViewById(R.id.rowSimAlert);
        LinearLayout rowRemoteLock = findViewById(R.id.rowRemoteLock);
        LinearLayout rowRemoteAlarm = findViewById(R.id.rowRemoteAlarm);
        LinearLayout rowWipeData = findViewById(R.id.rowWipeData);

        btnBack.setOnClickListener(v -> finish());

        // The switch sets the flag from isChecked rather than negating it, so it always matches
        // the visible switch state.
        switchProtection.setOnCheckedChangeListener((buttonView, isChecked) -> {
            protectionOn = isChecked;
            updateOverallStatus(protectionOn);
            saveSettings();
        });

        // Each row negates its flag, so two quick taps send two saves and end where they started.
        rowTrackDevice.setOnClickListener(v -> {
            trackDeviceOn = !trackDeviceOn;
            updateFeatureStatus(tvTrackStatus, trackDeviceOn);
            saveSettings();
        });

        rowSimAlert.setOnClickListener(v -> {
            simAlertOn = !simAlertOn;
            updateFeatureStatus(tvSimStatus, simAlertOn);
            saveSettings();
        });

        rowRemoteLock.setOnClickListener(v -> {
            remoteLockOn = !remoteLockOn;
            updateFeatureStatus(tvLockStatus, remoteLockOn);
            saveSettings();
        });

        rowRemoteAlarm.setOnClickListener(v -> {
            remoteAlarmOn = !remoteAlarmOn;
            updateFeatureStatus(tvAlarmStatus, remoteAlarmOn);
            saveSettings();
        });

        rowWipeData.setOnClickListener(v -> {
            Toast.makeText(this, "This feature is not yet available", Toast.LENGTH_LONG).show();
        });

        // Loading runs after the listeners are attached, so any change setChecked makes during the
        // load reaches the switch listener.
        loadSettings();
    }

    /**
     * Sets the shared colour on both the status text and the shield view; green is the opaque ARGB
     * value 0xFF4CAF50 and red comes from the colour resources.
     */
    private void updateOverallStatus(boolean isOn) {
        if (isOn) {
            tvProtectionStatus.setText("Protected");
            tvProtectionStatus.setTextColor(0xFF4CAF50);
            tvShieldStatus.setTextColor(0xFF4CAF50);
        } else {
            tvProtectionStatus.setText("Unprotected");
            tvProtectionStatus.setTextColor(getResources().getColor(R.color.primary_red));
            tvShieldStatus.setTextColor(getResources().getColor(R.color.primary_red));
        }
    }

    /**
     * Shared by all four feature rows; inactive uses the grey resource colour rather than red.
     */
    private void updateFeatureStatus(TextView statusView, boolean isActive) {
        if (isActive) {
            statusView.setText("ACTIVE");
            statusView.setTextColor(0xFF4CAF50);
        } else {
            statusView.setText("INACTIVE");
            statusView.setTextColor(getResources().getColor(R.color.text_gray));
        }
    }

    private void loadSettings() {
        apiService.getAntiTheft().enqueue(new Callback<AntiTheftResponse>() {
            @Override
            public void onResponse(Call<AntiTheftResponse> call, Response<AntiTheftResponse> response) {
                // An error status or missing settings object leaves every field and label as it
                // was, without a toast; only a transport failure reports an error.
                if (response.isSuccessful() && response.body() != null && response.body().settings != null) {
                    AntiTheftResponse.SettingsData s = response.body().settings;
                    // The server sends integers and any non-zero value counts as on, so 0 gives
                    // false while 1 or 2 give true.
                    protectionOn = s.anti_theft_protection != 0;
                    trackDeviceOn = s.anti_theft_track_device != 0;
                    simAlertOn = s.anti_theft_sa != 0;
                    remoteLockOn = s.anti_theft_rl != 0;
                    remoteAlarmOn = s.anti_theft_ra != 0;

                    // When this changes the switch's checked state, its listener fires, repaints
                    // the status and sends a save with the values just loaded.
                    switchProtection.setChecked(protectionOn);
                    updateOverallStatus(protectionOn);
                    updateFeatureStatus(tvTrackStatus, trackDeviceOn);
                    updateFeatureStatus(tvSimStatus, simAlertOn);
                    updateFeatureStatus(tvLockStatus, remoteLockOn);
                    updateFeatureStatus(tvAlarmStatus, remoteAlarmOn);
                }
            }

            @Override
            public void onFailure(Call<AntiTheftResponse> call, Throwable t) {
                Toast.makeText(AntiTheftActivity.this, "Failed to load settings", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the whole state rather than the single changed flag, so every save carries the current
     * value of all five. An error status shows the same toast as a transport failure; the body of
     * a successful response is not inspected.
     */
    private void saveSettings() {
        apiService.updateAntiTheft(new AntiTheftBody(protectionOn, trackDeviceOn, simAlertOn, remoteLockOn, remoteAlarmOn))
                .enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(AntiTheftActivity.this, "Failed to save settings", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<SimpleResponse> call, Throwable t) {
                        Toast.makeText(AntiTheftActivity.this, "Failed to save settings", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
