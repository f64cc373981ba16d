/*
 * Shows the vehicle fleet as summary counts, a list of rows built in code, and blue markers on a
 * Google Map. loadVehicles is the single loader: onCreate, onResume and onMapReady all call it, so
 * a first launch sends up to three requests. Each successful reply clears the list and map before
 * rebuilding, so the last one to arrive decides what is shown. Returning from the add-vehicle
 * screen passes through onResume, which resets the counts and list and loads again.
 */
package com.zalrivik.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalrivik.app.models.VehiclesResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehicleTrackingActivity extends BaseActivity implements OnMapReadyCallback {

    private TextView tvTotalVehicles, tvMoving, tvStopped, tvAlerts;
    private LinearLayout layoutVehicleList;
    /**
     * Null until onMapReady runs; loadVehicles checks it before clearing the map or adding
     * markers, so a reply before that point fills only the list.
     */
    private GoogleMap mMap;
    private FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_tracking);

        db = FirebaseFirestore.getInstance();

        TextView btnBack = findViewById(R.id.btnBack);
        TextView btnAddVehicle = findViewById(R.id.btnAddVehicle);
        layoutVehicleList = findViewById(R.id.layoutVehicleList);

        tvTotalVehicles = findViewById(R.id.tvTotalVehicles);
        tvMoving = findViewById(R.id.tvMoving);
        tvStopped = findViewById(R.id.tvStopped);
        tvAlerts = findViewById(R.id.tvAlerts);

        btnBack.setOnClickListener(v -> finish());

        // No result is read back; the list refreshes through onResume when this screen returns to
        // the front.
        btnAddVehicle.setOnClickListener(v -> {
            startActivity(new Intent(this, AddVehicleActivity.class));
        });

        // Setup Map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        // Without the fragment the map never becomes ready, so the list and counts still load but
        // no markers are drawn.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // Load vehicles
        loadVehicles();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The camera starts on this fixed point at zoom 12 and is not moved to fit the vehicles.
        LatLng portMoresby = new LatLng(-9.4438, 147.1803);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(portMoresby, 12));
        // Vehicles that arrived before the map was ready get their markers from this load.
        loadVehicles();
    }

    private void loadVehicles() {
        // A new service object is created on each load from the shared client instance.
        ApiService apiService = ApiClient.getInstance().create(ApiService.class);
        apiService.getVehicles().enqueue(new Callback<VehiclesResponse>() {
            @Override
            public void onResponse(Call<VehiclesResponse> call, Response<VehiclesResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    VehiclesResponse body = response.body();
                    // The counts come straight from the response body, not from the list length,
                    // so they can differ from the number of rows.
                    tvTotalVehicles.setText(String.valueOf(body.total));
                    tvMoving.setText(String.valueOf(body.moving));
                    tvStopped.setText(String.valueOf(body.stopped));
                    // Alerts always show 0; the response is not read for them.
                    tvAlerts.setText("0");

                    // Cleared before adding rows so a repeated load does not stack rows or markers
                    // from the previous response.
                    layoutVehicleList.removeAllViews();
                    if (mMap != null) mMap.clear();

                    // A null or empty list shows the empty-state hint, and showEmptyState
                    // overwrites the counts just set from the body with 0.
                    if (body.vehicles != null && !body.vehicles.isEmpty()) {
                        for (VehiclesResponse.VehicleItem v : body.vehicles) {
                            // Only the exact status "moving" counts as moving; a null or any other
                            // status gets the stopped styling. A null text field appears as the
                            // word null in the row.
                            addVehicleRow(
                                v.plate_number,
                                v.model,
                                v.driver_name,
                                v.location_name,
                                v.speed,
                                v.battery,
                                "moving".equals(v.status)
                            );

                            // Add marker on map for each vehicle
                            if (mMap != null && v.lat != null && v.lng != null) {
                                // Reached only when the map is ready and both coordinates are
                                // present. A vehicle without both is listed without a marker; one
                                // listed before the map was ready gets it from onMapReady's load.
                                mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(v.lat, v.lng))
                                        .title(v.plate_number)
                                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                            }
                        }
                    } else {
                        showEmptyState();
                    }
                } else {
                    // An unsuccessful reply is treated like an empty fleet: rows cleared, counts
                    // zeroed and the hint shown.
                    layoutVehicleList.removeAllViews();
                    showEmptyState();
                }
            }

            @Override
            public void onFailure(Call<VehiclesResponse> call, Throwable t) {
                // A transport failure only shows a toast and leaves the list and counts as they
                // were, which after onResume means empty with zero counts.
                Toast.makeText(VehicleTrackingActivity.this, "Failed to load vehicles: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resets every count to 0 and appends the hint; callers clear the list first so the hint is
     * the only row.
     */
    private void showEmptyState() {
        tvTotalVehicles.setText("0");
        tvMoving.setText("0");
        tvStopped.setText("0");
        tvAlerts.setText("0");

        TextView empty = new TextView(this);
        empty.setText("No vehicles added yet.\nPress ➕ button to add a vehicle.");
        empty.setTextColor(Color.parseColor("#888888"));
        empty.setGravity(Gravity.CENTER);
        // Padding, like the dot size and margins in addVehicleRow, is given in raw pixels.
        empty.setPadding(0, 30, 0, 30);
        layoutVehicleList.addView(empty);
    }

    /**
     * Builds one row from three parts: a 70-pixel status dot, a text column with plate and model,
     * driver and speed, and a right column with location and battery. The row goes to the end of
     * the list, so rows appear in response order.
     */
    private void addVehicleRow(String plate, String model, String driver, String location, int speed, int battery, boolean isMoving) {

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_settings_card);
        row.setPadding(16, 16, 16, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = 10;
        row.setLayoutParams(rowParams);

        TextView statusDot = new TextView(this);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(70, 70);
        dotParams.rightMargin = 14;
        statusDot.setLayoutParams(dotParams);
        // Green dot for moving, blue otherwise, matching the green or blue circle in the speed
        // line.
        statusDot.setBackgroundResource(isMoving ? R.drawable.bg_status_dot_green : R.drawable.bg_status_dot_blue);
        statusDot.setGravity(Gravity.CENTER);
        statusDot.setText("🚗");
        statusDot.setTextSize(14);

        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets this column absorb the space left by the dot and the right
        // column.
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView plateText = new TextView(this);
        plateText.setText(plate + " - " + model);
        plateText.setTextColor(getResources().getColor(R.color.text_white));
        plateText.setTextSize(13);
        plateText.setTypeface(null, android.graphics.Typeface.BOLD);

        TextView driverText = new TextView(this);
        driverText.setText("Driver: " + driver);
        driverText.setTextColor(Color.parseColor("#777777"));
        driverText.setTextSize(11);

        TextView speedText = new TextView(this);
        speedText.setText((isMoving ? "🟢 " : "🔵 ") + speed + " km/h");
        speedText.setTextColor(Color.parseColor("#777777"));
        speedText.setTextSize(11);

        textCol.addView(plateText);
        textCol.addView(driverText);
        textCol.addView(speedText);

        LinearLayout rightCol = new LinearLayout(this);
        rightCol.setOrientation(LinearLayout.VERTICAL);
        rightCol.setGravity(Gravity.END);

        TextView locationText = new TextView(this);
        locationText.setText("📍 " + location);
        locationText.setTextColor(Color.parseColor("#777777"));
        locationText.setTextSize(10);

        TextView batteryText = new TextView(this);
        batteryText.setText("🔋 " + battery + "%");
        batteryText.setTextColor(Color.parseColor("#777777"));
        batteryText.setTextSize(10);
        batteryText.setPadding(0, 4, 0, 0);

        rightCol.addView(locationText);
        rightCol.addView(batteryText);

        row.addView(statusDot);
        row.addView(textCol);
        row.addView(rightCol);
        layoutVehicleList.addView(row);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears rows and zeroes counts before reloading so entries from before leaving the screen
        // are not shown while the request is in flight; on the first start this runs right after
        // the onCreate load has been sent.
        layoutVehicleList.removeAllViews();
        tvTotalVehicles.setText("0");
        tvMoving.setText("0");
        tvStopped.setText("0");
        tvAlerts.setText("0");
        loadVehicles();
    }
}
