/*
 * Supplies the rows of the to-do home screen widget from the open items in the app database.
 * onDataSetChanged replaces the cached list, and getCount, getViewAt and getItemId all read from
 * that one list, so positions are only valid against the most recent load. Each row shows the
 * title, plus the description when there is one.
 */
package com.zalrivik.app.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zalrivik.app.R;
import com.zalrivik.app.database.AppDatabase;
import com.zalrivik.app.database.TodoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the to-do widget: the open tasks in the database, soonest reminder first.
 */
public class TodoWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    /**
     * Starts empty so that getCount returns 0 if the host asks before the first load.
     */
    private List<TodoItem> items = new ArrayList<>();

    public TodoWidgetFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Called off the main thread on the first bind and after notifyAppWidgetViewDataChanged.
        items = AppDatabase.getInstance(context).todoDao().getOpen();
    }

    @Override
    public void onDestroy() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Position indexes the list from the last onDataSetChanged, which is why every accessor
        // must read this same field.
        TodoItem item = items.get(position);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_todo_item);
        views.setTextViewText(R.id.tv_todo_title, item.title);
        // A null or empty description is cleared and set to GONE, so the row collapses to the
        // title alone instead of leaving a blank line.
        boolean hasDesc = item.description != null && !item.description.isEmpty();
        views.setTextViewText(R.id.tv_todo_desc, hasDesc ? item.description : "");
        views.setViewVisibility(R.id.tv_todo_desc, hasDesc ? View.VISIBLE : View.GONE);
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The database id serves as the row id. Together with hasStableIds, this lets the host
        // match rows across reloads.
        return items.get(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
