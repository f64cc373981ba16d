/*
 * Tests the splash's startup chain. After a one-second delay, it explains and requests each
 * runtime permission in turn and then asks to ignore battery optimizations. After that it starts
 * onboarding, or the main screen for a signed-in user who has allowed everything. Helpers read the
 * latest AlertDialog's title, click its buttons, and answer the system prompt. They answer it by
 * granting in the shadow application and calling onRequestPermissionsResult directly. They idle
 * the main looper after each step so posted work runs. Further tests cover a refusal, the settings
 * route on the next launch, a recreation at the prompt, and a splash destroyed before its delay.
 */
package com.zalrivik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Permissions are granted or denied on this shadowed application, so the activity's permission
     * checks see them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void asksEachPermissionInTurnThenOpensOnboardingForNobodySignedIn() {
        FirebaseAuth.getInstance().signOut();
        SplashActivity splash = launch();
        // Each step pairs a dialog title with the one permission its positive button must request.
        // answer returns the request, which must hold exactly that permission.
        String[][] steps = {
                {"📍  Location Access", Manifest.permission.ACCESS_FINE_LOCATION},
                {"🔔  Notifications", Manifest.permission.POST_NOTIFICATIONS},
                {"📷  Camera Access", Manifest.permission.CAMERA},
                {"📍 Background Location Access", Manifest.permission.ACCESS_BACKGROUND_LOCATION}};
        for (String[] step : steps) {
            assertEquals(step[0], title());
            click(DialogInterface.BUTTON_POSITIVE);
            assertArrayEquals(new String[] {step[1]}, answer(splash, true));
        }

        assertEquals("Background Protection", title());
        click(DialogInterface.BUTTON_POSITIVE);
        // The battery step starts the ignore-optimizations request for this package, with a
        // package: URI, for a result. Delivering RESULT_OK ends the chain.
        Intent battery = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.zalrivik.app", battery.getDataString());
        shadowOf(splash).receiveResult(battery, Activity.RESULT_OK, null);

        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // Onboarding's button leads on to login.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        onboarding.findViewById(R.id.btnGetStarted).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedInUserWithEverythingAllowedGoesStraightHome() throws Exception {
        LocalServers.signUp("Sam Splash");
        // All four permissions are granted and the package is exempt from battery optimizations,
        // so the splash has nothing to ask and shows no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        SplashActivity splash = launch();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusalMovesOnAndNextTimeLeadsToTheAppSettingsAndOnFromThere() {
        SplashActivity splash = launch();
        // Location is refused, yet the chain still moves on to notifications.
        click(DialogInterface.BUTTON_POSITIVE);
        answer(splash, false);
        assertEquals("🔔  Notifications", title());

        // On a second launch with location still denied, the "Required" variant appears. Its
        // button opens this app's details page in system settings.
        SplashActivity again = launch();
        assertEquals("📍  Location Access Required", title());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zalrivik.app", settings.getDataString());

        // Allowed there, the user comes back to the next step.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The user returns from settings with RESULT_CANCELED. Location is granted by then, and
        // the next step is shown.
        shadowOf(again).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("🔔  Notifications", title());
    }

    @Test
    public void aSplashRecreatedAtThePromptGoesOnAndOneClosedAtOnceAsksNothing() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        // Idles past the one-second delay so the first dialog is showing before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(DialogInterface.BUTTON_POSITIVE);
        // The request is taken from the first instance before recreate. The answer then goes to
        // c.get(), which after recreate is the new instance.
        PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        // Rotated while the system prompt is open: the answer reaches the new screen first.
        c.recreate();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("🔔  Notifications", title());

        // Closed within its first second: the gone screen asks nothing.
        Dialog shown = ShadowDialog.getLatestDialog();
        // A separate splash is destroyed before its delay runs out. The latest dialog is still the
        // same object afterwards, so no new dialog was shown.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    /** Starts the splash and lets its one-second delay pass. */
    private static SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor moves the main looper's clock on by one second, running the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    private static String title() {
        // Assumes the latest dialog is an appcompat AlertDialog and is showing. The title is read
        // from appcompat's alertTitle view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work that the click posted, such as the next dialog or request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the system's permission prompt as the user would; returns what was asked. */
    private String[] answer(SplashActivity splash, boolean grant) {
        // Granting in the shadow app before delivering the result keeps the permission checks in
        // step with the grant result. Each step asks one permission, so the results array holds
        // one entry.
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestedPermissions;
    }
}
