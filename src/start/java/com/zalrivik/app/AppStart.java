/*
 * Launches the app's launcher screen under Robolectric and steps it forward until it stops on a
 * screen that waits for input. The local servers' base URLs are handed over as system properties
 * before anything is built. The loop in start alternates between settle, which advances the main
 * looper and gives reply threads real time, and one inspection of the current activity. That
 * inspection answers a permission request, a battery-exemption intent, a new activity or a
 * permission explanation dialog, in that order. open, print with collect, and screenshot do the
 * building, the text dump and the image of the final screen.
 */
package com.zalrivik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.PicassoProvider;
import com.zalrivik.stubs.backend.BackendServer;
import com.zalrivik.stubs.weather.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start: the host's part, under Robolectric. It starts both replacement servers, sets up what
 * Android would and Robolectric does not (the manifest's providers), launches the launcher activity
 * as the launcher would, answers the permission prompts as granted, follows the screens the app
 * opens until one waits for the user, prints each screen and saves a screenshot of the last one
 * under target/screenshots/.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Each port comes from a system property (backend.port, weather.port) and is 0 when the
        // property is unset.
        BackendServer backend = BackendServer.start(Integer.getInteger("backend.port", 0));
        WeatherServer weather = WeatherServer.start(Integer.getInteger("weather.port", 0));
        // These are published before the Picasso provider or any activity is created below.
        System.setProperty("zalrivik.api.base.url", backend.baseUrl());
        System.setProperty("zalrivik.weather.base.url", weather.baseUrl());
        System.out.println("servers: " + backend.baseUrl() + " and " + weather.baseUrl());

        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not create the manifest's content providers. Picasso's provider is
        // therefore set up by hand under its authority, so Picasso has a context when a screen
        // loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // open reads the component of this intent, so the launcher intent must name an activity
        // class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity screen = open(intent);
        Dialog answered = null;
        ShadowActivity.PermissionsRequest granted = null;
        // Each pass handles at most one event and then settles again. The limit of 30 passes stops
        // a screen that keeps opening others from looping forever.
        for (int step = 0; step < 30; step++) {
            settle();
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            Dialog dialog = ShadowDialog.getLatestDialog();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // getLastRequestedPermission keeps returning the same request, so a request that was
            // already answered is skipped by its identity.
            if (request != null && request != granted) {
                // The system's permission prompt, answered as granted.
                System.out.println("  permission prompt: " + Arrays.toString(request.requestedPermissions) + " -> granted");
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                // The permission is granted in the shadow application first, so checks made during
                // the callback see it as held.
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                granted = request;
            } else if (next != null && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(next.getAction())) {
                // The system's battery-exemption prompt, answered as granted.
                System.out.println("  battery exemption prompt -> granted");
                // The exemption is recorded in PowerManager before RESULT_OK is delivered, so the
                // app sees a consistent state when it handles the result.
                shadowOf((PowerManager) app.getSystemService(PowerManager.class))
                        .setIgnoringBatteryOptimizations(app.getPackageName(), true);
                shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
            } else if (next != null) {
                // getNextStartedActivity removes the intent from the queue. The new activity
                // becomes the screen inspected on the next pass, and the old one is left as it is.
                screen = open(next);
            } else if (dialog instanceof AlertDialog && dialog.isShowing() && dialog != answered
                    && isPermissionDialog((AlertDialog) dialog)) {
                // The app's own explanation before a permission prompt: go on to the prompt.
                print(screen, dialog);
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Remembered so that the same dialog is not clicked again while it is still the
                // latest one.
                answered = dialog;
            } else {
                // Nothing to answer and no new screen: this screen waits for the user.
                break;
            }
        }
        // A null dialog makes print dump the activity's own window.
        print(screen, null);
        System.out.println("waiting for the user on " + screen.getClass().getSimpleName());
        screenshot(screen);
        // The servers are stopped only after the screenshot, so replies that arrive during the
        // final draw still have a server.
        backend.stop();
        weather.stop();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Loads the class named in the intent. asSubclass throws ClassCastException if the target
        // is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        System.out.println("screen: " + cls.getSimpleName());
        return activity;
    }

    /** Lets the app's delayed work and replies run, as time passes on a device. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 300 ms give 3 s of simulated main-thread time. The 20 ms sleeps give
        // threads that wait on the servers real time to post their replies.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(20);
        }
    }

    private static boolean isPermissionDialog(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // A dialog without a title view reads as "", which matches none of the words.
        String text = title == null ? "" : title.getText().toString();
        // The dialog is recognised only by these words in its title.
        return text.contains("Access") || text.contains("Notifications") || text.contains("Protection");
    }

    private static void print(Activity screen, Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        // A dialog's texts come from its own window, because it is not part of the activity's view
        // tree.
        collect(dialog != null ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView(), texts);
        System.out.println((dialog != null ? "  dialog on " : "  texts of ") + screen.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view ends the walk for its whole subtree, so hidden texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Button is a TextView subclass, so button labels are printed too. Empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n    ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void screenshot(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out and has width or height 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // With GraphicsMode NATIVE, draw renders real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the file is named after the activity
        // class.
        File out = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
