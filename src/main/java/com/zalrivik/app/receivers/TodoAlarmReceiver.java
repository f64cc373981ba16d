package com.zalrivik.app.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zalrivik.app.MainActivity;
import com.zalrivik.app.R;

public class TodoAlarmReceiver extends BroadcastReceiver {
    /**
     * The channel created below and the builder must use the same id, because on Android O and
     * later a notification posted to a channel that was never created is not shown.
     */
    public static final String CHANNEL_ID = "todo_channel";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_DESC = "extra_desc";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String desc = intent.getStringExtra(EXTRA_DESC);
        // A missing "id" extra defaults to 0, so all such alarms share notification id and request
        // code 0 and replace one another.
        int id = intent.getIntExtra("id", 0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on; creating an existing channel again does not reset
        // it, so repeating this on every broadcast keeps one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Todo Notifications", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        Intent mainIntent = new Intent(context, MainActivity.class);
        // Using the id as the request code keeps a separate PendingIntent for each task, and
        // FLAG_IMMUTABLE is required when targeting API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification once it is tapped; a null title extra is
        // concatenated as the text "null".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Task Reminder: " + title)
                .setContentText(desc)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Posting again with the same id replaces that task's earlier notification instead of
        // adding a second one.
        notificationManager.notify(id, builder.build());
    }
}
