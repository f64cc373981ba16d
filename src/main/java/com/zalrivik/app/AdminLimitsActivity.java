/*
 * Lets an admin view and edit plan limits and prices held in the backend's config map: friend
 * counts, daily SOS and message quotas, personal plan prices, and business employee caps and
 * prices. onCreate binds sixteen labelled inputs, labels them, then calls loadLimits, which fills
 * each input from one config key. saveLimits reads the same sixteen inputs under the same keys and
 * posts the whole map. Each key must therefore appear in both methods, with matching fallback
 * numbers.
 */
package com.zalrivik.app;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.firestore.FirebaseFirestore;
import com.zalrivik.app.models.AppConfigResponse;
import com.zalrivik.app.models.SimpleResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * AdminLimitsActivity — manage limits via backend API.
 */
public class AdminLimitsActivity extends BaseActivity {

    private FirebaseFirestore db;

    /**
     * Sixteen inputs in five groups, each holding one value per plan tier; every input maps to
     * exactly one config key.
     */
    private LabeledInput inputFreeFriend, inputGoldFriend, inputPlatinumFriend;
    private LabeledInput inputFreeSos, inputGoldSos, inputPlatinumSos;
    private LabeledInput inputFreeMsg, inputGoldMsg, inputPlatinumMsg;
    private LabeledInput inputGoldPrice, inputPlatinumPrice;
    private LabeledInput inputBizFreeEmp, inputBizGoldEmp, inputBizPlatinumEmp;
    private LabeledInput inputBizGoldPrice, inputBizPlatinumPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_limits);

        db = FirebaseFirestore.getInstance();

        ImageView btnBack = findViewById(R.id.btnBack);
        TextView btnSaveLimits = findViewById(R.id.btnSaveLimits);

        inputFreeFriend = findViewById(R.id.inputFreeFriend);
        inputGoldFriend = findViewById(R.id.inputGoldFriend);
        inputPlatinumFriend = findViewById(R.id.inputPlatinumFriend);

        inputFreeSos = findViewById(R.id.inputFreeSos);
        inputGoldSos = findViewById(R.id.inputGoldSos);
        inputPlatinumSos = findViewById(R.id.inputPlatinumSos);

        inputFreeMsg = findViewById(R.id.inputFreeMsg);
        inputGoldMsg = findViewById(R.id.inputGoldMsg);
        inputPlatinumMsg = findViewById(R.id.inputPlatinumMsg);

        inputGoldPrice = findViewById(R.id.inputGoldPrice);
        inputPlatinumPrice = findViewById(R.id.inputPlatinumPrice);

        inputBizFreeEmp = findViewById(R.id.inputBizFreeEmp);
        inputBizGoldEmp = findViewById(R.id.inputBizGoldEmp);
        inputBizPlatinumEmp = findViewById(R.id.inputBizPlatinumEmp);
        inputBizGoldPrice = findViewById(R.id.inputBizGoldPrice);
        inputBizPlatinumPrice = findViewById(R.id.inputBizPlatinumPrice);

        // Labels repeat across groups (three inputs read Free Plan, for example), so the labels
        // alone do not tell the groups apart.
        setLabels();

        btnBack.setOnClickListener(v -> finish());
        btnSaveLimits.setOnClickListener(v -> saveLimits());

        // Loading is asynchronous, so the inputs keep their initial contents until the config
        // reply arrives. A Save tap before then sends whatever getValue returns for them.
        loadLimits();
    }

    private void setLabels() {
        inputFreeFriend.setLabelText("Free Plan");
        inputGoldFriend.setLabelText("Gold Plan");
        inputPlatinumFriend.setLabelText("Platinum Plan");

        inputFreeSos.setLabelText("Free Plan");
        inputGoldSos.setLabelText("Gold Plan");
        inputPlatinumSos.setLabelText("Platinum Plan");

        inputFreeMsg.setLabelText("Free Plan");
        inputGoldMsg.setLabelText("Gold Plan");
        inputPlatinumMsg.setLabelText("Platinum Plan");

        inputGoldPrice.setLabelText("Gold Price");
        inputPlatinumPrice.setLabelText("Platinum Price");

        inputBizFreeEmp.setLabelText("Free Plan");
        inputBizGoldEmp.setLabelText("Gold Plan");
        inputBizPlatinumEmp.setLabelText("Platinum Plan");
        inputBizGoldPrice.setLabelText("Gold Price");
        inputBizPlatinumPrice.setLabelText("Platinum Price");
    }

    /**
     * Fetches the app config and copies it into the inputs, reporting only a network or parse
     * failure.
     */
    private void loadLimits() {
        ApiService apiService = ApiClient.getInstance().create(ApiService.class);
        apiService.getAppConfig().enqueue(new Callback<AppConfigResponse>() {
            @Override
            public void onResponse(Call<AppConfigResponse> call, Response<AppConfigResponse> response) {
                // An HTTP error, an empty body or a missing config map leaves every input as it
                // was, with no toast.
                if (response.isSuccessful() && response.body() != null && response.body().config != null) {
                    Map<String, Integer> cfg = response.body().config;
                    // getOrDefault fills a key that is absent from the map with the fallback; a
                    // config without free_friend shows 2, for example. These fallbacks match the
                    // numbers passed to getValue in saveLimits.
                    inputFreeFriend.setValue(cfg.getOrDefault("free_friend", 2));
                    inputGoldFriend.setValue(cfg.getOrDefault("gold_friend", 7));
                    inputPlatinumFriend.setValue(cfg.getOrDefault("platinum_friend", 20));
                    inputFreeSos.setValue(cfg.getOrDefault("free_sos_daily", 1));
                    inputGoldSos.setValue(cfg.getOrDefault("gold_sos_daily", 5));
                    inputPlatinumSos.setValue(cfg.getOrDefault("platinum_sos_daily", 999));
                    inputFreeMsg.setValue(cfg.getOrDefault("free_message_daily", 20));
                    inputGoldMsg.setValue(cfg.getOrDefault("gold_message_daily", 200));
                    inputPlatinumMsg.setValue(cfg.getOrDefault("platinum_message_daily", 999));
                    inputGoldPrice.setValue(cfg.getOrDefault("gold_price", 100));
                    inputPlatinumPrice.setValue(cfg.getOrDefault("platinum_price", 150));
                    inputBizFreeEmp.setValue(cfg.getOrDefault("biz_free_employee", 5));
                    inputBizGoldEmp.setValue(cfg.getOrDefault("biz_gold_employee", 50));
                    inputBizPlatinumEmp.setValue(cfg.getOrDefault("biz_platinum_employee", 200));
                    inputBizGoldPrice.setValue(cfg.getOrDefault("biz_gold_price", 500));
                    inputBizPlatinumPrice.setValue(cfg.getOrDefault("biz_platinum_price", 1000));
                }
            }

            @Override
            public void onFailure(Call<AppConfigResponse> call, Throwable t) {
                // After a failed load the inputs keep their current contents, so a later Save
                // posts those values.
                Toast.makeText(AdminLimitsActivity.this, "Failed to load limits", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the full map of sixteen keys from the inputs and posts it in one request, so
     * unchanged values are sent again too.
     */
    private void saveLimits() {
        Map<String, Integer> data = new HashMap<>();
        // Each argument to getValue is the same number loadLimits falls back to for that key. The
        // result is cast to int to fit the Integer map.
        data.put("free_friend", (int) inputFreeFriend.getValue(2));
        data.put("gold_friend", (int) inputGoldFriend.getValue(7));
        data.put("platinum_friend", (int) inputPlatinumFriend.getValue(20));
        data.put("free_sos_daily", (int) inputFreeSos.getValue(1));
        data.put("gold_sos_daily", (int) inputGoldSos.getValue(5));
        data.put("platinum_sos_daily", (int) inputPlatinumSos.getValue(999));
        data.put("free_message_daily", (int) inputFreeMsg.getValue(20));
        data.put("gold_message_daily", (int) inputGoldMsg.getValue(200));
        data.put("platinum_message_daily", (int) inputPlatinumMsg.getValue(999));
        data.put("gold_price", (int) inputGoldPrice.getValue(100));
        data.put("platinum_price", (int) inputPlatinumPrice.getValue(150));
        data.put("biz_free_employee", (int) inputBizFreeEmp.getValue(5));
        data.put("biz_gold_employee", (int) inputBizGoldEmp.getValue(50));
        data.put("biz_platinum_employee", (int) inputBizPlatinumEmp.getValue(200));
        data.put("biz_gold_price", (int) inputBizGoldPrice.getValue(500));
        data.put("biz_platinum_price", (int) inputBizPlatinumPrice.getValue(1000));

        // A new proxy is created for each load and each save; the screen keeps no ApiService
        // field.
        ApiService apiService = ApiClient.getInstance().create(ApiService.class);
        apiService.adminUpdateConfig(data).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                // Success needs an HTTP success, a body and its success flag. The inputs are not
                // reloaded afterwards, so they show what was sent, not what the server stored.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(AdminLimitsActivity.this, "All limits updated", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AdminLimitsActivity.this, "Failed to save settings", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                Toast.makeText(AdminLimitsActivity.this, "Failed to save: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
