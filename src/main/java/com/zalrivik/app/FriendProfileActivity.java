/*
 * Shows another user's profile (name, avatar, online dot, contact details, location on a map and
 * distance from this device) and offers chat, tracking history, block or unblock, removal, or a
 * friend request. onCreate reads the intent extras, wires the views and then starts separate async
 * loads: the device's last location, the server profile and, when connected, the block status.
 * Their callbacks fill the shared fields friendLat/friendLng, myLat/myLng and mMap. Each consumer
 * checks that the others are ready, so the marker and distance appear in whichever order the map,
 * location and profile arrive. Connection state is first applied from the intent extra and can
 * only be narrowed later by the server response.
 */
package com.zalrivik.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.zalrivik.app.models.CheckBlockResponse;
import com.zalrivik.app.models.FriendUidBody;
import com.zalrivik.app.models.ProfileResponse;
import com.zalrivik.app.models.SendFriendRequestBody;
import com.zalrivik.app.models.SimpleMessageResponse;
import com.zalrivik.app.models.SimpleResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendProfileActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Taken from the intent; when null, loadFriendData sends no request and the screen keeps only
     * the intent name.
     */
    private String friendUid;
    private String friendName;
    private String myUid;

    private TextView tvAvatar, tvName, tvLastSeen, tvDistance, tvLocationName;
    private TextView tvLastUpdate, tvPhone, tvEmail, tvNotConnectedBadge;
    private TextView tvConnectedStatus;
    private TextView btnAddFriendFromProfile;
    private ImageView ivAvatar;
    private View statusDot;

    /**
     * Null until onMapReady; showOnMap dereferences it, so every caller checks it first.
     */
    private GoogleMap mMap;

    /**
     * Boxed so that null means no friend location yet; both are set together only when the profile
     * has both coordinates.
     */
    private Double friendLat, friendLng;
    /**
     * These hold 0.0 until a fix arrives, so myLocationKnown, not the values, tells whether they
     * are real.
     */
    private double myLat, myLng;
    private boolean myLocationKnown = false;
    /**
     * Stays false until refreshBlockStatus or a block call succeeds, and decides which branch
     * toggleBlock takes.
     */
    private boolean iBlockedThem = false;
    /**
     * Defaults to true when the caller passes no "isConnected" extra.
     */
    private boolean isConnected = true;

    private ApiService apiService;
    private FusedLocationProviderClient fusedLocationClient;

    // Considered "online" if location updated within last 5 minutes
    private static final long ONLINE_THRESHOLD_MS = 5 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_profile);

        apiService = ApiClient.getInstance().create(ApiService.class);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Needs a signed-in Firebase user; getCurrentUser() returning null here would throw before
        // any view is set up.
        myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        friendUid = getIntent().getStringExtra("friendUid");
        friendName = getIntent().getStringExtra("friendName");
        // A missing extra gives the full connected UI until the server profile says otherwise.
        isConnected = getIntent().getBooleanExtra("isConnected", true);

        // ── Get views ──
        ImageView btnBack = findViewById(R.id.btnBack);
        tvAvatar = findViewById(R.id.tvAvatar);
        tvName = findViewById(R.id.tvName);
        tvLastSeen = findViewById(R.id.tvLastSeen);
        tvDistance = findViewById(R.id.tvDistance);
        tvLastUpdate = findViewById(R.id.tvLastUpdate);
        tvLocationName = findViewById(R.id.tvLocationName);
        tvPhone = findViewById(R.id.tvPhone);
        tvEmail = findViewById(R.id.tvEmail);
        tvConnectedStatus = findViewById(R.id.tvConnectedStatus);
        statusDot = findViewById(R.id.statusDot);

        ivAvatar = findViewById(R.id.ivAvatar);

        LinearLayout rowTrackingHistory = findViewById(R.id.rowTrackingHistory);
        LinearLayout rowChat = findViewById(R.id.rowChat);
        LinearLayout rowBlock = findViewById(R.id.rowBlock);
        Switch switchMute = findViewById(R.id.switchMute);
        TextView btnRemoveFriend = findViewById(R.id.btnRemoveFriend);

        tvNotConnectedBadge = findViewById(R.id.tvNotConnectedBadge);
        btnAddFriendFromProfile = findViewById(R.id.btnAddFriendFromProfile);

        // ── Back button ──
        btnBack.setOnClickListener(v -> finish());

        // ── Show name immediately while data loads ──
        if (friendName != null) tvName.setText(friendName);
        // The emptiness check keeps charAt(0) from throwing on an empty name; the server name
        // replaces both later when present.
        if (friendName != null && !friendName.isEmpty())
            tvAvatar.setText(String.valueOf(friendName.charAt(0)));

        // ── Row clicks ──
        rowTrackingHistory.setOnClickListener(v -> {
            // Tracking history takes the uid and name under "viewUid"/"viewName", unlike the chat
            // screen's "friendUid"/"friendName" keys.
            Intent intent = new Intent(this, TrackingHistoryActivity.class);
            intent.putExtra("viewUid", friendUid);
            intent.putExtra("viewName", friendName);
            startActivity(intent);
        });

        rowChat.setOnClickListener(v -> {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("friendUid", friendUid);
            intent.putExtra("friendName", friendName);
            startActivity(intent);
        });

        rowBlock.setOnClickListener(v -> toggleBlock());

        // The switch only reports its new state with a toast.
        switchMute.setOnCheckedChangeListener((buttonView, isChecked) ->
                Toast.makeText(this,
                        isChecked ? "Notifications muted" : "Notifications unmuted",
                        Toast.LENGTH_SHORT).show());

        btnRemoveFriend.setOnClickListener(v -> confirmRemoveFriend());

        btnAddFriendFromProfile.setOnClickListener(v -> sendFriendRequestFromProfile());

        // ── Apply connection state UI ──
        applyConnectionStateUi(rowChat, rowBlock, rowTrackingHistory, btnRemoveFriend, switchMute);

        // ── Map ──
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // getMapAsync calls onMapReady later; without the fragment mMap stays null and no marker
        // is drawn.
        if (mapFragment != null) mapFragment.getMapAsync(this);

        // These run in parallel, and none waits for another; block status is fetched only when
        // connected, since the block row is hidden otherwise.
        fetchMyLocation();
        loadFriendData();
        if (isConnected) refreshBlockStatus();
    }

    /**
     * In connected mode only the badge and add button are hidden and the other rows keep their
     * layout visibility; in not-connected mode five action controls are hidden, so this method
     * only narrows.
     */
    private void applyConnectionStateUi(LinearLayout rowChat, LinearLayout rowBlock,
                                        LinearLayout rowTrackingHistory,
                                        TextView btnRemoveFriend, Switch switchMute) {
        if (isConnected) {
            tvNotConnectedBadge.setVisibility(View.GONE);
            btnAddFriendFromProfile.setVisibility(View.GONE);
        } else {
            tvNotConnectedBadge.setVisibility(View.VISIBLE);
            btnAddFriendFromProfile.setVisibility(View.VISIBLE);
            rowChat.setVisibility(View.GONE);
            rowBlock.setVisibility(View.GONE);
            rowTrackingHistory.setVisibility(View.GONE);
            btnRemoveFriend.setVisibility(View.GONE);
            switchMute.setVisibility(View.GONE);
        }
    }

    /**
     * On success the button is disabled so the same request cannot be sent twice; an unsuccessful
     * response without an error body shows nothing.
     */
    private void sendFriendRequestFromProfile() {
        apiService.sendFriendRequest(new SendFriendRequestBody(friendUid))
                .enqueue(new Callback<SimpleMessageResponse>() {
                    @Override
                    public void onResponse(Call<SimpleMessageResponse> call,
                                           Response<SimpleMessageResponse> response) {
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success) {
                            Toast.makeText(FriendProfileActivity.this,
                                    response.body().message, Toast.LENGTH_SHORT).show();
                            btnAddFriendFromProfile.setText("Request Sent");
                            btnAddFriendFromProfile.setEnabled(false);
                        } else if (response.body() != null && response.body().error != null) {
                            Toast.makeText(FriendProfileActivity.this,
                                    response.body().error, Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
                        Toast.makeText(FriendProfileActivity.this,
                                "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Whichever comes last, this or the profile, draws the marker: here if coordinates already
        // arrived, otherwise in bindFriendData.
        mMap = googleMap;
        if (friendLat != null && friendLng != null) {
            showOnMap(friendLat, friendLng);
        }
    }

    private void fetchMyLocation() {
        // Either fine or coarse permission is enough; with neither, this returns quietly and the
        // distance text stays as laid out.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // getLastLocation can yield null when the device has no cached fix; then nothing changes.
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                myLat = location.getLatitude();
                myLng = location.getLongitude();
                myLocationKnown = true;
                // The profile may already be bound, so the distance is retried from this side too.
                updateDistanceIfPossible();
            }
        });
    }

    private void loadFriendData() {
        if (friendUid == null) return;

        apiService.getProfile(friendUid).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call,
                                   Response<ProfileResponse> response) {
                if (response.isSuccessful() && response.body() != null
                        && response.body().user != null) {
                    bindFriendData(response.body().user);
                    // The server can switch a screen opened as connected to not-connected mode;
                    // there is no path back that re-shows hidden controls.
                    if (!response.body().user.is_connected) applyNotConnectedMode();
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                Toast.makeText(FriendProfileActivity.this,
                        "Failed to load profile", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Applies read-only "Not Connected" mode.
     * - Shows "Not Connected" badge under the name and the add-friend button
     * - Hides chat, block, mute, remove and tracking history rows
     */
    private void applyNotConnectedMode() {
        // The views are looked up again because applyConnectionStateUi received them only as
        // locals.
        TextView tvNotConnectedBadge = findViewById(R.id.tvNotConnectedBadge);
        LinearLayout rowChat = findViewById(R.id.rowChat);
        LinearLayout rowBlock = findViewById(R.id.rowBlock);
        Switch switchMute = findViewById(R.id.switchMute);
        TextView btnRemoveFriend = findViewById(R.id.btnRemoveFriend);
        LinearLayout rowTrackingHistory = findViewById(R.id.rowTrackingHistory);

        if (tvNotConnectedBadge != null)
            tvNotConnectedBadge.setVisibility(View.VISIBLE);
        if (btnAddFriendFromProfile != null)
            btnAddFriendFromProfile.setVisibility(View.VISIBLE);
        if (rowChat != null)
            rowChat.setVisibility(View.GONE);
        if (rowBlock != null)
            rowBlock.setVisibility(View.GONE);
        if (switchMute != null)
            switchMute.setVisibility(View.GONE);
        if (btnRemoveFriend != null)
            btnRemoveFriend.setVisibility(View.GONE);
        if (rowTrackingHistory != null)
            rowTrackingHistory.setVisibility(View.GONE);
    }

    /**
     * Runs on the main thread from the profile callback and fills every field of the screen; it
     * also stores the coordinates that the map and distance use.
     */
    private void bindFriendData(ProfileResponse.ProfileData data) {
        // Only a non-empty server name replaces the name and initial taken from the intent.
        if (data.name != null && !data.name.isEmpty()) {
            tvName.setText(data.name);
            tvAvatar.setText(String.valueOf(data.name.charAt(0)));
        }

        // Load photo if exists, else keep initial
        if (data.profile_picture != null && !data.profile_picture.isEmpty()) {
            ivAvatar.setVisibility(View.VISIBLE);
            tvAvatar.setVisibility(View.GONE);
            // The response can arrive after the activity is closing, and Glide refuses to load
            // into a destroyed activity.
            if (!isFinishing() && !isDestroyed()) {
                Glide.with(this)
                        .load(data.profile_picture)
                        .into(ivAvatar);
            }
        } else {
            ivAvatar.setVisibility(View.GONE);
            tvAvatar.setVisibility(View.VISIBLE);
        }

        // A missing timestamp becomes 0, which isOnline always reports as offline.
        long lastUpdate = data.location_last_update != null
                ? data.location_last_update : 0;

        // Example: an update 3 minutes ago gives 180000 ms, under 300000, so the online dot is
        // shown.
        boolean online = isOnline(lastUpdate);
        statusDot.setBackgroundResource(
                online ? R.drawable.bg_online_dot : R.drawable.bg_status_offline);

        // Phone & Email
        tvPhone.setText(data.phone != null ? data.phone : "Not available");
        tvEmail.setText(data.email != null ? data.email : "Not available");

        // Connection status
        if (data.is_connected) {
            tvConnectedStatus.setText("🛡 Connected");
            tvConnectedStatus.setTextColor(ContextCompat.getColor(this, R.color.icon_green));
        } else {
            tvConnectedStatus.setText("⚠ Not Connected");
            tvConnectedStatus.setTextColor(ContextCompat.getColor(this, R.color.primary_red));
        }

        // Coordinates are stored only as a pair; if either is null the fields stay untouched and
        // the location reads as not shared.
        if (data.lat != null && data.lng != null) {
            friendLat = data.lat;
            friendLng = data.lng;

            tvLastSeen.setText("Last seen: " + LocationUtils.timeAgo(lastUpdate));
            tvLastUpdate.setText(LocationUtils.timeAgo(lastUpdate));
            tvLocationName.setText("📍 " + (data.location_name != null
                    ? data.location_name : "Unknown"));

            updateDistanceIfPossible();
            // If the map is not ready yet, onMapReady draws the marker when it is.
            if (mMap != null) showOnMap(friendLat, friendLng);
        } else {
            tvLocationName.setText("📍 Location not shared yet");
        }
    }

    /**
     * Called from both the location and profile callbacks, so the second of the two to arrive
     * fills the text.
     */
    private void updateDistanceIfPossible() {
        if (myLocationKnown && friendLat != null && friendLng != null) {
            double distKm = LocationUtils.distanceKm(myLat, myLng, friendLat, friendLng);
            // Example: 1.234 km is shown as "1.2 km", with the default locale's decimal separator.
            tvDistance.setText(String.format(java.util.Locale.getDefault(), "%.1f km", distKm));
        }
    }

    private void showOnMap(double lat, double lng) {
        // Clearing first keeps a single marker when this runs from both onMapReady and
        // bindFriendData.
        mMap.clear();
        LatLng loc = new LatLng(lat, lng);
        // The marker title reads the name text at this moment, so it is the server name only if
        // bindFriendData has already set it.
        mMap.addMarker(new MarkerOptions().position(loc).title(tvName.getText().toString()));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15f));
    }

    private boolean isOnline(long lastUpdateMillis) {
        // The gap must be strictly under five minutes; exactly 300000 ms counts as offline, and 0
        // or negative timestamps are offline.
        return lastUpdateMillis > 0
                && (System.currentTimeMillis() - lastUpdateMillis) < ONLINE_THRESHOLD_MS;
    }

    /**
     * A failed or unsuccessful check leaves iBlockedThem false, so the block row then offers to
     * block.
     */
    private void refreshBlockStatus() {
        apiService.checkBlock(friendUid).enqueue(new Callback<CheckBlockResponse>() {
            @Override
            public void onResponse(Call<CheckBlockResponse> call,
                                   Response<CheckBlockResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    iBlockedThem = response.body().i_blocked_them;
                }
            }
            @Override
            public void onFailure(Call<CheckBlockResponse> call, Throwable t) { }
        });
    }

    /**
     * Unblocking happens at once, while blocking asks for confirmation first. The flag changes on
     * a successful response and stays unchanged otherwise.
     */
    private void toggleBlock() {
        // The branch follows the last known flag; before refreshBlockStatus returns it is false,
        // so the block dialog appears. Network failures in either branch show nothing.
        if (iBlockedThem) {
            apiService.unblockUser(new FriendUidBody(friendUid))
                    .enqueue(new Callback<SimpleResponse>() {
                        @Override
                        public void onResponse(Call<SimpleResponse> call,
                                               Response<SimpleResponse> response) {
                            if (!response.isSuccessful() || response.body() == null || !response.body().success) {
                                Toast.makeText(FriendProfileActivity.this,
                                        "Failed to unblock", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Toast.makeText(FriendProfileActivity.this,
                                    friendName + " has been unblocked",
                                    Toast.LENGTH_SHORT).show();
                            iBlockedThem = false;
                        }
                        @Override
                        public void onFailure(Call<SimpleResponse> call, Throwable t) { }
                    });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Block User")
                    .setMessage("Do you want to block " + friendName + "?")
                    .setPositiveButton("Block", (d, w) ->
                            apiService.blockUser(new FriendUidBody(friendUid))
                                    .enqueue(new Callback<SimpleResponse>() {
                                        @Override
                                        public void onResponse(Call<SimpleResponse> call,
                                                               Response<SimpleResponse> response) {
                                            if (!response.isSuccessful() || response.body() == null || !response.body().success) {
                                                Toast.makeText(FriendProfileActivity.this,
                                                        "Failed to block", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            Toast.makeText(FriendProfileActivity.this,
                                                    friendName + " has been blocked",
                                                    Toast.LENGTH_SHORT).show();
                                            iBlockedThem = true;
                                        }
                                        @Override
                                        public void onFailure(Call<SimpleResponse> call,
                                                              Throwable t) { }
                                    }))
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * The prompt uses the displayed name, which is the server name once the profile has loaded.
     */
    private void confirmRemoveFriend() {
        new AlertDialog.Builder(this)
                .setTitle("Remove Friend")
                .setMessage("Remove " + tvName.getText() + " from your friend list?")
                .setPositiveButton("Remove", (d, w) -> removeFriend())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * A transport failure shows the same message as an unsuccessful response and also keeps the
     * screen open.
     */
    private void removeFriend() {
        apiService.removeFriend(new FriendUidBody(friendUid))
                .enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Call<SimpleResponse> call,
                                           Response<SimpleResponse> response) {
                        if (!response.isSuccessful() || response.body() == null || !response.body().success) {
                            Toast.makeText(FriendProfileActivity.this,
                                    "Failed to remove friend", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(FriendProfileActivity.this,
                                "Friend removed", Toast.LENGTH_SHORT).show();
                        // Closes the profile after a successful response; a failure keeps the
                        // screen open.
                        finish();
                    }
                    @Override
                    public void onFailure(Call<SimpleResponse> call, Throwable t) {
                        Toast.makeText(FriendProfileActivity.this,
                                "Failed to remove friend", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
