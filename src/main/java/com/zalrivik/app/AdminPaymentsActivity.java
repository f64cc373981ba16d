/*
 * Shows pending payment requests from the server as cards built in code, and lets an admin approve
 * or reject each one after a confirmation dialog. onCreate wires the list container and back
 * button, then calls loadRequests. Its callback clears the container and adds one card per item
 * through addRequestRow, or a placeholder line when there is nothing to show. Each card's buttons
 * go through confirmRespond, which posts the decision and then calls loadRequests again so the
 * list matches the server. The ApiService and the layoutRequests container are shared by all three
 * methods, so they must be set in onCreate before any load runs.
 */
package com.zalrivik.app;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalrivik.app.models.AdminPaymentsResponse;
import com.zalrivik.app.models.AdminRespondPaymentBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdminPaymentsActivity extends BaseActivity {

    /**
     * Retrofit service created once in onCreate and reused by both the list load and the respond
     * call.
     */
    private ApiService apiService;
    /**
     * Holds one card per request; it is cleared and rebuilt on every load.
     */
    private LinearLayout layoutRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_payments);

        apiService = ApiClient.getInstance().create(ApiService.class);
        layoutRequests = findViewById(R.id.layoutRequests);
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        loadRequests();
    }

    private void loadRequests() {
        apiService.getAdminPayments().enqueue(new Callback<AdminPaymentsResponse>() {
            @Override
            public void onResponse(Call<AdminPaymentsResponse> call, Response<AdminPaymentsResponse> response) {
                // Clearing first makes a reload after approve or reject replace the old cards
                // instead of appending duplicates below them.
                layoutRequests.removeAllViews();
                // A failed HTTP status, a null body, a null list and an empty list all fall
                // through to the placeholder, so a server error looks the same as having no
                // requests.
                if (response.isSuccessful() && response.body() != null
                        && response.body().requests != null && !response.body().requests.isEmpty()) {
                    for (AdminPaymentsResponse.PaymentItem item : response.body().requests) {
                        addRequestRow(item);
                    }
                } else {
                    TextView empty = new TextView(AdminPaymentsActivity.this);
                    empty.setText("No pending payment requests");
                    empty.setTextColor(getResources().getColor(R.color.text_gray));
                    layoutRequests.addView(empty);
                }
            }
            // On a network failure the cards already shown stay as they were, and only a toast
            // reports the error.
            @Override public void onFailure(Call<AdminPaymentsResponse> call, Throwable t) {
                Toast.makeText(AdminPaymentsActivity.this, "Failed to load: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one vertical card with name, plan, note, age and a two-button row, then appends it to
     * layoutRequests. Padding and margin values here are raw pixels, not dp.
     */
    private void addRequestRow(AdminPaymentsResponse.PaymentItem item) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(16, 16, 16, 16);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = 12;
        row.setLayoutParams(rowParams);

        // User name + type
        TextView nameText = new TextView(this);
        // Any type other than exactly "business", including null, is labeled Personal.
        String typeLabel = "business".equals(item.type) ? "Business" : "Personal";
        nameText.setText(item.user_name + " (" + typeLabel + ")");
        nameText.setTextColor(getResources().getColor(R.color.text_white));
        nameText.setTextSize(14);
        nameText.setTypeface(null, android.graphics.Typeface.BOLD);

        // Target plan
        TextView planText = new TextView(this);
        planText.setText("Requested: " + (item.target_plan != null ? item.target_plan.toUpperCase() : "-"));
        planText.setTextColor(getResources().getColor(R.color.accent_gold));
        planText.setTextSize(12);
        planText.setPadding(0, 4, 0, 0);

        // Note
        TextView noteText = new TextView(this);
        noteText.setText("Note: " + (item.note != null && !item.note.isEmpty() ? item.note : "-"));
        noteText.setTextColor(getResources().getColor(R.color.text_gray));
        noteText.setTextSize(11);
        noteText.setPadding(0, 4, 0, 0);

        // Time
        TextView timeText = new TextView(this);
        timeText.setText(com.zalrivik.app.LocationUtils.timeAgo(item.created_at));
        timeText.setTextColor(getResources().getColor(R.color.text_gray));
        timeText.setTextSize(10);
        timeText.setPadding(0, 4, 0, 10);

        // Buttons: Approve / Reject
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);

        TextView btnReject = new TextView(this);
        btnReject.setText("Reject");
        btnReject.setTextColor(getResources().getColor(R.color.text_white));
        btnReject.setBackgroundResource(R.drawable.bg_settings_card);
        btnReject.setGravity(android.view.Gravity.CENTER);
        btnReject.setPadding(0, 14, 0, 14);
        // Zero width with weight 1 on both buttons splits the row evenly. Only Reject gets the
        // right margin, which makes the 8px gap between the two buttons.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        btnParams.rightMargin = 8;
        btnReject.setLayoutParams(btnParams);
        // The lambdas capture this item's id and plan, so each card's buttons act only on their
        // own request.
        btnReject.setOnClickListener(v -> confirmRespond(item.id, false, item.target_plan));

        TextView btnApprove = new TextView(this);
        btnApprove.setText("Approve");
        btnApprove.setTextColor(0xFFFFFFFF);
        btnApprove.setBackgroundResource(R.drawable.bg_accept_button);
        btnApprove.setGravity(android.view.Gravity.CENTER);
        btnApprove.setPadding(0, 14, 0, 14);
        btnApprove.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        btnApprove.setOnClickListener(v -> confirmRespond(item.id, true, item.target_plan));

        btnRow.addView(btnReject);
        btnRow.addView(btnApprove);

        row.addView(nameText);
        row.addView(planText);
        row.addView(noteText);
        row.addView(timeText);
        row.addView(btnRow);

        layoutRequests.addView(row);
    }

    /**
     * Only the dialog's positive button sends the request. For an approval with target plan "gold"
     * the message reads "Approve this request for GOLD plan?". A null plan leaves a double space
     * in the text.
     */
    private void confirmRespond(int requestId, boolean approve, String targetPlan) {
        String msg = approve
                ? "Approve this request for " + (targetPlan != null ? targetPlan.toUpperCase() : "") + " plan?"
                : "Reject this payment request?";
        new AlertDialog.Builder(this)
                .setTitle(approve ? "Approve Payment" : "Reject Payment")
                .setMessage(msg)
                .setPositiveButton(approve ? "Approve" : "Reject", (d, w) -> {
                    apiService.adminRespondPayment(new AdminRespondPaymentBody(requestId, approve))
                            .enqueue(new Callback<com.zalrivik.app.models.SimpleMessageResponse>() {
                                @Override
                                public void onResponse(Call<com.zalrivik.app.models.SimpleMessageResponse> call, Response<com.zalrivik.app.models.SimpleMessageResponse> response) {
                                    // The server's message is toasted only on success. Any other
                                    // HTTP response shows nothing, but the list is still reloaded.
                                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                                        Toast.makeText(AdminPaymentsActivity.this, response.body().message, Toast.LENGTH_SHORT).show();
                                    }
                                    // Reloading after every HTTP response lets a handled request
                                    // drop out of the list without any local bookkeeping.
                                    loadRequests();
                                }
                                // A network failure does not reload, so the card stays on screen
                                // and can be tried again.
                                @Override public void onFailure(Call<com.zalrivik.app.models.SimpleMessageResponse> call, Throwable t) {
                                    Toast.makeText(AdminPaymentsActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
