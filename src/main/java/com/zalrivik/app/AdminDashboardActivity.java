/*
 * Shows admin totals fetched from the backend and opens the users, limits, payments and companies
 * screens from four menu rows. The stats are fetched once, from onCreate. Because loadStats is
 * private and called nowhere else, returning from a sub-screen does not refresh them.
 */
package com.zalrivik.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.app.models.AdminStatsResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * AdminDashboardActivity — Admin portal dashboard with stats and menu.
 */
public class AdminDashboardActivity extends BaseActivity {

    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_dashboard);

        apiService = ApiClient.getInstance().create(ApiService.class);

        ImageView btnBack = findViewById(R.id.btnBack);
        LinearLayout rowUsers = findViewById(R.id.rowUsers);
        LinearLayout rowLimits = findViewById(R.id.rowLimits);
        LinearLayout rowPayments = findViewById(R.id.rowPayments);
        LinearLayout rowCompanies = findViewById(R.id.rowCompanies);

        btnBack.setOnClickListener(v -> finish());

        // Each row only launches its screen; this activity stays underneath and keeps the stats it
        // already loaded.
        rowUsers.setOnClickListener(v -> startActivity(new Intent(this, AdminUsersActivity.class)));
        rowLimits.setOnClickListener(v -> startActivity(new Intent(this, AdminLimitsActivity.class)));
        rowPayments.setOnClickListener(v -> startActivity(new Intent(this, AdminPaymentsActivity.class)));
        rowCompanies.setOnClickListener(v -> startActivity(new Intent(this, AdminCompaniesActivity.class)));

        loadStats();
    }

    /**
     * Looks up the three counters on each call and fills them from one stats request; the callback
     * holds the views found here.
     */
    private void loadStats() {
        TextView tvTotalUsers = findViewById(R.id.tvTotalUsers);
        TextView tvTotalCompanies = findViewById(R.id.tvTotalCompanies);
        TextView tvPendingPayments = findViewById(R.id.tvPendingPayments);

        apiService.getAdminStats().enqueue(new Callback<AdminStatsResponse>() {
            @Override
            public void onResponse(Call<AdminStatsResponse> call, Response<AdminStatsResponse> response) {
                // A non-success reply or an empty body leaves the counters at their layout text
                // with no message. Only a network or parse failure shows a toast.
                if (response.isSuccessful() && response.body() != null) {
                    tvTotalUsers.setText(String.valueOf(response.body().total_users));
                    tvTotalCompanies.setText(String.valueOf(response.body().total_companies));
                    tvPendingPayments.setText(String.valueOf(response.body().pending_payments));
                }
            }

            @Override
            public void onFailure(Call<AdminStatsResponse> call, Throwable t) {
                Toast.makeText(AdminDashboardActivity.this, "Failed to load stats", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
