/*
 * Base activity that applies the saved light or dark mode before the view is built, draws
 * edge-to-edge system bars, and watches connectivity while started. onCreate fetches the
 * ConnectivityManager that both the monitor and hasInternet depend on. onStart registers a single
 * NetworkCallback and checks the network once, and onStop and onDestroy unregister it. Callback
 * events move to the UI thread before touching the shared no-internet dialog. Subclasses switch
 * monitoring off through setNetworkMonitoringEnabled, which takes effect at the next onStart.
 */
package com.zalrivik.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class BaseActivity extends AppCompatActivity {

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private AlertDialog noInternetDialog;
    /**
     * Read only in onStart. Clearing it does not unregister a callback that is already running;
     * that happens at onStop.
     */
    private boolean networkMonitoringEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These literals equal AppPrefs.PREFS_NAME and KEY_DARK_THEME. When nothing has been
        // saved, the default true selects dark mode.
        SharedPreferences prefs = getSharedPreferences("png_safe_prefs", MODE_PRIVATE);
        boolean isDarkTheme = prefs.getBoolean("dark_theme_on", true);

        // The night mode setting is process-wide. Calling it before super.onCreate lets this
        // activity be created in the chosen mode.
        AppCompatDelegate.setDefaultNightMode(
                isDarkTheme ? AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_NO
        );

        super.onCreate(savedInstanceState);
        applyStatusBarStyle(isDarkTheme);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    protected void applyStatusBarStyle(boolean isDarkTheme) {
        Window window = getWindow();

        // Content now draws behind the status and navigation bars, so layouts must apply window
        // insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int bgColor = ContextCompat.getColor(this, R.color.bg_dark);
        window.setStatusBarColor(bgColor);
        window.setNavigationBarColor(bgColor);

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());

        if (controller != null) {
            // A light appearance gives dark bar icons. It follows the bar colour set above, which
            // is light in the light theme, so callers that pass true get readable icons too.
            boolean lightBars = ColorUtils.calculateLuminance(bgColor) > 0.5;
            // For a white colour, luminance is 1.0, so lightBars is true and the icons turn dark.
            // For black, it is 0.0 and the icons stay light. The same choice is applied to the
            // navigation bar.
            controller.setAppearanceLightStatusBars(lightBars);
            controller.setAppearanceLightNavigationBars(lightBars);
        }
    }

    protected void setNetworkMonitoringEnabled(boolean enabled) {
        this.networkMonitoringEnabled = enabled;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!networkMonitoringEnabled) {
            return;
        }

        // The guard inside skips registration while a callback exists, so repeated onStart calls
        // never stack callbacks.
        registerNetworkMonitor();

        // Callbacks report only matching networks, so with no network at all nothing would arrive.
        // This direct check covers that starting state.
        if (!hasInternet()) {
            showNoInternetDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterNetworkMonitor();
    }

    private void registerNetworkMonitor() {
        if (connectivityManager == null || networkCallback != null) return;

        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Network callbacks are not delivered on the main thread, so each dialog action is
            // posted through runOnUiThread.
            @Override
            public void onAvailable(@NonNull Network network) {
                runOnUiThread(() -> dismissNoInternetDialog());
            }

            @Override
            public void onLost(@NonNull Network network) {
                runOnUiThread(() -> {
                    // Losing one network can leave another active, for example Wi-Fi dropping
                    // while cellular stays up. The check runs again before the dialog is shown.
                    if (!hasInternet()) {
                        showNoInternetDialog();
                    }
                });
            }

            @Override
            public void onUnavailable() {
                runOnUiThread(() -> showNoInternetDialog());
            }
        };

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    private void unregisterNetworkMonitor() {
        if (connectivityManager == null || networkCallback == null) return;

        // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
        // registered. Swallowing it lets onStop and onDestroy always finish.
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }

        // Clearing the field lets the next onStart register a fresh callback.
        networkCallback = null;
    }

    protected boolean hasInternet() {
        if (connectivityManager == null) return false;

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities caps =
                connectivityManager.getNetworkCapabilities(network);

        // Counts only the transport of the active network: Wi-Fi, cellular or Ethernet. It does
        // not test whether the network reaches the internet, so a network on any other transport
        // returns false.
        return caps != null && (
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        );
    }

    protected void showNoInternetDialog() {
        // Skips showing a window on an activity that is finishing or already destroyed.
        if (isFinishing() || isDestroyed()) return;

        // At most one dialog is shown, so repeated onLost or onStart calls do not stack copies.
        if (noInternetDialog != null && noInternetDialog.isShowing()) return;

        // The dialog cannot be cancelled, so back and outside taps leave it open. It closes
        // through onAvailable's dismiss or the Open Settings button, and on return onStart checks
        // again and reshows it if the network is still down.
        noInternetDialog = new AlertDialog.Builder(this)
                .setTitle("📶 No Internet Connection")
                .setMessage(
                        "PNG Safe requires an internet connection to work properly. "
                                + "Please turn on Wi-Fi or Mobile Data."
                )
                .setPositiveButton("Open Settings", (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS))
                )
                .setCancelable(false)
                .create();

        noInternetDialog.show();
    }

    protected void dismissNoInternetDialog() {
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onStop has usually unregistered already, so the null guard turns this second call into a
        // no-op.
        unregisterNetworkMonitor();
        dismissNoInternetDialog();
    }
}
