/*
 * Shows the signed-in user's connected friends and pending friend requests in two tabs, loading
 * both from the backend through ApiService with Retrofit callbacks, which run on the main thread
 * on Android. The friends list is kept unfiltered in allFriends and redrawn by renderFriends,
 * which applies the search text and tag filters, then sorts with SOS-active friends first and the
 * chosen sort mode inside each group. A filter dialog edits a working copy of the tag selection
 * and commits it on Apply, and the same committed filter, through getFilteredFriends, picks the
 * recipients of a blast message. Tag edits go to the server first and change the cached FriendItem
 * only on success, after which the tag dialog and the list are redrawn. While the screen is
 * resumed, a main-thread Handler reloads the friends list every five seconds so the online and
 * last-seen text stays current.
 */
package com.zalrivik.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.zalrivik.app.models.AddFriendTagBody;
import com.zalrivik.app.models.FriendRequestsResponse;
import com.zalrivik.app.models.FriendsResponse;
import com.zalrivik.app.models.NotifyNearbyBody;
import com.zalrivik.app.models.NotifyNearbyResponse;
import com.zalrivik.app.models.RemoveFriendTagBody;
import com.zalrivik.app.models.RespondRequestBody;
import com.zalrivik.app.models.SimpleMessageResponse;
import com.zalrivik.app.models.SimpleResponse;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All state lives in fields touched only from the main thread: UI callbacks, Retrofit callbacks
 * and the Handler runnable all run there, so the lists and filter sets are read and written
 * without locking.
 */
public class FriendsActivity extends BaseActivity {

    private ApiService apiService;
    private LinearLayout tabConnected, tabPending;
    private LinearLayout layoutFriendsList, layoutRequestsList;
    private EditText etFriendSearch;
    private TextView tvTabConnectedText, tvTabPendingText;
    private View underlineConnected, underlinePending, dotFilterActive;
    private boolean showingConnected = true;
    private String myUid;

    // Filter/Sort state
    private ImageView btnFilter;
    /**
     * The unfiltered list from the last successful friends load, and the single source for
     * renderFriends, getFilteredFriends and the tag checkboxes. Each reload replaces its contents,
     * and tag edits change its FriendItem objects in place until the next reload brings fresh
     * objects.
     */
    private final List<FriendsResponse.FriendItem> allFriends = new ArrayList<>();
    /**
     * Read only by compareFriends and the filter dialog. Any value other than "za", "online" or
     * "nearest" sorts as A-Z in both places.
     */
    private String sortMode = "az"; // az, za, online, nearest
    /**
     * Tags the user committed with Apply. An empty set means no tag filter, and a non-empty set
     * keeps a friend who has at least one of these tags, so the match is OR, not AND.
     */
    private final java.util.Set<String> selectedTagFilters = new java.util.HashSet<>();

    // My own location cache so we don't have to ask Google Play Services every refresh
    private double myLat, myLng;
    /**
     * Stays false until the location callback delivers a fix. Until then myLat and myLng hold 0.0
     * and must not be read, which is why distanceOf and compareFriends both check this flag.
     */
    private boolean myLocationKnown = false;

    // A friend is "online" if their location was updated within this window (5 minutes).
    private static final long ONLINE_THRESHOLD_MS = 5 * 60 * 1000L;

    // Auto-refresh the Friends list every 5 seconds while this screen is visible.
    // Picks up online/offline + last-seen changes without needing a manual refresh.
    private final Handler autoRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again after each reload, so one post from onResume keeps a reload every 5000 ms
     * running until onPause removes it. The next reload does not wait for the previous network
     * call to finish.
     */
    private final Runnable autoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Every reload ends in renderFriends, so the current search text, tag filter and sort
            // are reapplied to the fresh data each time.
            loadConnectedFriends();
            autoRefreshHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Every view must be looked up before the listeners are set and before
     * updateFilterButtonIndicator runs, because that method reads dotFilterActive. The data itself
     * is loaded in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        apiService = ApiClient.getInstance().create(ApiService.class);
        // Requires a signed-in user: FirebaseAuth returns null from getCurrentUser() when nobody
        // is signed in, and getUid() would then throw.
        myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        ImageView btnBack = findViewById(R.id.btnBack);
        TextView btnAddFriend = findViewById(R.id.btnAddFriend);
        btnFilter = findViewById(R.id.btnFilter);
        dotFilterActive = findViewById(R.id.dotFilterActive);
        layoutFriendsList = findViewById(R.id.layoutFriendsList);
        layoutRequestsList = findViewById(R.id.layoutRequestsList);
        etFriendSearch = findViewById(R.id.etFriendSearch);
        tabConnected = findViewById(R.id.tabConnected);
        tabPending = findViewById(R.id.tabPending);
        tvTabConnectedText = findViewById(R.id.tvTabConnectedText);
        tvTabPendingText = findViewById(R.id.tvTabPendingText);
        underlineConnected = findViewById(R.id.underlineConnected);
        underlinePending = findViewById(R.id.underlinePending);

        btnBack.setOnClickListener(v -> finish());
        // No result comes back from this screen. The friend list is refreshed because onResume
        // reloads both tabs when this activity returns to the front.
        btnAddFriend.setOnClickListener(v -> startActivity(new Intent(this, AddFriendActivity.class)));
        btnFilter.setOnClickListener(v -> showFilterDialog());

