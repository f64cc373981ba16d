/*
 * Runs a one-second splash, then walks the user through runtime permission prompts, then
 * background location, then a battery-optimization exemption, and finally opens MainActivity if
 * FirebaseAuth has a signed-in user, or OnboardingActivity if not. The permission prompts share
 * pendingSteps and currentStepIndex, which processNextPermission, permissionLauncher's callback
 * and onActivityResult all read and advance. Each stage ends by calling the next one:
 * processNextPermission, then checkBackgroundLocationPermission, then
 * checkBatteryOptimizationAndProceed, then proceedToApp, which finishes this screen. "Asked
 * before" flags persist in SharedPreferences, so the choice between an explanation dialog and a
 * settings dialog survives restarts.
 */
package com.zalrivik.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity {

    /**
     * One prompt: the permission string to request, plus the icon, title and message shown in its
     * explanation dialog. The settings dialog reuses the icon and title.
     */
    private static class PermissionStep {
        String permission;
        String icon;
        String title;
        String message;

        PermissionStep(String permission, String icon, String title, String message) {
            this.permission = permission;
            this.icon = icon;
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Null until the delayed start runs. currentStepIndex points at the step being handled; a skip
     * or a launcher answer advances it, while the settings path leaves it alone.
     */
    private List<PermissionStep> pendingSteps;
    private int currentStepIndex = 0;
    /**
     * Only the explanation and settings dialogs are kept here. The background-location and battery
     * dialogs are not, so dismissActiveDialog never closes them.
     */
    private AlertDialog activeDialog;
    /** Runs the delayed start; onDestroy removes it if it has not run yet. */
    private final Handler startHandler = new Handler(Looper.getMainLooper());

    /**
     * These codes let onActivityResult tell a return from the battery screen from a return from
     * app settings.
     */
    private static final int BATTERY_OPTIMIZATION_REQUEST_CODE = 300;
    private static final int APP_SETTINGS_REQUEST_CODE = 301;

    /**
     * A flag is recorded and the index moves on whether the user granted or denied. A denial
     * therefore never stalls the chain, and the next visit to that permission sees askedBefore as
     * true.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // A screen recreated while the prompt was open gets the answer before its delayed
                // start; that start builds the steps and checks them again.
                if (pendingSteps == null) return;
                if (currentStepIndex < pendingSteps.size()) {
                    markAsked(pendingSteps.get(currentStepIndex).permission);
                }
                currentStepIndex++;
                processNextPermission();
            });

    /**
     * The result is ignored; the battery stage follows whether background location was granted or
     * not.
     */
    private final ActivityResultLauncher<String> backgroundPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                checkBatteryOptimizationAndProceed();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The 1000 ms delay keeps the splash layout on screen before the first dialog appears.
        startHandler.postDelayed(() -> {
            buildPermissionStepsAndStart();
        }, 1000);
    }

    private void buildPermissionStepsAndStart() {
        // Build steps: Location, Notifications, Camera
        pendingSteps = new ArrayList<>();

        pendingSteps.add(new PermissionStep(
                Manifest.permission.ACCESS_FINE_LOCATION,
                "📍", "Location Access",
                "PNG Safe uses your location to keep you and your connected friends/family safe in an emergency."
        ));

        // Notifications became a runtime permission only in API 33, so below that the list holds
        // two steps instead of three.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pendingSteps.add(new PermissionStep(
                    Manifest.permission.POST_NOTIFICATIONS,
                    "🔔", "Notifications",
                    "Keep notifications on so you don't miss SOS alerts, messages, or any urgent updates."
            ));
        }

        pendingSteps.add(new PermissionStep(
                Manifest.permission.CAMERA,
                "📷", "Camera Access",
                "Camera permission is required to scan QR codes and use the flashlight/torch in an emergency."
        ));

        // Starts from the first step each time, so steps that are already granted are skipped
        // again at once.
        currentStepIndex = 0;
        processNextPermission();
    }

    /**
     * Recursive. Granted steps are skipped at once, and the chain stops at the first step that
     * needs the user. The dialog button, permissionLauncher's callback and the return from app
     * settings resume it from there.
     * The list holds at most three steps.
     */
    private void processNextPermission() {
        if (pendingSteps == null || currentStepIndex >= pendingSteps.size()) {
            checkBackgroundLocationPermission();
            return;
        }

        PermissionStep step = pendingSteps.get(currentStepIndex);

        // Already granted → skip to next
        if (ContextCompat.checkSelfPermission(this, step.permission)
                == PackageManager.PERMISSION_GRANTED) {
            currentStepIndex++;
            processNextPermission();
            return;
        }

        boolean askedBefore = wasAskedBefore(step.permission);
        // shouldShowRequestPermissionRationale is also false before the first request, so the
        // stored flag is what tells "never asked" apart from "refused for good". On first run,
        // askedBefore is false and the explanation dialog shows. After one denial, the rationale
        // is usually true and the explanation dialog shows again. Once both are set, the settings
        // dialog shows instead.
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, step.permission);

        if (askedBefore && !shouldShowRationale) {
            // "Don't ask again" → direct to settings
            showPermanentlyDeniedDialog(step);
        } else {
            // Fresh request with explanation
            showExplanationDialog(step);
        }
    }

    private void showExplanationDialog(PermissionStep step) {
        dismissActiveDialog();
        // The dialog is not cancelable, so the Allow button is the only way forward from this
        // step.
        activeDialog = new AlertDialog.Builder(this)
                .setTitle(step.icon + "  " + step.title)
                .setMessage(step.message)
                .setPositiveButton("Allow", (dialog, which) -> {
                    permissionLauncher.launch(step.permission);
                })
                .setCancelable(false)
                .create();
        activeDialog.show();
    }

    /**
     * The only button opens app settings, and currentStepIndex is not advanced here. Coming back
     * checks the same step again in onActivityResult.
     */
    private void showPermanentlyDeniedDialog(PermissionStep step) {
        dismissActiveDialog();
        activeDialog = new AlertDialog.Builder(this)
                .setTitle(step.icon + "  " + step.title + " Required")
                .setMessage(
                        "This permission was previously turned off. To continue, please enable it manually from App Settings:\n\n" +
                                "Settings → Permissions → " + step.title)
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    // Opens this app's own details page. The request code makes onActivityResult
                    // re-run the same step, so while the permission stays off the same checks lead
                    // back to this dialog.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);
                })
                .setCancelable(false)
                .create();
        activeDialog.show();
    }

    // --- SharedPreferences for tracking asked permissions ---
    private boolean wasAskedBefore(String permission) {
        // Keys take the form "asked_" plus the full permission string, stored in the
        // "png_safe_prefs" file.
        SharedPreferences prefs = getSharedPreferences("png_safe_prefs", MODE_PRIVATE);
        return prefs.getBoolean("asked_" + permission, false);
    }

    private void markAsked(String permission) {
        SharedPreferences prefs = getSharedPreferences("png_safe_prefs", MODE_PRIVATE);
        // apply writes in the background; the in-memory value is visible to wasAskedBefore right
        // away.
        prefs.edit().putBoolean("asked_" + permission, true).apply();
    }

    private void dismissActiveDialog() {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
    }

    private void checkBackgroundLocationPermission() {
        // Background location is a separate permission only from API 29 on; older devices go
        // straight to the battery stage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                
                // The Continue button is the only exit, and the launcher's callback moves on to
                // the battery stage.
                new AlertDialog.Builder(this)
                        .setTitle("📍 Background Location Access")
                        .setMessage("For full protection, please select 'Allow all the time' in the next dialog to enable background tracking.")
                        .setPositiveButton("Continue", (dialog, which) -> {
                            backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        })
                        .setCancelable(false)
                        .show();
            } else {
                checkBatteryOptimizationAndProceed();
            }
        } else {
            checkBatteryOptimizationAndProceed();
        }
    }

    private void checkBatteryOptimizationAndProceed() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as "not exempt", so the dialog is shown.
        boolean isIgnoringOptimizations = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());

        if (!isIgnoringOptimizations) {
            new AlertDialog.Builder(this)
                    .setTitle("Background Protection")
                    .setMessage("Your phone's Battery Optimization may kill SOS and Location Tracking services. " +
                            "Please select 'Allow' or 'Don't optimize' in the next screen for continuous safety.")
                    .setPositiveButton("Continue", (dialog, which) -> {
                        requestIgnoreBatteryOptimization();
                    })
                    .setNegativeButton("Later", (dialog, which) -> {
                        proceedToApp();
                    })
                    .setCancelable(false)
                    .show();
        } else {
            proceedToApp();
        }
    }

    private void requestIgnoreBatteryOptimization() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // Started for a result so that returning from the system prompt reaches proceedToApp
            // through onActivityResult.
            startActivityForResult(intent, BATTERY_OPTIMIZATION_REQUEST_CODE);
        } catch (Exception e) {
            // If the direct request cannot be started, the general battery settings list opens
            // without a result. proceedToApp then runs immediately instead of waiting for the user
            // to come back.
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ex) {
                Toast.makeText(this, "Unable to open battery settings", Toast.LENGTH_SHORT).show();
            }
            proceedToApp();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code matches at most one of these branches; other codes are ignored here.
        if (requestCode == BATTERY_OPTIMIZATION_REQUEST_CODE) {
            proceedToApp();
        }
        if (requestCode == APP_SETTINGS_REQUEST_CODE) {
            processNextPermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed instance must not run its delayed start; a recreated instance posts its own.
        startHandler.removeCallbacksAndMessages(null);
    }

    private void proceedToApp() {
        Intent intent;
        // finish runs after startActivity so the splash screen is removed from the back stack.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            intent = new Intent(SplashActivity.this, MainActivity.class);
        } else {
            intent = new Intent(SplashActivity.this, OnboardingActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
