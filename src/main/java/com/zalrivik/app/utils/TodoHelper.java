package com.zalrivik.app.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zalrivik.app.database.TodoItem;
import com.zalrivik.app.receivers.TodoAlarmReceiver;

public class TodoHelper {

    public static void scheduleAlarm(Context context, TodoItem item) {
        // Timestamps at or before now are skipped, so an overdue item gets no alarm that fires at
        // once.
        if (item.timestamp <= System.currentTimeMillis()) return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TodoAlarmReceiver.class);
        intent.putExtra(TodoAlarmReceiver.EXTRA_TITLE, item.title);
        intent.putExtra(TodoAlarmReceiver.EXTRA_DESC, item.description);
        intent.putExtra("id", item.id);

        // The item id is the request code, so scheduling the same id again replaces the earlier
        // alarm, and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, item.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // RTC_WAKEUP reads the timestamp as wall-clock milliseconds and wakes the device; this
        // call also fires while the device is idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.timestamp, pendingIntent);
    }

    public static void cancelAlarm(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TodoAlarmReceiver.class);
        // Matching uses only the receiver class and the request code, not the extras, so this bare
        // intent finds the alarm that scheduleAlarm set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }
}
