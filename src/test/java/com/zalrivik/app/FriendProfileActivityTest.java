package com.zalrivik.app;

import static com.zalrivik.app.FriendsActivityTest.as;
import static com.zalrivik.app.FriendsActivityTest.befriend;
import static com.zalrivik.app.FriendsActivityTest.here;
import static com.zalrivik.app.FriendsActivityTest.map;
import static com.zalrivik.app.FriendsActivityTest.open;
import static com.zalrivik.app.FriendsActivityTest.place;
import static com.zalrivik.app.FriendsActivityTest.press;
import static com.zalrivik.app.FriendsActivityTest.started;
import static com.zalrivik.app.FriendsActivityTest.text;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.signUp;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.UpdateProfileRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendProfileActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
    }

    @Test
    public void aFriendsRowOpensTheProfileWithStatusPlaceDistanceMarkerAndItsRows() throws Exception {
        FirebaseUser me = signUp("Sam Wu"), tia = signUp("Tia Bell");
        befriend(me, tia);
        place(tia, -9.4300, 147.1803, "Boroko");
        UpdateProfileRequest phone = new UpdateProfileRequest();
        phone.phone = "+675 7000 1234";
        call(api().updateProfile(phone));
        as(me);
        here(-9.4438, 147.1803);

        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        LinearLayout list = friends.findViewById(R.id.layoutFriendsList);
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.rootRow) != null);
        list.getChildAt(0).performClick();
        FriendProfileActivity screen = open(friends, FriendProfileActivity.class);
        waitFor(() -> text(screen.getWindow().getDecorView(), R.id.tvDistance).equals("1.5 km"));
        View root = screen.getWindow().getDecorView();
        assertEquals("Tia Bell", text(root, R.id.tvName));
        assertEquals("🛡 Connected", text(root, R.id.tvConnectedStatus));
        assertEquals("Last seen: just now", text(root, R.id.tvLastSeen));
        assertEquals("📍 Boroko", text(root, R.id.tvLocationName));
        assertEquals("+675 7000 1234", text(root, R.id.tvPhone));
        assertEquals(View.GONE, root.findViewById(R.id.btnAddFriendFromProfile).getVisibility());
        GoogleMap map = map(screen);
        Marker marker = map.getMarkers().get(0);
        assertEquals("Tia Bell", marker.getTitle());
        assertEquals(-9.43, marker.getPosition().latitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);

        root.findViewById(R.id.rowTrackingHistory).performClick();
        Intent history = started(screen, TrackingHistoryActivity.class);
        assertEquals(tia.getUid(), history.getStringExtra("viewUid"));
        assertEquals("Tia Bell", history.getStringExtra("viewName"));
        root.findViewById(R.id.rowChat).performClick();
        assertEquals(tia.getUid(), started(screen, ChatActivity.class).getStringExtra("friendUid"));
    }

    @Test
    public void blockAsksFirstUnblockDoesNotAndRemoveEndsTheFriendship() throws Exception {
        FirebaseUser me = signUp("Uma Diaz"), vic = signUp("Vic Lane");
        befriend(me, vic);
        as(me);
        FriendProfileActivity screen = profile(vic, "Vic Lane", true);
        screen.findViewById(R.id.rowBlock).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Vic Lane has been blocked".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call(api().checkBlock(vic.getUid())).i_blocked_them);
        screen.findViewById(R.id.rowBlock).performClick();
        waitFor(() -> "Vic Lane has been unblocked".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(call(api().checkBlock(vic.getUid())).i_blocked_them);

        screen.findViewById(R.id.btnRemoveFriend).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);
        assertEquals("Friend removed", ShadowToast.getTextOfLatestToast());
        assertTrue(call(api().getFriends()).friends.isEmpty());
    }

    @Test
    public void aNotConnectedProfileHidesFriendRowsAndSendsAFriendRequest() throws Exception {
        FirebaseUser wes = signUp("Wes Kim"), me = signUp("Xia Ford");
        FriendProfileActivity screen = profile(wes, "Wes Kim", false);
        View root = screen.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.tvConnectedStatus).equals("⚠ Not Connected"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvNotConnectedBadge).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.rowChat).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btnRemoveFriend).getVisibility());
        assertEquals("📍 Location not shared yet", text(root, R.id.tvLocationName));

        root.findViewById(R.id.btnAddFriendFromProfile).performClick();
        waitFor(() -> text(root, R.id.btnAddFriendFromProfile).equals("Request Sent"));
        assertFalse(root.findViewById(R.id.btnAddFriendFromProfile).isEnabled());
        as(wes);
        assertEquals(me.getUid(), call(api().getFriendRequests()).requests.get(0).from_uid);
    }

    private static FriendProfileActivity profile(FirebaseUser friend, String name, boolean connected) {
        return Robolectric.buildActivity(FriendProfileActivity.class, new Intent().putExtra("friendUid", friend.getUid())
                .putExtra("friendName", name).putExtra("isConnected", connected)).setup().get();
    }
}
