/*
 * Collects a tag's name, place label, coordinates, icon and type, and posts them to the server
 * through ApiService. The icon and type pickers are rows of views built from the icons and
 * tagTypes arrays. A tap stores the choice in selectedIcon or selectedType and rebuilds the whole
 * row, so only the chosen item gets the highlighted background. saveTag checks the text fields,
 * parses the coordinates, sends the request, and closes the screen only after the server reports
 * success.
 */
package com.zalrivik.app;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalrivik.app.models.AddTagRequest;
import com.zalrivik.app.models.SimpleResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddTagActivity extends BaseActivity {

    private EditText etTagName, etLocationName, etLat, etLng;
    private LinearLayout layoutIcons, layoutTagTypes;
    /**
     * Each default must equal an entry of its array, or no item is highlighted at first. Here both
     * are the last entries: the box icon and "Bluetooth Tag".
     */
    private String selectedIcon = "📦";
    private String selectedType = "Bluetooth Tag";
    private final String[] icons = {"🎒", "🚗", "👦", "👛", "🐶", "📦"};
    private final String[] tagTypes = {"MILI GPS Tag", "Vehicle Tag", "Bluetooth Tag"};
    private FirebaseFirestore db;
    private String myUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tag);

        db = FirebaseFirestore.getInstance();
        myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        TextView btnBack = findViewById(R.id.btnBack);
        Button btnSaveTag = findViewById(R.id.btnSaveTag);
        etTagName = findViewById(R.id.etTagName);
        etLocationName = findViewById(R.id.etLocationName);
        etLat = findViewById(R.id.etLat);
        etLng = findViewById(R.id.etLng);
        layoutIcons = findViewById(R.id.layoutIcons);
        layoutTagTypes = findViewById(R.id.layoutTagTypes);

        btnBack.setOnClickListener(v -> finish());
        btnSaveTag.setOnClickListener(v -> saveTag());

        setupIconSelector();
        setupTypeSelector();
    }

    /**
     * Appends one view per icon, highlighting the one equal to selectedIcon. It is also called by
     * refreshIconSelector, which clears the row first, since a second call on its own would add
     * duplicates.
     */
    private void setupIconSelector() {
        for (String icon : icons) {
            TextView iconView = new TextView(this);
            iconView.setText(icon);
            iconView.setTextSize(22);
            iconView.setGravity(android.view.Gravity.CENTER);
            // A 90x90 px square with a 12 px gap after each icon.
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(90, 90);
            params.rightMargin = 12;
            iconView.setLayoutParams(params);
            iconView.setBackgroundResource(icon.equals(selectedIcon) ? R.drawable.bg_you_circle : R.drawable.bg_avatar);

            iconView.setOnClickListener(v -> {
                // The lambda captures this loop's icon, so each view stores its own emoji.
                selectedIcon = icon;
                refreshIconSelector();
            });

            layoutIcons.addView(iconView);
        }
    }

    /**
     * Redrawing every view is how the highlight moves. Tapping the second icon clears six views
     * and adds six new ones, with only the second using bg_you_circle.
     */
    private void refreshIconSelector() {
        layoutIcons.removeAllViews();
        setupIconSelector();
    }

    /**
     * Builds one full-width pill per type, following the same rebuild-on-tap pattern as the icon
     * row.
     */
    private void setupTypeSelector() {
        for (String type : tagTypes) {
            TextView typeView = new TextView(this);
            typeView.setText(type);
            typeView.setTextColor(getResources().getColor(R.color.text_white));
            typeView.setTextSize(13);
            typeView.setPadding(20, 18, 20, 18);
            typeView.setBackgroundResource(type.equals(selectedType) ? R.drawable.bg_tab_pill_active : R.drawable.bg_tab_pill);

            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 8;
            typeView.setLayoutParams(params);

            typeView.setOnClickListener(v -> {
                selectedType = type;
                refreshTypeSelector();
            });

            layoutTagTypes.addView(typeView);
        }
    }

    private void refreshTypeSelector() {
        layoutTagTypes.removeAllViews();
        setupTypeSelector();
    }

    private void saveTag() {
        String name = etTagName.getText().toString().trim();
        String location = etLocationName.getText().toString().trim();
        String latStr = etLat.getText().toString().trim();
        String lngStr = etLng.getText().toString().trim();

        // All four fields are required after trimming. Icon and type always have a value because
        // of the defaults.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(location) ||
                TextUtils.isEmpty(latStr) || TextUtils.isEmpty(lngStr)) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show();
            return;
        }

        double lat, lng;
        try {
            // Both values are parsed before anything is sent. Text such as "12,5" with a comma
            // throws and shows the toast, and nothing is sent.
            lat = Double.parseDouble(latStr);
            lng = Double.parseDouble(lngStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Enter valid latitude/longitude", Toast.LENGTH_SHORT).show();
            return;
        }

        AddTagRequest req = new AddTagRequest();
        req.name = name;
        req.tag_type = selectedType;
        req.icon = selectedIcon;
        req.location_name = location;
        req.lat = lat;
        req.lng = lng;

        // A service is created on each save rather than kept in a field.
        ApiService apiService = ApiClient.getInstance().create(ApiService.class);
        apiService.addTag(req).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                // Success needs a 2xx reply whose body has success set. Otherwise the screen stays
                // open with the fields filled in, so the user can retry.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(AddTagActivity.this, "Tag added successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(AddTagActivity.this, "Failed to add tag", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                Toast.makeText(AddTagActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
