package com.zalrivik.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.FriendRequestsResponse;
import com.zalrivik.app.models.RespondRequestBody;
import com.zalrivik.app.models.SendFriendRequestBody;
import com.zalrivik.app.models.SyncUserRequest;
import com.zalrivik.stubs.backend.BackendServer;
import com.zalrivik.stubs.weather.WeatherServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Call;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * For the tests: the replacement servers on free ports, stand-in users, waiting for replies, and the
 * small helpers the screen tests share (signing in, started screens, texts, dialog buttons).
 */
final class LocalServers {

    private static final AtomicInteger USERS = new AtomicInteger();
    private static BackendServer backend;
    private static WeatherServer weather;

    private LocalServers() {
    }

    /** Starts both servers once per JVM and points the app's settings at them. */
    static synchronized void start() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
            weather = WeatherServer.start(0);
        }
        System.setProperty("zalrivik.api.base.url", backend.baseUrl());
        System.setProperty("zalrivik.weather.base.url", weather.baseUrl());
    }

    /** Signs up a new stand-in user with that name, signed in, and known to the backend. */
    static FirebaseUser signUp(String name) throws Exception {
        start();
        String email = name.toLowerCase().replace(' ', '.') + USERS.incrementAndGet() + "@test.local";
        FirebaseAuth.getInstance().signOut();
        FirebaseUser user = FirebaseAuth.getInstance()
                .createUserWithEmailAndPassword(email, "secret1").getResult().getUser();
        call(api().syncUser(new SyncUserRequest(name, email)));
        return user;
    }

    /** Signs the stand-in user in on this device (their requests then carry their token). */
    static void signIn(FirebaseUser user) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.getEmail(), "secret1").getResult();
    }

    /** Signs out, then in with that account. */
    static void signIn(String email, String password) {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).getResult();
    }

    /** Signs the admin in, known to the backend. */
    static void admin() throws Exception {
        start();
        signIn("admin@zalrivik.test", "admin123");
        call(api().syncUser(new SyncUserRequest("Admin", "admin@zalrivik.test")));
    }

    /** a asks b, b accepts (b stays signed in). */
    static void befriend(FirebaseUser a, FirebaseUser b) throws Exception {
        signIn(a);
        call(api().sendFriendRequest(new SendFriendRequestBody(b.getUid())));
        signIn(b);
        for (FriendRequestsResponse.RequestItem r : call(api().getFriendRequests()).requests) {
            if (r.from_uid.equals(a.getUid())) call(api().respondFriendRequest(new RespondRequestBody(r.id, true)));
        }
    }

    static ApiService api() {
        return ApiClient.getInstance().create(ApiService.class);
    }

    /** Runs a request as the signed-in user and returns the reply's body (what the server holds). */
    static <T> T call(Call<T> call) throws Exception {
        // Off the main thread, where ApiClient may wait for the ID token.
        AtomicReference<Object> result = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(call.execute().body());
            } catch (Exception e) {
                result.set(e);
            }
        });
        thread.start();
        thread.join();
        if (result.get() instanceof Exception) throw (Exception) result.get();
        @SuppressWarnings("unchecked") T body = (T) result.get();
        return body;
    }

    /** call, for use inside conditions (no checked exception). */
    static <T> T ask(Call<T> call) {
        try {
            return call(call);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds (a server reply arrived), for up to 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for the app", condition.getAsBoolean());
    }

    /** Grants the location permission and gives the device a last known fix there. */
    static void deviceAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The next intent of that class from a record of started activities or services. */
    static Intent next(Supplier<Intent> started, Class<?> cls) {
        Intent intent;
        do {
            intent = started.get();
        } while (intent != null && (intent.getComponent() == null
                || !cls.getName().equals(intent.getComponent().getClassName())));
        assertNotNull("nothing started " + cls.getSimpleName(), intent);
        return intent;
    }

    /** The next started screen of that class (others in between are skipped). */
    static Intent started(Activity from, Class<?> cls) {
        return next(shadowOf(from)::getNextStartedActivity, cls);
    }

    /** Builds the screen of that class that the activity started, with its intent. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /** The screen's map (the stand-in keeps what the screen put on it). */
    static GoogleMap map(FragmentActivity screen) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(map::set);
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses a button of the dialog, lets the click run, and returns the latest dialog then. */
    static Dialog press(Dialog d, int which) {
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog (see above). */
    static Dialog press(int which) {
        return press(ShadowDialog.getLatestDialog(), which);
    }

    /** The first view of that type under the view (the view itself included), or null. */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }
}
