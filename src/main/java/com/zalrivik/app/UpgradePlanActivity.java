/*
 * Shows the user's current plan with its limits, lists the gold and platinum limits and yearly
 * prices, and lets the user send an upgrade request with a payment note. onCreate wires the views
 * and starts loadUserAndLimits, whose profile call sets currentPlan and then calls loadConfig
 * whether the call succeeded or failed. That chaining makes sure currentPlan is settled before
 * loadConfig picks the current limits. showPaymentDialog reads the same field, so a tap before the
 * profile reply compares against the default plan. Submitting only shows a toast, and the screen
 * is not reloaded afterwards.
 */
package com.zalrivik.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.zalrivik.app.models.AppConfigResponse;
import com.zalrivik.app.models.PersonalUpgradeRequest;
import com.zalrivik.app.models.ProfileResponse;
import com.zalrivik.app.models.SimpleMessageResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpgradePlanActivity extends BaseActivity {

    private TextView tvCurrentPlan, tvCurrentLimits, tvGoldDetails, tvGoldPrice, tvPlatinumDetails, tvPlatinumPrice;
    private ApiService apiService;
    /**
     * Stays "free" when the profile call fails, has no user, or has a null plan. Any string other
     * than "gold" or "platinum" selects the free limits in loadConfig but is still shown
     * uppercased as the plan name.
     */
    private String currentPlan = "free";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_plan);

        apiService = ApiClient.getInstance().create(ApiService.class);

        TextView btnBack = findViewById(R.id.btnBack);
        tvCurrentPlan = findViewById(R.id.tvCurrentPlan);
        tvCurrentLimits = findViewById(R.id.tvCurrentLimits);
        tvGoldDetails = findViewById(R.id.tvGoldDetails);
        tvGoldPrice = findViewById(R.id.tvGoldPrice);
        tvPlatinumDetails = findViewById(R.id.tvPlatinumDetails);
        tvPlatinumPrice = findViewById(R.id.tvPlatinumPrice);
        TextView btnRequestGold = findViewById(R.id.btnRequestGold);
        TextView btnRequestPlatinum = findViewById(R.id.btnRequestPlatinum);

        btnBack.setOnClickListener(v -> finish());

        btnRequestGold.setOnClickListener(v -> showPaymentDialog("gold"));
        btnRequestPlatinum.setOnClickListener(v -> showPaymentDialog("platinum"));

        loadUserAndLimits();
    }

    private void loadUserAndLimits() {
        // Assumes a signed-in user, since getUid is called on the current user directly.
        String myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // Read the current plan from the profile, then load the plan limits either way
        apiService.getProfile(myUid).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                // When this check fails the field keeps its earlier value rather than being reset.
                if (response.isSuccessful() && response.body() != null && response.body().user != null) {
                    currentPlan = response.body().user.plan != null ? response.body().user.plan : "free";
                }
                loadConfig();
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                loadConfig();
            }
        });
    }

    private void loadConfig() {
        apiService.getAppConfig().enqueue(new Callback<AppConfigResponse>() {
            @Override
            public void onResponse(Call<AppConfigResponse> call, Response<AppConfigResponse> response) {
                // An unsuccessful reply or one without a config map leaves every view at its
                // layout value with no message; only a transport failure shows the toast.
                if (response.isSuccessful() && response.body() != null && response.body().config != null) {
                    Map<String, Integer> c = response.body().config;

                    // Each value falls back to a fixed number when its key is absent, so a config
                    // without "gold_friend" still shows 7 friends for gold.
                    int freeFriend = c.getOrDefault("free_friend", 2);
                    int goldFriend = c.getOrDefault("gold_friend", 7);
                    int platinumFriend = c.getOrDefault("platinum_friend", 20);

                    int freeSos = c.getOrDefault("free_sos_daily", 1);
                    int goldSos = c.getOrDefault("gold_sos_daily", 5);
                    int platinumSos = c.getOrDefault("platinum_sos_daily", 999);

                    int freeMsg = c.getOrDefault("free_message_daily", 20);
                    int goldMsg = c.getOrDefault("gold_message_daily", 200);
                    int platinumMsg = c.getOrDefault("platinum_message_daily", 999);

                    int goldPrice = c.getOrDefault("gold_price", 100);
                    int platinumPrice = c.getOrDefault("platinum_price", 150);

                    tvCurrentPlan.setText(currentPlan.toUpperCase());

                    // Picks by exact match on the plan name, checking platinum first, then gold,
                    // with every other value using the free numbers. With the defaults and
                    // currentPlan "gold" the three lines give 7, 5 and 200, shown as "7 Friends •
                    // 5 SOS/day • 200 Messages/day".
                    int curFriend = "platinum".equals(currentPlan) ? platinumFriend : "gold".equals(currentPlan) ? goldFriend : freeFriend;
                    int curSos = "platinum".equals(currentPlan) ? platinumSos : "gold".equals(currentPlan) ? goldSos : freeSos;
                    int curMsg = "platinum".equals(currentPlan) ? platinumMsg : "gold".equals(currentPlan) ? goldMsg : freeMsg;

                    tvCurrentLimits.setText(curFriend + " Friends • " + curSos + " SOS/day • " + curMsg + " Messages/day");

                    tvGoldDetails.setText(goldFriend + " Friends • " + goldSos + " SOS/day • " + goldMsg + " Messages/day");
                    // The price gets a K prefix and a yearly suffix, so the default 100 reads
                    // "K100 / year".
                    tvGoldPrice.setText("K" + goldPrice + " / year");

                    tvPlatinumDetails.setText(platinumFriend + " Friends • " + platinumSos + " SOS/day • " + platinumMsg + " Messages/day");
                    tvPlatinumPrice.setText("K" + platinumPrice + " / year");
                }
            }

            @Override
            public void onFailure(Call<AppConfigResponse> call, Throwable t) {
                Toast.makeText(UpgradePlanActivity.this, "Failed to load plan details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showPaymentDialog(String targetPlan) {
        // Only an exact match is refused; a platinum user can still open the gold request.
        if (targetPlan.equals(currentPlan)) {
            Toast.makeText(this, "You are already on this plan", Toast.LENGTH_SHORT).show();
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_payment_note, null);
        EditText etNote = dialogView.findViewById(R.id.etPaymentNote);

        // Any target other than "gold" gets the platinum title; the two buttons pass only those
        // two strings.
        new AlertDialog.Builder(this)
                .setTitle(targetPlan.equals("gold") ? "Request Gold Plan" : "Request Platinum Plan")
                .setView(dialogView)
                .setPositiveButton("Submit Request", (dialog, which) -> {
                    // The note is trimmed, and an empty note is still submitted.
                    submitPaymentRequest(targetPlan, etNote.getText().toString().trim());
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void submitPaymentRequest(String targetPlan, String note) {
        // Success needs an HTTP success, a body and its success flag set; anything else, including
        // a body whose flag is false, shows the generic failure toast. currentPlan is not changed
        // here, so the screen keeps showing the old plan.
        apiService.requestPersonalUpgrade(new PersonalUpgradeRequest(targetPlan, note))
                .enqueue(new Callback<SimpleMessageResponse>() {
                    @Override
                    public void onResponse(Call<SimpleMessageResponse> call, Response<SimpleMessageResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(UpgradePlanActivity.this, "Request submitted. We'll review and update you.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(UpgradePlanActivity.this, "Failed to submit request", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
                        // Network or parsing failures show the throwable's message after "Failed:
                        // ".
                        Toast.makeText(UpgradePlanActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
