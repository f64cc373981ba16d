/*
 * Renders a home-screen widget showing whether location tracking is running, read from the static
 * LocationTrackingService.isRunning flag. It refreshes on the system's widget updates and whenever
 * the ACTION_UPDATE_TRACKING broadcast arrives; that broadcast looks up every instance of this
 * widget and re-runs onUpdate. The widget never polls the flag, so it shows the state from its
 * last refresh.
 */
package com.zalrivik.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

public class TrackingStatusWidgetProvider extends AppWidgetProvider {

    /**
     * Broadcast action that makes every instance of this widget redraw.
     */
    public static final String ACTION_UPDATE_TRACKING = "com.zalrivik.app.ACTION_UPDATE_TRACKING_WIDGET";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so that the standard widget broadcasts still reach onUpdate and the
        // other callbacks.
        super.onReceive(context, intent);
        if (ACTION_UPDATE_TRACKING.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, TrackingStatusWidgetProvider.class);
            int[] appWidgetIds = mgr.getAppWidgetIds(cn);
            onUpdate(context, mgr, appWidgetIds);
        }
    }

    /**
     * Builds the views from the flag's value at call time and pushes them for one widget id.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // بناء الـ RemoteViews باستخدام تصميم الـ XML الخاص بالويدجت
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tracking_status);

        // قراءة حالة التتبع من LocationTrackingService
        boolean isRunning = LocationTrackingService.isRunning;
        
        if (isRunning) {
            // تتبع مُفعل: نجعل النقطة خضراء
            views.setImageViewResource(R.id.widget_tracking_icon, R.drawable.bg_status_dot_green);
            views.setTextViewText(R.id.widget_tracking_text, "Tracking On");
            views.setTextColor(R.id.widget_tracking_text, ContextCompat.getColor(context, R.color.icon_green));
        } else {
            // تتبع متوقف: نجعل النقطة حمراء
            views.setImageViewResource(R.id.widget_tracking_icon, R.drawable.bg_status_dot_red);
            views.setTextViewText(R.id.widget_tracking_text, "Tracking Off");
            views.setTextColor(R.id.widget_tracking_text,ContextCompat.getColor(context, R.color.text_gray));
        }

        // ربط الضغطة على الويدجت بفتح التطبيق
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every instance the same PendingIntent;
        // FLAG_IMMUTABLE keeps the intent from being altered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only the icon opens the app; the label has no click handler.
        views.setOnClickPendingIntent(R.id.widget_tracking_icon, pendingIntent);

        // تحديث الويدجت في واجهة النظام
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
