/*
 * Shows the companies returned by getMyCompanies and offers dialogs to create a company, join one
 * by code, suggest a business, or open the public directory. loadCompanies runs on every onResume
 * and again after a successful create or join. It clears layoutCompaniesList and rebuilds one card
 * per item through addCompanyRow. Each card's label comes from membership_status, status and role.
 * Only cards whose company and membership are both approved open CompanyActivity. The create and
 * join dialogs check their input locally, then send requests through the apiService field set in
 * onCreate.
 */
package com.zalrivik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalrivik.app.models.CreateCompanyRequest;
import com.zalrivik.app.models.CreateCompanyResponse;
import com.zalrivik.app.models.JoinCompanyRequest;
import com.zalrivik.app.models.JoinCompanyResponse;
import com.zalrivik.app.models.MyCompaniesResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the user's existing companies and allows creating new ones.
 */
public class CompanyListActivity extends BaseActivity {

    /**
     * Set in onCreate and reused by every request; onResume always runs after onCreate, so
     * loadCompanies finds it already set.
     */
    private ApiService apiService;
    private LinearLayout layoutCompaniesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_list);

        apiService = ApiClient.getInstance().create(ApiService.class);
        layoutCompaniesList = findViewById(R.id.layoutCompaniesList);
        View btnBack = findViewById(R.id.btnBack);
        View btnCreateNew = findViewById(R.id.btnCreateNew);
        View btnSuggestBusiness = findViewById(R.id.btnSuggestBusiness);
        TextView btnJoinCompany = findViewById(R.id.btnJoinCompany);
        TextView btnCompanyDirectory = findViewById(R.id.btnCompanyDirectory);

        btnCompanyDirectory.setOnClickListener(v -> {
            startActivity(new Intent(this, CompanyDirectoryActivity.class));
        });

        // Back goes through the dispatcher, so any registered back callbacks get a chance to
        // handle it before the activity finishes.
        btnBack.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        
        btnCreateNew.setOnClickListener(v -> showCreateCompanyDialog());
        btnSuggestBusiness.setOnClickListener(v -> showSuggestBusinessDialog());
        
        btnJoinCompany.setOnClickListener(v -> showJoinCompanyDialog());
    }

    /**
     * AlertDialog dismisses on any button press, so an empty name closes the dialog with a toast
     * and the user has to reopen it to try again.
     */
    private void showSuggestBusinessDialog() {
        android.view.View dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_suggest_business, null);
        android.widget.EditText etName = dialogView.findViewById(R.id.etSuggestName);

        new AlertDialog.Builder(this)
                .setTitle("Suggest a Business")
                .setView(dialogView)
                .setPositiveButton("Send Suggestion", (dialog, which) -> {
                    String name = etName.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(this, "Business name is required", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Toast.makeText(this, "Thank you! Your suggestion for '" + name + "' has been sent to our team.", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the list each time the screen returns to the foreground, for
        // example after coming back from CompanyActivity or the directory.
        loadCompanies();
    }

    private void loadCompanies() {
        apiService.getMyCompanies().enqueue(new Callback<MyCompaniesResponse>() {
            @Override
            public void onResponse(Call<MyCompaniesResponse> call, Response<MyCompaniesResponse> response) {
                // Clearing first keeps repeated loads from stacking duplicate rows. It also runs
                // when the body is null, so an HTTP error ends with the empty-state message.
                layoutCompaniesList.removeAllViews();
                List<MyCompaniesResponse.MyCompanyItem> companies = response.body() != null ? response.body().companies : null;

                if (response.body() != null) {
                    android.util.Log.d("ZalriVikDebug", "My companies count: " + (companies != null ? companies.size() : "null"));
                }

                if (companies == null || companies.isEmpty()) {
                    TextView empty = new TextView(CompanyListActivity.this);
                    empty.setText("You are not part of any company yet. Create one or join with a code.");
                    empty.setTextColor(getResources().getColor(R.color.text_gray));
                    layoutCompaniesList.addView(empty);
                    return;
                }

                for (MyCompaniesResponse.MyCompanyItem c : companies) {
                    addCompanyRow(c);
                }
            }

            @Override
            public void onFailure(Call<MyCompaniesResponse> call, Throwable t) {
                Toast.makeText(CompanyListActivity.this, "Failed to load companies", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one card with a logo, a weighted text column holding the name and a status line, and,
     * for approved entries, a forward arrow and click handler. The card is then appended to
     * layoutCompaniesList.
     */
    private void addCompanyRow(MyCompaniesResponse.MyCompanyItem c) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dpToPx(12);
        row.setLayoutParams(params);

        // Logo
        ImageView logo = new ImageView(this);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dpToPx(65), dpToPx(65));
        logoParams.rightMargin = dpToPx(16);
        logo.setLayoutParams(logoParams);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackgroundResource(R.drawable.bg_avatar);
        if (c.profile_picture != null && !c.profile_picture.isEmpty()) {
            String url = ApiClient.resolveUrl(c.profile_picture);
            com.squareup.picasso.Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.bg_avatar)
                    .error(R.drawable.bg_avatar)
                    .fit()
                    .centerCrop()
                    .transform(new RoundedCornersTransform(24, 0))
                    .into(logo);
        }

        // Text column
        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView nameText = new TextView(this);
        nameText.setText(c.name);
        nameText.setTextColor(getResources().getColor(R.color.text_white));
        nameText.setTextSize(17);
        nameText.setTypeface(null, android.graphics.Typeface.BOLD);

        TextView statusText = new TextView(this);
        String statusLabel;
        // membership_status is checked first, so a pending join request hides the company's own
        // status; membership "pending" with status "rejected" reads "Join request pending". Any
        // status other than pending or rejected falls through to the role label, so role "admin"
        // shows "Role: Admin".
        if ("pending".equals(c.membership_status)) {
            statusLabel = "⏳ Join request pending";
        } else {
            if ("pending".equals(c.status)) {
                statusLabel = "⏳ Approval pending";
            } else if ("rejected".equals(c.status)) {
                statusLabel = "❌ Rejected by admin";
            } else {
                statusLabel = "Role: " + capitalize(c.role);
            }
        }
        statusText.setText(statusLabel);
        statusText.setTextColor(getResources().getColor(R.color.text_gray));
        statusText.setTextSize(13);
        statusText.setPadding(0, dpToPx(2), 0, 0);

        textCol.addView(nameText);
        textCol.addView(statusText);

        row.addView(logo);
        row.addView(textCol);

        // Arrow (only for approved companies)
        boolean approved = "approved".equals(c.status) && "approved".equals(c.membership_status);
        // Both the company status and the membership must equal "approved". Any other combination
        // leaves the row without an arrow or click handler and fades it to 60% opacity.
        if (approved) {
            ImageView arrow = new ImageView(this);
            // ic_back is rotated 180 degrees so it points forward.
            arrow.setImageResource(R.drawable.ic_back);
            arrow.setRotation(180);
            arrow.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)));
            arrow.setColorFilter(getResources().getColor(R.color.text_gray));
            row.addView(arrow);
            row.setOnClickListener(v -> {
                Intent intent = new Intent(CompanyListActivity.this, CompanyActivity.class);
                // company_id is passed under the "companyId" extra key.
                intent.putExtra("companyId", c.company_id);
                startActivity(intent);
            });
        } else {
            row.setAlpha(0.6f);
        }

        layoutCompaniesList.addView(row);
    }

    /**
     * Multiplies by display density and rounds; at density 3.0, the 12dp bottom margin becomes
     * 36px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Uppercases only the first character, using the default locale, and keeps the rest as is:
     * "member" becomes "Member" and "ADMIN" stays "ADMIN". Null or empty input is returned
     * unchanged, so a null role prints as "Role: null" through string concatenation.
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    // ═══════════════════════════════════════
    // CREATE COMPANY DIALOG
    // ═══════════════════════════════════════

    private void showCreateCompanyDialog() {
        android.view.View dialogView = android.view.LayoutInflater.from(this)
                .inflate(R.layout.dialog_create_company, null);

        EditText etName = dialogView.findViewById(R.id.etCompanyName);
        EditText etAddress = dialogView.findViewById(R.id.etCompanyAddress);
        EditText etWebsite = dialogView.findViewById(R.id.etCompanyWebsite);
        EditText etPhone = dialogView.findViewById(R.id.etCompanyPhone);
        EditText etEmail = dialogView.findViewById(R.id.etCompanyEmail);
        RadioGroup radioSize = dialogView.findViewById(R.id.radioGroupCompanySize);

        new AlertDialog.Builder(this)
                .setTitle("Create New Company")
                .setView(dialogView)
                .setPositiveButton("Create", (dialog, which) -> {
                    String name = etName.getText().toString().trim();
                    // Name is the only required field. Address, website, phone and email are sent
                    // trimmed and may be empty strings.
                    if (name.isEmpty()) {
                        Toast.makeText(this, "Company name is required", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String size = getSelectedSize(radioSize);
                    createCompany(name,
                            etAddress.getText().toString().trim(),
                            etWebsite.getText().toString().trim(),
                            etPhone.getText().toString().trim(),
                            etEmail.getText().toString().trim(),
                            size);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Maps the checked radio button to the size string sent in the request. With nothing checked,
     * getCheckedRadioButtonId returns -1, which matches no id and yields "".
     */
    private String getSelectedSize(RadioGroup group) {
        int id = group.getCheckedRadioButtonId();
        if (id == R.id.size1to10) return "1-10";
        if (id == R.id.size11to50) return "11-50";
        if (id == R.id.size51to200) return "51-200";
        if (id == R.id.size200plus) return "200+";
        return "";
    }

    private void createCompany(String name, String address, String website, String phone, String email, String size) {
        apiService.createCompany(new CreateCompanyRequest(name, address, website, phone, email, size)).enqueue(new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Call<CreateCompanyResponse> call, Response<CreateCompanyResponse> response) {
                // Success requires all three: a 2xx status, a parsed body, and that body's success
                // flag. A 2xx body with success false goes to the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(CompanyListActivity.this, 
                            "Company created! Waiting for admin approval.", 
                            Toast.LENGTH_LONG).show();
                    // Refresh list
                    loadCompanies();
                } else {
                    // The message comes first from the body's error field, then from the raw error
                    // body read as text, then from this default. If reading the error body throws,
                    // the default is kept.
                    String errorMsg = "Failed to create company";
                    if (response.body() != null && response.body().error != null) {
                        errorMsg = response.body().error;
                    } else if (response.errorBody() != null) {
                        try {
                            errorMsg = response.errorBody().string();
                        } catch (Exception ignored) {}
                    }
                    Toast.makeText(CompanyListActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<CreateCompanyResponse> call, Throwable t) {
                // Network and conversion failures land here, with the throwable's message appended
                // to the toast.
                Toast.makeText(CompanyListActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ═══════════════════════════════════════
    // JOIN COMPANY DIALOG
    // ═══════════════════════════════════════

    private void showJoinCompanyDialog() {
        // The hint is the only mention of six digits; any non-empty trimmed text is sent as the
        // code.
        EditText input = new EditText(this);
        input.setHint("Enter 6-digit company code");

        new AlertDialog.Builder(this)
                .setTitle("Join Company")
                .setView(input)
                .setPositiveButton("Join", (dialog, which) -> {
                    String code = input.getText().toString().trim();
                    // Empty input simply closes the dialog, with no message and no request.
                    if (code.isEmpty()) return;
                    joinCompany(code);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void joinCompany(String code) {
        apiService.joinCompany(new JoinCompanyRequest(code)).enqueue(new Callback<JoinCompanyResponse>() {
            @Override
            public void onResponse(Call<JoinCompanyResponse> call, Response<JoinCompanyResponse> response) {
                // On success the server's message is shown and the list is reloaded so it reflects
                // the join.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(CompanyListActivity.this, response.body().message, Toast.LENGTH_LONG).show();
                    loadCompanies();
                } else if (response.body() != null && response.body().error != null) {
                    Toast.makeText(CompanyListActivity.this, response.body().error, Toast.LENGTH_LONG).show();
                } else if (response.errorBody() != null) {
                    try {
                        Toast.makeText(CompanyListActivity.this, response.errorBody().string(), Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {}
                }
            }

            @Override
            public void onFailure(Call<JoinCompanyResponse> call, Throwable t) {
                Toast.makeText(CompanyListActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
