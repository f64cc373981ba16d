package com.zalrivik.app;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's Retrofit for the PHP API. The base URL is a setting (system property
 * "zalrivik.api.base.url", else BuildConfig.API_BASE_URL). Every request carries the signed-in
 * user's ID token as "Authorization: Bearer <token>"; with nobody signed in it carries none.
 */
public class ApiClient {

    private static Retrofit instance;
    private static String instanceBaseUrl;

    public static synchronized Retrofit getInstance() {
        String baseUrl = baseUrl();
        // Built again only when the setting changes (a test starting the server on a new port).
        if (instance == null || !baseUrl.equals(instanceBaseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        String token = idToken();
                        if (token != null) {
                            request = request.newBuilder()
                                    .header("Authorization", "Bearer " + token)
                                    .build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
            instance = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks on the main thread, as on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            instanceBaseUrl = baseUrl;
        }
        return instance;
    }

    /**
     * A picture path from the server as an absolute URL: null or blank gives null, an http(s)
     * URL stays as it is, and a relative path ("uploads/x.jpg" or "/uploads/x.jpg") is put under
     * the API base URL.
     */
    public static String resolveUrl(String path) {
        if (path == null || path.trim().isEmpty()) return null;
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        String base = baseUrl();
        if (!base.endsWith("/")) base += "/";
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static String baseUrl() {
        return System.getProperty("zalrivik.api.base.url", BuildConfig.API_BASE_URL);
    }

    // Runs on OkHttp's thread, where waiting for the token task is allowed.
    private static String idToken() throws IOException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return null;
        try {
            return Tasks.await(user.getIdToken(false)).getToken();
        } catch (Exception e) {
            throw new IOException("Could not get the ID token", e);
        }
    }
}
