/*
 * Shows the most recent alert on each home-screen widget instance and lets the user refresh it or
 * open the notifications screen. onUpdate runs updateAppWidget for every id it is given, and
 * onReceive turns the custom refresh broadcast into such an update for all of this provider's
 * instances. updateAppWidget first pushes a layout with the two tap actions, then fetches recent
 * alerts asynchronously and pushes a second layout holding the alert text and relative time.
 */
package com.zalrivik.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.zalrivik.app.models.RecentAlertsResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlertWidgetProvider extends AppWidgetProvider {

    private static final String ACTION_REFRESH = "com.zalrivik.app.ACTION_REFRESH_ALERTS";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps the standard widget broadcasts dispatching to onUpdate; only
        // the custom refresh action is handled here.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, AlertWidgetProvider.class);
            // The refresh applies to every placed instance of this provider, not just the one
            // tapped, because the broadcast carries no widget id.
            int[] allWidgetIds = mgr.getAppWidgetIds(thisWidget);
            onUpdate(context, mgr, allWidgetIds);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_alert);

        // Tapping the refresh view sends ACTION_REFRESH back to this provider, which onReceive
        // turns into a full update.
        Intent refreshIntent = new Intent(context, AlertWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        PendingIntent pendingRefresh = PendingIntent.getBroadcast(context, 1, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_alert_refresh, pendingRefresh);

        // Tapping the message opens the notifications screen
        Intent intent = new Intent(context, NotificationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_alert_msg, pendingIntent);

        // Update widget initially with the click handlers
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Make the API call
        ApiService apiService = ApiClient.getInstance().create(ApiService.class);
        // enqueue returns at once; the callback runs later and captures context, appWidgetManager
        // and appWidgetId from this call.
        apiService.getRecentAlerts().enqueue(new Callback<RecentAlertsResponse>() {
            @Override
            public void onResponse(Call<RecentAlertsResponse> call, Response<RecentAlertsResponse> response) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_alert);
                if (response.isSuccessful() && response.body() != null && response.body().alerts != null && !response.body().alerts.isEmpty()) {
                    // Only the first alert in the list is shown, in whatever order the server
                    // returns them.
                    RecentAlertsResponse.AlertItem alert = response.body().alerts.get(0);
                    views.setTextViewText(R.id.widget_alert_msg, alert.triggered_by_name + " triggered an alert!");
                    
                    // created_at is in seconds and is scaled to milliseconds with a long multiply
                    // so it cannot overflow int. With minute resolution, 150 s elapsed gives a
                    // count of 2, shown as "2 minutes ago".
                    CharSequence timeAgo = android.text.format.DateUtils.getRelativeTimeSpanString(
                            alert.created_at * 1000L,
                            System.currentTimeMillis(),
                            android.text.format.DateUtils.MINUTE_IN_MILLIS);
                    views.setTextViewText(R.id.widget_alert_time, timeAgo);
                } else {
                    // This branch covers an error status, a null body, and a null or empty alert
                    // list alike; the time text is cleared to match.
                    views.setTextViewText(R.id.widget_alert_msg, "No recent alerts found.");
                    views.setTextViewText(R.id.widget_alert_time, "");
                }
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }

            @Override
            public void onFailure(Call<RecentAlertsResponse> call, Throwable t) {
            }
        });
    }
}
