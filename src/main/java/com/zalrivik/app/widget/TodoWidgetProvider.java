package com.zalrivik.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalrivik.app.R;

/**
 * Home screen widget listing the open to-do tasks. The rows come from TodoWidgetService;
 * TodoDetailActivity asks for an update after every change.
 */
public class TodoWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_todo);
            views.setRemoteAdapter(R.id.widget_list, new Intent(context, TodoWidgetService.class));
            views.setEmptyView(R.id.widget_list, R.id.widget_empty_view);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
