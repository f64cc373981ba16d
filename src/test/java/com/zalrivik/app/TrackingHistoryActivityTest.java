package com.zalrivik.app;

import static com.zalrivik.app.FriendsActivityTest.all;
import static com.zalrivik.app.FriendsActivityTest.as;
import static com.zalrivik.app.FriendsActivityTest.befriend;
import static com.zalrivik.app.FriendsActivityTest.map;
import static com.zalrivik.app.FriendsActivityTest.open;
import static com.zalrivik.app.FriendsActivityTest.place;
import static com.zalrivik.app.FriendsActivityTest.text;
import static com.zalrivik.app.LocalServers.signUp;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingHistoryActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
    }

    @Test
    public void homeOpensMyHistoryWithStatsNewestFirstTimelineRouteAndTabs() throws Exception {
        FirebaseUser me = signUp("Gil Baro");
        place(me, -9.4438, 147.1803, "Waigani");
        place(me, -9.4300, 147.1803, "Boroko");
        place(me, -9.4300, 147.2000, "Gordons");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.hubHistory).performClick();
        TrackingHistoryActivity screen = open(main, TrackingHistoryActivity.class);
        View root = screen.getWindow().getDecorView();
        LinearLayout timeline = screen.findViewById(R.id.layoutTimeline);
        waitFor(() -> timeline.getChildCount() == 3);
        assertEquals("Tracking History", text(root, R.id.tvHistoryTitle));
        assertEquals("3.7 km", text(root, R.id.tvTotalDistance));
        assertEquals("12 km/h", text(root, R.id.tvAvgSpeed));
        assertEquals(List.of("Gordons", "📍 Most recent"), rowTexts(timeline, 0).subList(1, 3));
        assertEquals(List.of("Waigani", "🏁 Oldest in this range"), rowTexts(timeline, 2).subList(1, 3));

        GoogleMap map = map(screen);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        List<Marker> markers = map.getMarkers();
        assertEquals(5, markers.size());                // 3 points and 2 direction arrows
        assertTrue(markers.get(0).getTitle().startsWith("Start • "));
        assertTrue(markers.get(2).getTitle().startsWith("Latest • "));
        timeline.getChildAt(2).performClick();
        assertEquals(-9.4438, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);

        LinearLayout tabs = screen.findViewById(R.id.layoutTabs);
        assertEquals(5, tabs.getChildCount());
        tabs.getChildAt(4).performClick();              // 3 Days
        TextView days = (TextView) tabs.getChildAt(4);
        assertEquals("3 Days", days.getText().toString());
        assertEquals(Typeface.BOLD, days.getTypeface().getStyle());
        waitFor(() -> timeline.getChildCount() == 3);
    }

    @Test
    public void aFriendsProfileOpensTheirHistory() throws Exception {
        FirebaseUser me = signUp("Hal Ives"), kai = signUp("Kai Lowe");
        befriend(me, kai);
        place(kai, -9.4700, 147.1500, "Gerehu");
        place(kai, -9.4600, 147.1600, "Morata");
        as(me);
        FriendProfileActivity profile = Robolectric.buildActivity(FriendProfileActivity.class, new Intent()
                .putExtra("friendUid", kai.getUid()).putExtra("friendName", "Kai Lowe")).setup().get();
        profile.findViewById(R.id.rowTrackingHistory).performClick();
        TrackingHistoryActivity screen = open(profile, TrackingHistoryActivity.class);
        LinearLayout timeline = screen.findViewById(R.id.layoutTimeline);
        waitFor(() -> timeline.getChildCount() == 2);
        assertEquals("Kai Lowe's History", text(screen.getWindow().getDecorView(), R.id.tvHistoryTitle));
        assertEquals("Morata", rowTexts(timeline, 0).get(1));
        assertEquals("Gerehu", rowTexts(timeline, 1).get(1));
        assertEquals(2, map(screen).getPolylines().get(0).getPoints().size());
    }

    @Test
    public void noPointsGiveEmptyStatsAndTheOwnOrFriendsEmptyText() throws Exception {
        FirebaseUser stranger = signUp("Lia Mars");
        signUp("Mo Nolan");
        TrackingHistoryActivity own = Robolectric.buildActivity(TrackingHistoryActivity.class).setup().get();
        LinearLayout ownTimeline = own.findViewById(R.id.layoutTimeline);
        waitFor(() -> ownTimeline.getChildCount() == 1);
        assertEquals("No tracking data at this time.", ((TextView) ownTimeline.getChildAt(0)).getText().toString());
        assertEquals("0 km", text(own.getWindow().getDecorView(), R.id.tvTotalDistance));
        assertEquals("00:00:00", text(own.getWindow().getDecorView(), R.id.tvTotalTime));

        // Not a friend: the server refuses, and the screen shows the friend's empty text.
        TrackingHistoryActivity other = Robolectric.buildActivity(TrackingHistoryActivity.class, new Intent()
                .putExtra("viewUid", stranger.getUid())).setup().get();
        LinearLayout otherTimeline = other.findViewById(R.id.layoutTimeline);
        waitFor(() -> otherTimeline.getChildCount() == 1);
        assertEquals("No tracking data found for this time.", ((TextView) otherTimeline.getChildAt(0)).getText().toString());
        assertEquals("Friend's History", text(other.getWindow().getDecorView(), R.id.tvHistoryTitle));
    }

    /** The texts of a timeline row: time, place, then the end label when there is one. */
    private static List<String> rowTexts(LinearLayout timeline, int row) {
        return all(timeline.getChildAt(row), TextView.class).stream().skip(1)
                .map(t -> t.getText().toString()).collect(java.util.stream.Collectors.toList());
    }
}
