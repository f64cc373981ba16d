package com.zalrivik.app;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Sign-out shared by the screens that offer it.
 */
public class AuthUtils {

    /**
     * Stops background tracking, signs out and opens the login screen as a new task, so Back
     * cannot return to a signed-in screen.
     */
    public static void performFullLogout(Activity activity) {
        activity.stopService(new Intent(activity, LocationTrackingService.class));
        FirebaseAuth.getInstance().signOut();

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
