/*
 * Builds a static help screen by inflating one row per app feature into a vertical container, in
 * the order onCreate calls addGuideItem. Each row gets a title, a description and an icon with its
 * own tint and circular background.
 */
package com.zalrivik.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class GuideActivity extends BaseActivity {

    private LinearLayout guideSections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        applyStatusBarStyle(true);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // The container must be found before the addGuideItem calls below, since each of them
        // appends to it.
        guideSections = findViewById(R.id.guideSections);

        // Add all guide sections
        addGuideItem("Emergency SOS",
                "In any danger, tap the big red SOS button in the app. You can also add our SOS Widget to your home screen for even faster access. One tap on the widget will immediately open the SOS screen to trigger an alert to your friends and company.",
                R.drawable.ic_emergency, R.color.icon_red, R.drawable.bg_icon_circle_red);

        addGuideItem("Security Switch",
                "The Security Switch is your main protection layer. When it's ON, the app tracks your location in the background. If you turn it OFF, tracking stops. We recommend keeping it ON for maximum safety.",
                R.drawable.ic_location, R.color.icon_blue, R.drawable.bg_icon_circle_blue);

        addGuideItem("Live Map & Radar",
                "Use the Radar to see safe zones and friends near you. The Live Map allows you to track your friends' real-time movements and verify if they are safe.",
                R.drawable.ic_radar, R.color.icon_green, R.drawable.bg_icon_circle_green);

        addGuideItem("Circles of Safety",
                "Add your family and trusted friends. You can monitor each other's status, battery level, and network strength. This helps in knowing everyone is safe without constant calling.",
                R.drawable.ic_friends, R.color.icon_blue, R.drawable.bg_icon_circle_blue);

        addGuideItem("Business Connect",
                "Join your workplace or organization to have a professional safety network. Admins can manage employee safety and respond to alerts collectively.",
                R.drawable.ic_business, R.color.icon_green, R.drawable.bg_icon_circle_green);

        addGuideItem("Travel History",
                "View where you've been in the last 24 hours. Your routes are saved securely and can be used to retrace steps or for safety audits.",
                R.drawable.ic_trakinghistry, R.color.primary_red, R.drawable.bg_icon_circle_blue);

        addGuideItem("Home Screen Widgets",
                "Add our widgets to your home screen! You can trigger SOS, check tracking status, or see company updates instantly. To add them, go to 'Home Screen Widgets' from the drawer menu.",
                R.drawable.ic_home, R.color.accent_gold, R.drawable.bg_icon_circle_yellow);
    }

    /**
     * Inflating with the parent but attachToRoot false gives the row the container's layout
     * params; addView then appends it, so rows appear in call order. tintColor is a color resource
     * id, resolved before it becomes the icon's color filter, while bgRes is drawn behind the icon
     * untinted.
     */
    private void addGuideItem(String title, String description, int iconRes, int tintColor, int bgRes) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_guide, guideSections, false);
        ImageView icon = view.findViewById(R.id.guideIcon);
        TextView tvTitle = view.findViewById(R.id.guideTitle);
        TextView tvDesc = view.findViewById(R.id.guideDescription);

        icon.setImageResource(iconRes);
        icon.setBackgroundResource(bgRes);
        icon.setColorFilter(ContextCompat.getColor(this, tintColor));

        tvTitle.setText(title);
        tvDesc.setText(description);

        guideSections.addView(view);
    }
}
