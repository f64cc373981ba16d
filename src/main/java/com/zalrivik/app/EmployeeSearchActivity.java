/*
 * Lets a user search for people by name or email and add one to a company whose id comes from the
 * "companyId" intent extra. Each search clears the result list, sends the query with that id, and
 * builds one row per returned user with an initial, the name and an Add button. Tapping Add sends
 * that user's uid with the company id. A confirmed success closes the screen; other outcomes show
 * an error message where one can be read, and the screen stays open.
 */
package com.zalrivik.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.app.models.AddEmployeeBody;
import com.zalrivik.app.models.SearchUsersResponse;
import com.zalrivik.app.models.SimpleResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmployeeSearchActivity extends BaseActivity {

    private ApiService apiService;
    /**
     * Read once from the launching intent and sent with every search and every add; a missing
     * extra leaves it null.
     */
    private String companyId;
    private EditText etSearch;
    private LinearLayout layoutResults;
    /** The latest search; a reply to an earlier one is dropped. */
    private Call<SearchUsersResponse> searchCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_search);

        apiService = ApiClient.getInstance().create(ApiService.class);
        companyId = getIntent().getStringExtra("companyId");

        TextView btnBack      = findViewById(R.id.btnBack);
        TextView btnSearch    = findViewById(R.id.btnSearch);
        etSearch              = findViewById(R.id.etSearch);
        layoutResults         = findViewById(R.id.layoutResults);

        btnBack.setOnClickListener(v -> finish());
        btnSearch.setOnClickListener(v -> searchUsers());
    }

    private void searchUsers() {
        // Blank or whitespace-only input stops here with a toast and sends no request.
        String query = etSearch.getText().toString().trim();
        if (query.isEmpty()) {
            Toast.makeText(this, "Enter a name or email", Toast.LENGTH_SHORT).show();
            return;
        }
        // Old rows are cleared at once so results from an earlier search never mix with the new
        // ones.
        layoutResults.removeAllViews();

        // The call is stored before it is enqueued so that its callback can compare itself with
        // the latest search.
        searchCall = apiService.searchUsersForCompany(query, companyId);
        searchCall.enqueue(new Callback<SearchUsersResponse>() {
            @Override
            public void onResponse(Call<SearchUsersResponse> call,
                                   Response<SearchUsersResponse> response) {
                // If another search started after this one, searchCall now points to that one and
                // this reply is ignored.
                if (call != searchCall) return;
                if (response.isSuccessful() && response.body() != null) {
                    List<SearchUsersResponse.UserItem> users = response.body().users;
                    // A null or empty list shows a single "No users found" line instead of rows.
                    if (users == null || users.isEmpty()) {
                        TextView noResult = new TextView(EmployeeSearchActivity.this);
                        noResult.setText("No users found");
                        noResult.setTextColor(getResources().getColor(R.color.text_gray));
                        layoutResults.addView(noResult);
                        return;
                    }
                    for (SearchUsersResponse.UserItem user : users) {
                        addResultRow(user.name, user.uid);
                    }
                } else {
                    Toast.makeText(EmployeeSearchActivity.this, "Search failed", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<SearchUsersResponse> call, Throwable t) {
                Toast.makeText(EmployeeSearchActivity.this, "Search failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sizes, margins and paddings here are raw pixels, since LayoutParams and setPadding take
     * pixels.
     */
    private void addResultRow(String name, String uid) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(16, 16, 16, 16);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = 10;
        row.setLayoutParams(rowParams);

        TextView avatar = new TextView(this);
        LinearLayout.LayoutParams avatarParams =
                new LinearLayout.LayoutParams(80, 80);
        avatarParams.rightMargin = 16;
        avatar.setLayoutParams(avatarParams);
        avatar.setBackgroundResource(R.drawable.bg_avatar);
        avatar.setGravity(android.view.Gravity.CENTER);
        // The avatar shows the first character of the name, or "?" when there is none.
        avatar.setText(name != null && !name.isEmpty() ? String.valueOf(name.charAt(0)) : "?");
        avatar.setTextColor(getResources().getColor(R.color.bg_dark));
        avatar.setTypeface(null, android.graphics.Typeface.BOLD);

        TextView nameText = new TextView(this);
        nameText.setText(name);
        nameText.setTextColor(getResources().getColor(R.color.text_white));
        nameText.setTextSize(14);
        // Zero width with weight 1 makes the name fill the space between the avatar and Add,
        // keeping Add at the right edge.
        nameText.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView addBtn = new TextView(this);
        addBtn.setText("Add");
        addBtn.setTextColor(getResources().getColor(R.color.primary_red));
        addBtn.setPadding(20, 10, 20, 10);
        // The uid and name are captured for each row, so each Add button adds its own user.
        addBtn.setOnClickListener(v -> addEmployee(uid, name));

        row.addView(avatar);
        row.addView(nameText);
        row.addView(addBtn);
        layoutResults.addView(row);
    }

    /**
     * The name is used only in the success toast.
     */
    private void addEmployee(String uid, String name) {
        apiService.addEmployeeDirectly(
                new AddEmployeeBody(uid, companyId))
                .enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Call<SimpleResponse> call,
                                           Response<SimpleResponse> response) {
                        // Only a 2xx reply whose body reports success closes the screen.
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success) {
                            Toast.makeText(EmployeeSearchActivity.this,
                                    name + " added to the company", Toast.LENGTH_SHORT).show();
                            finish();
                        }else {
                            // A response with an error body shows it; a 2xx reply with success
                            // false shows the body's error.
                            if (response.errorBody() != null) {
                                // Reading the error body can throw; in that case no message is
                                // shown.
                                try {
                                    Toast.makeText(EmployeeSearchActivity.this,
                                            " Error " +
                                                    response.errorBody().string(), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {}
                            } else if (response.body() != null) {
                                Toast.makeText(EmployeeSearchActivity.this,
                                        " Error " + response.body().error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<SimpleResponse> call, Throwable t) {
                        // Network and conversion failures show the exception's message and keep
                        // the screen open.
                        Toast.makeText(EmployeeSearchActivity.this,
                                "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