        ImageView btnBlastMessage = findViewById(R.id.btnBlastMessage);
        // The blast button is optional in the layout, so the listener is attached only when the
        // view exists.
        if (btnBlastMessage != null) {
            btnBlastMessage.setOnClickListener(v -> showBlastMessageDialog());
        }

        tabConnected.setOnClickListener(v -> switchTab(true));
        tabPending.setOnClickListener(v -> switchTab(false));

        // Each text change redraws the list from the cached allFriends, with no network request,
        // so typing is instant and works offline.
        etFriendSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { renderFriends(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Pre-fetch my location once (cached in fields). This is a background best-effort
        // — if it fails (no GPS, no permission), Nearest sort just falls back to A-Z.
        fetchMyLocation();

        // With the defaults (sort "az", no tags) this hides the dot. Later it is called again
        // after every Apply or Reset.
        updateFilterButtonIndicator();
    }

    /**
     * Runs on first show and each time the user comes back from another screen, so both tabs
     * reload each time. The first timed reload follows 5 seconds after these immediate ones.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadConnectedFriends();
        loadPendingRequests();
        // Start 5-second auto-refresh for online/last-seen updates.
        autoRefreshHandler.postDelayed(autoRefreshRunnable, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop the auto-refresh when we leave the screen, to avoid wasted network calls.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
    }

    // Get my current location once so the Nearest sort can compute distances.
    private void fetchMyLocation() {
        // Continues if either fine or coarse location is granted. It never asks for permission, so
        // a user who has not granted it only loses the Nearest ordering.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return; // No permission — location stays unknown.
        }

        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
        // getLastLocation gives the last cached fix and can give null when there is none, in which
        // case the flag stays false. The result arrives asynchronously, so renders that happen
        // before it sort Nearest by name only, and the list is not redrawn when the fix arrives.
        client.getLastLocation().addOnSuccessListener(loc -> {
            if (loc != null) {
                myLat = loc.getLatitude();
                myLng = loc.getLongitude();
                myLocationKnown = true;
            }
        });
    }

    /**
     * The two tabs mirror each other: each of the color, underline and visibility lines picks the
     * opposite value for the other tab. The search box is hidden on Pending because search applies
     * only to the friends list.
     */
    private void switchTab(boolean connected) {
        showingConnected = connected;
        int activeColor = ContextCompat.getColor(this, R.color.text_white);
        int inactiveColor = ContextCompat.getColor(this, R.color.text_gray);

        tvTabConnectedText.setTextColor(connected ? activeColor : inactiveColor);
        tvTabPendingText.setTextColor(!connected ? activeColor : inactiveColor);
        underlineConnected.setBackgroundResource(connected ? R.drawable.bg_tab_underline : android.R.color.transparent);
        underlinePending.setBackgroundResource(!connected ? R.drawable.bg_tab_underline : android.R.color.transparent);

        layoutFriendsList.setVisibility(connected ? View.VISIBLE : View.GONE);
        layoutRequestsList.setVisibility(!connected ? View.VISIBLE : View.GONE);
        etFriendSearch.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    /**
     * Changes to the sort buttons and checkboxes stay local until Apply. Reset clears everything
     * at once, and closing the dialog any other way discards the edits because tempSelected and
     * the radio state are never read.
     */
    private void showFilterDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_friend_filter, null);
        android.widget.RadioGroup radioGroupSort = dialogView.findViewById(R.id.radioGroupSort);
        android.widget.RadioButton sortAZ = dialogView.findViewById(R.id.sortAZ);
        android.widget.RadioButton sortZA = dialogView.findViewById(R.id.sortZA);
        android.widget.RadioButton sortOnline = dialogView.findViewById(R.id.sortOnline);
        android.widget.RadioButton sortNearest = dialogView.findViewById(R.id.sortNearest);
        LinearLayout layoutTagFilters = dialogView.findViewById(R.id.layoutTagFiltersInDialog);
        TextView btnReset = dialogView.findViewById(R.id.btnResetFilter);
        TextView btnApply = dialogView.findViewById(R.id.btnApplyFilter);

        // Pre-check current sort
        switch (sortMode) {
            case "za": sortZA.setChecked(true); break;
            case "online": sortOnline.setChecked(true); break;
            case "nearest": sortNearest.setChecked(true); break;
            // Handles "az" and any unknown mode, matching the default branch of compareFriends.
            default: sortAZ.setChecked(true); break;
        }

        // Build tag checkboxes inside the dialog (live, not applied until Apply)
        java.util.Set<String> tempSelected = new java.util.HashSet<>(selectedTagFilters);
        // Passing the copy rather than selectedTagFilters is what lets a cancelled dialog leave
        // the active filter untouched.
        buildTagCheckboxesInDialog(layoutTagFilters, tempSelected);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        // Card-style background, matching other dialogs, so they don't render transparent
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_card);
        }

        // Reset restores the defaults that updateFilterButtonIndicator treats as inactive, so the
        // dot disappears. It does not clear the search text.
        btnReset.setOnClickListener(v -> {
            sortMode = "az";
            selectedTagFilters.clear();
            renderFriends();
            updateFilterButtonIndicator();
            dialog.dismiss();
        });

        btnApply.setOnClickListener(v -> {
            // If no radio button is checked, the id matches none of the branches and the mode
            // falls back to "az".
            int checkedId = radioGroupSort.getCheckedRadioButtonId();
            if (checkedId == R.id.sortZA) sortMode = "za";
            else if (checkedId == R.id.sortOnline) sortMode = "online";
            else if (checkedId == R.id.sortNearest) sortMode = "nearest";
            else sortMode = "az";

            // Clearing first makes Apply replace the old selection instead of merging with it. For
            // example, changing {Work} to {Friend} leaves only Friend.
            selectedTagFilters.clear();
            selectedTagFilters.addAll(tempSelected);

            renderFriends();
            updateFilterButtonIndicator();
            dialog.dismiss();
        });

        // Blast Message entry point.
        // It sends to THIS SAME currently filtered list shown on screen.
        TextView btnBlastMessageInDialog = dialogView.findViewById(R.id.btnBlastMessageInDialog);
        if (btnBlastMessageInDialog != null) {
            // The blast recipients come from the committed selectedTagFilters and the current
            // search text, not from checkbox changes made in this dialog and not yet applied.
            btnBlastMessageInDialog.setOnClickListener(v -> {
                dialog.dismiss();
                showBlastMessageDialog();
            });
        }

        dialog.show();
    }

    // Compute the currently filtered list of friends using the same logic as renderFriends()
    private List<FriendsResponse.FriendItem> getFilteredFriends() {
        // Mirrors the filter in renderFriends without the sort, so a change to one must be made in
        // the other or the blast count will differ from the list on screen. Example: the query
        // "an" keeps "Dana" and "Anika", and with tags {Work, Family - Parent} a friend tagged
        // only "Work" is kept.
        String query = etFriendSearch.getText() != null
                ? etFriendSearch.getText().toString().toLowerCase().trim() : "";
        List<FriendsResponse.FriendItem> filtered = new ArrayList<>();
        for (FriendsResponse.FriendItem f : allFriends) {
            // A friend without a name is dropped only while a query is typed. With an empty query,
            // every friend passes this check.
            if (!query.isEmpty() && (f.name == null || !f.name.toLowerCase().contains(query))) {
                continue;
            }
            if (!selectedTagFilters.isEmpty()) {
                List<String> ft = f.friend_tags != null ? f.friend_tags : java.util.Collections.emptyList();
                boolean matchesAny = false;
                for (String t : selectedTagFilters) {
                    if (ft.contains(t)) {
                        matchesAny = true;
                        break;
                    }
                }
                if (!matchesAny) continue;
            }
            filtered.add(f);
        }
        return filtered;
    }

    // Extract the UIDs from the filtered friends list, for the Blast Message API call
    private List<String> getFilteredTargetUids() {
        // Friends with a null or empty uid are skipped, so the recipient count can be lower than
        // the number of rows shown.
        List<String> uids = new ArrayList<>();
        for (FriendsResponse.FriendItem f : getFilteredFriends()) {
            if (f.uid != null && !f.uid.isEmpty()) {
                uids.add(f.uid);
            }
        }
        return uids;
    }

    // Blast Message dialog — sends to the current filter buckets (or everyone if no filters are active)
    private void showBlastMessageDialog() {
        // The recipient list is captured once, when the dialog opens. Auto-refreshes while the
        // dialog is open do not change who receives the message.
        List<String> targetUids = getFilteredTargetUids();
        if (targetUids.isEmpty()) {
            Toast.makeText(this, "No filtered users to send message to.", Toast.LENGTH_SHORT).show();
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_blast_message, null);
        TextView tvBlastTargetCount = dialogView.findViewById(R.id.tvBlastTargetCount);
        EditText etBlastMessage = dialogView.findViewById(R.id.etBlastMessage);
        TextView btnCancelBlast = dialogView.findViewById(R.id.btnCancelBlast);
        TextView btnSendBlast = dialogView.findViewById(R.id.btnSendBlast);

        // Shows the number of uids captured above. The server later reports its own sent_count,
        // which the success toast uses instead.
        tvBlastTargetCount.setText("This message will be sent as an alert Message to "
                + targetUids.size() + " filtered user(s).");

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_card);
        }

        btnCancelBlast.setOnClickListener(v -> dialog.dismiss());
        // An empty or whitespace-only message keeps the dialog open with a hint. Otherwise the
        // button is disabled and relabelled so a second tap cannot send twice. It is never
        // re-enabled, because every outcome closes the dialog.
        btnSendBlast.setOnClickListener(v -> {
            String message = etBlastMessage.getText().toString().trim();
            if (message.isEmpty()) {
                Toast.makeText(this, "Please enter a message.", Toast.LENGTH_SHORT).show();
                return;
            }
            btnSendBlast.setEnabled(false);
            btnSendBlast.setText("Sending...");

            apiService.notifyNearbyUsers(new NotifyNearbyBody(targetUids, message))
                    .enqueue(new Callback<NotifyNearbyResponse>() {
                        @Override
                        public void onResponse(Call<NotifyNearbyResponse> call, Response<NotifyNearbyResponse> response) {
                            dialog.dismiss();
                            // Success needs an HTTP 2xx status, a parsed body and the body's
                            // success flag all at once. Anything else falls to the error branch.
                            if (response.isSuccessful() && response.body() != null && response.body().success) {
                                int sentCount = response.body().sent_count;
                                Toast.makeText(FriendsActivity.this,
                                        "Blast message sent to " + sentCount + " user(s)!",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A server-supplied error message is preferred. If there is none,
                                // for example on a non-2xx response where Retrofit leaves body()
                                // null, the generic text is shown.
                                String error = (response.body() != null && response.body().error != null)
                                        ? response.body().error : "Failed to send blast message.";
                                Toast.makeText(FriendsActivity.this, error, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<NotifyNearbyResponse> call, Throwable t) {
                            dialog.dismiss();
                            Toast.makeText(FriendsActivity.this, "Network error. Failed to send message.", Toast.LENGTH_SHORT).show();
                        }
                    });
        });

        dialog.show();
    }

    /**
     * Offers every tag found on any connected friend, not just those currently visible. The
     * LinkedHashSet removes exact duplicates, but matching is case-sensitive, so "work" and "Work"
     * become two separate checkboxes.
     */
    private void buildTagCheckboxesInDialog(LinearLayout container, java.util.Set<String> tempSelected) {
        // Gather all unique tags from ALL connected friends (not just filtered)
        java.util.LinkedHashSet<String> allTagsSet = new java.util.LinkedHashSet<>();
        for (FriendsResponse.FriendItem f : allFriends) {
            if (f.friend_tags != null) allTagsSet.addAll(f.friend_tags);
        }

        // With no tags on any friend, only a label is shown and tempSelected keeps whatever it was
        // copied from.
        if (allTagsSet.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No tags set yet");
            none.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
            none.setTextSize(12f);
            container.addView(none);
            return;
        }

        // Sort alphabetically
        List<String> allTags = new ArrayList<>(allTagsSet);
        java.util.Collections.sort(allTags, String.CASE_INSENSITIVE_ORDER);

        for (String tag : allTags) {
            android.widget.CheckBox cb = new android.widget.CheckBox(this);
            cb.setText(tag);
            cb.setTextColor(ContextCompat.getColor(this, R.color.text_white));
            cb.setTextSize(13f);
            // Starts from the working copy, so a box is checked if its tag is in the committed
            // filter when the dialog opens.
            cb.setChecked(tempSelected.contains(tag));
            // Writes straight into the set shared with the Apply lambda. This is the only way
            // checkbox choices reach selectedTagFilters.
            cb.setOnCheckedChangeListener((btn, checked) -> {
                if (checked) tempSelected.add(tag);
                else tempSelected.remove(tag);
            });
            container.addView(cb);
        }
    }

    private void updateFilterButtonIndicator() {
        // The dot shows for any non-A-Z sort or any selected tag. Search text does not count as a
        // filter here.
        boolean filterActive = !"az".equals(sortMode) || !selectedTagFilters.isEmpty();
        dotFilterActive.setVisibility(filterActive ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the cache and redraws on any HTTP response. On a network failure the old list stays
     * on screen and a toast appears, and with the 5-second auto-refresh running, each failed
     * attempt shows its own toast.
     */
    private void loadConnectedFriends() {
        apiService.getFriends().enqueue(new Callback<FriendsResponse>() {
            @Override
            public void onResponse(Call<FriendsResponse> call, Response<FriendsResponse> response) {
                // The clear runs before the success check, so a non-2xx response or empty body
                // leaves the list empty and renderFriends shows "No friends added yet".
                allFriends.clear();
                if (response.isSuccessful() && response.body() != null && response.body().friends != null) {
                    allFriends.addAll(response.body().friends);
                }
                renderFriends();
            }

            @Override
            public void onFailure(Call<FriendsResponse> call, Throwable t) {
                Toast.makeText(FriendsActivity.this, "Failed to load friends: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                android.util.Log.e("ZalriVikDebug", "Friends load failed", t);
            }
        });
    }

    private void loadPendingRequests() {
        apiService.getFriendRequests().enqueue(new Callback<FriendRequestsResponse>() {
            @Override
            public void onResponse(Call<FriendRequestsResponse> call, Response<FriendRequestsResponse> response) {
                // The old rows are removed first so reloads never stack up duplicates. A non-2xx
                // response, whose body() is null in Retrofit, shows the empty message.
                layoutRequestsList.removeAllViews();
                List<FriendRequestsResponse.RequestItem> requests = response.body() != null ? response.body().requests : null;

                if (requests == null || requests.isEmpty()) {
                    addEmptyMessage(layoutRequestsList, "No pending requests.");
                    return;
                }

                for (FriendRequestsResponse.RequestItem req : requests) {
                    // The request id passed here is what respondToRequest later sends to the
                    // server to accept or reject.
                    addRequestRow(req.from_name, req.from_profile_picture, req.id);
                }
            }

            @Override
            public void onFailure(Call<FriendRequestsResponse> call, Throwable t) {
                Toast.makeText(FriendsActivity.this, "Failed to load requests", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds every row from scratch on each call, so it is safe to call after any change to the
     * cache or filters. It is called after loads, keystrokes, filter changes and tag edits.
     */
    private void renderFriends() {
        layoutFriendsList.removeAllViews();
        String query = etFriendSearch.getText() != null
                ? etFriendSearch.getText().toString().toLowerCase().trim() : "";

        List<FriendsResponse.FriendItem> filtered = new ArrayList<>();
        for (FriendsResponse.FriendItem f : allFriends) {
            if (!query.isEmpty() && (f.name == null || !f.name.toLowerCase().contains(query))) {
                continue;
            }
            if (!selectedTagFilters.isEmpty()) {
                List<String> ft = f.friend_tags != null ? f.friend_tags : java.util.Collections.emptyList();
                boolean matchesAny = false;
                for (String t : selectedTagFilters) {
                    if (ft.contains(t)) { matchesAny = true; break; }
                }
                if (!matchesAny) continue;
            }
            filtered.add(f);
        }

        // ArrayList sorting is stable, so friends that compare equal (same SOS state and same
        // name, for example) keep the order the server sent.
        filtered.sort(this::compareFriends);

        if (filtered.isEmpty()) {
            // Tells apart an account with no friends at all from a filter or search that matched
            // nobody.
            addEmptyMessage(layoutFriendsList, allFriends.isEmpty() ? "No friends added yet. Tap + to add someone." : "No friends match this filter.");
            return;
        }

        for (FriendsResponse.FriendItem f : filtered) {
            // Online status is computed against the current clock at render time, so it only
            // changes when the list is next redrawn, at the latest on the next 5-second refresh.
            addFriendRow(f, isFriendOnline(f));
        }
    }

    /**
     * location_last_update is compared with System.currentTimeMillis(), so it must be epoch
     * milliseconds. Example: an update 240,000 ms ago is under 300,000 and counts as online, while
     * 360,000 ms ago is offline. A null timestamp is always offline.
     */
    private boolean isFriendOnline(FriendsResponse.FriendItem f) {
        return f.location_last_update != null
                && (System.currentTimeMillis() - f.location_last_update) < ONLINE_THRESHOLD_MS;
    }

    // Returns true if the given friend is in an active SOS alert.
    // Defensive against null/missing field.
    private boolean isSosActive(FriendsResponse.FriendItem f) {
        // The checks before unboxing keep a null Boolean from throwing, so a missing field counts
        // as not SOS.
        return f != null && f.is_sos_active != null && f.is_sos_active;
    }

    // Sorting logic, two-tier: SOS-active friends always float to the TOP, regardless of
    // the chosen filter mode. Within each tier, the normal filter logic applies.
    private int compareFriends(FriendsResponse.FriendItem a, FriendsResponse.FriendItem b) {
        boolean sosA = isSosActive(a);
        boolean sosB = isSosActive(b);
        if (sosA && !sosB) return -1; // a goes before b
        if (!sosA && sosB) return 1;  // b goes before a
        // Both SOS or both not SOS — fall through to the chosen sort mode.
        switch (sortMode) {
            case "za":
                // Swapping the arguments reverses the order, so "Zoe" comes before "Adam".
                return compareNamesSafe(b.name, a.name);
            case "online": {
                // Arguments are in b, a order so online friends come first. Example: a online and
                // b offline gives Boolean.compare(false, true) = -1, so a sorts ahead. Friends
                // with the same online state fall back to A-Z.
                int onlineComp = Boolean.compare(isFriendOnline(b), isFriendOnline(a));
                if (onlineComp != 0) return onlineComp;
                return compareNamesSafe(a.name, b.name);
            }
            case "nearest":
                // Without a known own location, every distance would be equal, so the comparison
                // is skipped and Nearest behaves like A-Z.
                if (myLocationKnown) {
                    int distComp = Double.compare(distanceOf(a), distanceOf(b));
                    if (distComp != 0) return distComp;
                }
                return compareNamesSafe(a.name, b.name);
            case "az":
            default:
                return compareNamesSafe(a.name, b.name);
        }
    }

    /**
     * Null names compare as empty strings, so they come first in A-Z and last in Z-A instead of
     * throwing.
     */
    private int compareNamesSafe(String a, String b) {
        String na = a != null ? a : "";
        String nb = b != null ? b : "";
        return na.compareToIgnoreCase(nb);
    }

    /**
     * Any friend without coordinates gets Double.MAX_VALUE and sorts after every measured friend.
     * Two such friends compare equal, and compareFriends then orders them by name. Example:
     * distances 2.0 and 5.5 put the 2.0 friend first.
     */
    private double distanceOf(FriendsResponse.FriendItem f) {
        if (f.lat == null || f.lng == null || !myLocationKnown) {
            return Double.MAX_VALUE; // push unknown-location friends to the bottom
        }
        return LocationUtils.distanceKm(myLat, myLng, f.lat, f.lng);
    }

    /**
     * Shared by both tabs for placeholder text. The caller must have cleared the container,
     * because this only appends.
     */
    private void addEmptyMessage(LinearLayout container, String message) {
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setTextColor(getResources().getColor(R.color.text_gray));
        tv.setTextSize(13f);
        tv.setPadding(0, 12, 0, 12);
        container.addView(tv);
    }

    /**
     * Inflating with the list as parent but attachToRoot false gives the row the list's layout
     * params, and the explicit addView at the end attaches it. The status line is chosen in
     * priority order: SOS, then online, then "Last seen", then Offline.
     */
    private void addFriendRow(FriendsResponse.FriendItem friend, boolean isOnline) {
        String name = friend.name != null ? friend.name : "Unknown";

        View row = LayoutInflater.from(this).inflate(R.layout.item_friend_row, layoutFriendsList, false);

        // Find views in the new card layout
        View rootRow = row.findViewById(R.id.rootRow);
        ImageView avatar = row.findViewById(R.id.ivAvatar);
        View statusDot = row.findViewById(R.id.tvStatusDot);
        View ring = row.findViewById(R.id.ringFriendRow);
        android.widget.TextView nameText = row.findViewById(R.id.tvName);
        android.widget.TextView statusText = row.findViewById(R.id.tvStatus);
        android.widget.TextView editTypeBtn = row.findViewById(R.id.btnEditType);
        android.widget.TextView chatBtn = row.findViewById(R.id.btnChat);
        View scrollTagsRow = row.findViewById(R.id.scrollTagsRow);
        android.widget.LinearLayout layoutTagsRow = row.findViewById(R.id.layoutTagsRow);

        // Avatar - Always use CircleTransform to ensure perfect round shape (no rect background)
        nameText.setText(name);
        // Without a picture URL no load is started, and the avatar keeps whatever the layout gives
        // it.
        if (friend.profile_picture != null && !friend.profile_picture.isEmpty()) {
            com.squareup.picasso.Picasso.get()
                    .load(friend.profile_picture)
                    .transform(new CircleTransform())
                    .into(avatar);
        }

        // Status dot
        statusDot.setBackgroundResource(isOnline ? R.drawable.bg_online_dot : R.drawable.bg_status_offline);

        // Ring state from SOS and online status
        boolean isSos = (friend.is_sos_active != null && friend.is_sos_active);
        // The ring gets the same SOS and online values that the status text below uses, so the two
        // stay consistent.
        com.zalrivik.app.RingHelper.applyRingState(ring, isSos, false, isOnline);

        // CRITICAL SOS Status highlighting in Friends Row
        if (isSos) {
            statusText.setText("🚨 SOS ACTIVE — WATCH LIVE CAMERA");
            statusText.setTextColor(getResources().getColor(R.color.primary_red));
        } else {
            // Example: an offline friend with a timestamp shows "Last seen" plus the
            // LocationUtils.timeAgo text, and one with no timestamp shows "Offline".
            statusText.setText(isOnline ? "Online"
                    : friend.location_last_update != null
                    ? "Last seen " + LocationUtils.timeAgo(friend.location_last_update)
                    : "Offline");
            statusText.setTextColor(isOnline
                    ? getResources().getColor(android.R.color.holo_green_light)
                    : getResources().getColor(R.color.text_gray));
        }

        // Tags under name row
        layoutTagsRow.removeAllViews();
        // Shows one chip per stored tag in list order. With no tags, the whole scroll row is
        // hidden so it takes no space.
        List<String> tags = friend.friend_tags;
        if (tags != null && !tags.isEmpty()) {
            scrollTagsRow.setVisibility(View.VISIBLE);
            for (String tag : tags) {
                TextView chip = new TextView(this);
                chip.setText(tag);
                chip.setTextColor(getResources().getColor(R.color.text_Black));
                chip.setTextSize(10f);
                chip.setBackgroundResource(R.drawable.bg_tag_chip);
                chip.setPadding(16, 6, 16, 6);

                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                chipParams.rightMargin = 6;
                chip.setLayoutParams(chipParams);
                layoutTagsRow.addView(chip);
            }
        } else {
            scrollTagsRow.setVisibility(View.GONE);
        }

        // Edit tags button click
        editTypeBtn.setOnClickListener(v -> showTagManagerDialog(friend));

        // Chat button click
        chatBtn.setOnClickListener(v -> {
            // Passes the display name, which falls back to "Unknown", not the raw possibly-null
            // name.
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("friendUid", friend.uid);
            intent.putExtra("friendName", name);
            startActivity(intent);
        });

        // Row click — if friend is in active SOS, show the live stream viewer.
        // Otherwise, open the regular friend profile.
        rootRow.setOnClickListener(v -> {
            // isSos is captured when the row is built, so a click uses that state until the next
            // redraw replaces the row.
            if (isSos) {
                // The viewer gets a channel id built from the friend's uid by
                // SosLiveStreamManager, along with the name and location name for display.
                String channelId = com.zalrivik.app.SosLiveStreamManager.generateChannelId(friend.uid);
                Intent intent = new Intent(this, com.zalrivik.app.SosLiveViewerActivity.class);
                intent.putExtra("extra_channel_id", channelId);
                intent.putExtra("extra_victim_name", name);
                intent.putExtra("extra_victim_location", friend.location_name);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, FriendProfileActivity.class);
                intent.putExtra("friendUid", friend.uid);
                intent.putExtra("friendName", name);
                startActivity(intent);
            }
        });

        layoutFriendsList.addView(row);
    }

    // ============================================
    // Tag Manager Dialog
    // ============================================
    private void showTagManagerDialog(FriendsResponse.FriendItem friend) {
        // Edits the same FriendItem object held in allFriends, so tag changes appear in the list
        // without a reload. The "Done" button has no listener and only closes the dialog.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_tag_manager, null);
        LinearLayout layoutCurrentTags = dialogView.findViewById(R.id.layoutCurrentTags);
        TextView btnAddNewTag = dialogView.findViewById(R.id.btnAddNewTag);

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Tags - " + friend.name)
                .setView(dialogView)
                .setPositiveButton("Done", null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_card);
        }

        // Make sure tags list isn't null
        if (friend.friend_tags == null) friend.friend_tags = new ArrayList<>();

        // Render initial rows
        renderCurrentTagRows(layoutCurrentTags, friend, () -> renderCurrentTagRows(layoutCurrentTags, friend, null));

        // Add new tag button
        btnAddNewTag.setOnClickListener(v -> {
            // The callback redraws the current-tags list inside this dialog once the server
            // confirms the new tag.
            showTagCategoryPicker(friend, () -> renderCurrentTagRows(layoutCurrentTags, friend, null));
        });

        dialog.show();
    }

    /**
     * Draws one row per tag with a remove control. A null tag list is drawn as the empty message
     * without creating a list on the friend.
     */
    private void renderCurrentTagRows(LinearLayout container, FriendsResponse.FriendItem friend, Runnable onChanged) {
        container.removeAllViews();
        List<String> tags = friend.friend_tags != null ? friend.friend_tags : new ArrayList<>();

        if (tags.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No tags yet. Tap 'Add Tag' below.");
            none.setTextColor(getResources().getColor(R.color.text_gray));
            none.setTextSize(12f);
            container.addView(none);
            return;
        }

        // Iterating a copy keeps the loop independent of later removals from friend.friend_tags
        // made by the remove callbacks.
        for (String tag : new ArrayList<>(tags)) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(0, 8, 0, 8);

            TextView tagText = new TextView(this);
            tagText.setText(tag);
            tagText.setTextColor(getResources().getColor(R.color.text_white));
            tagText.setTextSize(13f);
            tagText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            TextView removeBtn = new TextView(this);
            removeBtn.setText("✕");
            removeBtn.setTextColor(getResources().getColor(R.color.primary_red));
            removeBtn.setPadding(16, 8, 16, 8);
            // The server is asked first. The local list and the rows change only after a
            // successful response, so a failed call leaves the tag visible and unchanged.
            removeBtn.setOnClickListener(v -> {
                apiService.removeFriendTag(new com.zalrivik.app.models.RemoveFriendTagBody(friend.uid, tag))
                        .enqueue(new Callback<com.zalrivik.app.models.SimpleResponse>() {
                            @Override
                            public void onResponse(Call<com.zalrivik.app.models.SimpleResponse> call, Response<com.zalrivik.app.models.SimpleResponse> response) {
                                if (!response.isSuccessful() || response.body() == null || !response.body().success) {
                                    Toast.makeText(FriendsActivity.this, "Failed to remove tag", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Removes the first equal string. addTagToFriend prevents local
                                // duplicates, so this normally clears the tag fully.
                                friend.friend_tags.remove(tag);
                                renderCurrentTagRows(container, friend, null);
                                // Refresh the outer list behind the dialog
                                renderFriends();
                            }

                            @Override
                            public void onFailure(Call<com.zalrivik.app.models.SimpleResponse> call, Throwable t) {
                                Toast.makeText(FriendsActivity.this, "Failed to remove tag", Toast.LENGTH_SHORT).show();
                            }
                        });
            });

            row.addView(tagText);
            row.addView(removeBtn);
            container.addView(row);
        }
    }

    /**
     * The switch cases are array indices, so reordering or inserting entries in topLevel needs the
     * cases renumbered. Friend, Acquaintance and Work are saved as written, and Family, Business
     * and Custom Tag open another prompt.
     */
    private void showTagCategoryPicker(FriendsResponse.FriendItem friend, Runnable onChanged) {
        final String[] topLevel = {"Family", "Friend", "Acquaintance", "Work", "Business", "Custom Tag"};
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Add Tag")
                .setItems(topLevel, (d, which) -> {
                    switch (which) {
                        case 0:
                            showFamilySubPicker(friend, onChanged);
                            break;
                        case 1:
                            addTagToFriend(friend, "Friend", onChanged);
                            break;
                        case 2:
                            addTagToFriend(friend, "Acquaintance", onChanged);
                            break;
                        case 3:
                            addTagToFriend(friend, "Work", onChanged);
                            break;
                        case 4:
                            showBusinessSubPicker(friend, onChanged);
                            break;
                        case 5:
                            showCustomTagInput(friend, null, onChanged);
                            break;
                    }
                })
                .show();
    }

    private void showFamilySubPicker(FriendsResponse.FriendItem friend, Runnable onChanged) {
        final String[] options = {"Parent", "Sibling", "Cousin", "Grandparent", "Family Friend", "Custom"};
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Family Type")
                .setItems(options, (d, which) -> {
                    // Only the last option asks for free text. Example: "Parent" saves "Family -
                    // Parent", while "Custom" with input "Uncle" saves "Family: Uncle".
                    if (which == options.length - 1) {
                        showCustomTagInput(friend, "Family", onChanged);
                    } else {
                        addTagToFriend(friend, "Family - " + options[which], onChanged);
                    }
                })
                .show();
    }

    private void showBusinessSubPicker(FriendsResponse.FriendItem friend, Runnable onChanged) {
        final String[] options = {"Management", "Department", "Staff", "Driver", "Sales", "Branch/Location", "Other"};
        // Parallel to options and indexed by the same position, so both arrays must keep the same
        // length and order. Example: "Driver" saves "Business - Driver" at once, and "Sales" with
        // input "North" saves "Business - Sales: North".
        final boolean[] needsCustom = {false, true, true, false, true, true, false};
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Business Type")
                .setItems(options, (d, which) -> {
                    if (needsCustom[which]) {
                        showCustomTagInput(friend, "Business - " + options[which], onChanged);
                    } else {
                        addTagToFriend(friend, "Business - " + options[which], onChanged);
                    }
                })
                .show();
    }

    /**
     * A null prefix makes a plain custom tag. Blank input closes the dialog without saving
     * anything or showing a message.
     */
    private void showCustomTagInput(FriendsResponse.FriendItem friend, String prefix, Runnable onChanged) {
        android.widget.EditText input = new android.widget.EditText(this);
        input.setHint(prefix != null ? "Enter " + prefix + " label" : "Enter custom tag");
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(prefix != null ? prefix : "Custom Tag")
                .setView(input)
                .setPositiveButton("Add", (d, whichButton) -> {
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) return;
                    // The prefix and text are joined with ": ". Example: prefix "Business - Staff"
                    // and text "Night shift" give "Business - Staff: Night shift".
                    String finalTag = prefix != null ? prefix + ": " + text : text;
                    addTagToFriend(friend, finalTag, onChanged);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The tag is sent to the server first. On confirmed success it is added locally, the dialog
     * list is redrawn through onChanged, and the friends list is redrawn. The filter dialog sees
     * the new tag the next time it opens, because it rebuilds its checkboxes from allFriends.
     */
    private void addTagToFriend(FriendsResponse.FriendItem friend, String tagValue, Runnable onChanged) {
        apiService.addFriendTag(new com.zalrivik.app.models.AddFriendTagBody(friend.uid, tagValue))
                .enqueue(new Callback<com.zalrivik.app.models.SimpleResponse>() {
                    @Override
                    public void onResponse(Call<com.zalrivik.app.models.SimpleResponse> call, Response<com.zalrivik.app.models.SimpleResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            if (friend.friend_tags == null) friend.friend_tags = new ArrayList<>();
                            // Keeps the local list free of duplicates when the same tag is added
                            // twice.
                            if (!friend.friend_tags.contains(tagValue)) {
                                friend.friend_tags.add(tagValue);
                            }
                            if (onChanged != null) onChanged.run();
                            renderFriends(); // Refresh outer list view behind modal
                            Toast.makeText(FriendsActivity.this, "Tag added", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(FriendsActivity.this, "Failed to add tag", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<com.zalrivik.app.models.SimpleResponse> call, Throwable t) {
                        Toast.makeText(FriendsActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * One row per pending request. Reject and accept both go through respondToRequest with this
     * row's request id.
     */
    private void addRequestRow(String name, String profilePic, int requestId) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_friend_request, layoutRequestsList, false);

        ImageView avatar = row.findViewById(R.id.ivAvatar);
        android.widget.TextView nameText = row.findViewById(R.id.tvName);
        android.widget.TextView rejectBtn = row.findViewById(R.id.btnReject);
        android.widget.TextView acceptBtn = row.findViewById(R.id.btnAccept);

        nameText.setText(name);
        if (profilePic != null && !profilePic.isEmpty()) {
            com.squareup.picasso.Picasso.get()
                    .load(profilePic)
                    .transform(new CircleTransform())
                    .into(avatar);
        }

        rejectBtn.setOnClickListener(v -> respondToRequest(requestId, false));
        acceptBtn.setOnClickListener(v -> respondToRequest(requestId, true));

        layoutRequestsList.addView(row);
    }

    /**
     * After any HTTP response, success or not, both tabs reload, so an accepted request leaves
     * Pending and appears under Connected. On a network failure nothing reloads and the row stays
     * as it was.
     */
    private void respondToRequest(int requestId, boolean accept) {
        apiService.respondFriendRequest(new RespondRequestBody(requestId, accept))
                .enqueue(new Callback<SimpleMessageResponse>() {
                    @Override
                    public void onResponse(Call<SimpleMessageResponse> call, Response<SimpleMessageResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().success) {
                            Toast.makeText(FriendsActivity.this, response.body().message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(FriendsActivity.this, "Action failed", Toast.LENGTH_SHORT).show();
                        }
                        loadConnectedFriends();
                        loadPendingRequests();
                    }

                    @Override
                    public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
                        Toast.makeText(FriendsActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
