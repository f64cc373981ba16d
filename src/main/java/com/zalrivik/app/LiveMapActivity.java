/*
 * Shows a live map of the user's connected friends and of nearby SOS alerts, as map markers and as
 * a horizontal strip of cards below the map. A poll every ten seconds fetches both lists, and each
 * reply is reconciled by uid against the maps held in fields: new entries are added, known ones
 * are updated, and entries the server no longer returns are removed with their markers, rows,
 * animators and blink handlers. Selection, search, tag filters and sort mode live in shared
 * fields, and each change calls back into the refresh methods so that markers, cards and the popup
 * stay consistent. SOS markers blink through per-uid Handler loops that re-render the marker
 * bitmap every 600 ms. onCreate wires the views, onMapReady configures the map and asks for
 * location, onResume starts polling, onPause stops it and onDestroy cancels the animators and
 * blink loops.
 */
package com.zalrivik.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.auth.FirebaseAuth;
import com.zalrivik.app.models.FriendsResponse;
import com.zalrivik.app.models.NearbySosResponse;
import com.zalrivik.app.models.NotifyNearbyBody;
import com.zalrivik.app.models.NotifyNearbyResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callbacks on Android, Glide targets, the main-looper Handlers and ValueAnimator updates
 * all run on the main thread, so the maps and flags below are read and written from that thread
 * only.
 */
