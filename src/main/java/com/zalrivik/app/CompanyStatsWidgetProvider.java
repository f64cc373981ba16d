/*
 * Shows one company's name, employee count and active danger count in a home-screen widget.
 * updateAppWidget builds a RemoteViews with the cached name from shared preferences, attaches a
 * refresh broadcast and a CompanyPickerActivity launch, and pushes it at once. It then fetches
 * fresh figures asynchronously and pushes the same views again. The company is the one
 * CompanyPickerActivity saved; when none is saved, the server's default company status is used
 * instead. System update broadcasts, the picker's update broadcast and the refresh button all end
 * in onUpdate, which repeats this for each widget id it gets.
 */
package com.zalrivik.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.zalrivik.app.models.CompanyDetailsResponse;
import com.zalrivik.app.models.CompanyStatusResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompanyStatsWidgetProvider extends AppWidgetProvider {
    /**
     * This custom action is sent only by the refresh button built in updateAppWidget and is
     * handled in onReceive.
     */
    private static final String ACTION_REFRESH = "com.zalrivik.app.ACTION_REFRESH_COMPANY_STATS";

    @Override
    public void onUpdate(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, @NonNull int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // super runs first so that standard widget broadcasts still reach onUpdate. The refresh
        // intent carries no widget id, so a tap on any instance redraws every instance.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, CompanyStatsWidgetProvider.class);
            int[] allWidgetIds = mgr.getAppWidgetIds(thisWidget);
            onUpdate(context, mgr, allWidgetIds);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_company_stats);
        SharedPreferences prefs = context.getSharedPreferences("png_safe_prefs", Context.MODE_PRIVATE);
        
        String selectedId = prefs.getString("selected_company_id", null);
        // Until a fetch returns, the widget shows the cached name, or this default when nothing is
        // saved, and the counts keep whatever the layout shows.
        String cachedName = prefs.getString("selected_company_name", "PNG Safe");
        views.setTextViewText(R.id.widget_company_name, cachedName);

        Intent refreshIntent = new Intent(context, CompanyStatsWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        // Every instance uses request code 0 and an identical intent, so they share one
        // PendingIntent; that suffices because a refresh redraws all instances anyway.
        PendingIntent pendingRefresh = PendingIntent.getBroadcast(
                context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_refresh_btn, pendingRefresh);

        Intent pickerIntent = new Intent(context, CompanyPickerActivity.class);
        pickerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        pickerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using appWidgetId as the request code keeps each instance's PendingIntent separate.
        // Intents that differ only in extras otherwise match, and FLAG_UPDATE_CURRENT would
        // overwrite the stored id, so every widget would open the picker with the last id.
        PendingIntent pendingPicker = PendingIntent.getActivity(
                context, appWidgetId, pickerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_company_selector, pendingPicker);

        // This first push makes the cached name and both buttons available before any network
        // reply.
        appWidgetManager.updateAppWidget(appWidgetId, views);

        ApiService apiService = ApiClient.getInstance().create(ApiService.class);

        // The selected company is one app-wide preference, not per widget, so all instances show
        // the same company.
        // The same RemoteViews object is passed on, so the later updates keep both click handlers
        // set above.
        if (selectedId != null) {
            fetchSpecificCompany(apiService, selectedId, context, views, appWidgetManager, appWidgetId);
        } else {
            fetchDefaultCompany(apiService, context, views, appWidgetManager, appWidgetId);
        }
    }

    /**
     * On success the server's name replaces the cached one on screen, but the saved preference is
     * not updated. On an unsuccessful reply only the name changes to "Sync Error" and the counts
     * keep their previous text. On failure the first push stays as it is.
     */
    private static void fetchSpecificCompany(ApiService apiService, String companyId, Context context, RemoteViews views, AppWidgetManager mgr, int widgetId) {
        apiService.getCompanyDetails(companyId).enqueue(new Callback<CompanyDetailsResponse>() {
            @Override
            public void onResponse(@NonNull Call<CompanyDetailsResponse> call, @NonNull Response<CompanyDetailsResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().company != null) {
                    CompanyDetailsResponse data = response.body();
                    views.setTextViewText(R.id.widget_company_name, data.company.name);
                    views.setTextViewText(R.id.widget_employee_count, String.valueOf(data.employee_count));
                    views.setTextViewText(R.id.widget_alert_count, String.valueOf(data.active_danger_count));
                } else {
                    views.setTextViewText(R.id.widget_company_name, "Sync Error");
                }
                // The full RemoteViews is pushed again, which replaces the widget's earlier views.
                mgr.updateAppWidget(widgetId, views);
            }
            @Override
            public void onFailure(@NonNull Call<CompanyDetailsResponse> call, @NonNull Throwable t) { }
        });
    }

    /**
     * Runs only when no company id is saved. has_company false, a missing company or an
     * unsuccessful reply shows "No Company", and a failure leaves the first push unchanged.
     */
    private static void fetchDefaultCompany(ApiService apiService, Context context, RemoteViews views, AppWidgetManager mgr, int widgetId) {
        apiService.getCompanyStatus().enqueue(new Callback<CompanyStatusResponse>() {
            @Override
            public void onResponse(@NonNull Call<CompanyStatusResponse> call, @NonNull Response<CompanyStatusResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().has_company && response.body().company != null) {
                    CompanyStatusResponse status = response.body();
                    views.setTextViewText(R.id.widget_company_name, status.company.name);
                    views.setTextViewText(R.id.widget_employee_count, String.valueOf(status.employee_count));
                    views.setTextViewText(R.id.widget_alert_count, String.valueOf(status.active_danger_count));
                } else {
                    views.setTextViewText(R.id.widget_company_name, "No Company");
                }
                mgr.updateAppWidget(widgetId, views);
            }
            @Override
            public void onFailure(@NonNull Call<CompanyStatusResponse> call, @NonNull Throwable t) { }
        });
    }
}
