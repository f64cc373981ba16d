/*
 * Shows the user's smart tags as cards built in code, under three summary figures: total, active
 * and average battery. Because onResume calls loadTags, the list is fetched again each time the
 * screen comes back to the front, including on return from AddTagActivity. Each response first
 * clears the container and then rebuilds it, so rows never pile up across reloads. Tapping a card
 * opens TagDetailsActivity for that tag.
 */
package com.zalrivik.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.app.models.TagsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmartTagActivity extends BaseActivity {

    private LinearLayout layoutTagsList;
    private TextView tvTotalTags, tvActiveTags, tvAvgBattery;
    /**
     * Created once in onCreate, which always runs before the first onResume, so loadTags always
     * sees it set.
     */
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_tag);

        apiService      = ApiClient.getInstance().create(ApiService.class);
        TextView btnBack   = findViewById(R.id.btnBack);
        TextView btnAddTag = findViewById(R.id.btnAddTag);
        layoutTagsList = findViewById(R.id.layoutTagsList);
        tvTotalTags  = findViewById(R.id.tvTotalTags);
        tvActiveTags = findViewById(R.id.tvActiveTags);
        tvAvgBattery = findViewById(R.id.tvAvgBattery);

        btnBack.setOnClickListener(v -> finish());
        btnAddTag.setOnClickListener(v ->
                startActivity(new Intent(this, AddTagActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadTags();
    }

    private void loadTags() {
        apiService.getTags().enqueue(new Callback<TagsResponse>() {
            @Override
            public void onResponse(Call<TagsResponse> call, Response<TagsResponse> res) {
                // The container is cleared before either branch, so an empty or failed response
                // replaces stale rows instead of sitting under them.
                layoutTagsList.removeAllViews();
                // An error status, a missing body and a null or empty list all lead to the same
                // zero state. This also keeps the average below from ever dividing by zero.
                if (!res.isSuccessful() || res.body() == null ||
                    res.body().tags == null || res.body().tags.isEmpty()) {
                    tvTotalTags.setText("0");
                    tvActiveTags.setText("0");
                    tvAvgBattery.setText("0%");
                    TextView empty = new TextView(SmartTagActivity.this);
                    empty.setText("No tags added yet.\nTap + to add a new tag.");
                    empty.setTextColor(Color.parseColor("#888888"));
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(0, 30, 0, 30);
                    layoutTagsList.addView(empty);
                    return;
                }
                List<TagsResponse.TagItem> tags = res.body().tags;
                int totalBattery = 0;
                for (TagsResponse.TagItem tag : tags) {
                    // Battery values are summed as ints while each row is added, so the list and
                    // the totals come from a single pass.
                    totalBattery += tag.battery;
                    addTagRow(tag);
                }
                // Both the total and the active count show the size of the returned list.
                tvTotalTags.setText(String.valueOf(tags.size()));
                tvActiveTags.setText(String.valueOf(tags.size()));
                // Integer division truncates the average: batteries 80, 75 and 90 sum to 245, and
                // 245 / 3 shows as "81%".
                tvAvgBattery.setText((totalBattery / tags.size()) + "%");
            }

            @Override
            public void onFailure(Call<TagsResponse> call, Throwable t) {
                // On a network failure only a toast appears, and whatever rows and totals were on
                // screen stay in place.
                Toast.makeText(SmartTagActivity.this,
                        "Failed to load tags: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one card with three parts: an icon box, a text column that takes the spare width, and
     * a right column for battery and signal. All sizes, paddings and margins set here are raw
     * pixels, not dp.
     */
    private void addTagRow(TagsResponse.TagItem tag) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(16, 16, 16, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = 10;
        row.setLayoutParams(rowParams);

        TextView iconView = new TextView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(90, 90);
        iconParams.rightMargin = 14;
        iconView.setLayoutParams(iconParams);
        iconView.setBackgroundResource(R.drawable.bg_avatar);
        iconView.setGravity(Gravity.CENTER);
        // A tag with no icon falls back to a package emoji, so the box is never blank.
        iconView.setText(tag.icon != null ? tag.icon : "📦");
        iconView.setTextSize(22);

        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 makes the text column fill whatever width the icon and right
        // column leave over.
        textCol.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView nameText = new TextView(this);
        nameText.setText(tag.name);
        nameText.setTextColor(getResources().getColor(R.color.text_white));
        nameText.setTextSize(14);
        nameText.setTypeface(null, Typeface.BOLD);

        TextView typeText = new TextView(this);
        typeText.setText(tag.tag_type);
        typeText.setTextColor(getResources().getColor(R.color.text_gray));
        typeText.setTextSize(11);

        TextView locationText = new TextView(this);
        // A missing location name or signal strength is shown as "Unknown" instead of the text
        // "null".
        locationText.setText("📍 " + (tag.location_name != null ? tag.location_name : "Unknown"));
        locationText.setTextColor(getResources().getColor(R.color.text_gray));
        locationText.setTextSize(11);

        textCol.addView(nameText);
        textCol.addView(typeText);
        textCol.addView(locationText);

        LinearLayout rightCol = new LinearLayout(this);
        rightCol.setOrientation(LinearLayout.VERTICAL);
        rightCol.setGravity(Gravity.END);

        TextView batteryText = new TextView(this);
        batteryText.setText("🔋 " + tag.battery + "%");
        batteryText.setTextColor(getResources().getColor(R.color.text_white));
        batteryText.setTextSize(12);

        TextView signalText = new TextView(this);
        signalText.setText("📶 " + (tag.signal_strength != null ? tag.signal_strength : "Unknown"));
        signalText.setTextColor(getResources().getColor(R.color.text_gray));
        signalText.setTextSize(10);
        signalText.setPadding(0, 4, 0, 0);

        rightCol.addView(batteryText);
        rightCol.addView(signalText);

        row.addView(iconView);
        row.addView(textCol);
        row.addView(rightCol);

        // The lambda captures this row's own tag, so each card opens details for its own id,
        // passed under the key "tagId".
        row.setOnClickListener(v -> {
            Intent intent = new Intent(SmartTagActivity.this, TagDetailsActivity.class);
            intent.putExtra("tagId", tag.id);
            startActivity(intent);
        });

        layoutTagsList.addView(row);
    }
}
