/*
 * Shows the signed-in user's own location history, or another user's when a "viewUid" extra is
 * given, as summary stats, a newest-first timeline and a route on a map. A row of tabs picks the
 * time range. Each tap rebuilds the tabs and asks the API for that range's points, and a reply is
 * applied only if its range is still selected. The loaded points list is the shared state: the
 * stats, the timeline rows and the map markers are all built from it in the same index order, so a
 * timeline row can focus its marker by index. The map arrives asynchronously, so the route is
 * drawn by whichever comes second, the API reply or onMapReady.
 */
package com.zalrivik.app;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.zalrivik.app.models.LocationHistoryResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrackingHistoryActivity extends BaseActivity implements OnMapReadyCallback {

    private FirebaseFirestore           db;
    private String                      myUid;
    private String                      targetUid;
    private String                      viewName;
    /**
     * True when the intent carries no "viewUid" extra; it picks both the title and the empty-state
     * wording.
     */
    private boolean                     viewingSelf;

    private GoogleMap                   mMap;
    private LinearLayout                layoutTabs;
    private LinearLayout                layoutTimeline;
    private TextView                    tvTotalDistance, tvTotalTime, tvStartTime, tvEndTime, tvAvgSpeed;
    private ListenerRegistration        historyListener;

    private View                        topSec;
    private View                        mapContainer;
    private View                        timelineScroll;
    private ImageView                   btnFullscreen;
    private ImageView                   btnCloseFullscreen;

    private View                        btnZoomIn, btnZoomOut, btnMapType, btnCompass;

    /**
     * Label of the selected tab. It must match one of the labels in setupTabs, and hoursForFilter
     * turns it into the hour count sent to the API.
     */
    private String                      currentFilter = "6 Hours";
    /**
     * Points in the order the server returned them; index 0 is treated as the oldest and the last
     * index as the most recent.
     */
    private final List<LocationPoint>   points = new ArrayList<>();
    /**
     * Holds only the per-point markers, in the same order as points, so markers.get(i) belongs to
     * points.get(i); the direction arrows are not kept here.
     */
    private final List<Marker>          markers = new ArrayList<>();

    /**
     * One history entry copied from the server reply; timestamp is read as epoch milliseconds by
     * the formatters, and speed is shown as km/h.
     */
    private static class LocationPoint {
        double lat, lng, speed;
        long   timestamp;
        String locationName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_history);

        db         = FirebaseFirestore.getInstance();
        // Requires a signed-in user, since the current user is dereferenced directly.
        myUid      = FirebaseAuth.getInstance().getCurrentUser().getUid();

        String extraUid = getIntent().getStringExtra("viewUid");
        viewName   = getIntent().getStringExtra("viewName");
        viewingSelf = (extraUid == null);
        // Without the extra, the screen shows the current user's own history.
        targetUid  = viewingSelf ? myUid : extraUid;

        ImageView  btnBack         = findViewById(R.id.btnBack);
        TextView   tvTitle         = findViewById(R.id.tvHistoryTitle);
        layoutTabs                 = findViewById(R.id.layoutTabs);
        layoutTimeline             = findViewById(R.id.layoutTimeline);
        tvTotalDistance            = findViewById(R.id.tvTotalDistance);
        tvTotalTime                = findViewById(R.id.tvTotalTime);
        tvStartTime                = findViewById(R.id.tvStartTime);
        tvEndTime                  = findViewById(R.id.tvEndTime);
        tvAvgSpeed                 = findViewById(R.id.tvAvgSpeed);

        topSec                     = findViewById(R.id.topsec);
        mapContainer               = findViewById(R.id.mapContainer);
        timelineScroll             = findViewById(R.id.timelineScroll);
        btnFullscreen              = findViewById(R.id.btnFullscreen);
        btnCloseFullscreen         = findViewById(R.id.btnCloseFullscreen);

        btnZoomIn                  = findViewById(R.id.btnZoomIn);
        btnZoomOut                 = findViewById(R.id.btnZoomOut);
        btnMapType                 = findViewById(R.id.btnMapType);
        btnCompass                 = findViewById(R.id.btnCompass);

        tvTitle.setText(viewingSelf ? "Tracking History" : (viewName != null ? viewName + "'s History" : "Friend's History"));
        btnBack.setOnClickListener(v -> finish());

        // 🚀 FULLSCREEN LOGIC
        btnFullscreen.setOnClickListener(v -> toggleFullscreen(true));
        btnCloseFullscreen.setOnClickListener(v -> toggleFullscreen(false));

        // 🚀 MAP BUTTONS LOGIC
        btnZoomIn.setOnClickListener(v -> { if (mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomIn()); });
        btnZoomOut.setOnClickListener(v -> { if (mMap != null) mMap.animateCamera(CameraUpdateFactory.zoomOut()); });
        // Toggles only between normal and hybrid: from normal it goes to hybrid, and any other
        // type, hybrid included, goes back to normal.
        btnMapType.setOnClickListener(v -> {
            if (mMap == null) return;
            int nextType = GoogleMap.MAP_TYPE_NORMAL;
            if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) nextType = GoogleMap.MAP_TYPE_HYBRID;
            mMap.setMapType(nextType);
            Toast.makeText(this, nextType == GoogleMap.MAP_TYPE_HYBRID ? "Satellite View" : "Normal View", Toast.LENGTH_SHORT).show();
        });
        btnCompass.setOnClickListener(v -> {
            if (mMap != null) {
                // Keeps the current target and zoom but resets rotation and tilt, so the map faces
                // north and is viewed straight down.
                CameraPosition pos = new CameraPosition.Builder(mMap.getCameraPosition()).bearing(0f).tilt(0f).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // onMapReady is called later; loadHistory below does not wait for it.
        if (mapFragment != null) mapFragment.getMapAsync(this);

        // The tabs are built before the first load so that the default "6 Hours" tab already shows
        // as selected.
        setupTabs();
        loadHistory();
    }

    /**
     * Rebuilds the whole tab row on every call, so only the tab matching currentFilter gets the
     * selected style; padding and margin are in raw pixels.
     */
    private void setupTabs() {
        String[] tabsArray = { "3 Hours", "6 Hours", "12 Hours", "24 Hours", "3 Days" };
        layoutTabs.removeAllViews();

        for (String tab : tabsArray) {
            TextView tv = new TextView(this);
            tv.setText(tab);
            boolean isSelected = tab.equals(currentFilter);

            tv.setTextColor(isSelected ? Color.WHITE : ContextCompat.getColor(this, R.color.text_white));
            tv.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
            tv.setTextSize(13f);
            tv.setPadding(28, 14, 28, 14);
            tv.setBackgroundResource(isSelected ? R.drawable.bg_tab_pill_selected_red : R.drawable.bg_tab_pill);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = 10;
            tv.setLayoutParams(params);

            // Tapping any tab, even the one already selected, rebuilds the row and starts a new
            // request; each listener captures its own tab label.
            tv.setOnClickListener(v -> {
                currentFilter = tab;
                setupTabs();
                loadHistory();
            });

            layoutTabs.addView(tv);
        }
    }

    /**
     * Requests the selected range and fills the stats, timeline and map from the reply. hours is
     * captured when the request is sent, so the reply can be compared with the range selected when
     * it lands: tapping "3 Hours" then "24 Hours" drops a late 3-hour reply because 3 differs from
     * 24.
     */
    private void loadHistory() {
        ApiService api = ApiClient.getInstance().create(ApiService.class);
        int hours = hoursForFilter(currentFilter);

        api.getLocationHistory(targetUid, hours).enqueue(new Callback<LocationHistoryResponse>() {
            @Override
            public void onResponse(Call<LocationHistoryResponse> call, Response<LocationHistoryResponse> response) {
                // A reply for a range that is no longer selected is dropped.
                if (hours != hoursForFilter(currentFilter)) return;
                // Points, rows and the map are cleared before the result is checked, so a new
                // filter never mixes with points from the previous one.
                points.clear();
                layoutTimeline.removeAllViews();
                markers.clear();
                if (mMap != null) mMap.clear();

                // An unsuccessful reply, a missing body, a null list and an empty list all end in
                // the same empty state.
                if (response.isSuccessful() && response.body() != null && response.body().points != null && !response.body().points.isEmpty()) {
                    // نُحوّل نقاط السيرفر إلى نفس قالب الواجهة
                    for (LocationHistoryResponse.HistoryPoint p : response.body().points) {
                        LocationPoint lp = new LocationPoint();
                        lp.lat          = p.lat;
                        lp.lng          = p.lng;
                        lp.speed        = p.speed;
                        lp.timestamp    = p.timestamp;
                        lp.locationName = p.location_name;
                        points.add(lp);
                    }
                    // Stats, timeline and route all read points, so they run only after the whole
                    // list is copied; drawRouteOnMap returns early if the map is not ready yet.
                    calculateAndShowStats();
                    drawTimeline();
                    drawRouteOnMap();
                } else {
                    showEmptyState();
                }
            }

            @Override
            public void onFailure(Call<LocationHistoryResponse> call, Throwable t) {
                // A failure for a range that is no longer selected is ignored. Otherwise the stats
                // are zeroed and the error message appears in a toast.
                if (hours != hoursForFilter(currentFilter)) return;
                showEmptyState();
                Toast.makeText(TrackingHistoryActivity.this, "History load error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Switches the map between filling topSec and its normal size. Entering fullscreen hides every
     * topSec child except mapContainer, plus the timeline, and removes padding and margins.
     * Leaving makes every topSec child visible again and restores 16dp padding, a 240dp map height
     * and a 16dp bottom margin. The casts require topSec to be a LinearLayout that contains
     * mapContainer directly.
     */
    private void toggleFullscreen(boolean isFullScreen) {
        if (isFullScreen) {

            for (int i = 0; i < ((LinearLayout) topSec).getChildCount(); i++) {
                View child = ((LinearLayout) topSec).getChildAt(i);
                if (child.getId() != R.id.mapContainer) child.setVisibility(View.GONE);

            }

            timelineScroll.setVisibility(View.GONE);
            btnFullscreen.setVisibility(View.GONE);
            btnCloseFullscreen.setVisibility(View.VISIBLE);


            topSec.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.setMargins(0, 0, 0, 0);
            mapContainer.setLayoutParams(params);
        } else {

            for (int i = 0; i < ((LinearLayout) topSec).getChildCount(); i++) {
                ((LinearLayout) topSec).getChildAt(i).setVisibility(View.VISIBLE);
            }

            timelineScroll.setVisibility(View.VISIBLE);
            btnFullscreen.setVisibility(View.VISIBLE);
            btnCloseFullscreen.setVisibility(View.GONE);


            // dp values become pixels by multiplying by the density, e.g. at density 2.0 the
            // padding is 32 px and the map 480 px high; the int cast truncates fractions.
            float scale = getResources().getDisplayMetrics().density;
            topSec.setPadding((int)(16*scale), (int)(16*scale), (int)(16*scale), (int)(16*scale));


            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
            params.height = (int)(240 * scale);
            params.setMargins(0, 0, 0, (int)(16 * scale));
            mapContainer.setLayoutParams(params);
        }
    }

    /**
     * Maps tab labels to the hour count sent to the API, with "3 Days" giving 72 hours; an unknown
     * label falls back to 6, the same range as the default tab. Because every label has a distinct
     * count, comparing hours in loadHistory is equivalent to comparing labels.
     */
    private int hoursForFilter(String tab) {
        switch (tab) {
            case "3 Hours":  return 3;
            case "6 Hours":  return 6;
            case "12 Hours": return 12;
            case "24 Hours": return 24;
            case "3 Days":   return 72;
            default:         return 6;
        }
    }

    /**
     * Zeroes the stats and appends one placeholder row to the timeline; the wording differs only
     * by whether the user is viewing their own history.
     */
    private void showEmptyState() {
        tvTotalDistance.setText("0 km");
        tvTotalTime.setText("00:00:00");
        tvStartTime.setText("-");
        tvEndTime.setText("-");
        tvAvgSpeed.setText("0 km/h");

        TextView emptyTv = new TextView(this);
        emptyTv.setText(viewingSelf
                ? "No tracking data at this time."
                : "No tracking data found for this time.");
        emptyTv.setTextColor(Color.parseColor("#888888"));
        emptyTv.setGravity(Gravity.CENTER);
        emptyTv.setPadding(0, 20, 0, 20);
        layoutTimeline.addView(emptyTv);
    }

    /**
     * Sums the straight segments between consecutive points in list order via
     * LocationUtils.distanceKm, and takes the time span from the first to the last timestamp. The
     * average speed is the plain mean of the per-point speeds, not distance over time: speeds of
     * 10, 20 and 30 give 20 km/h.
     */
    private void calculateAndShowStats() {
        if (points.isEmpty()) return;

        double totalDistance = 0, totalSpeed = 0;
        for (int i = 0; i < points.size(); i++) {
            totalSpeed += points.get(i).speed;
            if (i > 0) {
                totalDistance += LocationUtils.distanceKm(
                        points.get(i - 1).lat, points.get(i - 1).lng,
                        points.get(i).lat, points.get(i).lng);
            }
        }

        // Relies on points being oldest first, since the span is the last timestamp minus the
        // first.
        long startTs  = points.get(0).timestamp;
        long endTs    = points.get(points.size() - 1).timestamp;
        long duration = endTs - startTs;

        // DateFormat.format accepts the long timestamps directly as epoch milliseconds.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        tvTotalDistance.setText(String.format(Locale.getDefault(), "%.1f km", totalDistance));
        tvTotalTime.setText(formatDuration(duration));
        tvStartTime.setText(timeFormat.format(startTs));
        tvEndTime.setText(timeFormat.format(endTs));
        tvAvgSpeed.setText(String.format(Locale.getDefault(), "%.0f km/h", totalSpeed / points.size()));
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, dropping any remainder below one
     * second: 3,725,000 ms is 3725 s, giving 01:02:05. Hours do not wrap at 24, so a long "3 Days"
     * span can read like 50:10:00.
     */
    private String formatDuration(long durationMs) {
        long sec = durationMs / 1000;
        long h   = sec / 3600;
        long m   = (sec % 3600) / 60;
        long s   = sec % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Adds one row per point, newest at the top, by walking points backwards. Each row records its
     * point's index so a tap can find the matching entry in markers. A single point is both first
     * and last, and its row says "Most recent" because that case is checked first.
     */
    private void drawTimeline() {
        SimpleDateFormat timeFmt = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        SimpleDateFormat dateFmt = new SimpleDateFormat("MMM dd", Locale.getDefault());

        for (int i = points.size() - 1; i >= 0; i--) {
            LocationPoint p = points.get(i);
            boolean isFirst = (i == 0);
            boolean isLast  = (i == points.size() - 1);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, 10, 0, 10);
            row.setClickable(true);
            row.setFocusable(true);

            // An empty 36x36 px TextView used only to show the dot drawable.
            TextView dot = new TextView(this);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(36, 36);
            dotParams.rightMargin = 16; dotParams.topMargin = 4;
            dot.setLayoutParams(dotParams);
            dot.setBackgroundResource(R.drawable.bg_timeline_dot);

            LinearLayout tCol = new LinearLayout(this);
            tCol.setOrientation(LinearLayout.VERTICAL);
            tCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            TextView tvTop = new TextView(this);
            tvTop.setText(dateFmt.format(p.timestamp) + " • " + timeFmt.format(p.timestamp));
            tvTop.setTextColor(Color.parseColor("#888888")); tvTop.setTextSize(11);

            TextView tvLoc = new TextView(this);
            tvLoc.setText(p.locationName != null ? p.locationName : "Unknown location");
            tvLoc.setTextColor(Color.parseColor("#888888"));
            tvLoc.setTextSize(14);
            tvLoc.setTypeface(null, Typeface.BOLD);

            TextView tvStatus = new TextView(this);
            if (isLast) {
                tvStatus.setText("📍 Most recent");
            } else if (isFirst) {
                tvStatus.setText("🏁 Oldest in this range");
            } else {
                tvStatus.setText("");
            }
            tvStatus.setTextColor(getResources().getColor(R.color.accent_gold));
            tvStatus.setTextSize(11);

            tCol.addView(tvTop);
            tCol.addView(tvLoc);

            // Middle rows get no status line, so their empty tvStatus is never added.
            if (isFirst || isLast) {
                tCol.addView(tvStatus);
            }

            TextView tvSpeed = new TextView(this);
            tvSpeed.setText(String.format(Locale.getDefault(), "%.0f km/h", p.speed));
            tvSpeed.setTextColor(Color.parseColor("#888888"));
            tvSpeed.setTextSize(11);
            tvSpeed.setPadding(12, 12, 0, 0);

            row.addView(dot);
            row.addView(tCol);
            row.addView(tvSpeed);

            // A copy of i that the lambda can capture.
            final int pointIndex = i;
            row.setOnClickListener(v -> highlightPoint(pointIndex));

            layoutTimeline.addView(row);
        }
    }

    /**
     * Draws the route only when the map is ready and points exist. It first adds one marker per
     * point in list order (green for the oldest, red for the latest, azure in between) and joins
     * them with a single polyline. It then adds one arrow at the midpoint of each segment, rotated
     * to that segment's bearing, so n points give n markers and n−1 arrows.
     */
    private void drawRouteOnMap() {
        if (mMap == null || points.isEmpty()) return;

        // Clears whatever an earlier range or call drew, since this can run from both onResponse
        // and onMapReady.
        mMap.clear();
        markers.clear();

        SimpleDateFormat timeFmt = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        PolylineOptions polyline = new PolylineOptions().width(8f).color(Color.parseColor("#C8102E"));

        for (int i = 0; i < points.size(); i++) {
            LocationPoint p = points.get(i);
            LatLng point = new LatLng(p.lat, p.lng);
            polyline.add(point);
            bounds.include(point);

            float hue;
            String title;

            if (i == 0) {
                hue   = BitmapDescriptorFactory.HUE_GREEN;
                title = "Start • " + timeFmt.format(p.timestamp);
            } else if (i == points.size() - 1) {
                hue   = BitmapDescriptorFactory.HUE_RED;
                title = "Latest • " + timeFmt.format(p.timestamp);
            } else {
                hue   = BitmapDescriptorFactory.HUE_AZURE;
                title = timeFmt.format(p.timestamp);
            }

            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(point)
                    .title(title)
                    .snippet(p.locationName != null ? p.locationName : "")
                    .icon(BitmapDescriptorFactory.defaultMarker(hue)));
            markers.add(marker);
        }
        mMap.addPolyline(polyline);

        for (int i = 0; i < points.size() - 1; i++) {
            LocationPoint p1 = points.get(i);
            LocationPoint p2 = points.get(i + 1);

            // The midpoint is the plain average of the coordinates, e.g. (10, 20) and (12, 24)
            // give (11, 22).
            double midLat = (p1.lat + p2.lat) / 2;
            double midLng = (p1.lng + p2.lng) / 2;

            double bearing = LocationUtils.bearing(p1.lat, p1.lng, p2.lat, p2.lng);

            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(midLat, midLng))
                    .icon(BitmapDescriptorFactory.fromBitmap(createArrowBitmap((float) bearing)))
                    .anchor(0.5f, 0.5f)
                    .flat(true));
        }

        // Opens the info window of the latest point.
        if (!markers.isEmpty()) markers.get(markers.size() - 1).showInfoWindow();
        try {
            // Fits all points with 80 px of padding; if that update throws, the camera centres on
            // the oldest point at zoom 14 instead.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80));
        } catch (Exception e) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(points.get(0).lat, points.get(0).lng), 14f));
        }
    }

    /**
     * Draws a 40x40 px gold arrowhead pointing up, after rotating the canvas clockwise by the
     * given degrees around its centre, so 90 makes it point right. The notch at the base centre
     * gives the chevron shape.
     */
    private Bitmap createArrowBitmap(float rotation) {
        int size = 40;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.rotate(rotation, size / 2f, size / 2f);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#FFD700"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.moveTo(size / 2f, 4);
        path.lineTo(size - 6, size - 6);
        path.lineTo(size / 2f, size - 16);
        path.lineTo(6, size - 6);
        path.close();

        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * Zooms to the marker at a timeline index and opens its info window. The bounds check ignores
     * taps while markers is empty, such as when the rows were drawn before the map was ready.
     */
    private void highlightPoint(int index) {
        if (mMap == null || index < 0 || index >= markers.size()) return;
        Marker m = markers.get(index);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 17f));
        m.showInfoWindow();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;


        // The built-in zoom and compass controls are off because the screen has its own buttons
        // for both.
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        try {
            // The location dot is enabled only when fine location is already granted; no
            // permission is requested here, and a SecurityException is ignored.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        } catch (SecurityException ignored) {}

        // Covers the case where the history reply arrived before the map.
        if (!points.isEmpty()) drawRouteOnMap();
    }

    /**
     * Detaches the Firestore listener when one is held.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (historyListener != null) historyListener.remove();
    }
}
