package com.zalrivik.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.app.models.NotificationIdBody;
import com.zalrivik.app.models.NotificationsResponse;
import com.zalrivik.app.models.SimpleResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the user's in-app notifications. Tapping an unread one marks it read; the header button
 * marks them all read.
 */
public class NotificationActivity extends BaseActivity {

    private ApiService apiService;
    private LinearLayout layoutNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        apiService = ApiClient.getInstance().create(ApiService.class);
        layoutNotifications = findViewById(R.id.layoutNotifications);
        View btnBack = findViewById(R.id.btnBack);
        View btnMarkAllRead = findViewById(R.id.btnMarkAllRead);

        btnBack.setOnClickListener(v -> finish());
        btnMarkAllRead.setOnClickListener(v -> markAllRead());

        loadNotifications();
    }

    private void loadNotifications() {
        apiService.getNotifications().enqueue(new Callback<NotificationsResponse>() {
            @Override
            public void onResponse(Call<NotificationsResponse> call, Response<NotificationsResponse> response) {
                layoutNotifications.removeAllViews();
                List<NotificationsResponse.NotifItem> items =
                        response.body() != null ? response.body().notifications : null;
                if (items == null || items.isEmpty()) {
                    TextView empty = new TextView(NotificationActivity.this);
                    empty.setText("No notifications yet.");
                    empty.setTextColor(getResources().getColor(R.color.text_gray));
                    layoutNotifications.addView(empty);
                    return;
                }
                for (NotificationsResponse.NotifItem item : items) {
                    addNotificationRow(item);
                }
            }

            @Override
            public void onFailure(Call<NotificationsResponse> call, Throwable t) {
                Toast.makeText(NotificationActivity.this, "Failed to load notifications", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * One card per notification. Unread cards (is_read null or 0) are fully opaque with a bold
     * title; read ones are dimmed.
     */
    private void addNotificationRow(NotificationsResponse.NotifItem item) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dpToPx(10);
        row.setLayoutParams(params);

        boolean unread = item.is_read == null || item.is_read == 0;

        TextView title = new TextView(this);
        title.setText(item.title != null ? item.title : "Notification");
        title.setTextColor(getResources().getColor(R.color.text_white));
        title.setTextSize(15);
        title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        row.addView(title);

        if (item.subtitle != null && !item.subtitle.isEmpty()) {
            TextView subtitle = new TextView(this);
            subtitle.setText(item.subtitle);
            subtitle.setTextColor(getResources().getColor(R.color.text_gray));
            subtitle.setTextSize(13);
            row.addView(subtitle);
        }

        if (item.created_at != null) {
            TextView time = new TextView(this);
            time.setText(LocationUtils.timeAgo(item.created_at));
            time.setTextColor(getResources().getColor(R.color.text_gray));
            time.setTextSize(11);
            row.addView(time);
        }

        if (!unread) row.setAlpha(0.6f);

        row.setOnClickListener(v -> {
            // A read notification, or one without an id, needs no request.
            if (item.id == null || (item.is_read != null && item.is_read != 0)) return;
            markRead(item, row, title);
        });

        layoutNotifications.addView(row);
    }

    private void markRead(NotificationsResponse.NotifItem item, LinearLayout row, TextView title) {
        apiService.markNotificationRead(new NotificationIdBody(item.id)).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // Only this card changes; the list is not reloaded.
                    item.is_read = 1;
                    title.setTypeface(null, Typeface.NORMAL);
                    row.setAlpha(0.6f);
                } else {
                    Toast.makeText(NotificationActivity.this, "Failed to mark as read", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                Toast.makeText(NotificationActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void markAllRead() {
        apiService.markAllRead().enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(NotificationActivity.this, "All notifications marked as read", Toast.LENGTH_SHORT).show();
                    loadNotifications();
                } else {
                    Toast.makeText(NotificationActivity.this, "Failed to mark all as read", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                Toast.makeText(NotificationActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
