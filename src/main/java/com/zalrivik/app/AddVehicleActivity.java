package com.zalrivik.app;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.zalrivik.app.models.AddVehicleRequest;
import com.zalrivik.app.models.SimpleResponse;


import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Form for adding a vehicle. It is saved at the device's last known location and the screen
 * closes on success.
 */
public class AddVehicleActivity extends BaseActivity {

    private EditText etModel, etPlateNumber, etDriverName;
    private Button btnSaveVehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);

        etModel = findViewById(R.id.etModel);
        etPlateNumber = findViewById(R.id.etPlateNumber);
        etDriverName = findViewById(R.id.etDriverName);
        btnSaveVehicle = findViewById(R.id.btnSaveVehicle);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSaveVehicle.setOnClickListener(v -> saveVehicle());
    }

    private void saveVehicle() {
        String model = etModel.getText().toString().trim();
        String plate = etPlateNumber.getText().toString().trim();
        String driver = etDriverName.getText().toString().trim();

        // Model and plate are required; the driver may be left empty.
        if (TextUtils.isEmpty(model) || TextUtils.isEmpty(plate)) {
            Toast.makeText(this, "Please enter the model and plate number", Toast.LENGTH_SHORT).show();
            return;
        }

        AddVehicleRequest req = new AddVehicleRequest();
        req.model = model;
        req.plate_number = plate;
        req.driver_name = driver;

        btnSaveVehicle.setEnabled(false);
        // Permission is not requested here. Without it, or without a cached fix, the vehicle is
        // saved with no position (0, 0) and the location "Unknown".
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    // The place lookup may wait on the network, so it runs on its own thread.
                    .addOnSuccessListener(location -> new Thread(() -> {
                        applyLocation(req, location);
                        postVehicle(req);
                    }).start())
                    .addOnFailureListener(e -> {
                        applyLocation(req, null);
                        postVehicle(req);
                    });
        } else {
            applyLocation(req, null);
            postVehicle(req);
        }
    }

    /**
     * The location name is the geocoded locality, else the coordinates at three decimals.
     */
    private void applyLocation(AddVehicleRequest req, Location location) {
        if (location == null) {
            req.location_name = "Unknown";
            return;
        }
        req.lat = location.getLatitude();
        req.lng = location.getLongitude();
        req.location_name = LocationTrackingService.placeName(this, req.lat, req.lng);
    }

    private void postVehicle(AddVehicleRequest req) {
        ApiService apiService = ApiClient.getInstance().create(ApiService.class);
        apiService.addVehicle(req).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(AddVehicleActivity.this, "Vehicle added successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // The form stays filled so the user can retry.
                    btnSaveVehicle.setEnabled(true);
                    String errorMsg = "Failed to add vehicle";
                    if (response.body() != null && !TextUtils.isEmpty(response.body().error)) {
                        errorMsg = response.body().error;
                    }
                    Toast.makeText(AddVehicleActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                btnSaveVehicle.setEnabled(true);
                Toast.makeText(AddVehicleActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
