package com.zalrivik.app;

import static com.zalrivik.app.FriendsActivityTest.place;
import static com.zalrivik.app.FriendsActivityTest.texts;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.befriend;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.map;
import static com.zalrivik.app.LocalServers.open;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.signUp;
import static com.zalrivik.app.LocalServers.text;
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
import com.zalrivik.app.models.AllowTrackingBody;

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

        // The own history is reached through the hub button, so no viewUid extra is set and the
        // screen shows the signed-in user.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.hubHistory).performClick();
        TrackingHistoryActivity screen = open(main, TrackingHistoryActivity.class);
        View root = screen.getWindow().getDecorView();
        LinearLayout timeline = screen.findViewById(R.id.layoutTimeline);
        waitFor(() -> timeline.getChildCount() == 3);
        assertEquals("Tracking History", text(root, R.id.tvHistoryTitle));
        // The distance is the sum of the legs. Waigani to Boroko is 0.0138° of latitude, about
        // 1.53 km. Boroko to Gordons is 0.0197° of longitude at about 9.43° S, about 2.16 km.
        // Together they give 3.7 km.
        assertEquals("3.7 km", text(root, R.id.tvTotalDistance));
        assertEquals("12 km/h", text(root, R.id.tvAvgSpeed));
        // Entries 2 and 3 of each row's texts are the place name and its label.
        assertEquals(List.of("Gordons", "📍 Most recent"), texts(timeline.getChildAt(0)).subList(2, 4));
        assertEquals(List.of("Waigani", "🏁 Oldest in this range"), texts(timeline.getChildAt(2)).subList(2, 4));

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
        assertEquals(List.of("3 Hours", "6 Hours", "12 Hours", "24 Hours", "3 Days"), texts(tabs));
        // Tab 4 is "3 Days". Bold marks the chosen tab, and the same three points must still load
        // in the wider range.
        tabs.getChildAt(4).performClick();
        assertEquals(Typeface.BOLD, ((TextView) tabs.getChildAt(4)).getTypeface().getStyle());
        waitFor(() -> timeline.getChildCount() == 3);
    }

    @Test
    public void aFriendsHistoryHasTheirNameAndNoPointsGiveTheOwnOrFriendsEmptyState() throws Exception {
        FirebaseUser stranger = signUp("Lia Mars"), me = signUp("Hal Ives"), kai = signUp("Kai Lowe");
        befriend(me, kai);
        place(kai, -9.4700, 147.1500, "Gerehu");
        place(kai, -9.4600, 147.1600, "Morata");
        // Switches the session to me before opening Kai's history, since only a friend may read
        // it.
        signIn(me);
        TrackingHistoryActivity friends = history(kai, "Kai Lowe");
        LinearLayout timeline = friends.findViewById(R.id.layoutTimeline);
        // Kai's two points arrive newest first, so Morata is row 0.
        waitFor(() -> timeline.getChildCount() == 2);
        assertEquals("Kai Lowe's History", text(friends.getWindow().getDecorView(), R.id.tvHistoryTitle));
        assertEquals("Morata", texts(timeline.getChildAt(0)).get(2));
        assertEquals(2, map(friends).getPolylines().get(0).getPoints().size());
        signIn(kai);
        // Kai's own session turns tracking off. me then reloads by choosing tab 0, and the
        // expected result is the friend's empty text.
        call(api().updateAllowTracking(new AllowTrackingBody(false)));
        signIn(me);
        ((LinearLayout) friends.findViewById(R.id.layoutTabs)).getChildAt(0).performClick();
        waitFor(() -> texts(timeline).equals(List.of("No tracking data found for this time.")));
        assertTrue(map(friends).getPolylines().isEmpty());                 // the old route is gone too

        // With no extras the screen shows the signed-in user's own history. Its empty text differs
        // from the friend's, and the totals fall back to zero.
        TrackingHistoryActivity own = history(null, null);
        LinearLayout ownTimeline = own.findViewById(R.id.layoutTimeline);
        waitFor(() -> ownTimeline.getChildCount() == 1);
        assertEquals(List.of("No tracking data at this time."), texts(ownTimeline));
        assertEquals("0 km", text(own.getWindow().getDecorView(), R.id.tvTotalDistance));
        assertEquals("00:00:00", text(own.getWindow().getDecorView(), R.id.tvTotalTime));
        // Not a friend: the server refuses, and the screen shows the friend's empty text.
        LinearLayout otherTimeline = history(stranger, null).findViewById(R.id.layoutTimeline);
        waitFor(() -> otherTimeline.getChildCount() == 1);
        assertEquals(List.of("No tracking data found for this time."), texts(otherTimeline));
    }

    /**
     * Opens the screen for user, or for the signed-in user when user is null. viewName is only put
     * together with a uid, so a null name may be passed, as for the stranger.
     */
    private static TrackingHistoryActivity history(FirebaseUser user, String name) {
        Intent intent = new Intent();
        if (user != null) intent.putExtra("viewUid", user.getUid()).putExtra("viewName", name);
        return Robolectric.buildActivity(TrackingHistoryActivity.class, intent).setup().get();
    }
}
