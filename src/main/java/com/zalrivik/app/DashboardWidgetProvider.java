/*
 * Shows the current temperature and weather condition for the device's last known location in a
 * home-screen widget. updateAppWidget builds a RemoteViews showing "Updating...", a refresh button
 * tied to this instance and a logo that opens MainActivity, then pushes it. When fine location is
 * granted, it asks the fused location client for the last location and passes it to
 * fetchWeatherData, which calls the weather API and pushes the same views again with the result or
 * an error label. Refresh taps reach onReceive carrying their widget id, so only that instance is
 * redrawn.
 */
package com.zalrivik.app;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.zalrivik.app.models.WeatherResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DashboardWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_REFRESH = "com.zalrivik.app.ACTION_DASHBOARD_REFRESH";

    @Override
    public void onUpdate(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, @NonNull int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, id);
        }
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            // Refresh intents built in updateAppWidget always carry an id; a refresh broadcast
            // without one falls back to redrawing every instance.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            } else {
                ComponentName thisWidget = new ComponentName(context, DashboardWidgetProvider.class);
                int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
                for (int id : ids) {
                    updateAppWidget(context, appWidgetManager, id);
                }
            }
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dashboard);
        views.setTextViewText(R.id.widgetCondition, "Updating...");
        
        Intent refreshIntent = new Intent(context, DashboardWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using appWidgetId as the request code keeps one PendingIntent per instance. Otherwise
        // FLAG_UPDATE_CURRENT would overwrite the shared extra, and every refresh button would
        // redraw the same widget.
        PendingIntent pi = PendingIntent.getBroadcast(
                context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widgetRefresh, pi);

        Intent mainIntent = new Intent(context, com.zalrivik.app.MainActivity.class);
        // A shared request code is enough here because this intent carries no per-widget data.
        PendingIntent mainPi = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widgetLogo, mainPi);

        // Without the permission no lookup or fetch happens, and the push at the end of this
        // method shows "No Permission".
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());
            // The listener runs later, after this method's final push has already shown
            // "Updating...".
            client.getLastLocation()
                .addOnSuccessListener(location -> {
                    // The last location can be null when the device has no cached fix; the widget
                    // then shows "Location Off".
                    if (location != null) {
                        fetchWeatherData(context, views, appWidgetManager, appWidgetId, location.getLatitude(), location.getLongitude());
                    } else {
                        views.setTextViewText(R.id.widgetCondition, "Location Off");
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    }
                });
        } else {
            views.setTextViewText(R.id.widgetCondition, "No Permission");
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void fetchWeatherData(Context context, RemoteViews views, AppWidgetManager mgr, int id, double lat, double lng) {
        WeatherApiService api = WeatherApiClient.getInstance().create(WeatherApiService.class);
        
        // The fields are requested as one comma-separated string in a single call.
        api.getCurrentWeather(lat, lng, "temperature_2m,relative_humidity_2m,apparent_temperature,wind_speed_10m,weather_code")
                .enqueue(new Callback<WeatherResponse>() {
            @Override
            public void onResponse(@NonNull Call<WeatherResponse> call, @NonNull Response<WeatherResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    WeatherResponse w = response.body();
                    // main and weather are read only after this mapping call, so it must stay
                    // before them.
                    w.mapFromOpenMeteo("Current");
                    
                    // Math.round gives a long with no decimal part: 21.6 becomes "22°" and -2.5
                    // becomes "-2°".
                    views.setTextViewText(R.id.widgetTemp, Math.round(w.main.temp) + "°");
                    
                    // A null or empty weather list shows "Clear" instead of a description.
                    if (w.weather != null && !w.weather.isEmpty()) {
                        views.setTextViewText(R.id.widgetCondition, w.weather.get(0).description);
                    } else {
                        views.setTextViewText(R.id.widgetCondition, "Clear");
                    }
                    
                    mgr.updateAppWidget(id, views);
                } else {
                    // An unsuccessful code or an empty body shows "Error", while onFailure shows
                    // "Failed", so the two labels tell server replies from transport failures. The
                    // temperature keeps its previous text.
                    views.setTextViewText(R.id.widgetCondition, "Error");
                    mgr.updateAppWidget(id, views);
                }
            }

            @Override
            public void onFailure(@NonNull Call<WeatherResponse> call, @NonNull Throwable t) {
                views.setTextViewText(R.id.widgetCondition, "Failed");
                mgr.updateAppWidget(id, views);
            }
        });
    }
}
