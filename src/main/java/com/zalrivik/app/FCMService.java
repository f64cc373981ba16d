/*
 * Handles Firebase Cloud Messaging events: a new device token is sent to the app's server, and
 * each incoming message becomes one of three local notifications. onMessageReceived reads title
 * and body from the notification block or the data map, then routes by the data "type" key to the
 * SOS, message or general path. Each path posts to its own channel, created in onCreate on Android
 * 8.0 and later, under a fixed notification ID. Only the SOS path also runs a separate vibration
 * and opens the live viewer.
 */
package com.zalrivik.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrivik.app.models.SimpleResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FCMService extends FirebaseMessagingService {

    /**
     * These IDs must match the channels built in createChannels; on Android 8.0 and later a
     * channel's sound and vibration stay fixed once created, so changing those settings takes a
     * new ID.
     */
    private static final String CHANNEL_GENERAL = "png_safe_general_v2";
    private static final String CHANNEL_MESSAGE = "png_safe_message_v2";
    private static final String CHANNEL_SOS = "png_safe_sos_v2";
    /**
     * Each kind of notification reuses one ID, so a newer notification of that kind replaces the
     * earlier one still showing.
     */
    private static final int NOTIFICATION_ID_GENERAL = 2001;
    private static final int NOTIFICATION_ID_MESSAGE = 2002;
    private static final int NOTIFICATION_ID_SOS = 2003;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created before any message is handled, because on Android 8.0 and later a
        // notification posted to a missing channel is not shown.
        createChannels();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Firebase calls this when the token is issued or rotated.
        saveTokenToServer(token);
    }

    /**
     * Static so other code can send the token too; it does nothing when no Firebase user is signed
     * in, so the token is only sent for a logged-in account. Both callbacks are empty, so the
     * outcome never reaches the user.
     */
    public static void saveTokenToServer(String token) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;

        ApiService api = ApiClient.getInstance().create(ApiService.class);
        api.updateFcmToken(new FcmTokenRequest(token)).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {}
            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {}
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Default title, used only when there is no notification block and the data map lacks a
        // "title" key.
        String title = "PNG Safe";
        String body = "";

        // Prefer notification payload
        if (remoteMessage.getNotification() != null) {
            // A notification block wins even if its title or body is null; the data map is read
            // only when that block is absent.
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        } else {
            // Fallback to data payload
            title = remoteMessage.getData().getOrDefault("title", title);
            body = remoteMessage.getData().getOrDefault("body", body);
        }

        String type = remoteMessage.getData().get("type");

        // Sender ID may arrive under any of several keys
        String fromUid = remoteMessage.getData().get("from_uid");
        // The first non-null of from_uid, uid, user_id and sender_id is used; e.g. data with only
        // user_id set yields that value.
        if (fromUid == null) fromUid = remoteMessage.getData().get("uid");
        if (fromUid == null) fromUid = remoteMessage.getData().get("user_id");
        if (fromUid == null) fromUid = remoteMessage.getData().get("sender_id");

        String fromName = remoteMessage.getData().get("from_name");
        if (fromName == null) fromName = remoteMessage.getData().get("name");

        String streamChannelId = remoteMessage.getData().get("stream_channel_id");
        // Same fallback: stream_channel_id, then channel_id, else null.
        if (streamChannelId == null) streamChannelId = remoteMessage.getData().get("channel_id");

        // The contains check already covers both exact matches, so any type containing "sos" in
        // any case, such as "SOS_ALERT" or "sos_reminder", takes the SOS path; a null type goes to
        // the general path.
        if (type != null && (type.equalsIgnoreCase("sos") || type.equalsIgnoreCase("sos_alert")
                || type.toLowerCase().contains("sos"))) {
            showSosNotification(title, body, fromUid, fromName, streamChannelId);
        } else if ("message".equalsIgnoreCase(type)) {
            showMessageNotification(title, body, fromUid, fromName);
        } else {
            showGeneralNotification(title, body);
        }
    }

    private void showMessageNotification(String title, String body, String fromUid, String fromName) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("friendUid", fromUid);
        intent.putExtra("friendName", fromName != null ? fromName : "Friend");

        // The request code is the current time cast to int, so successive notifications usually
        // get distinct PendingIntents and FLAG_UPDATE_CURRENT does not overwrite an earlier one's
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Priority and default vibration take effect before Android 8.0; from then on the
        // channel's importance and settings govern.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MESSAGE)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID_MESSAGE, builder.build());
        }
    }

    private void showSosNotification(String title, String body, String fromUid, String fromName,
                                     String streamChannelId) {
        // A channel ID from the payload is used when present and non-empty; otherwise
        // SosLiveStreamManager derives one from the sender's UID.
        String channelId = (streamChannelId != null && !streamChannelId.isEmpty())
                ? streamChannelId
                : SosLiveStreamManager.generateChannelId(fromUid);

        // Tapping the notification opens the SOS live viewer
        Intent liveIntent = new Intent(this, SosLiveViewerActivity.class);
        liveIntent.putExtra("extra_channel_id", channelId);
        liveIntent.putExtra("extra_victim_name", fromName != null ? fromName : "Friend");
        liveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The friend extras used by the chat screen are added alongside the viewer extras, both
        // with the same "Friend" fallback name.
        liveIntent.putExtra("friendUid", fromUid);
        liveIntent.putExtra("friendName", fromName != null ? fromName : "Friend");

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, (int) System.currentTimeMillis(), liveIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_SOS)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID_SOS, builder.build());
        }

        // Vibration runs after posting, in addition to any vibration the SOS channel plays.
        triggerVibration();
    }

    private void triggerVibration() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // Alternating off and on durations in milliseconds, starting with a 0 ms delay: three 400
        // ms pulses split by 200 ms pauses. The -1 below means play once without repeating.
        long[] pattern = {0, 400, 200, 400, 200, 400};
        // VibrationEffect exists only from Android 8.0; older versions use the array overload.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Any message not routed to SOS or chat lands here and opens NotificationActivity without
     * extras.
     */
    private void showGeneralNotification(String title, String body) {
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_GENERAL)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID_GENERAL, builder.build());
        }
    }

    private void createChannels() {
        // Channels do not exist before Android 8.0, where the builder settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        // Audio attributes for the channel sounds
        AudioAttributes notifAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // General alerts (friend requests, etc.)
        NotificationChannel generalChannel = new NotificationChannel(
                CHANNEL_GENERAL, "General Alerts", NotificationManager.IMPORTANCE_HIGH);
        // No sound is set on this channel, so it uses the system default sound.
        generalChannel.setDescription("Friend requests and general notifications");
        manager.createNotificationChannel(generalChannel);

        // Messages
        Uri messageSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.message_sound);
        NotificationChannel messageChannel = new NotificationChannel(
                CHANNEL_MESSAGE, "Messages", NotificationManager.IMPORTANCE_HIGH);
        messageChannel.setDescription("New chat message notifications");
        // The sound is a raw resource referenced through an android.resource URI built from the
        // package name and resource ID.
        messageChannel.setSound(messageSound, notifAttrs);
        messageChannel.enableVibration(true);
        manager.createNotificationChannel(messageChannel);

        // SOS
        Uri sosSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sos_notification);
        NotificationChannel sosChannel = new NotificationChannel(
                CHANNEL_SOS, "SOS Emergency Alerts", NotificationManager.IMPORTANCE_HIGH);
        sosChannel.setDescription("Emergency SOS alerts from friends");
        sosChannel.setSound(sosSound, notifAttrs);
        sosChannel.enableVibration(true);
        // Same pattern as triggerVibration, so the channel vibration and the explicit one match.
        sosChannel.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 400});
        manager.createNotificationChannel(sosChannel);
    }
}
