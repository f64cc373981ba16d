/*
 * Shows one tag, fetched by the id in the "tagId" extra: its text views are filled and a marker is
 * placed on a Google map. The map and the tag response arrive asynchronously, in either order. The
 * coordinates are kept in savedLat and savedLng, so whichever of the two arrives second draws the
 * marker. Refresh asks the server to update the location and then reloads the details. Remove asks
 * for confirmation, deletes the tag and closes the screen on success. Every network call is an
 * enqueued ApiService call, so callbacks arrive on the main thread.
 */
package com.zalrivik.app;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrivik.app.models.SimpleMessageResponse;
import com.zalrivik.app.models.SimpleResponse;
import com.zalrivik.app.models.TagDetailResponse;
import com.zalrivik.app.models.TagIdBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TagDetailsActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Set to -1 when the extra is missing, and loadTagDetails then does nothing.
     */
    private int tagId;
    private ApiService apiService;
    private GoogleMap mMap;
    /**
     * These are boxed so that null means no position is known yet; onMapReady reads them.
     */
    private Double savedLat, savedLng;

    private TextView tvTagIcon, tvTagName, tvTagType;
    private TextView tvBattery, tvSignal, tvLocationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_details);

        apiService = ApiClient.getInstance().create(ApiService.class);
        tagId = getIntent().getIntExtra("tagId", -1);

        ImageView btnBack = findViewById(R.id.btnBack);
        TextView btnRefresh = findViewById(R.id.btnRefresh);
        TextView btnPlaySound = findViewById(R.id.btnPlaySound);
        TextView btnRemoveTag = findViewById(R.id.btnRemoveTag);

        tvTagIcon = findViewById(R.id.tvTagIcon);
        tvTagName = findViewById(R.id.tvTagName);
        tvTagType = findViewById(R.id.tvTagType);
        tvBattery = findViewById(R.id.tvBattery);
        tvSignal = findViewById(R.id.tvSignal);
        tvLocationName = findViewById(R.id.tvLocationName);

        btnBack.setOnClickListener(v -> finish());
        btnRefresh.setOnClickListener(v -> refreshLocation());
        btnPlaySound.setOnClickListener(v -> Toast.makeText(this, "Sound feature requires hardware integration (coming soon)", Toast.LENGTH_SHORT).show());
        btnRemoveTag.setOnClickListener(v -> confirmRemoveTag());

        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // Without the fragment, mMap stays null and showOnMap is never reached.
        if (mapFragment != null) mapFragment.getMapAsync(this);

        loadTagDetails();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The tag response came before the map, so the marker is drawn now.
        if (savedLat != null && savedLng != null) {
            showOnMap(savedLat, savedLng);
        }
    }

    private void loadTagDetails() {
        if (tagId == -1) return;
        apiService.getTagDetails(tagId).enqueue(new Callback<TagDetailResponse>() {
            @Override
            public void onResponse(Call<TagDetailResponse> call, Response<TagDetailResponse> response) {
                // A successful response without a tag counts as not found and closes the screen. A
                // network failure only shows a toast and keeps the screen open.
                if (response.isSuccessful() && response.body() != null && response.body().tag != null) {
                    bindTagData(response.body().tag);
                } else {
                    Toast.makeText(TagDetailsActivity.this, "Tag not found", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<TagDetailResponse> call, Throwable t) {
                Toast.makeText(TagDetailsActivity.this, "Failed to load tag details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindTagData(TagDetailResponse.TagDetail tag) {
        tvTagIcon.setText(tag.icon != null ? tag.icon : "📦");
        tvTagName.setText(tag.name);
        tvTagType.setText(tag.tag_type);
        tvBattery.setText(tag.battery + "%");
        tvSignal.setText(tag.signal_strength != null ? tag.signal_strength : "-");
        tvLocationName.setText("📍 " + (tag.location_name != null ? tag.location_name : "Unknown"));

        // Coordinates are replaced only when both are present. Otherwise the previous position and
        // its marker stay, for example after a refresh with no fix.
        if (tag.lat != null && tag.lng != null) {
            savedLat = tag.lat;
            savedLng = tag.lng;
            // If the map is not ready yet, onMapReady draws the marker from the saved values.
            if (mMap != null) showOnMap(tag.lat, tag.lng);
        }
    }

    private void showOnMap(double lat, double lng) {
        // Clearing first leaves a single marker after each reload. The title is read from
        // tvTagName, so bindTagData must set the name before calling this. Zoom 15 frames a
        // street-level view.
        mMap.clear();
        LatLng pos = new LatLng(lat, lng);
        mMap.addMarker(new MarkerOptions().position(pos).title(tvTagName.getText().toString()));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 15f));
    }

    private void refreshLocation() {
        Toast.makeText(this, "Refreshing location...", Toast.LENGTH_SHORT).show();
        apiService.refreshTagLocation(new TagIdBody(tagId)).enqueue(new Callback<SimpleMessageResponse>() {
            @Override
            public void onResponse(Call<SimpleMessageResponse> call, Response<SimpleMessageResponse> response) {
                // The reload follows any HTTP response, including an error status; only a
                // transport failure shows the toast.
                loadTagDetails(); // reload to show updated location/battery
            }

            @Override
            public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
                Toast.makeText(TagDetailsActivity.this, "Refresh failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void confirmRemoveTag() {
        // The Cancel button has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Remove Tag")
                .setMessage("Remove this tag permanently?")
                .setPositiveButton("Remove", (dialog, which) -> removeTag())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void removeTag() {
        apiService.removeTag(new TagIdBody(tagId)).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                // The HTTP call must succeed and the body's success flag must be true. A 200
                // response with success false is reported as a failure.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(TagDetailsActivity.this, "Tag removed", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(TagDetailsActivity.this, "Failed to remove tag", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                Toast.makeText(TagDetailsActivity.this, "Failed to remove tag", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
