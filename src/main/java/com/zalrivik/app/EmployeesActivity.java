/*
 * Shows a company's employee list and its panic-alert history in two containers, each filled by
 * its own asynchronous request started from onCreate. Each response handler clears its container
 * before rebuilding rows, so reloads replace rows rather than append them. Employees in danger are
 * listed first, and when the launching intent asks for danger only, the rest are dropped. The
 * viewer's role, taken from the employee response, decides whether non-admin rows get Change Role
 * and Remove buttons. Those buttons open dialogs that call the server and then reload the list.
 */
package com.zalrivik.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalrivik.app.models.CompanyAlertsResponse;
import com.zalrivik.app.models.CompanyEmployeesResponse;
import com.zalrivik.app.models.EmployeeIdBody;
import com.zalrivik.app.models.SimpleResponse;
import com.zalrivik.app.models.UpdateRoleBody;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmployeesActivity extends BaseActivity {

    private ApiService apiService;
    /**
     * Company whose data is shown, read from the "companyId" intent extra; when it is absent both
     * loaders return at once and both lists stay empty.
     */
    private String companyId;
    /**
     * Caller's role as reported by the last successful employee load; it stays null until then.
     */
    private String myRole;
    /**
     * When true, only employees flagged as in danger are listed; it defaults to false if the
     * launching intent omits the extra.
     */
    private boolean showDangerOnly;
    private LinearLayout layoutEmployees, layoutAlerts;
    private TextView tvDangerZoneHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees);

        apiService = ApiClient.getInstance().create(ApiService.class);
        companyId = getIntent().getStringExtra("companyId");
        showDangerOnly = getIntent().getBooleanExtra("showDangerOnly", false);

        android.widget.TextView btnBack = findViewById(R.id.btnBack);
        layoutEmployees = findViewById(R.id.layoutEmployees);
        layoutAlerts = findViewById(R.id.layoutAlerts);
        tvDangerZoneHeader = findViewById(R.id.tvDangerZoneHeader);

        btnBack.setOnClickListener(v -> finish());

        // The two loads run independently, so either list may appear first and one can fail
        // without affecting the other.
        loadEmployees();
        loadAlerts();
    }

    private void loadEmployees() {
        if (companyId == null) return;

        apiService.getCompanyEmployees(companyId).enqueue(new Callback<CompanyEmployeesResponse>() {
            @Override
            public void onResponse(Call<CompanyEmployeesResponse> call, Response<CompanyEmployeesResponse> response) {
                // Clearing happens for every response, so an error response leaves the list empty
                // with no message, while a network failure goes to onFailure and leaves the
                // previous rows in place.
                layoutEmployees.removeAllViews();
                if (response.isSuccessful() && response.body() != null && response.body().employees != null) {
                    myRole = response.body().my_role;
                    // Any role other than admin or manager, including null, hides the management
                    // buttons on every row.
                    boolean isAdminOrManager = "admin".equals(myRole) || "manager".equals(myRole);

                    List<CompanyEmployeesResponse.EmployeeItem> employees = response.body().employees;
                    
                    // Separate danger zone employees
                    List<CompanyEmployeesResponse.EmployeeItem> dangerList = new ArrayList<>();
                    // Example: employees A (safe), B (in danger), C (safe) give dangerList [B];
                    // the full view then shows B, A, C.
                    for (CompanyEmployeesResponse.EmployeeItem emp : employees) {
                        if (emp.is_in_danger) dangerList.add(emp);
                    }

                    // Show danger zone header if any
                    tvDangerZoneHeader.setVisibility(dangerList.isEmpty() ? View.GONE : View.VISIBLE);

                    // If showing danger only
                    if (showDangerOnly) {
                        // An empty danger list here shows the alert-specific message rather than
                        // the generic empty one.
                        if (dangerList.isEmpty()) {
                            addEmptyMessage(layoutEmployees, "No active panic alerts");
                        }
                        for (CompanyEmployeesResponse.EmployeeItem emp : dangerList) {
                            addEmployeeRow(emp, isAdminOrManager, true);
                        }
                        // Returning here keeps safe employees out of the danger-only view.
                        return;
                    }

                    // Checked after the danger pass; with no employees the danger list is empty
                    // too, so the header is already hidden.
                    if (employees.isEmpty()) {
                        addEmptyMessage(layoutEmployees, "No employees found");
                        return;
                    }

                    // Danger zone first
                    for (CompanyEmployeesResponse.EmployeeItem emp : dangerList) {
                        addEmployeeRow(emp, isAdminOrManager, true);
                    }

                    // Then normal employees
                    for (CompanyEmployeesResponse.EmployeeItem emp : employees) {
                        // Skipping flagged employees keeps the ones already drawn above from
                        // appearing twice.
                        if (!emp.is_in_danger) {
                            addEmployeeRow(emp, isAdminOrManager, false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CompanyEmployeesResponse> call, Throwable t) {
                // Only a toast is shown; the request is not retried.
                android.widget.Toast.makeText(EmployeesActivity.this, "Failed to load employees", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one card for an employee and appends it to the employee container; canManage comes
     * from the viewer's role, and isDanger picks the danger background and the fallback location
     * text. Sizes passed to setPadding and LayoutParams are raw pixels, not density-scaled units.
     */
    private void addEmployeeRow(CompanyEmployeesResponse.EmployeeItem emp, boolean canManage, boolean isDanger) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(isDanger ? R.drawable.bg_danger_badge : R.drawable.bg_card);
        row.setPadding(16, 16, 16, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 10;
        row.setLayoutParams(lp);

        // Top row: Avatar + Name + Location + Role
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

        // Avatar
        TextView avatar = new TextView(this);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(80, 80);
        avatarLp.rightMargin = 14;
        avatar.setLayoutParams(avatarLp);
        avatar.setBackgroundResource(R.drawable.bg_avatar);
        avatar.setGravity(android.view.Gravity.CENTER);
        // Shows the name's first character as written, e.g. "maria" gives "m"; a null or empty
        // name shows "?".
        avatar.setText(emp.name != null && !emp.name.isEmpty() ? String.valueOf(emp.name.charAt(0)) : "?");
        avatar.setTextColor(getResources().getColor(R.color.bg_dark));
        avatar.setTypeface(null, android.graphics.Typeface.BOLD);

        // Name & location column
        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all the space left after the 80-pixel
        // avatar.
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Name + Role row
        LinearLayout nameRoleRow = new LinearLayout(this);
        nameRoleRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRoleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView nameText = new TextView(this);
        nameText.setText(emp.name);
        nameText.setTextColor(getResources().getColor(R.color.text_white));
        nameText.setTextSize(14);
        nameText.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameLp.rightMargin = 8;
        nameText.setLayoutParams(nameLp);

        TextView roleBadge = new TextView(this);
        roleBadge.setText(capitalize(emp.role));
        roleBadge.setTextColor(android.graphics.Color.WHITE);
        roleBadge.setTextSize(9);
        roleBadge.setPadding(14, 4, 14, 4);
        int badgeRes = R.drawable.bg_role_badge_employee;
        // Only the exact strings "admin" and "manager" get their own badges; any other role, null
        // included, uses the employee badge.
        if ("admin".equals(emp.role)) badgeRes = R.drawable.bg_role_badge;
        else if ("manager".equals(emp.role)) badgeRes = R.drawable.bg_role_badge_manager;
        roleBadge.setBackgroundResource(badgeRes);

        nameRoleRow.addView(nameText);
        nameRoleRow.addView(roleBadge);

        // Location line
        TextView locText = new TextView(this);
        // A non-null latitude means the location is shown; the name falls back to "-", and the age
        // suffix is added only when an update time exists, e.g. "📍 Office • " followed by the
        // LocationUtils.timeAgo text.
        if (emp.lat != null) {
            String locInfo = "📍 " + (emp.location_name != null ? emp.location_name : "-");
            if (emp.location_last_update != null) {
                locInfo += " • " + LocationUtils.timeAgo(emp.location_last_update);
            }
            locText.setText(locInfo);
        } else {
            // Without coordinates, danger rows and normal rows get different explanatory text.
            locText.setText(isDanger ? "📍 Location shared during alert" : "Location not visible to you");
        }
        locText.setTextColor(getResources().getColor(R.color.text_white));
        locText.setTextSize(11);
        locText.setPadding(0, 4, 0, 0);

        textCol.addView(nameRoleRow);
        textCol.addView(locText);

        topRow.addView(avatar);
        topRow.addView(textCol);
        row.addView(topRow);

        // Action buttons (admin/manager only, never for an admin)
        if (canManage && !"admin".equals(emp.role)) {
            LinearLayout actionRow = new LinearLayout(this);
            actionRow.setOrientation(LinearLayout.HORIZONTAL);
            actionRow.setPadding(0, 10, 0, 0);

            // Change Role button
            TextView btnChangeRole = new TextView(this);
            btnChangeRole.setText("Change Role");
            btnChangeRole.setTextColor(getResources().getColor(R.color.primary_red));
            btnChangeRole.setTextSize(11);
            btnChangeRole.setBackgroundResource(R.drawable.bg_settings_card);
            btnChangeRole.setPadding(16, 10, 16, 10);
            btnChangeRole.setGravity(android.view.Gravity.CENTER);
            // Both buttons use zero width with weight 1, so they split the row equally, separated
            // by the 8-pixel right margin here.
            LinearLayout.LayoutParams btnLp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            btnLp1.rightMargin = 8;
            btnChangeRole.setLayoutParams(btnLp1);
            // Each lambda captures this row's employee, so a button acts on the employee it was
            // drawn for.
            btnChangeRole.setOnClickListener(v -> showChangeRoleDialog(emp));

            // Remove button
            TextView btnRemove = new TextView(this);
            btnRemove.setText("Remove");
            btnRemove.setTextColor(getResources().getColor(R.color.primary_red));
            btnRemove.setTextSize(11);
            btnRemove.setBackgroundResource(R.drawable.bg_settings_card);
            btnRemove.setPadding(16, 10, 16, 10);
            btnRemove.setGravity(android.view.Gravity.CENTER);
            btnRemove.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            btnRemove.setOnClickListener(v -> confirmRemove(emp));

            actionRow.addView(btnChangeRole);
            actionRow.addView(btnRemove);
            row.addView(actionRow);
        }

        layoutEmployees.addView(row);
    }

    /**
     * Upper-cases only the first character using the default locale, e.g. "manager" becomes
     * "Manager"; null and empty strings come back unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    private void showChangeRoleDialog(CompanyEmployeesResponse.EmployeeItem emp) {
        // Labels and server values are parallel arrays: the dialog's item index picks both, so
        // index 0 sends "manager" and index 1 sends "employee". The admin role is never offered.
        String[] roles = {"Manager", "Employee"};
        String[] roleValues = {"manager", "employee"};
        new AlertDialog.Builder(this)
                .setTitle("Change Role for " + emp.name)
                .setItems(roles, (dialog, which) -> {
                    apiService.updateEmployeeRole(new UpdateRoleBody(emp.id, roleValues[which]))
                            .enqueue(new Callback<SimpleResponse>() {
                                @Override
                                public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                                    // Only a 2xx response whose body reports success counts; the
                                    // list then reloads so the new badge appears.
                                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                                        Toast.makeText(EmployeesActivity.this, "Role updated", Toast.LENGTH_SHORT).show();
                                        loadEmployees();
                                    } else {
                                        // This same message is shown for any rejected request,
                                        // whether an error status, an empty body or success set to
                                        // false.
                                        Toast.makeText(EmployeesActivity.this, "Only the admin can change roles", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                @Override
                                public void onFailure(Call<SimpleResponse> call, Throwable t) {
                                    Toast.makeText(EmployeesActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                })
                .show();
    }

    /**
     * Asks for confirmation before removing; the Cancel button has no listener, so it only closes
     * the dialog.
     */
    private void confirmRemove(CompanyEmployeesResponse.EmployeeItem emp) {
        new AlertDialog.Builder(this)
                .setTitle("Remove Employee")
                .setMessage("Remove " + emp.name + " from the company?")
                .setPositiveButton("Remove", (d, w) -> {
                    apiService.removeEmployee(new EmployeeIdBody(emp.id)).enqueue(new Callback<SimpleResponse>() {
                        @Override
                        public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().success) {
                                Toast.makeText(EmployeesActivity.this, "Employee removed", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(EmployeesActivity.this, "Failed to remove", Toast.LENGTH_SHORT).show();
                            }
                            // Reloading after both outcomes makes the list match what the server
                            // now holds; a network failure goes to onFailure and does not reload.
                            loadEmployees();
                        }
                        @Override
                        public void onFailure(Call<SimpleResponse> call, Throwable t) {
                            Toast.makeText(EmployeesActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Fills the alerts container from the company's alert list, one row per alert in the order
     * received.
     */
    private void loadAlerts() {
        if (companyId == null) return;

        apiService.getCompanyAlerts(companyId).enqueue(new Callback<CompanyAlertsResponse>() {
            @Override
            public void onResponse(Call<CompanyAlertsResponse> call, Response<CompanyAlertsResponse> response) {
                layoutAlerts.removeAllViews();
                // An error status, missing body, null list or empty list all show the same
                // placeholder.
                if (!response.isSuccessful() || response.body() == null || response.body().alerts == null
                        || response.body().alerts.isEmpty()) {
                    addEmptyMessage(layoutAlerts, "No panic alerts");
                    return;
                }

                for (CompanyAlertsResponse.CompanyAlertItem alert : response.body().alerts) {
                    // created_at is turned into relative text before the row is built.
                    addAlertRow(alert.employee_name, LocationUtils.timeAgo(alert.created_at), alert.status);
                }
            }

            @Override
            public void onFailure(Call<CompanyAlertsResponse> call, Throwable t) {
                // A network failure shows the same placeholder as an empty result.
                addEmptyMessage(layoutAlerts, "No panic alerts");
            }
        });
    }

    /**
     * Appends one alert row: status "active" shows the siren icon and "has an active alert", while
     * any other status, null included, shows the check icon and "(resolved)". Example: name "Tom"
     * with status "active" reads "Tom has an active alert".
     */
    private void addAlertRow(String name, String time, String status) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(16, 14, 16, 14);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 8;
        row.setLayoutParams(lp);

        TextView icon = new TextView(this);
        icon.setText("active".equals(status) ? "🚨" : "✅");
        icon.setTextSize(18);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconLp.rightMargin = 12;
        icon.setLayoutParams(iconLp);

        TextView text = new TextView(this);
        text.setText(name + ("active".equals(status) ? " has an active alert" : " (resolved)"));
        text.setTextColor(getResources().getColor(R.color.text_white));
        text.setTextSize(13);
        // Weight 1 on the text pushes the time label to the right edge of the row.
        text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView timeText = new TextView(this);
        timeText.setText(time);
        timeText.setTextColor(getResources().getColor(R.color.text_gray));
        timeText.setTextSize(10);

        row.addView(icon);
        row.addView(text);
        row.addView(timeText);
        layoutAlerts.addView(row);
    }

    /**
     * Appends a gray placeholder line to the given container without clearing it; callers clear
     * the container first when needed.
     */
    private void addEmptyMessage(LinearLayout container, String message) {
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setTextColor(getResources().getColor(R.color.text_gray));
        tv.setTextSize(12);
        container.addView(tv);
    }
}
