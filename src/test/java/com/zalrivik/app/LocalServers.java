package com.zalrivik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.SyncUserRequest;
import com.zalrivik.stubs.backend.BackendServer;
import com.zalrivik.stubs.weather.WeatherServer;

import retrofit2.Call;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** For the tests: the replacement servers on free ports, stand-in users, and waiting for replies. */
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
}