public class LiveMapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_CODE = 100;
    /**
     * 5 * 60 * 1000 = 300000 ms; isOnline treats a location update younger than this as online.
     */
    private static final long ONLINE_THRESHOLD_MS = 5 * 60 * 1000;
    /**
     * Delay between the repeating friend and nearby-alert fetches driven by pollRunnable.
     */
    private static final long POLL_INTERVAL_MS = 10_000;

    /**
     * Null until onMapReady runs; most methods that touch the map return early while it is still
     * null.
     */
    private GoogleMap mMap;
    private FusedLocationProviderClient fusedLocationClient;
    private LinearLayout layoutMapMembers;
    private HorizontalScrollView scrollMapMembers;
    private TextView tvMemberCount;
    private EditText etMapSearch;
    private View dotFilterActive;
    private ImageView btnFilter;
    private MaterialCardView cardMembers;

    /**
     * Contact popup for a friend; it is shown only by showContactPopup and hidden by
     * hideContactPopup.
     */
    private MaterialCardView layoutContactPopup;
    private TextView tvPopupName;
    private TextView tvPopupStatus;
    private LinearLayout btnWhatsapp, btnTelegram, btnInAppChat;
    /**
     * Uid whose popup is currently shown, or null when hidden; toggleContactPopup compares against
     * it, and applyFriendsUpdate redraws the popup when that friend arrives in a poll.
     */
    private String popupVisibleForUid = null;

    private ApiService apiService;
    private String myUid;

    /**
     * Nearby SOS state, keyed by the alert's uid; removeNearbySosUser clears an uid from all six
     * of these maps together.
     */
    private final Map<String, NearbySosResponse.NearbySosItem> nearbySosDataMap = new HashMap<>();
    private final Map<String, Marker> nearbySosMarkers = new HashMap<>();
    private final Map<String, LinearLayout> nearbySosRows = new HashMap<>();
    /**
     * One Handler per blinking nearby alert; a key present here means a blink loop for that uid is
     * already scheduled, which startNearbySosBlinkLoop uses to avoid starting a second one.
     */
    private final Map<String, Handler> nearbySosBlinkHandlers = new HashMap<>();
    /**
     * False means the next blink frame is drawn at full ring alpha, true means it is drawn dimmed.
     */
    private final Map<String, Boolean> nearbySosBlinkPhase = new HashMap<>();
    private final Map<String, Bitmap> nearbySosPhotoBitmaps = new HashMap<>();

    /**
     * Same blink bookkeeping as the nearby maps above, but for connected friends whose SOS flag is
     * set.
     */
    private final Map<String, Handler> markerBlinkHandlers = new HashMap<>();
    private final Map<String, Boolean> markerBlinkPhase = new HashMap<>();

    /**
     * Fallback coordinates used for the camera until a real fix arrives; myLocationKnown stays
     * false until then, which blocks the nearby fetch, distances and the nearest sort.
     */
    private double myLat = -9.4438;
    private double myLng = 147.1803;
    private boolean myLocationKnown = false;
    private boolean isSatelliteView = false;
    /**
     * -1 means the locate button is on the user's own position; 0 and up index into
     * friendUidOrder.
     */
    private int locateCycleIndex = -1;
    /**
     * Uid of the highlighted friend or null; it drives the yellow marker ring, the raised z-index
     * and camera following during marker animation.
     */
    private String selectedFriendUid = null;
    /**
     * Already lower-cased and trimmed by the search watcher, so matchesFilters compares it
     * directly against the lower-cased name.
     */
    private String searchQuery = "";
    /**
     * One of "az", "za", "online" or "nearest"; any value other than "az" lights the filter dot.
     */
    private String sortMode = "az";
    /**
     * Tag names chosen in the filter dialog; a friend passes if it carries any one of them.
     */
    private final Set<String> selectedTagFilters = new HashSet<>();

    /**
     * Friend uids in the order they first arrived; it drives the locate cycle and is the base list
     * that reorderMemberList sorts.
     */
    private final List<String> friendUidOrder = new ArrayList<>();
    private final Map<String, Marker> markers = new HashMap<>();
    /**
     * Friend cards by uid; each card's view tag is the same uid, which reorderMemberList reads
     * back.
     */
    private final LinkedHashMap<String, LinearLayout> friendRows = new LinkedHashMap<>();
    /**
     * Holds the latest FriendItem per uid; applyFriendsUpdate turns a null is_sos_active into
     * false before storing, so code reading the flag unboxed from this map never sees null.
     */
    private final Map<String, FriendsResponse.FriendItem> friendDataMap = new HashMap<>();
    private final Map<String, Bitmap> friendPhotoBitmaps = new HashMap<>();
    /**
     * Running position animation per friend marker, kept so a newer move can cancel the older one.
     */
    private final Map<String, ValueAnimator> markerAnimators = new HashMap<>();

    /**
     * Both handlers post to the main looper so their runnables can touch views and the map
     * directly.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            loadConnectedFriendsLive();
            loadNearbySosAlerts();
            // Re-posts itself, forming a single chain that onPause and onDestroy break with
            // removeCallbacks.
            pollHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTimeLabelsOnly();
            // Every 15 seconds the status dots and "time ago" labels are refreshed without a
            // network call.
            tickHandler.postDelayed(this, 15_000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_map);

        // Uid of the signed-in user, read once when the screen is created.
        myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        ImageView btnBack = findViewById(R.id.btnBack);
        View btnMyLocation = findViewById(R.id.btnMyLocation);
        View btnMapType = findViewById(R.id.btnMapType);
        View btnCompass = findViewById(R.id.btnCompass);
        View btnZoomIn = findViewById(R.id.btnZoomIn);
        View btnZoomOut = findViewById(R.id.btnZoomOut);

        layoutMapMembers = findViewById(R.id.layoutMapMembers);
        scrollMapMembers = findViewById(R.id.scrollMapMembers);
        tvMemberCount = findViewById(R.id.tvMemberCount);
        etMapSearch = findViewById(R.id.etMapSearch);
        btnFilter = findViewById(R.id.btnFilter);
        dotFilterActive = findViewById(R.id.dotFilterActive);
        cardMembers = findViewById(R.id.cardMembers);

        layoutContactPopup = findViewById(R.id.layoutContactPopup);
        tvPopupName = findViewById(R.id.tvPopupName);
        tvPopupStatus = findViewById(R.id.tvPopupStatus);
        btnWhatsapp = findViewById(R.id.btnWhatsapp);
        btnTelegram = findViewById(R.id.btnTelegram);
        btnInAppChat = findViewById(R.id.btnInAppChat);

        // Shared Retrofit client used for the friends, nearby SOS and blast message calls.
        apiService = ApiClient.getInstance().create(ApiService.class);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // The map arrives asynchronously in onMapReady; until then mMap stays null.
        if (mapFragment != null) mapFragment.getMapAsync(this);

        btnBack.setOnClickListener(v -> finish());
        // Each press advances the cycle own location → first friend → … → last friend → own
        // location.
        btnMyLocation.setOnClickListener(v -> cycleLocate());
        btnFilter.setOnClickListener(v -> showFilterDialog());
        
        ImageView btnBlastMessage = findViewById(R.id.btnBlastMessage);
        if (btnBlastMessage != null) {
            btnBlastMessage.setOnClickListener(v -> showBlastMessageDialog());
        }

        // Keeps the current target and zoom and animates bearing and tilt back to zero, so the map
        // returns north-up and flat.
        btnCompass.setOnClickListener(v -> {
            if (mMap == null) return;
            CameraPosition current = mMap.getCameraPosition();
            CameraPosition updated = new CameraPosition.Builder(current)
                    .bearing(0f)
                    .tilt(0f)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(updated));
        });

        btnMapType.setOnClickListener(v -> {
            if (mMap == null) return;
            isSatelliteView = !isSatelliteView;
            // Hybrid is satellite imagery with road and place labels; the flag flips on every
            // press.
            mMap.setMapType(isSatelliteView
                    ? GoogleMap.MAP_TYPE_HYBRID
                    : GoogleMap.MAP_TYPE_NORMAL);
            Toast.makeText(this, isSatelliteView ? "Satellite view" : "Normal view",
                    Toast.LENGTH_SHORT).show();
        });

        btnZoomIn.setOnClickListener(v -> {
            if (mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomIn());
        });
        btnZoomOut.setOnClickListener(v -> {
            if (mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomOut());
        });

        etMapSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-filters cards and markers immediately; the stored query is
                // lower-cased and trimmed.
                searchQuery = s.toString().toLowerCase().trim();
                applyFiltersAndSort();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Installed last so the inset listener can move the members card that was looked up above.
        setupKeyboardAwareMembersCard();
    }

    /**
     * Lifts the members card above the soft keyboard by translating it, instead of resizing the
     * layout.
     */
    private void setupKeyboardAwareMembersCard() {
        View rootView = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            int imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int navBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            // The navigation bar part is subtracted because the card already sits above it; for
            // example an IME inset of 900 px with a 120 px bar raises the card 780 px, and with
            // the keyboard closed max(0, 0 - 120) gives 0.
            int translation = Math.max(0, imeHeight - navBarHeight);
            cardMembers.setTranslationY(-translation);
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
    }

    /**
     * Fetches both lists at once on every resume, then starts the repeating poll and the label
     * tick after their first delay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadConnectedFriendsLive();
        loadNearbySosAlerts();
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        tickHandler.postDelayed(tickRunnable, 15_000);
    }

    /**
     * Stops polling and label refresh while the screen is not in the foreground; onResume restarts
     * both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pollHandler.removeCallbacks(pollRunnable);
        tickHandler.removeCallbacks(tickRunnable);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);           // we have our own compass button
        mMap.getUiSettings().setZoomGesturesEnabled(true);       // ✅ zoom gesture allowed
        mMap.getUiSettings().setScrollGesturesEnabled(true);     // ✅ pan/scroll allowed
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(true);

        // Marker tags hold the uid of a friend or nearby alert, so one listener serves both kinds
        // of marker.
        mMap.setOnMarkerClickListener(marker -> {
            Object tag = marker.getTag();
            if (tag instanceof String) {
                String uid = (String) tag;
                FriendsResponse.FriendItem friend = friendDataMap.get(uid);
                NearbySosResponse.NearbySosItem alert = nearbySosDataMap.get(uid);

                // An active SOS, either a friend's flag or an entry in the nearby map under the
                // same uid, opens the live stream; other friends go through the select and popup
                // logic.
                if ((friend != null && friend.is_sos_active) || alert != null) {
                    // The name comes from the friend first, then from the alert, and falls back to
                    // "Victim" when neither has one.
                    String victimName = friend != null && friend.name != null ? friend.name : (alert != null && alert.name != null ? alert.name : "Victim");
                    openSosLiveStream(uid, victimName);
                } else if (friendDataMap.containsKey(uid)) {
                    onMarkerOrAvatarTapped(uid);
                } else if (nearbySosDataMap.containsKey(uid)) {
                    openNearbySosLiveStream(uid, alert != null ? alert.name : "Victim");
                }
            }
            // Returning true consumes the click, so the map does not show an info window or
            // recenter on the marker by itself.
            return true;
        });

        // Tapping empty map closes the contact popup.
        mMap.setOnMapClickListener(latLng -> {
            hideContactPopup();
        });

        // Called after mMap is assigned because the permission path enables the my-location layer
        // on it.
        checkLocationPermissionAndShow();
    }

    /**
     * With the fine location permission already granted it turns on the blue dot and moves the
     * camera; otherwise it asks, and onRequestPermissionsResult continues.
     */
    private void checkLocationPermissionAndShow() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // setMyLocationEnabled throws SecurityException without permission; the check above
            // already passed, so the exception is ignored.
            try { mMap.setMyLocationEnabled(true); } catch (SecurityException ignored) {}
            moveToMyLocation();
        } else {
            // Both fine and coarse are requested, but the result handler decides from the first
            // entry, which is fine location.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                 Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_CODE);
        }
    }

    /**
     * Steps the locate button through own position and each friend in arrival order; with two
     * friends the index goes -1, 0, 1, -1, and so on.
     */
    private void cycleLocate() {
        if (mMap == null) return;
        int total = friendUidOrder.size();
        locateCycleIndex++;
        // Wrapping past the last friend goes back to -1; with no friends total is 0, so every
        // press lands on own location.
        if (locateCycleIndex > total - 1) {
            locateCycleIndex = -1;
        }
        if (locateCycleIndex == -1) {
            setSelectedFriend(null, false);
            hideContactPopup();
            moveToMyLocation();
            Toast.makeText(this, "My Location", Toast.LENGTH_SHORT).show();
        } else {
            String uid = friendUidOrder.get(locateCycleIndex);
            Marker marker = markers.get(uid);
            if (marker != null) {
                // Selecting moves the camera to the marker at zoom 16 and sets locateCycleIndex to
                // this friend's index.
                setSelectedFriend(uid, true);
                hideContactPopup();
            } else {
                // A friend without a marker yet (no coordinates, or photo still loading) is
                // skipped by advancing again; the chain ends at -1 after at most total further
                // calls.
                cycleLocate();
            }
        }
    }

    /**
     * Does nothing without fine location permission, so the camera stays where it is.
     */
    private void moveToMyLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;

        // The last known location may be null, for example with GPS off or no recent fix; the
        // listener is registered with this activity.
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
            if (location != null) {
                myLat = location.getLatitude();
                myLng = location.getLongitude();
                myLocationKnown = true;
                LatLng myLatLng = new LatLng(myLat, myLng);
                // Zoom 14 frames the user's surroundings.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 14f));
                // This is where the first nearby SOS fetch can succeed, since loadNearbySosAlerts
                // returns early until myLocationKnown becomes true.
                loadNearbySosAlerts();
            } else {
                Toast.makeText(this, "Location not found. Please check if GPS is enabled.",
                        Toast.LENGTH_SHORT).show();
                // Falls back to the stored coordinates, the previous fix or the initial fallback,
                // at the wider zoom 12.
                LatLng fallback = new LatLng(myLat, myLng);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(fallback, 12f));
            }
        });
    }

    /**
     * Skipped until a location fix exists, because the query is centred on myLat and myLng.
     */
    private void loadNearbySosAlerts() {
        if (!myLocationKnown) return;

        // Sends the current coordinates with a fixed third argument of 1.0 to the nearby SOS
        // endpoint.
        apiService.getNearbySos(myLat, myLng, 1.0).enqueue(new Callback<NearbySosResponse>() {
            @Override
            public void onResponse(Call<NearbySosResponse> call, Response<NearbySosResponse> response) {
                // The reply can land after the user has left the screen; touching views then would
                // act on a dead activity.
                if (isDestroyed() || isFinishing()) return;
                // A failed call or a missing list leaves every existing nearby marker and row in
                // place; only a successful list, even an empty one, triggers removals.
                if (!response.isSuccessful() || response.body() == null || response.body().alerts == null) return;

                Set<String> incomingUids = new HashSet<>();
                // Each alert in the reply is stored, its marker placed or refreshed and its strip
                // row created or updated.
                for (NearbySosResponse.NearbySosItem alert : response.body().alerts) {
                    incomingUids.add(alert.uid);
                    nearbySosDataMap.put(alert.uid, alert);
                    loadNearbySosPhotoThenPlaceMarker(alert);
                    addOrUpdateNearbySosRow(alert);
                }

                // Uids are collected first and removed afterwards, because removing from
                // nearbySosDataMap while iterating its key set would throw
                // ConcurrentModificationException.
                List<String> toRemove = new ArrayList<>();
                for (String uid : nearbySosDataMap.keySet()) {
                    if (!incomingUids.contains(uid)) {
                        toRemove.add(uid);
                    }
                }
                for (String uid : toRemove) {
                    removeNearbySosUser(uid);
                }
            }

            @Override
            public void onFailure(Call<NearbySosResponse> call, Throwable t) {
                // Silently ignore
            }
        });
    }

    /**
     * Removes one nearby alert from every map, deletes its marker, stops its blink loop and
     * detaches its strip row.
     */
    private void removeNearbySosUser(String uid) {
        nearbySosDataMap.remove(uid);
        nearbySosPhotoBitmaps.remove(uid);

        Marker marker = nearbySosMarkers.remove(uid);
        if (marker != null) marker.remove();

        Handler h = nearbySosBlinkHandlers.remove(uid);
        // Clearing the handler's queue stops the pending blink frame, so the loop does not
        // resurrect the marker icon.
        if (h != null) h.removeCallbacksAndMessages(null);
        nearbySosBlinkPhase.remove(uid);

        LinearLayout row = nearbySosRows.remove(uid);
        if (row != null && row.getParent() != null) {
            ((LinearLayout) row.getParent()).removeView(row);
        }
    }

    /**
     * With no picture URL, or a bitmap already cached for this uid, the marker is placed
     * immediately with the initial or cached photo; otherwise it is placed only from
     * onResourceReady once Glide delivers the circle-cropped bitmap.
     */
    private void loadNearbySosPhotoThenPlaceMarker(NearbySosResponse.NearbySosItem alert) {
        if (alert.profile_picture == null || alert.profile_picture.isEmpty()
                || nearbySosPhotoBitmaps.containsKey(alert.uid)) {
            placeNearbySosMarker(alert);
            return;
        }

        // Glide.with(Activity) cannot start a load for a destroyed activity, so the load is
        // skipped once the screen is finishing.
        if (isDestroyed() || isFinishing()) return;

        Glide.with(this)
             .asBitmap()
             .load(alert.profile_picture)
             .circleCrop()
             .into(new CustomTarget<Bitmap>() {
                 @Override
                 public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                     // Caching the bitmap means the next poll for this uid takes the direct path
                     // above and does not download again.
                     nearbySosPhotoBitmaps.put(alert.uid, resource);
                     placeNearbySosMarker(alert);
                 }
                 @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
             });
    }

    /**
     * Creates or updates the red-ringed marker for a nearby alert and makes sure its blink loop
     * runs.
     */
    private void placeNearbySosMarker(NearbySosResponse.NearbySosItem alert) {
        if (mMap == null) return;

        LatLng position = new LatLng(alert.lat, alert.lng);
        Bitmap photo = nearbySosPhotoBitmaps.get(alert.uid);

        // Red SOS ring around photo, initial shown when there is no photo
        Bitmap bmp = renderMarkerBitmap(alert.name, photo, false, true, false, false);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bmp);

        // An existing marker is reused with a new icon and position, so polls never stack
        // duplicate markers per uid.
        Marker existing = nearbySosMarkers.get(alert.uid);
        if (existing != null) {
            existing.setIcon(descriptor);
            existing.setPosition(position);
        } else {
            // Anchor (0.5, 1.0) pins the bottom centre of the icon to the alert's coordinates.
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(descriptor)
                    .anchor(0.5f, 1.0f));
            // The uid tag is what the marker click listener looks up in the data maps.
            marker.setTag(alert.uid);
            nearbySosMarkers.put(alert.uid, marker);
        }

        startNearbySosBlinkLoop(alert.uid);
    }

    /**
     * Starts at most one blink loop per nearby alert; the first frame runs immediately and each
     * later frame 600 ms after the previous one.
     */
    private void startNearbySosBlinkLoop(String uid) {
        if (nearbySosBlinkHandlers.containsKey(uid)) return;

        Handler handler = new Handler(Looper.getMainLooper());
        nearbySosBlinkHandlers.put(uid, handler);
        nearbySosBlinkPhase.put(uid, false);

        Runnable blinkRunnable = new Runnable() {
            @Override
            public void run() {
                Marker marker = nearbySosMarkers.get(uid);
                NearbySosResponse.NearbySosItem alert = nearbySosDataMap.get(uid);
                // The loop ends itself once the alert or its marker is gone, covering removals
                // that did not go through removeNearbySosUser.
                if (marker == null || alert == null) {
                    Handler h = nearbySosBlinkHandlers.remove(uid);
                    if (h != null) h.removeCallbacksAndMessages(null);
                    return;
                }

                // The phase stored when the loop starts is false, so the first frame draws the
                // ring at full alpha and the next one dims it; one full blink takes 1200 ms.
                boolean offPhase = Boolean.TRUE.equals(nearbySosBlinkPhase.get(uid));
                nearbySosBlinkPhase.put(uid, !offPhase);

                Bitmap photo = nearbySosPhotoBitmaps.get(uid);
                Bitmap bmp = renderMarkerBitmap(alert.name, photo, false, true, false, offPhase);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));

                Handler h = nearbySosBlinkHandlers.get(uid);
                // The handler is read from the map again, so removing it elsewhere stops the loop
                // after the current frame.
                if (h != null) h.postDelayed(this, 600);
            }
        };
        handler.post(blinkRunnable);
    }

    /**
     * Builds a card for a new nearby alert or refreshes an existing one; cards are sized in dp, so
     * at density 2.0 the 84 dp width is 168 px.
     */
    private void addOrUpdateNearbySosRow(NearbySosResponse.NearbySosItem alert) {
        LinearLayout row = nearbySosRows.get(alert.uid);
        float density = getResources().getDisplayMetrics().density;

        if (row == null) {
            row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            // The same 84 dp width and 10 dp right margin as friend cards, so both kinds line up
            // in the strip.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams((int) (84 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.rightMargin = (int) (10 * density);
            row.setLayoutParams(cardParams);
            row.setPadding(0, 6, 0, 6);
            // The "sos_" prefix keeps this view tag distinct from friend card tags, which hold the
            // bare uid.
            row.setTag("sos_" + alert.uid);

            // The 66 dp ring stack around the 56 dp avatar leaves a 5 dp ring visible on each
            // side.
            int avatarStackSize = (int) (66 * density);
            int avatarSize = (int) (56 * density);

            FrameLayout avatarStack = new FrameLayout(this);
            avatarStack.setLayoutParams(new LinearLayout.LayoutParams(avatarStackSize, avatarStackSize));

            View ring = new View(this);
            FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(avatarStackSize, avatarStackSize);
            ringParams.gravity = Gravity.CENTER;
            ring.setLayoutParams(ringParams);
            ring.setBackgroundResource(R.drawable.bg_marker_ring_sos);
            ring.setTag("ring");

            CircleImageView avatarImage = new CircleImageView(this);
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
            imgParams.gravity = Gravity.CENTER;
            avatarImage.setLayoutParams(imgParams);
            avatarImage.setVisibility(View.GONE);
            avatarImage.setTag("avatarImage");

            TextView avatarInitial = new TextView(this);
            avatarInitial.setLayoutParams(imgParams);
            avatarInitial.setBackgroundResource(R.drawable.bg_avatar);
            avatarInitial.setGravity(Gravity.CENTER);
            // Shows the first character of the name, or "?" when the name is null or empty.
            avatarInitial.setText(alert.name != null && !alert.name.isEmpty() ? String.valueOf(alert.name.charAt(0)) : "?");
            avatarInitial.setTextColor(getResources().getColor(R.color.bg_dark));
            avatarInitial.setTypeface(null, android.graphics.Typeface.BOLD);
            avatarInitial.setTag("avatarInitial");

            // Add order sets drawing order: ring at the back, then initial, then photo on top once
            // made visible.
            avatarStack.addView(ring);
            avatarStack.addView(avatarInitial);
            avatarStack.addView(avatarImage);

            TextView nameText = new TextView(this);
            nameText.setText(alert.name);
            nameText.setTextColor(ContextCompat.getColor(this, R.color.primary_red));
            nameText.setTextSize(11f);
            nameText.setTypeface(null, android.graphics.Typeface.BOLD);
            nameText.setMaxLines(1);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = (int) (6 * density);
            nameText.setLayoutParams(nameParams);

            TextView badgeText = new TextView(this);
            badgeText.setText("⚠️ Not Connected");
            badgeText.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
            badgeText.setTextSize(8f);
            badgeText.setGravity(Gravity.CENTER);
            badgeText.setMaxLines(1);

            TextView distanceText = new TextView(this);
            distanceText.setText(String.format(Locale.getDefault(), "%.2f km away", alert.distance_km));
            distanceText.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
            distanceText.setTextSize(9.5f);
            distanceText.setGravity(Gravity.CENTER);

            // The later update branch relies on this child order, with the avatar stack at index 0
            // and the distance text at index 3.
            row.addView(avatarStack);
            row.addView(nameText);
            row.addView(badgeText);
            row.addView(distanceText);

            // Both the avatar and the whole card open the live stream for this alert.
            avatarStack.setOnClickListener(v -> openNearbySosLiveStream(alert.uid, alert.name));
            row.setOnClickListener(v -> openNearbySosLiveStream(alert.uid, alert.name));

            // Inserting at index 0 puts alerts at the front of the strip, ahead of friend cards,
            // which reorderMemberList only ever appends after them.
            layoutMapMembers.addView(row, 0);
            nearbySosRows.put(alert.uid, row);
        } else {
            // update distance
            TextView distanceText = (TextView) row.getChildAt(3);
            // Two decimals here, so 0.456 km shows as "0.46 km away"; the format follows the
            // device locale.
            distanceText.setText(String.format(Locale.getDefault(), "%.2f km away", alert.distance_km));

            // load the picture if one is set
            FrameLayout avatarStack = (FrameLayout) row.getChildAt(0);
            // On a first appearance the photo view stays hidden and the initial shows; the picture
            // is loaded here on later polls.
            CircleImageView avatarImage = (CircleImageView) avatarStack.findViewWithTag("avatarImage");
            if (alert.profile_picture != null && !alert.profile_picture.isEmpty()) {
                avatarImage.setVisibility(View.VISIBLE);
                if (!isDestroyed() && !isFinishing()) {
                    Glide.with(this).load(alert.profile_picture).into(avatarImage);
                }
            }
        }
    }

    /**
     * Opens the live viewer for a victim; the channel comes from the nearby alert when it carries
     * one, otherwise it is derived from the uid.
     */
    private void openSosLiveStream(String uid, String name) {
        NearbySosResponse.NearbySosItem alert = nearbySosDataMap.get(uid);
        String channelId;
        if (alert != null && alert.stream_channel_id != null && !alert.stream_channel_id.isEmpty()) {
            channelId = alert.stream_channel_id;
        } else {
            // Used for SOS friends with no matching nearby alert, or when the alert has no channel
            // id.
            channelId = SosLiveStreamManager.generateChannelId(uid);
        }

        Intent intent = new Intent(this, SosLiveViewerActivity.class);
        // Extra keys read by the viewer screen; the location name is added only when the nearby
        // alert provides one.
        intent.putExtra("extra_channel_id", channelId);
        intent.putExtra("extra_victim_name", name);
        if (alert != null && alert.location_name != null) {
            intent.putExtra("extra_victim_location", alert.location_name);
        }
        startActivity(intent);
    }

    /**
     * Nearby alerts use the same channel resolution as friends, so this forwards unchanged.
     */
    private void openNearbySosLiveStream(String uid, String name) {
        openSosLiveStream(uid, name);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_CODE) {
            // Index 0 is fine location, the first permission in the request; coarse alone does not
            // count as granted here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Reached only after a request sent from checkLocationPermissionAndShow, which
                // runs once mMap is set.
                try { mMap.setMyLocationEnabled(true); } catch (SecurityException ignored) {}
                moveToMyLocation();
            } else {
                Toast.makeText(this, "The map will not work fully without location permission.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The first tap on a friend selects it and flies the camera there with the popup closed; a
     * second tap on the already selected friend toggles the popup.
     */
    private void onMarkerOrAvatarTapped(String uid) {
        boolean wasAlreadySelected = uid.equals(selectedFriendUid);
        setSelectedFriend(uid, true);

        if (wasAlreadySelected) {
            toggleContactPopup(uid);
        } else {
            hideContactPopup();
        }
    }

    /**
     * Alternates the popup for the same uid between shown and hidden.
     */
    private void toggleContactPopup(String uid) {
        if (uid.equals(popupVisibleForUid)) {
            hideContactPopup();
        } else {
            showContactPopup(uid);
        }
    }

    /**
     * Fills the popup from the stored FriendItem; applyFriendsUpdate calls it again each poll so
     * the status stays current while the popup is open.
     */
    private void showContactPopup(String uid) {
        FriendsResponse.FriendItem friend = friendDataMap.get(uid);
        if (friend == null) return;

        popupVisibleForUid = uid;
        tvPopupName.setText(friend.name != null ? friend.name : "");

        // A missing timestamp becomes 0, which isOnline always reports as offline.
        long lastUpdate = friend.location_last_update != null
                ? friend.location_last_update : 0L;
        boolean online = isOnline(lastUpdate);
        if (tvPopupStatus != null) {
            if (friend.is_sos_active) {
                tvPopupStatus.setText("🚨 SOS ACTIVE - 📹 WATCH LIVE VIDEO");
                tvPopupStatus.setTextColor(ContextCompat.getColor(this, R.color.primary_red));
                // For an SOS friend the status line itself becomes the button that opens the live
                // stream.
                tvPopupStatus.setOnClickListener(v -> {
                    hideContactPopup();
                    openSosLiveStream(friend.uid, friend.name);
                });
            } else {
                // Clears the SOS listener left over from a previous friend, so a plain status line
                // cannot open a stream.
                tvPopupStatus.setOnClickListener(null);
                if (online) {
                    tvPopupStatus.setText("● Active Now");
                    tvPopupStatus.setTextColor(ContextCompat.getColor(this, R.color.icon_green));
                } else {
                    // With no timestamp at all, "a while ago" replaces the relative time.
                    String lastSeen = lastUpdate > 0 ? LocationUtils.timeAgo(lastUpdate) : "a while ago";
                    tvPopupStatus.setText("● Offline (" + lastSeen + ")");
                    tvPopupStatus.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
                }
            }
        }

        // Whitespace-only values count as absent, so those buttons are hidden rather than opening
        // an empty link.
        boolean hasWhatsapp = friend.social_whatsapp != null
                && !friend.social_whatsapp.trim().isEmpty();
        boolean hasTelegram = friend.social_telegram != null
                && !friend.social_telegram.trim().isEmpty();

        btnWhatsapp.setVisibility(hasWhatsapp ? View.VISIBLE : View.GONE);
        btnTelegram.setVisibility(hasTelegram ? View.VISIBLE : View.GONE);

        // Listeners are set only for visible buttons and capture this friend's values.
        if (hasWhatsapp) {
            btnWhatsapp.setOnClickListener(v -> openWhatsApp(friend.social_whatsapp));
        }
        if (hasTelegram) {
            btnTelegram.setOnClickListener(v -> openTelegram(friend.social_telegram));
        }

        // Chat is always offered, whether or not social handles exist.
        btnInAppChat.setOnClickListener(v -> {
            hideContactPopup();
            openFriendChat(friend.uid, friend.name);
        });

        layoutContactPopup.setVisibility(View.VISIBLE);
    }

    private void hideContactPopup() {
        popupVisibleForUid = null;
        layoutContactPopup.setVisibility(View.GONE);
    }

    /**
     * Turns a stored WhatsApp value into a wa.me link, treating it as a phone number when
     * possible.
     */
    private void openWhatsApp(String rawValue) {
        String cleaned = rawValue.trim();
        // Keeps only digits and plus signs, so "+1 (555) 010-2000" becomes "+15550102000".
        String phoneDigitsOnly = cleaned.replaceAll("[^\\d+]", "");
        try {
            if (!phoneDigitsOnly.isEmpty()
                    && (Character.isDigit(phoneDigitsOnly.charAt(0))
                        || phoneDigitsOnly.startsWith("+"))) {
                // wa.me expects the number without the plus sign, so "+15550102000" becomes
                // "15550102000".
                String numberForUrl = phoneDigitsOnly.replace("+", "");
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/" + numberForUrl));
                startActivity(intent);
            } else {
                // Values with no digits, such as a plain handle, are used as a full link if they
                // start with "http", otherwise appended to wa.me.
                String url = cleaned.startsWith("http") ? cleaned : "https://wa.me/" + cleaned;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app or browser can handle the link.
            Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    private void openTelegram(String rawValue) {
        String cleaned = rawValue.trim().replace("@", "");
        try {
            String url = cleaned.startsWith("http") ? cleaned : "https://t.me/" + cleaned;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Telegram is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The chat screen receives the friend's uid and display name under these extra keys.
     */
    private void openFriendChat(String friendUid, String friendName) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("friendUid", friendUid);
        intent.putExtra("friendName", friendName);
        startActivity(intent);
    }

    /**
     * Moves the highlight from the previous friend to uid (or clears it for null), redrawing both
     * markers and ring rows, scrolling the strip and optionally flying the camera there.
     */
    private void setSelectedFriend(String uid, boolean moveCamera) {
        String previous = selectedFriendUid;
        selectedFriendUid = uid;

        // The previous friend is redrawn first so it loses the yellow ring and the raised z-index.
        if (previous != null && !previous.equals(uid)) {
            refreshMarkerIcon(previous);
            refreshRowSelection(previous);
        }

        if (uid != null) {
            refreshMarkerIcon(uid);
            refreshRowSelection(uid);
            scrollListToFriend(uid);

            // Keeps the locate button cycle in step with taps, so the next press continues after
            // this friend.
            int idx = friendUidOrder.indexOf(uid);
            if (idx >= 0) locateCycleIndex = idx;

            if (moveCamera) {
                Marker marker = markers.get(uid);
                if (marker != null && mMap != null) {
                    // Zoom 16 is closer than the own-location zoom of 14.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16f));
                }
            }
        }

        // A popup belonging to a different friend is closed when the selection changes.
        if (popupVisibleForUid != null && !popupVisibleForUid.equals(uid)) {
            hideContactPopup();
        }
    }

    /**
     * Scrolls the member strip so the friend's card sits near its left edge.
     */
    private void scrollListToFriend(String uid) {
        LinearLayout row = friendRows.get(uid);
        if (row == null || scrollMapMembers == null) return;
        scrollMapMembers.post(() -> {
            // Posted so it runs after layout, when getLeft holds the card's real offset; the 24 px
            // margin keeps the card off the edge, and negative targets clamp to 0.
            int target = row.getLeft() - 24;
            scrollMapMembers.smoothScrollTo(Math.max(target, 0), 0);
        });
    }

    /**
     * Fetches the friend list and hands it to applyFriendsUpdate; failures and unsuccessful
     * replies leave the current state untouched.
     */
    private void loadConnectedFriendsLive() {
        apiService.getFriends().enqueue(new Callback<FriendsResponse>() {
            @Override
            public void onResponse(Call<FriendsResponse> call, Response<FriendsResponse> response) {
                if (isDestroyed() || isFinishing()) return;
                if (!response.isSuccessful() || response.body() == null) return;

                // A null list is treated as empty, which clears every friend from the screen.
                List<FriendsResponse.FriendItem> friends = response.body().friends != null
                        ? response.body().friends : new ArrayList<>();
                applyFriendsUpdate(friends);
            }
            @Override public void onFailure(Call<FriendsResponse> call, Throwable t) {}
        });
    }

    /**
     * Reconciles the screen with the server's friend list: updates or adds each friend's data,
     * marker and card, drops those no longer listed, then re-filters and re-sorts.
     */
    private void applyFriendsUpdate(List<FriendsResponse.FriendItem> friends) {
        Set<String> incomingUids = new HashSet<>();
        // The count shows the size of the list as received.
        tvMemberCount.setText(String.valueOf(friends.size()));

        // An empty list clears everything and shows the no-friends message instead of running the
        // filter logic.
        if (friends.isEmpty()) {
            clearAllMembers();
            showEmptyMembersMessage();
            return;
        }
        removeEmptyMembersMessageIfAny();

        for (FriendsResponse.FriendItem friend : friends) {
            incomingUids.add(friend.uid);
            // Captured before the put below; new friends get their marker placed directly, while
            // known friends animate to their new position.
            boolean isNewFriend = !friendDataMap.containsKey(friend.uid);
            // A missing SOS flag reads as off, since the screen reads the flag unboxed.
            if (friend.is_sos_active == null) friend.is_sos_active = false;
            friendDataMap.put(friend.uid, friend);

            // Keeps first-arrival order, so a friend who stays in the list keeps its index in the
            // locate cycle.
            if (!friendUidOrder.contains(friend.uid)) {
                friendUidOrder.add(friend.uid);
            }

            if (friend.lat != null && friend.lng != null) {
                // Friends without both coordinates get no marker but still get a card.
                loadFriendPhotoThenPlaceMarker(friend, !isNewFriend);
            }

            // -1 marks an unknown distance and shows as "Distance N/A" on the card.
            double distance = -1;
            if (myLocationKnown && friend.lat != null && friend.lng != null) {
                distance = LocationUtils.distanceKm(myLat, myLng, friend.lat, friend.lng);
            }
            long lastUpdate = friend.location_last_update != null ? friend.location_last_update : 0L;
            updateFriendRow(friend, friend.location_name, distance, lastUpdate);

            // Redraws an open popup with this poll's data, such as a changed SOS flag or contact
            // handles.
            if (friend.uid.equals(popupVisibleForUid)) {
                showContactPopup(friend.uid);
            }
        }

        // Uids are collected first because removeFriendCompletely removes from friendUidOrder
        // while it would still be iterated.
        List<String> toRemove = new ArrayList<>();
        for (String uid : friendUidOrder) {
            if (!incomingUids.contains(uid)) {
                toRemove.add(uid);
            }
        }
        for (String uid : toRemove) {
            removeFriendCompletely(uid);
        }

        // Runs after all cards and markers exist, so visibility and order cover this poll's
        // friends.
        applyFiltersAndSort();
    }

    /**
     * Removes every trace of one friend: data, cached photo, blink loop, marker, running
     * animation, card, selection and popup.
     */
    private void removeFriendCompletely(String uid) {
        friendUidOrder.remove(uid);
        friendDataMap.remove(uid);
        friendPhotoBitmaps.remove(uid);

        // Stopped before the marker is removed so no pending blink frame runs against it.
        stopMarkerBlinkLoop(uid);

        Marker marker = markers.remove(uid);
        if (marker != null) marker.remove();

        ValueAnimator anim = markerAnimators.remove(uid);
        if (anim != null) anim.cancel();

        LinearLayout row = friendRows.remove(uid);
        if (row != null && row.getParent() != null) {
            ((LinearLayout) row.getParent()).removeView(row);
        }

        // The selection is cleared directly without redrawing, since the marker and card are
        // already gone.
        if (uid.equals(selectedFriendUid)) selectedFriendUid = null;
        if (uid.equals(popupVisibleForUid)) hideContactPopup();
    }

    /**
     * Works on a copy because removeFriendCompletely removes entries from friendUidOrder.
     */
    private void clearAllMembers() {
        List<String> copy = new ArrayList<>(friendUidOrder);
        for (String uid : copy) {
            removeFriendCompletely(uid);
        }
    }

    /**
     * The tag check keeps at most one no-friends message in the strip across repeated empty polls.
     */
    private void showEmptyMembersMessage() {
        if (layoutMapMembers.findViewWithTag("emptyMsg") != null) return;
        TextView empty = new TextView(this);
        empty.setTag("emptyMsg");
        empty.setText("Not any Connected Friend. Please add someone");
        empty.setTextColor(Color.parseColor("#888888"));
        empty.setTextSize(12f);
        // Caps the width at the screen width minus 48 dp so the text wraps inside the horizontal
        // strip.
        empty.setMaxWidth(getResources().getDisplayMetrics().widthPixels - (int) (48 * getResources().getDisplayMetrics().density));
        layoutMapMembers.addView(empty);
    }

    private void removeEmptyMembersMessageIfAny() {
        View empty = layoutMapMembers.findViewWithTag("emptyMsg");
        if (empty != null) layoutMapMembers.removeView(empty);
    }

    /**
     * Runs on the 15-second tick; time passing can push a friend across the online threshold, so
     * dots and labels are recomputed without fetching.
     */
    private void refreshTimeLabelsOnly() {
        for (Map.Entry<String, FriendsResponse.FriendItem> entry : friendDataMap.entrySet()) {
            String uid = entry.getKey();
            FriendsResponse.FriendItem friend = entry.getValue();
            LinearLayout card = friendRows.get(uid);
            if (card == null) continue;

            long lastUpdate = friend.location_last_update != null ? friend.location_last_update : 0L;
            boolean nowOnline = isOnline(lastUpdate);

            // Relies on the card layout built in updateFriendRow, with the avatar stack as child 0
            // holding the tagged status dot.
            FrameLayout imageContainer = (FrameLayout) card.getChildAt(0);
            View statusDot = imageContainer.findViewWithTag("statusDot");
            TextView timeText = card.findViewWithTag("time");

            statusDot.setBackgroundResource(nowOnline ? R.drawable.bg_online_dot : R.drawable.bg_status_offline);
            timeText.setText(LocationUtils.timeAgo(lastUpdate));
        }
        // Re-sorting lets the "online" sort react to friends crossing the threshold between polls.
        applyFiltersAndSort();
    }

    /**
     * Online means a positive timestamp within the threshold: 4 minutes old gives 240000 < 300000
     * and counts as online, 6 minutes does not.
     */
    private boolean isOnline(long lastUpdateMillis) {
        return lastUpdateMillis > 0 &&
                (System.currentTimeMillis() - lastUpdateMillis) < ONLINE_THRESHOLD_MS;
    }

    /**
     * A friend passes when its name contains the search text and, with tag filters set, it carries
     * at least one selected tag; an empty query or tag set passes everyone.
     */
    private boolean matchesFilters(FriendsResponse.FriendItem friend) {
        if (!searchQuery.isEmpty()) {
            // Friends without a name fail any non-empty search.
            if (friend.name == null || !friend.name.toLowerCase().contains(searchQuery)) {
                return false;
            }
        }
        if (!selectedTagFilters.isEmpty()) {
            // A friend with no tag list fails whenever tag filters are active.
            List<String> ft = friend.friend_tags != null ? friend.friend_tags : Collections.<String>emptyList();
            boolean matchesAny = false;
            for (String t : selectedTagFilters) {
                if (ft.contains(t)) {
                    matchesAny = true;
                    break;
                }
            }
            if (!matchesAny) return false;
        }
        return true;
    }

    /**
     * Applies the filters to both cards and markers. While friends exist the old empty message is
     * removed first so at most one exists; a new one appears only when friends exist but none
     * match. With no friends the no-friends message stays.
     */
    private void applyFiltersAndSort() {
        // Tracks whether at least one friend passes, to decide on the no-match message.
        boolean anyVisible = false;

        for (Map.Entry<String, FriendsResponse.FriendItem> entry : friendDataMap.entrySet()) {
            String uid = entry.getKey();
            FriendsResponse.FriendItem friend = entry.getValue();
            boolean visible = matchesFilters(friend);
            if (visible) anyVisible = true;

            LinearLayout row = friendRows.get(uid);
            if (row != null) {
                row.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            Marker marker = markers.get(uid);
            if (marker != null) {
                marker.setVisible(visible);
            }
        }

        // Any earlier message, no-friends or no-match, is removed first, so a new no-match message
        // never stacks on an old one.
        if (!friendDataMap.isEmpty()) removeEmptyMembersMessageIfAny();
        if (!friendDataMap.isEmpty() && !anyVisible) {
            TextView empty = new TextView(this);
            empty.setTag("emptyMsg");
            empty.setText("No friends match this filter/search.");
            empty.setTextColor(Color.parseColor("#888888"));
            empty.setTextSize(12f);
            layoutMapMembers.addView(empty);
        }

        updateFilterButtonIndicator();
        reorderMemberList();
    }

    /**
     * The dot marks any state that differs from the default: a sort other than A–Z, any selected
     * tag or a non-empty search.
     */
    private void updateFilterButtonIndicator() {
        boolean filterActive = !"az".equals(sortMode)
                || !selectedTagFilters.isEmpty()
                || !searchQuery.isEmpty();
        dotFilterActive.setVisibility(filterActive ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows sort and tag options; changes to tags go to a working copy and only reach the screen
     * through Reset or Apply.
     */
    private void showFilterDialog() {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_friend_filter, null);

        RadioGroup radioGroupSort = dialogView.findViewById(R.id.radioGroupSort);
        RadioButton sortAZ = dialogView.findViewById(R.id.sortAZ);
        RadioButton sortZA = dialogView.findViewById(R.id.sortZA);
        RadioButton sortOnline = dialogView.findViewById(R.id.sortOnline);
        RadioButton sortNearest = dialogView.findViewById(R.id.sortNearest);
        LinearLayout layoutTagFilters = dialogView.findViewById(R.id.layoutTagFiltersInDialog);
        TextView btnReset = dialogView.findViewById(R.id.btnResetFilter);
        TextView btnApply = dialogView.findViewById(R.id.btnApplyFilter);

        // Pre-checks the radio button for the current sort, with A–Z as the default.
        switch (sortMode) {
            case "za": sortZA.setChecked(true); break;
            case "online": sortOnline.setChecked(true); break;
            case "nearest": sortNearest.setChecked(true); break;
            case "az": default: sortAZ.setChecked(true); break;
        }

        // A copy, so closing the dialog without Apply leaves the active tag filters unchanged.
        Set<String> tempSelected = new HashSet<>(selectedTagFilters);
        buildTagCheckboxesInDialog(layoutTagFilters, tempSelected);

        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_card);
        }

        // Reset restores A–Z and clears tags, but leaves the search text and searchQuery as they
        // are.
        btnReset.setOnClickListener(v -> {
            sortMode = "az";
            selectedTagFilters.clear();
            applyFiltersAndSort();
            dialog.dismiss();
        });

        // Any checked id other than the three named ones maps to "az".
        btnApply.setOnClickListener(v -> {
            int checkedId = radioGroupSort.getCheckedRadioButtonId();
            if (checkedId == R.id.sortZA) sortMode = "za";
            else if (checkedId == R.id.sortOnline) sortMode = "online";
            else if (checkedId == R.id.sortNearest) sortMode = "nearest";
            else sortMode = "az";

            selectedTagFilters.clear();
            selectedTagFilters.addAll(tempSelected);

            applyFiltersAndSort();
            dialog.dismiss();
        });

        // The dialog may carry its own blast button, which closes the filter dialog before opening
        // the blast dialog.
        TextView btnBlastMessageInDialog = dialogView.findViewById(R.id.btnBlastMessageInDialog);
        if (btnBlastMessageInDialog != null) {
            btnBlastMessageInDialog.setOnClickListener(v -> {
                dialog.dismiss();
                showBlastMessageDialog();
            });
        }

        dialog.show();
    }

    /**
     * Returns the uids of friends that pass the current search and tag filters; nearby SOS users
     * are not included because only friendDataMap is scanned.
     */
    private List<String> getFilteredTargetUids() {
        List<String> targetUids = new ArrayList<>();
        for (Map.Entry<String, FriendsResponse.FriendItem> entry : friendDataMap.entrySet()) {
            FriendsResponse.FriendItem friend = entry.getValue();
            // Entries with a null or empty uid are left out of the recipient list.
            if (matchesFilters(friend) && entry.getKey() != null && !entry.getKey().isEmpty()) {
                targetUids.add(entry.getKey());
            }
        }
        return targetUids;
    }

    /**
     * Lets the user send one alert message to every friend passing the current filters.
     */
    private void showBlastMessageDialog() {
        // Recipients are fixed when the dialog opens; filter changes while it is shown do not
        // alter them.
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

        tvBlastTargetCount.setText("This message will be sent as an alert Message to " + targetUids.size() + " filtered user(s).");

        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_card);
        }

        btnCancelBlast.setOnClickListener(v -> dialog.dismiss());

        btnSendBlast.setOnClickListener(v -> {
            // Whitespace-only input is rejected before any request is made.
            String message = etBlastMessage.getText().toString().trim();
            if (message.isEmpty()) {
                Toast.makeText(this, "Please enter a message.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Disabling the button keeps repeated taps from sending the message more than once.
            btnSendBlast.setEnabled(false);
            btnSendBlast.setText("Sending...");

            apiService.notifyNearbyUsers(new NotifyNearbyBody(targetUids, message)).enqueue(new Callback<NotifyNearbyResponse>() {
                @Override
                public void onResponse(Call<NotifyNearbyResponse> call, Response<NotifyNearbyResponse> response) {
                    // The dialog closes on every reply, successful or not.
                    dialog.dismiss();
                    if (response.isSuccessful() && response.body() != null && response.body().success) {
                        // The count the server reports may differ from the number of targets sent.
                        int sentCount = response.body().sent_count;
                        Toast.makeText(LiveMapActivity.this, "Blast message sent to " + sentCount + " user(s)!", Toast.LENGTH_LONG).show();
                    } else {
                        String error = "Failed to send blast message.";
                        // A server-provided error text replaces the generic failure message when
                        // present.
                        if (response.body() != null && response.body().error != null) {
                            error = response.body().error;
                        }
                        Toast.makeText(LiveMapActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<NotifyNearbyResponse> call, Throwable t) {
                    dialog.dismiss();
                    Toast.makeText(LiveMapActivity.this, "Network error. Failed to send message.", Toast.LENGTH_SHORT).show();
                }
            });
        });

        dialog.show();
    }

    /**
     * Builds one checkbox per distinct tag found on any friend, each writing only to the dialog's
     * working set.
     */
    private void buildTagCheckboxesInDialog(LinearLayout container, Set<String> tempSelected) {
        // LinkedHashSet drops duplicate tags shared by several friends.
        LinkedHashSet<String> allTagsSet = new LinkedHashSet<>();
        for (FriendsResponse.FriendItem f : friendDataMap.values()) {
            if (f.friend_tags != null) allTagsSet.addAll(f.friend_tags);
        }

        if (allTagsSet.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No tags set yet");
            none.setTextColor(getResources().getColor(R.color.text_gray));
            none.setTextSize(12f);
            container.addView(none);
            return;
        }

        List<String> allTags = new ArrayList<>(allTagsSet);
        // Case-insensitive order, so "alpha" and "Beta" sort as they read.
        Collections.sort(allTags, String.CASE_INSENSITIVE_ORDER);

        for (String tag : allTags) {
            CheckBox cb = new CheckBox(this);
            cb.setText(tag);
            cb.setTextColor(ContextCompat.getColor(this, R.color.text_white));
            cb.setTextSize(13f);
            cb.setChecked(tempSelected.contains(tag));
            // Checkbox changes touch only tempSelected; Apply copies them into selectedTagFilters.
            cb.setOnCheckedChangeListener((btn, checked) -> {
                if (checked) tempSelected.add(tag);
                else tempSelected.remove(tag);
            });
            container.addView(cb);
        }
    }

    /**
     * Sorts friend cards with SOS friends first, then by the chosen mode, and re-appends the cards
     * in that order only when the strip's order differs.
     */
    private void reorderMemberList() {
        List<String> sorted = new ArrayList<>(friendUidOrder);
        Collections.sort(sorted, (uidA, uidB) -> {
            FriendsResponse.FriendItem fa = friendDataMap.get(uidA);
            FriendsResponse.FriendItem fb = friendDataMap.get(uidB);
            // Returns a tie when data is missing, keeping the original order for that pair.
            if (fa == null || fb == null) return 0;

            // A friend counts as SOS when its flag is set or a nearby alert exists under the same
            // uid.
            boolean sosA = (fa.is_sos_active != null && fa.is_sos_active) || nearbySosDataMap.containsKey(uidA);
            boolean sosB = (fb.is_sos_active != null && fb.is_sos_active) || nearbySosDataMap.containsKey(uidB);
            if (sosA && !sosB) return -1;
            if (!sosA && sosB) return 1;

            // Collections.sort is stable, so ties inside each mode keep the first-arrival order
            // from friendUidOrder.
            switch (sortMode) {
                case "za": {
                    String nameA = fa.name != null ? fa.name : "";
                    String nameB = fb.name != null ? fb.name : "";
                    // Arguments are swapped for descending order: A = "bob", B = "Ann" compares
                    // "Ann" against "bob", which is negative, so "bob" comes first.
                    return nameB.compareToIgnoreCase(nameA);
                }
                case "online": {
                    long luA = fa.location_last_update != null ? fa.location_last_update : 0L;
                    long luB = fb.location_last_update != null ? fb.location_last_update : 0L;
                    boolean onlineA = isOnline(luA);
                    boolean onlineB = isOnline(luB);
                    // Online friends come first; within each group the arrival order holds.
                    if (onlineA == onlineB) return 0;
                    return onlineA ? -1 : 1;
                }
                case "nearest": {
                    // Without a location fix every pair ties, leaving arrival order.
                    if (!myLocationKnown) return 0;
                    // Friends without coordinates keep Double.MAX_VALUE and sort after everyone
                    // with a distance.
                    double dA = Double.MAX_VALUE;
                    double dB = Double.MAX_VALUE;
                    if (fa.lat != null && fa.lng != null)
                        dA = LocationUtils.distanceKm(myLat, myLng, fa.lat, fa.lng);
                    if (fb.lat != null && fb.lng != null)
                        dB = LocationUtils.distanceKm(myLat, myLng, fb.lat, fb.lng);
                    return Double.compare(dA, dB);
                }
                case "az":
                default: {
                    String nameA = fa.name != null ? fa.name : "";
                    String nameB = fb.name != null ? fb.name : "";
                    return nameA.compareToIgnoreCase(nameB);
                }
            }
        });

        // Collects the string tags of every strip child, which also includes "sos_" rows and the
        // "emptyMsg" text.
        List<String> currentOrder = new ArrayList<>();
        for (int i = 0; i < layoutMapMembers.getChildCount(); i++) {
            Object tag = layoutMapMembers.getChildAt(i).getTag();
            if (tag instanceof String) currentOrder.add((String) tag);
        }
        // Equal only when the strip holds exactly the friend cards in sorted order, which avoids
        // detaching and re-adding views on every tick.
        if (currentOrder.equals(sorted)) return;

        // Each card is detached and appended, so friend cards end up after any alert rows that
        // were inserted at the front; hidden cards are reordered as well.
        for (String uid : sorted) {
            LinearLayout card = friendRows.get(uid);
            if (card != null) {
                if (card.getParent() != null) {
                    ((LinearLayout) card.getParent()).removeView(card);
                }
                layoutMapMembers.addView(card);
            }
        }
    }

    /**
     * Places or updates a friend's marker, using the cached photo bitmap or first downloading one.
     */
    private void loadFriendPhotoThenPlaceMarker(FriendsResponse.FriendItem friend, boolean animateMove) {
        if (friend.lat == null || friend.lng == null) return;

        // Downloads happen once per uid; afterwards the cached bitmap is reused, so a changed
        // picture URL does not reload it here.
        if (friend.profile_picture == null || friend.profile_picture.isEmpty()
                || friendPhotoBitmaps.containsKey(friend.uid)) {
            placeOrUpdateMarker(friend.uid, friend.name, friend.lat, friend.lng, animateMove);
            return;
        }

        if (isDestroyed() || isFinishing()) return;

        Glide.with(this)
             .asBitmap()
             .load(friend.profile_picture)
             .circleCrop()
             .into(new CustomTarget<Bitmap>() {
                 @Override
                 public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                     friendPhotoBitmaps.put(friend.uid, resource);
                     placeOrUpdateMarker(friend.uid, friend.name, friend.lat, friend.lng, animateMove);
                 }
                 @Override public void onLoadCleared(@Nullable Drawable placeholder) {}
             });
    }

    /**
     * Builds the friend's current marker icon, then either updates the existing marker or adds a
     * new one, and starts or stops its blink loop.
     */
    private void placeOrUpdateMarker(String uid, String name, double lat, double lng, boolean animateMove) {
        if (mMap == null) return;

        LatLng newPosition = new LatLng(lat, lng);
        boolean selected = uid.equals(selectedFriendUid);
        Bitmap photo = friendPhotoBitmaps.get(uid);
        FriendsResponse.FriendItem friend = friendDataMap.get(uid);
        // Safe to unbox because friends stored by applyFriendsUpdate never hold a null SOS flag.
        boolean sosActive = friend != null && friend.is_sos_active;
        boolean online = friend != null && isOnline(friend.location_last_update != null ? friend.location_last_update : 0L);

        Bitmap markerBitmap = renderMarkerBitmap(name, photo, selected, sosActive, online, false);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);

        Marker existing = markers.get(uid);
        if (existing != null) {
            existing.setIcon(descriptor);
            LatLng oldPosition = existing.getPosition();
            // Animates only for known friends whose position actually changed; otherwise the
            // marker jumps.
            if (animateMove && (oldPosition.latitude != lat || oldPosition.longitude != lng)) {
                animateMarkerTo(uid, existing, oldPosition, newPosition);
            } else {
                // A jump for the selected friend also pans the camera, keeping the friend centred.
                existing.setPosition(newPosition);
                if (selected) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(newPosition));
                }
            }
        } else {
            // New markers also use the bottom-centre anchor, like nearby alert markers.
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(newPosition)
                    .icon(descriptor)
                    .anchor(0.5f, 1.0f));
            marker.setTag(uid);
            markers.put(uid, marker);
            // A marker created after the last filter pass, for example once a photo finishes
            // loading, gets its visibility from the current filters here.
            if (friend != null) {
                marker.setVisible(matchesFilters(friend));
            }
        }

        // The selected marker is drawn above others with z-index 10.
        if (selected) {
            Marker m = markers.get(uid);
            if (m != null) m.setZIndex(10f);
        }

        // The blink loop is the only thing that dims the SOS ring, so it must start whenever the
        // flag is set and stop once it clears.
        if (sosActive) {
            startMarkerBlinkLoop(uid, name);
        } else {
            stopMarkerBlinkLoop(uid);
        }
    }

    /**
     * Moves a marker in a straight line in latitude/longitude over 800 ms.
     */
    private void animateMarkerTo(String uid, Marker marker, LatLng from, LatLng to) {
        ValueAnimator oldAnimator = markerAnimators.get(uid);
        // Cancelling leaves the marker wherever the old animation stopped, and that point is the
        // from position given by the caller.
        if (oldAnimator != null) oldAnimator.cancel();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // Linear interpolation: from latitude 10.0 to 10.2 at fraction 0.5 gives 10.1.
            double lat = from.latitude + (to.latitude - from.latitude) * fraction;
            double lng = from.longitude + (to.longitude - from.longitude) * fraction;
            LatLng current = new LatLng(lat, lng);
            marker.setPosition(current);
            // The camera follows a selected marker on every frame; moveCamera is used because an
            // animated camera move per frame would fight the next frame.
            if (uid.equals(selectedFriendUid) && mMap != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(current));
            }
        });
        animator.start();
        markerAnimators.put(uid, animator);
    }

    /**
     * Redraws a friend's marker for the current selection and online state and sets its z-index,
     * raised when selected and back to 0 otherwise.
     */
    private void refreshMarkerIcon(String uid) {
        FriendsResponse.FriendItem friend = friendDataMap.get(uid);
        Marker marker = markers.get(uid);
        if (friend == null || marker == null) return;

        boolean selected = uid.equals(selectedFriendUid);
        Bitmap photo = friendPhotoBitmaps.get(uid);
        boolean online = isOnline(friend.location_last_update != null ? friend.location_last_update : 0L);

        Bitmap bmp = renderMarkerBitmap(friend.name, photo, selected, friend.is_sos_active, online, false);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
        marker.setZIndex(selected ? 10f : 0f);
        
        // The same start/stop rule as placeOrUpdateMarker, since a redraw can happen after the SOS
        // flag changed.
        if (friend.is_sos_active) {
            startMarkerBlinkLoop(uid, friend.name);
        } else {
            stopMarkerBlinkLoop(uid);
        }
    }

    /**
     * Inflates the marker layout, styles ring, avatar and status dot, and draws the view into a
     * new bitmap; it is called for every icon change, including each blink frame.
     */
    private Bitmap renderMarkerBitmap(String name, @Nullable Bitmap photo,
                                       boolean selected, boolean sosActive, boolean online, boolean blinkOffPhase) {
        View markerView = LayoutInflater.from(this).inflate(R.layout.marker_friend, null);
        View ring = markerView.findViewById(R.id.markerRing);
        CircleImageView ivAvatar = markerView.findViewById(R.id.ivMarkerAvatar);
        TextView tvInitial = markerView.findViewById(R.id.tvMarkerInitial);
        View markerStatusDot = markerView.findViewById(R.id.markerStatusDot);

        // Priority is SOS, then selected, then online, then offline; the dimmed alpha of 0.3
        // applies only in the SOS case.
        if (sosActive) {
            ring.setBackgroundResource(R.drawable.bg_marker_ring_sos);
            ring.setAlpha(blinkOffPhase ? 0.3f : 1.0f);
            if (markerStatusDot != null) {
                markerStatusDot.setBackgroundResource(R.drawable.bg_marker_ring_sos);
                markerStatusDot.setVisibility(View.VISIBLE);
            }
        } else if (selected) {
            ring.setBackgroundResource(R.drawable.bg_marker_ring_selected_yellow);
            ring.setAlpha(1.0f);
            if (markerStatusDot != null) {
                markerStatusDot.setBackgroundResource(online ? R.drawable.bg_online_dot : R.drawable.bg_status_offline);
                markerStatusDot.setVisibility(View.VISIBLE);
            }
        } else if (online) {
            ring.setBackgroundResource(R.drawable.bg_marker_ring_online);
            ring.setAlpha(1.0f);
            if (markerStatusDot != null) {
                markerStatusDot.setBackgroundResource(R.drawable.bg_online_dot);
                markerStatusDot.setVisibility(View.VISIBLE);
            }
        } else {
            ring.setBackgroundResource(R.drawable.bg_marker_ring_offline);
            ring.setAlpha(1.0f);
            if (markerStatusDot != null) {
                markerStatusDot.setBackgroundResource(R.drawable.bg_status_offline);
                markerStatusDot.setVisibility(View.VISIBLE);
            }
        }

        // A cached photo replaces the initial letter; without one the first character of the name,
        // or "?", is shown.
        if (photo != null) {
            ivAvatar.setImageBitmap(photo);
            ivAvatar.setVisibility(View.VISIBLE);
            tvInitial.setVisibility(View.GONE);
        } else {
            tvInitial.setText(name != null && !name.isEmpty() ? String.valueOf(name.charAt(0)) : "?");
            tvInitial.setVisibility(View.VISIBLE);
            ivAvatar.setVisibility(View.GONE);
        }

        // UNSPECIFIED lets the view report its natural size, since it is never attached to a
        // window.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        markerView.measure(spec, spec);
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());

        // A minimum of 1 px in each direction, because Bitmap.createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(markerView.getMeasuredWidth(), 1),
                Math.max(markerView.getMeasuredHeight(), 1),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        markerView.draw(canvas);
        return bitmap;
    }

    /**
     * Creates a friend's card on first sight and then refreshes name, photo, status dot, ring,
     * distance and time on every poll.
     */
    private void updateFriendRow(FriendsResponse.FriendItem friend, String locationName,
                                  double distanceKm, long lastUpdate) {
        String friendUid = friend.uid;
        String friendName = friend.name;
        LinearLayout card = friendRows.get(friendUid);
        float density = getResources().getDisplayMetrics().density;

        if (card == null) {
            card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            // Cards are a fixed 84 dp wide so names are cut with an ellipsis instead of widening
            // the strip.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams((int) (84 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.rightMargin = (int) (10 * density);
            card.setLayoutParams(cardParams);
            card.setClickable(true);
            card.setFocusable(true);
            card.setPadding(0, 6, 0, 6);
            // The uid as view tag is what reorderMemberList compares against the sorted uid list.
            card.setTag(friendUid);

            // The 20 dp status dot sits in the bottom-right corner of the 66 dp avatar stack.
            int avatarStackSize = (int) (66 * density);
            int avatarSize = (int) (56 * density);
            int dotSize = (int) (20 * density);

            FrameLayout avatarStack = new FrameLayout(this);
            avatarStack.setLayoutParams(new LinearLayout.LayoutParams(avatarStackSize, avatarStackSize));

            View ring = new View(this);
            FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(avatarStackSize, avatarStackSize);
            ringParams.gravity = Gravity.CENTER;
            ring.setLayoutParams(ringParams);
            ring.setBackgroundResource(R.drawable.bg_marker_ring_normal);
            ring.setTag("ring");

            CircleImageView avatarImage = new CircleImageView(this);
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
            imgParams.gravity = Gravity.CENTER;
            avatarImage.setLayoutParams(imgParams);
            avatarImage.setVisibility(View.GONE);
            avatarImage.setTag("avatarImage");

            TextView avatarInitial = new TextView(this);
            avatarInitial.setLayoutParams(imgParams);
            avatarInitial.setBackgroundResource(R.drawable.bg_avatar);
            avatarInitial.setGravity(Gravity.CENTER);
            avatarInitial.setText(friendName != null && !friendName.isEmpty() ? String.valueOf(friendName.charAt(0)) : "?");
            avatarInitial.setTextColor(getResources().getColor(R.color.bg_dark));
            avatarInitial.setTypeface(null, android.graphics.Typeface.BOLD);
            avatarInitial.setTag("avatarInitial");

            // Card children are added as avatar stack, name, distance, time; refreshTimeLabelsOnly
            // and refreshRowSelection read child 0 as the avatar stack.
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dotSize, dotSize);
            dotParams.gravity = Gravity.END | Gravity.BOTTOM;
            View statusDot = new View(this);
            statusDot.setLayoutParams(dotParams);
            statusDot.setBackgroundResource(R.drawable.bg_status_offline);
            statusDot.setTag("statusDot");

            avatarStack.addView(ring);
            avatarStack.addView(avatarInitial);
            avatarStack.addView(avatarImage);
            avatarStack.addView(statusDot);

            TextView nameText = new TextView(this);
            nameText.setText(friendName);
            nameText.setTextColor(ContextCompat.getColor(this, R.color.icon_blue));
            nameText.setTextSize(11f);
            nameText.setTypeface(null, android.graphics.Typeface.BOLD);
            nameText.setMaxLines(1);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = (int) (6 * density);
            nameText.setLayoutParams(nameParams);
            nameText.setTag("name");
            nameText.setPadding(0, 4, 0, 4);

            TextView distanceText = new TextView(this);
            distanceText.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
            distanceText.setTextSize(9.5f);
            distanceText.setGravity(Gravity.CENTER);
            distanceText.setMaxLines(1);
            distanceText.setTag("distance");

            TextView timeText = new TextView(this);
            timeText.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
            timeText.setTextSize(9f);
            timeText.setGravity(Gravity.CENTER);
            timeText.setMaxLines(1);
            timeText.setTag("time");

            card.addView(avatarStack);
            card.addView(nameText);
            card.addView(distanceText);
            card.addView(timeText);

            // The handlers read the current FriendItem at tap time, so a friend who enters SOS
            // after the card was built still opens the stream; the name passed is the one captured
            // when the card was created.
            avatarStack.setOnClickListener(v -> {
                FriendsResponse.FriendItem f = friendDataMap.get(friendUid);
                if (f != null && f.is_sos_active) {
                    openSosLiveStream(friendUid, friendName);
                } else {
                    onMarkerOrAvatarTapped(friendUid);
                }
            });
            card.setOnClickListener(v -> {
                FriendsResponse.FriendItem f = friendDataMap.get(friendUid);
                if (f != null && f.is_sos_active) {
                    openSosLiveStream(friendUid, friendName);
                } else {
                    onMarkerOrAvatarTapped(friendUid);
                }
            });
            // Tapping the name opens the profile instead of selecting, because the name view
            // handles its own click.
            nameText.setOnClickListener(v -> openFriendProfile(friendUid, friendName));

            // New cards are appended; applyFiltersAndSort at the end of the poll moves them into
            // sorted order.
            layoutMapMembers.addView(card);
            friendRows.put(friendUid, card);
        }

        // Views are found by tag rather than kept in fields, since one card exists per friend.
        FrameLayout imageContainer = (FrameLayout) card.getChildAt(0);
        CircleImageView avatarImage = imageContainer.findViewWithTag("avatarImage");
        View statusDot = imageContainer.findViewWithTag("statusDot");
        TextView nameText = card.findViewWithTag("name");
        TextView distanceText = card.findViewWithTag("distance");
        TextView timeText = card.findViewWithTag("time");

        nameText.setText(friendName);

        // The picture is handed to Glide again on every poll, with the avatar background as
        // placeholder and on error.
        if (friend.profile_picture != null && !friend.profile_picture.isEmpty()) {
            avatarImage.setVisibility(View.VISIBLE);
            if (!isDestroyed() && !isFinishing()) {
                Glide.with(this).load(friend.profile_picture).placeholder(R.drawable.bg_avatar).error(R.drawable.bg_avatar).into(avatarImage);
            }
        } else {
            avatarImage.setVisibility(View.GONE);
        }

        boolean online = isOnline(lastUpdate);
        statusDot.setBackgroundResource(online ? R.drawable.bg_online_dot : R.drawable.bg_status_offline);

        // RingHelper receives the SOS, selected and online flags so the card ring matches the
        // marker state.
        View ring = imageContainer.findViewWithTag("ring");
        if (ring != null) {
            boolean selected = friendUid.equals(selectedFriendUid);
            RingHelper.applyRingState(ring, friend.is_sos_active, selected, online);
        }

        // One decimal here, so 2.36 km shows as "2.4 km away"; -1 shows "Distance N/A".
        distanceText.setText(distanceKm >= 0
                ? String.format(Locale.getDefault(), "%.1f km away", distanceKm)
                : "Distance N/A");
        timeText.setText(LocationUtils.timeAgo(lastUpdate));
        // Applies the selection ring again after this refresh, with the same inputs as the call
        // above.
        refreshRowSelection(friendUid);
    }

    private void openFriendProfile(String friendUid, String friendName) {
        Intent intent = new Intent(this, FriendProfileActivity.class);
        intent.putExtra("friendUid", friendUid);
        intent.putExtra("friendName", friendName);
        startActivity(intent);
    }

    /**
     * Redraws one card's ring from the stored flags; used when the selection moves between
     * friends.
     */
    private void refreshRowSelection(String uid) {
        LinearLayout row = friendRows.get(uid);
        if (row == null) return;
        FrameLayout imageContainer = (FrameLayout) row.getChildAt(0);
        View ring = imageContainer.findViewWithTag("ring");
        FriendsResponse.FriendItem friend = friendDataMap.get(uid);
        if (ring == null || friend == null) return;

        boolean selected = uid.equals(selectedFriendUid);
        boolean online = isOnline(friend.location_last_update != null ? friend.location_last_update : 0L);
        RingHelper.applyRingState(ring, friend.is_sos_active, selected, online);
    }

    /**
     * Starts at most one blink loop per SOS friend, reusing the same 600 ms phase scheme as nearby
     * alerts.
     */
    private void startMarkerBlinkLoop(String uid, String name) {
        if (markerBlinkHandlers.containsKey(uid)) return;

        Handler handler = new Handler(Looper.getMainLooper());
        markerBlinkHandlers.put(uid, handler);
        markerBlinkPhase.put(uid, false);

        Runnable blinkRunnable = new Runnable() {
            @Override
            public void run() {
                Marker marker = markers.get(uid);
                FriendsResponse.FriendItem friend = friendDataMap.get(uid);
                // Stops itself once the marker is gone, the friend is removed or the SOS flag
                // clears.
                if (marker == null || friend == null || !friend.is_sos_active) {
                    stopMarkerBlinkLoop(uid);
                    return;
                }

                boolean offPhase = Boolean.TRUE.equals(markerBlinkPhase.get(uid));
                markerBlinkPhase.put(uid, !offPhase);

                boolean selected = uid.equals(selectedFriendUid);
                Bitmap photo = friendPhotoBitmaps.get(uid);
                boolean online = isOnline(friend.location_last_update != null ? friend.location_last_update : 0L);
                
                // Each frame keeps the selection and online state, so a selected SOS friend still
                // blinks in red.
                Bitmap bmp = renderMarkerBitmap(friend.name, photo, selected, true, online, offPhase);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));

                // Reading the handler from the map again makes stopMarkerBlinkLoop effective even
                // while a frame is running.
                Handler h = markerBlinkHandlers.get(uid);
                if (h != null) {
                    h.postDelayed(this, 600);
                }
            }
        };
        handler.post(blinkRunnable);
    }

    /**
     * Removing the handler from the map and clearing its queue stops the loop, and also lets
     * startMarkerBlinkLoop start a fresh one later.
     */
    private void stopMarkerBlinkLoop(String uid) {
        Handler handler = markerBlinkHandlers.remove(uid);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        markerBlinkPhase.remove(uid);
    }

    /**
     * Stops every repeating task so no handler or animator keeps running after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        pollHandler.removeCallbacks(pollRunnable);
        tickHandler.removeCallbacks(tickRunnable);
        // Marker animators are cancelled but left in the map, while both blink handler maps are
        // cleared after their queues are emptied.
        for (ValueAnimator anim : markerAnimators.values()) anim.cancel();
        for (Handler h : markerBlinkHandlers.values()) h.removeCallbacksAndMessages(null);
        markerBlinkHandlers.clear();
        for (Handler h : nearbySosBlinkHandlers.values()) h.removeCallbacksAndMessages(null);
        nearbySosBlinkHandlers.clear();
    }
}
