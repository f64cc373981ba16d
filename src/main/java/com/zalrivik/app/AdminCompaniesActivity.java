/*
 * Lists companies from the backend, filtered by verification status, and lets an admin approve,
 * reject or delete them. The currentFilter field is shared state: setupTabs reads it to highlight
 * the active pill, loadCompanies reads it to choose the query, and a tab click updates it and then
 * calls both. loadCompanies replaces the list with one card per company, built by addCompanyRow,
 * whose buttons call respondCompany or confirmDelete. A server reply to either action triggers
 * loadCompanies again, so the list is redrawn from the server rather than edited in place.
 */
package com.zalrivik.app;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalrivik.app.models.AdminCompaniesResponse;
import com.zalrivik.app.models.AdminRespondCompanyBody;
import com.zalrivik.app.models.CompanyIdBody;
import com.zalrivik.app.models.SimpleResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * AdminCompaniesActivity — manage company verifications (approve/reject pending,
 * view approved/rejected, delete companies).
 */
public class AdminCompaniesActivity extends BaseActivity {

    /**
     * Retrofit proxy for the backend, created once in onCreate and reused by every request on this
     * screen.
     */
    private ApiService apiService;
    private LinearLayout layoutCompanies;
    private LinearLayout layoutStatusTabs;
    /**
     * Holds one of pending, approved, rejected or all. Starting at pending makes the first load
     * and the first highlighted tab both Pending.
     */
    private String currentFilter = "pending";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_companies);

        apiService = ApiClient.getInstance().create(ApiService.class);
        layoutCompanies = findViewById(R.id.layoutCompanies);
        // Status tab buttons are built dynamically in setupTabs()
        layoutStatusTabs = findViewById(R.id.layoutStatusTabs);

        TextView btnBack = findViewById(R.id.btnBack);

        btnBack.setOnClickListener(v -> finish());

        // Both calls read currentFilter, so the tab highlight and the first fetch agree with no
        // extra wiring.
        setupTabs();
        loadCompanies();
    }

    private void setupTabs() {
        // setupTabs runs again on every tab click, so the old pills are removed first. Without
        // this, each click would append four more.
        layoutStatusTabs.removeAllViews();

        // These are parallel arrays: index i pairs a filter key with its label, so both must keep
        // the same length and order.
        String[] filters = {"pending", "approved", "rejected", "all"};
        String[] labels = {"Pending", "Approved", "Rejected", "All"};

        for (int i = 0; i < filters.length; i++) {
            final String filterKey = filters[i];
            TextView tab = new TextView(this);
            tab.setText(labels[i]);
            tab.setTextColor(getResources().getColor(R.color.text_white));
            tab.setTextSize(13);
            tab.setPadding(30, 14, 30, 14);
            tab.setBackgroundResource(
                    filterKey.equals(currentFilter)
                            ? R.drawable.bg_tab_pill_active
                            : R.drawable.bg_tab_pill);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = 8;
            tab.setLayoutParams(lp);
            // Rebuilding the tabs moves the active background to the tapped pill. Tapping the tab
            // that is already selected still refetches the list.
            tab.setOnClickListener(v -> {
                currentFilter = filterKey;
                setupTabs();
                loadCompanies();
            });
            layoutStatusTabs.addView(tab);
        }
    }

    private void loadCompanies() {
        // All is sent as an empty status and the other keys are sent as they are. The value is
        // captured so the reply can be checked against the filter that is current when the reply
        // arrives.
        String status = "all".equals(currentFilter) ? "" : currentFilter;
        apiService.getAdminCompanies(status).enqueue(new Callback<AdminCompaniesResponse>() {
            @Override
            public void onResponse(Call<AdminCompaniesResponse> call,
                                   Response<AdminCompaniesResponse> response) {
                // A reply for a tab the admin has since left is dropped.
                if (!status.equals("all".equals(currentFilter) ? "" : currentFilter)) return;
                // Old rows are cleared only after that check passes. For example, with a pending
                // request in flight and the admin now on Approved, the reply's "pending" differs
                // from "approved", and the screen keeps its rows until the approved reply lands.
                layoutCompanies.removeAllViews();
                List<AdminCompaniesResponse.AdminCompanyItem> companies =
                        response.body() != null ? response.body().companies : null;
                if (companies == null || companies.isEmpty()) {
                    TextView empty = new TextView(AdminCompaniesActivity.this);
                    empty.setText("No companies in this category");
                    empty.setTextColor(getResources().getColor(R.color.text_gray));
                    layoutCompanies.addView(empty);
                    return;
                }
                for (AdminCompaniesResponse.AdminCompanyItem c : companies) {
                    addCompanyRow(c);
                }
            }

            @Override
            public void onFailure(Call<AdminCompaniesResponse> call, Throwable t) {
                // On a network or parse failure only a toast appears; the rows from the last
                // successful load stay on screen.
                Toast.makeText(AdminCompaniesActivity.this,
                        "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one vertical card (a bold name with the upper-cased status, an owner/count/code line,
     * an optional contact block and a button row) and appends it to the list.
     */
    private void addCompanyRow(AdminCompaniesResponse.AdminCompanyItem c) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(16, 16, 16, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 12;
        row.setLayoutParams(lp);

        TextView name = new TextView(this);
        name.setText(c.name + "  [" + c.status.toUpperCase() + "]");
        name.setTextColor(getResources().getColor(R.color.text_white));
        name.setTextSize(15);
        name.setTypeface(null, android.graphics.Typeface.BOLD);

        TextView meta = new TextView(this);
        // A missing owner name prints as a dash; the employee count and code are concatenated as
        // they come.
        meta.setText("Owner: " + (c.admin_name != null ? c.admin_name : "-")
                + " • " + c.employee_count + " employees • Code: " + c.code);
        meta.setTextColor(getResources().getColor(R.color.text_gray));
        meta.setTextSize(11);
        meta.setPadding(0, 4, 0, 0);

        // Contact details
        TextView contact = new TextView(this);
        StringBuilder contactText = new StringBuilder();
        // Each present, non-empty field adds one line ending in a newline; the website line has no
        // newline.
        if (c.address != null && !c.address.isEmpty()) contactText.append("📍 ").append(c.address).append("\n");
        if (c.phone != null && !c.phone.isEmpty()) contactText.append("📞 ").append(c.phone).append("\n");
        if (c.email != null && !c.email.isEmpty()) contactText.append("✉️ ").append(c.email).append("\n");
        if (c.website != null && !c.website.isEmpty()) contactText.append("🌐 ").append(c.website);
        // trim drops a trailing newline when the website is absent, so a card with only address
        // and phone gets two lines and no blank third line.
        contact.setText(contactText.toString().trim());
        contact.setTextColor(getResources().getColor(R.color.text_gray));
        contact.setTextSize(11);
        contact.setPadding(0, 6, 0, 6);

        row.addView(name);
        row.addView(meta);
        // The contact view is attached only when some field was present, so cards without contact
        // data get no empty padded gap.
        if (contactText.length() > 0) row.addView(contact);

        // Buttons row
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, 10, 0, 0);

        // Only pending companies get Approve and Reject; approved and rejected ones offer only
        // Delete.
        if ("pending".equals(c.status)) {
            TextView btnAccept = new TextView(this);
            btnAccept.setText("Approve");
            btnAccept.setTextColor(0xFFFFFFFF);
            btnAccept.setBackgroundResource(R.drawable.bg_accept_button);
            btnAccept.setPadding(0, 12, 0, 12);
            btnAccept.setGravity(android.view.Gravity.CENTER);
            LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            acceptParams.rightMargin = 8;
            btnAccept.setLayoutParams(acceptParams);
            // The lambda captures this card's company_id, so each button acts on its own company.
            btnAccept.setOnClickListener(v -> respondCompany(c.company_id, true));

            TextView btnReject = new TextView(this);
            btnReject.setText("Reject");
            btnReject.setTextColor(getResources().getColor(R.color.text_white));
            btnReject.setBackgroundResource(R.drawable.bg_settings_card);
            btnReject.setPadding(0, 12, 0, 12);
            btnReject.setGravity(android.view.Gravity.CENTER);
            btnReject.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            btnReject.setOnClickListener(v -> respondCompany(c.company_id, false));

            btnRow.addView(btnAccept);
            btnRow.addView(btnReject);
        }

        TextView btnDelete = new TextView(this);
        btnDelete.setText("Delete");
        btnDelete.setTextColor(getResources().getColor(R.color.primary_red));
        btnDelete.setBackgroundResource(R.drawable.bg_settings_card);
        btnDelete.setPadding(0, 12, 0, 12);
        btnDelete.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The left gap is needed only when Approve and Reject come before Delete, which is when
        // the row already holds two children.
        if (btnRow.getChildCount() > 0) deleteParams.leftMargin = 8;
        btnDelete.setLayoutParams(deleteParams);
        btnDelete.setOnClickListener(v -> confirmDelete(c.company_id, c.name));
        btnRow.addView(btnDelete);

        row.addView(btnRow);
        layoutCompanies.addView(row);
    }

    /**
     * Posts the company id with the approve-or-reject decision. Success needs an HTTP success, a
     * body and its success flag; anything else shows Update failed.
     */
    private void respondCompany(String companyId, boolean accept) {
        apiService.adminRespondCompany(new AdminRespondCompanyBody(companyId, accept))
                .enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(AdminCompaniesActivity.this,
                                    accept ? "Approved" : "Rejected", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AdminCompaniesActivity.this, "Update failed", Toast.LENGTH_SHORT).show();
                        }
                        // Reloading after success or refusal redraws from server state, so an
                        // approved company disappears from the Pending tab. onFailure does not
                        // reload.
                        loadCompanies();
                    }
                    @Override
                    public void onFailure(Call<SimpleResponse> call, Throwable t) {
                        Toast.makeText(AdminCompaniesActivity.this,
                                "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Nothing is sent until the dialog's Delete button is pressed. Cancel has no listener and only
     * closes the dialog.
     */
    private void confirmDelete(String companyId, String name) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Company")
                .setMessage("Permanently delete \"" + name + "\" and all its data (employees, vehicles, alerts)? This cannot be undone.")
                .setPositiveButton("Delete", (d, w) -> {
                    apiService.adminDeleteCompany(new CompanyIdBody(companyId))
                            .enqueue(new Callback<SimpleResponse>() {
                                @Override
                                public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                                        Toast.makeText(AdminCompaniesActivity.this,
                                                "Company deleted", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(AdminCompaniesActivity.this,
                                                "Failed to remove", Toast.LENGTH_SHORT).show();
                                    }
                                    // The reload runs whatever the reply says, so a deleted
                                    // company drops out of the current tab.
                                    loadCompanies();
                                }
                                @Override
                                public void onFailure(Call<SimpleResponse> call, Throwable t) {
                                    Toast.makeText(AdminCompaniesActivity.this,
                                            "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
