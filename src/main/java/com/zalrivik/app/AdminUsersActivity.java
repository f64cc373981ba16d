/*
 * Lists users from the server in a RecyclerView, filtered by a search box and a row of role tabs,
 * and lets an admin change each user's role or plan. loadUsers fills allUsers. setupRoleTabs then
 * rebuilds the tabs, and applyFilters copies the matching users into filteredUsers, which the
 * inner adapter reads. Custom roles come from a separate request and are cached in cachedRoles,
 * then merged into the tabs. The role dialog fetches them again and falls back to "user" and
 * "admin" when none arrive. Every successful role or plan change goes through updateUserField,
 * which reloads the whole list. The search text and the selected tab are kept in fields, so every
 * rebuild applies them again.
 */
package com.zalrivik.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrivik.app.models.AddCustomRoleBody;
import com.zalrivik.app.models.AddCustomRoleResponse;
import com.zalrivik.app.models.AdminUpdateUserBody;
import com.zalrivik.app.models.AdminUsersResponse;
import com.zalrivik.app.models.CustomRolesResponse;
import com.zalrivik.app.models.SimpleMessageResponse;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdminUsersActivity extends BaseActivity {

    private ApiService apiService;
    private RecyclerView rvUsers;
    private EditText etSearchUser;
    private LinearLayout layoutRoleTabs;
    private ProgressBar loadingProgress;
    private UserAdapter adapter;

    /**
     * Full user list from the last successful load; it is replaced as a whole, never edited in
     * place.
     */
    private final List<AdminUsersResponse.AdminUserItem> allUsers = new ArrayList<>();
    /**
     * The subset of allUsers that the adapter shows. applyFilters must run after allUsers changes,
     * or the adapter keeps showing stale rows.
     */
    private final List<AdminUsersResponse.AdminUserItem> filteredUsers = new ArrayList<>();
    /**
     * Also overwritten by showRoleDialog, and used as that dialog's list when its own fetch fails.
     */
    private final List<String> cachedRoles = new ArrayList<>(); // cache from API

    /**
     * Compared with the tab text, so it holds the capitalized form such as "Admin". The value
     * "All" turns role filtering off.
     */
    private String currentSelectedRole = "All";
    /**
     * Stored lowercased and trimmed so applyFilters can use a plain contains on the lowercased
     * name and email.
     */
    private String currentSearchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_users);

        apiService = ApiClient.getInstance().create(ApiService.class);

        ImageView btnBack = findViewById(R.id.btnBack);
        rvUsers = findViewById(R.id.rvUsers);
        etSearchUser = findViewById(R.id.etSearchUser);
        layoutRoleTabs = findViewById(R.id.layoutRoleTabs);
        loadingProgress = findViewById(R.id.loadingProgress);

        btnBack.setOnClickListener(v -> finish());

        // The adapter must exist before loadUsers or any typing, since applyFilters calls
        // notifyDataSetChanged on it.
        adapter = new UserAdapter();
        rvUsers.setLayoutManager(new LinearLayoutManager(this));
        rvUsers.setAdapter(adapter);

        etSearchUser.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentSearchQuery = s.toString().toLowerCase().trim();
                applyFilters();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Both requests run at the same time and each rebuilds the tabs when it arrives, so the
        // tab row is complete whichever finishes last.
        loadUsers();
        loadCustomRoles(); // cache roles from API
    }

    private void loadUsers() {
        loadingProgress.setVisibility(View.VISIBLE);
        apiService.getAdminUsers().enqueue(new Callback<AdminUsersResponse>() {
            @Override
            public void onResponse(Call<AdminUsersResponse> call, Response<AdminUsersResponse> response) {
                loadingProgress.setVisibility(View.GONE);
                // On failure allUsers is left as it was, so the previous list stays visible.
                if (response.isSuccessful() && response.body() != null && response.body().users != null) {
                    allUsers.clear();
                    allUsers.addAll(response.body().users);
                    setupRoleTabs();
                    applyFilters();
                } else {
                    Toast.makeText(AdminUsersActivity.this, "Failed to load users", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<AdminUsersResponse> call, Throwable t) {
                loadingProgress.setVisibility(View.GONE);
                Toast.makeText(AdminUsersActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadCustomRoles() {
        apiService.getCustomRoles().enqueue(new Callback<CustomRolesResponse>() {
            @Override
            public void onResponse(Call<CustomRolesResponse> call, Response<CustomRolesResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().roles != null) {
                    cachedRoles.clear();
                    cachedRoles.addAll(response.body().roles);
                    setupRoleTabs(); // rebuild tabs with fresh custom roles
                }
            }
            @Override public void onFailure(Call<CustomRolesResponse> call, Throwable t) {}
        });
    }

    /**
     * Rebuilds the tab row from "All", then each distinct user role, then each cached custom role.
     * All are capitalized, so "admin" and "ADMIN" collapse into one "Admin" tab. The current
     * selection keeps its highlight because addRoleTab styles each tab by comparing it with
     * currentSelectedRole.
     */
    private void setupRoleTabs() {
        layoutRoleTabs.removeAllViews();
        List<String> roles = new ArrayList<>();
        roles.add("All");

        // Collect distinct roles from current users
        for (AdminUsersResponse.AdminUserItem user : allUsers) {
            // Capitalizing before the contains check finds duplicates on the normalized form. For
            // example, users with "support" and "Support" yield a single "Support" tab.
            if (user.role != null && !roles.contains(capitalize(user.role))) {
                roles.add(capitalize(user.role));
            }
        }

        // Also add custom roles from API cache
        for (String r : cachedRoles) {
            if (!roles.contains(capitalize(r))) {
                roles.add(capitalize(r));
            }
        }

        for (String role : roles) {
            addRoleTab(role);
        }
    }

    private void addRoleTab(String role) {
        TextView tab = new TextView(this);
        tab.setText(role);
        tab.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        tab.setTextSize(13);
        tab.setGravity(Gravity.CENTER);
        tab.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.rightMargin = dpToPx(10);
        tab.setLayoutParams(params);

        updateTabStyle(tab, role.equals(currentSelectedRole));

        // Clicking restyles every tab by comparing its text with the new selection. This relies on
        // every child of layoutRoleTabs being a TextView added by this method.
        tab.setOnClickListener(v -> {
            currentSelectedRole = role;
            for (int i = 0; i < layoutRoleTabs.getChildCount(); i++) {
                TextView child = (TextView) layoutRoleTabs.getChildAt(i);
                updateTabStyle(child, child.getText().toString().equals(currentSelectedRole));
            }
            applyFilters();
        });

        layoutRoleTabs.addView(tab);
    }

    private void updateTabStyle(TextView tab, boolean isSelected) {
        if (isSelected) {
            tab.setBackgroundResource(R.drawable.bg_tab_pill_selected_red);
            tab.setTextColor(0xFFFFFFFF);
        } else {
            tab.setBackgroundResource(R.drawable.bg_tab_pill);
            tab.setTextColor(getResources().getColor(R.color.text_gray));
        }
    }

    private void applyFilters() {
        filteredUsers.clear();
        for (AdminUsersResponse.AdminUserItem user : allUsers) {
            boolean matchesSearch = currentSearchQuery.isEmpty()
                    || (user.name != null && user.name.toLowerCase().contains(currentSearchQuery))
                    || (user.email != null && user.email.toLowerCase().contains(currentSearchQuery));
            // equalsIgnoreCase compares the stored role with the capitalized tab label, so a
            // stored "moderator" matches the "Moderator" tab.
            boolean matchesRole = currentSelectedRole.equals("All")
                    || (user.role != null && user.role.equalsIgnoreCase(currentSelectedRole));

            if (matchesSearch && matchesRole) {
                filteredUsers.add(user);
            }
        }
        // The whole adapter is refreshed because the filtered list can change in any way.
        adapter.notifyDataSetChanged();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 16dp gives 44px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Uppercases the first character and lowercases the rest, so "sUPPORT" becomes "Support". Null
     * or empty input is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    // ── Role Change — API custom roles, or defaults when none ──
    private void showRoleDialog(String uid, String currentRole) {
        // Roles are fetched fresh each time the dialog opens, so roles added since the screen
        // loaded are offered.
        apiService.getCustomRoles().enqueue(new Callback<CustomRolesResponse>() {
            @Override
            public void onResponse(Call<CustomRolesResponse> call, Response<CustomRolesResponse> response) {
                List<String> roles = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null && response.body().roles != null) {
                    roles.addAll(response.body().roles);
                }
                // An empty or unsuccessful response is replaced with "user" and "admin". That
                // fallback is also written into cachedRoles, so the next tab rebuild includes
                // those two roles.
                if (roles.isEmpty()) {
                    // Fallback defaults
                    roles.add("user");
                    roles.add("admin");
                }
                cachedRoles.clear();
                cachedRoles.addAll(roles);
                showRoleSelectionDialog(uid, currentRole, roles);
            }
            @Override
            public void onFailure(Call<CustomRolesResponse> call, Throwable t) {
                // On a network failure the cached list is passed directly. showRoleSelectionDialog
                // copies it before appending the add entry, so the cache is not changed.
                List<String> roles = cachedRoles.isEmpty()
                        ? new ArrayList<>(java.util.List.of("user", "admin"))
                        : cachedRoles;
                showRoleSelectionDialog(uid, currentRole, roles);
            }
        });
    }

    /**
     * Offers the given roles plus a trailing "+ Add New Custom Role" entry. Choosing that last
     * entry opens the name dialog instead of saving.
     */
    private void showRoleSelectionDialog(String uid, String currentRole, List<String> roles) {
        List<String> options = new ArrayList<>(roles);
        options.add("+ Add New Custom Role");

        // indexOf is case-sensitive against the raw role strings. When the user's role is null or
        // not in the list in that exact form, the first entry is preselected.
        int checkedIndex = roles.indexOf(currentRole);
        if (checkedIndex < 0) checkedIndex = 0;

        new AlertDialog.Builder(this)
                .setTitle("Select Role")
                .setSingleChoiceItems(options.toArray(new String[0]), checkedIndex, null)
                .setPositiveButton("Save", (dialog, which) -> {
                    AlertDialog alert = (AlertDialog) dialog;
                    // An entry is always preselected, so the position read here on Save is a valid
                    // index into options.
                    int selected = alert.getListView().getCheckedItemPosition();
                    // The add entry is always last, so comparing with options.size() - 1 finds it
                    // however many roles there are.
                    if (selected == options.size() - 1) {
                        showAddCustomRoleDialog(uid);
                    } else {
                        updateUserField(uid, "role", options.get(selected));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showAddCustomRoleDialog(String uid) {
        EditText input = new EditText(this);
        input.setHint("e.g. Moderator, Support Staff");
        new AlertDialog.Builder(this)
                .setTitle("Add Custom Role")
                .setMessage("Enter a name for the new role.")
                .setView(input)
                .setPositiveButton("Add & Assign", (dialog, which) -> {
                    String roleName = input.getText().toString().trim();
                    // A blank name just closes the dialog without sending anything.
                    if (!roleName.isEmpty()) {
                        createCustomRoleThenAssign(uid, roleName);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Creates the role on the server first. On success it assigns role_name from the response
     * rather than the typed text.
     */
    private void createCustomRoleThenAssign(String uid, String roleName) {
        apiService.addCustomRole(new AddCustomRoleBody(roleName))
                .enqueue(new Callback<AddCustomRoleResponse>() {
                    @Override
                    public void onResponse(Call<AddCustomRoleResponse> call, Response<AddCustomRoleResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            updateUserField(uid, "role", response.body().role_name);
                            // Refreshes cachedRoles and rebuilds the tabs; this runs alongside the
                            // user reload that updateUserField starts.
                            loadCustomRoles(); // refresh cached roles for next use
                        } else {
                            Toast.makeText(AdminUsersActivity.this, "Update failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override public void onFailure(Call<AddCustomRoleResponse> call, Throwable t) {
                        Toast.makeText(AdminUsersActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Plans are a fixed list of three. A currentPlan not in it, including null, preselects "free"
     * at index 0.
     */
    private void showPlanDialog(String uid, String currentPlan) {
        String[] plans = {"free", "gold", "platinum"};
        int checked = 0;
        for (int i = 0; i < plans.length; i++)
            if (plans[i].equals(currentPlan)) checked = i;
        new AlertDialog.Builder(this)
                .setTitle("Change Plan")
                .setSingleChoiceItems(plans, checked, null)
                .setPositiveButton("Save", (dialog, which) -> {
                    AlertDialog alert = (AlertDialog) dialog;
                    int selected = alert.getListView().getCheckedItemPosition();
                    updateUserField(uid, "plan", plans[selected]);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sends a single field and value for one user. On success the whole list reloads from the
     * server, so badges and tabs reflect the change; a failure leaves the list untouched.
     */
    private void updateUserField(String uid, String field, String value) {
        apiService.adminUpdateUser(new AdminUpdateUserBody(uid, field, value)).enqueue(new Callback<SimpleMessageResponse>() {
            @Override
            public void onResponse(Call<SimpleMessageResponse> call, Response<SimpleMessageResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(AdminUsersActivity.this, "Updated", Toast.LENGTH_SHORT).show();
                    loadUsers();
                } else {
                    Toast.makeText(AdminUsersActivity.this, "Update failed", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
                Toast.makeText(AdminUsersActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds rows straight from the outer filteredUsers list. Any change to that list must be
     * followed by notifyDataSetChanged, as applyFilters does.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

        @NonNull
        @Override
        public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_admin_user, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
            AdminUsersResponse.AdminUserItem user = filteredUsers.get(position);

            // Null fields get display defaults: "Unknown" for the name, an empty email, "USER" for
            // the role and "FREE" for the plan.
            holder.tvName.setText(user.name != null ? user.name : "Unknown");
            holder.tvEmail.setText(user.email != null ? user.email : "");
            holder.tvRoleBadge.setText(user.role != null ? user.role.toUpperCase() : "USER");
            holder.tvPlanBadge.setText(user.plan != null ? user.plan.toUpperCase() : "FREE");
            holder.tvPointsBadge.setText(user.credit_points + " PTS");

            // A path that is empty or only whitespace counts as missing and shows the default
            // avatar.
            if (user.profile_picture != null && !user.profile_picture.trim().isEmpty()) {
                String url = ApiClient.resolveUrl(user.profile_picture);
                Picasso.get()
                        .load(url)
                        .placeholder(R.drawable.bg_avatar)
                        .error(R.drawable.bg_avatar)
                        .into(holder.ivProfile);
            } else {
                holder.ivProfile.setImageResource(R.drawable.bg_avatar);
            }

            // Listeners are set again on every bind, so a recycled holder acts on the user it now
            // shows.
            holder.btnEditRole.setOnClickListener(v -> showRoleDialog(user.uid, user.role));
            holder.btnEditPlan.setOnClickListener(v -> showPlanDialog(user.uid, user.plan));
        }

        @Override
        public int getItemCount() {
            return filteredUsers.size();
        }

        /**
         * Looks up the row's views once per holder, so binding needs no findViewById calls.
         */
        class UserViewHolder extends RecyclerView.ViewHolder {
            ImageView ivProfile;
            TextView tvName, tvEmail, tvRoleBadge, tvPlanBadge, tvPointsBadge;
            View btnEditRole, btnEditPlan;

            UserViewHolder(View v) {
                super(v);
                ivProfile = v.findViewById(R.id.ivProfile);
                tvName = v.findViewById(R.id.tvName);
                tvEmail = v.findViewById(R.id.tvEmail);
                tvRoleBadge = v.findViewById(R.id.tvRoleBadge);
                tvPlanBadge = v.findViewById(R.id.tvPlanBadge);
                tvPointsBadge = v.findViewById(R.id.tvPointsBadge);
                btnEditRole = v.findViewById(R.id.btnEditRole);
                btnEditPlan = v.findViewById(R.id.btnEditPlan);
            }
        }
    }
}
