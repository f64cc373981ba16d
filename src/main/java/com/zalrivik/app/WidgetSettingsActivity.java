/*
 * Builds the widget list at runtime into the layoutResults container: a bold title, an intro line,
 * then one card per widget. Each card is a vertical LinearLayout holding a name and a description,
 * added in the fixed order dashboard, SOS, company stats. Sizes are set in sp for text and
 * converted from dp to pixels for padding and margins.
 */
package com.zalrivik.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lists the app's home-screen widgets by name and description. Widgets are added from the
 * launcher, so the rows are information only.
 */
public class WidgetSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // The rows are appended below whatever the layout already holds in this container.
        LinearLayout layoutWidgets = findViewById(R.id.layoutResults);

        TextView title = new TextView(this);
        title.setText(R.string.widgets_title);
        title.setTextColor(getResources().getColor(R.color.text_white));
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        layoutWidgets.addView(title);

        TextView intro = new TextView(this);
        intro.setText(R.string.widgets_desc);
        intro.setTextColor(getResources().getColor(R.color.text_gray));
        intro.setTextSize(13);
        // Only bottom padding, to separate the intro from the first card.
        intro.setPadding(0, 0, 0, dpToPx(12));
        layoutWidgets.addView(intro);

        // Rows appear in call order.
        addWidgetRow(layoutWidgets, R.string.dashboard_widget_name, R.string.dashboard_widget_desc);
        addWidgetRow(layoutWidgets, R.string.sos_widget_name, R.string.sos_widget_desc);
        addWidgetRow(layoutWidgets, R.string.company_stats_widget_name, R.string.company_stats_widget_desc);
    }

    private void addWidgetRow(LinearLayout parent, int nameRes, int descRes) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces consecutive cards; it takes effect because the params are
        // LinearLayout params matching the parent.
        params.bottomMargin = dpToPx(10);
        row.setLayoutParams(params);

        TextView name = new TextView(this);
        name.setText(nameRes);
        name.setTextColor(getResources().getColor(R.color.text_white));
        name.setTextSize(16);
        name.setTypeface(null, Typeface.BOLD);

        TextView desc = new TextView(this);
        desc.setText(descRes);
        desc.setTextColor(getResources().getColor(R.color.text_gray));
        desc.setTextSize(13);

        row.addView(name);
        row.addView(desc);
        parent.addView(row);
    }

    /**
     * Rounds dp times screen density to the nearest pixel; for example, at density 2.75, 12 dp
     * gives 33 px and 10 dp gives 27.5, which rounds to 28 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
