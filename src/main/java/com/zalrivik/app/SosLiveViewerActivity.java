package com.zalrivik.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Viewer of a friend's SOS stream: the victim's name and location, and whether the stream channel
 * given in "extra_channel_id" is live.
 */
public class SosLiveViewerActivity extends BaseActivity {

    private String channelId;
    private TextView tvStreamStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_live_viewer);

        channelId = getIntent().getStringExtra("extra_channel_id");
        // The name comes from the alert, else from a push's friendName; the location is optional.
        String victimName = getIntent().getStringExtra("extra_victim_name");
        if (TextUtils.isEmpty(victimName)) victimName = getIntent().getStringExtra("friendName");
        String victimLocation = getIntent().getStringExtra("extra_victim_location");

        TextView tvVictimName = findViewById(R.id.tvVictimName);
        TextView tvVictimLocation = findViewById(R.id.tvVictimLocation);
        tvStreamStatus = findViewById(R.id.tvStreamStatus);

        tvVictimName.setText(!TextUtils.isEmpty(victimName) ? victimName : "Unknown");
        tvVictimLocation.setText(!TextUtils.isEmpty(victimLocation)
                ? "📍 " + victimLocation : "📍 Location unknown");

        findViewById(R.id.btnCloseViewer).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, since the broadcaster may have started or stopped.
        boolean live = channelId != null && SosLiveStreamManager.getInstance().isChannelLive(channelId);
        tvStreamStatus.setText(live ? "🔴 LIVE" : "Stream is not live");
    }
}
