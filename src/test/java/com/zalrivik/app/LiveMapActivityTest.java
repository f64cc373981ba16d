/*
 * Drives the live map screen against the local test servers. Each test first builds its users,
 * friendships, places and device fix through the LocalServers helpers, then launches the screen.
 * Server replies arrive asynchronously, so tests block on waitFor until the member strip and map
 * markers are filled. They then assert on the strip cards, markers, camera, contact popup, search
 * and tag filter, and the blast message, which is checked by signing in as its recipient.
 */
package com.zalrivik.app;

import static android.os.Looper.getMainLooper;
import static com.zalrivik.app.FriendsActivityTest.blast;
import static com.zalrivik.app.FriendsActivityTest.place;
import static com.zalrivik.app.FriendsActivityTest.texts;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.befriend;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.deviceAt;
import static com.zalrivik.app.LocalServers.map;
import static com.zalrivik.app.LocalServers.open;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.signUp;
import static com.zalrivik.app.LocalServers.started;
import static com.zalrivik.app.LocalServers.text;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.AddFriendTagBody;
import com.zalrivik.app.models.TriggerSosRequest;
import com.zalrivik.app.models.UpdateProfileRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveMapActivityTest {

    /**
     * Set by friends(); the test without friends leaves them null.
     */
    private FirebaseUser me, ann, bob;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test can call the servers through the static helpers.
        LocalServers.start();
    }

    /**
     * Me at (lat, 145.78) with two friends: Ann 1.5 km north with her socials, Bob with no location
     * but a tag. Each test has its own latitude, as alerts stay on the shared server.
     */
    private void friends(String tag, double lat) throws Exception {
        me = signUp("Pat " + tag);
        ann = signUp("Ann " + tag);
        bob = signUp("Bob " + tag);
        befriend(me, ann);
        befriend(me, bob);
        place(ann, lat + 0.0138, 145.78, "Boroko");
        // The popup test expects these socials on Ann's card, so this update has to run before
        // signIn(me) switches the session to Pat.
        UpdateProfileRequest socials = new UpdateProfileRequest();
        socials.social_whatsapp = "+675 7000-1234";
        socials.social_telegram = "@annpark";
        call(api().updateProfile(socials));
        signIn(me);
        // Only Bob gets a tag, so ticking a tag in the filter dialog hides Ann and leaves Bob.
        call(api().addFriendTag(new AddFriendTagBody(bob.getUid(), "Family - Parent")));
        // Distances on the cards are measured from this fix.
        deviceAt(lat, 145.78);
    }

    @Test
    public void homeRadarShowsFriendsAsMarkersAndCardsAndANearbyStrangersSos() throws Exception {
        FirebaseUser ivy = signUp("Ivy Kerr");
        // Ivy is not a friend. Her SOS is 0.0038 degrees north of the friends fix at -5.21, which
        // is about 0.42 km, so it shows as a nearby stranger's alert.
        call(api().triggerSos(new TriggerSosRequest(-5.2062, 145.78, "Hohola", 0, "chan-ivy")));
        friends("Card", -5.21);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvRadar).performClick();
        LiveMapActivity screen = open(main, LiveMapActivity.class);
        LinearLayout strip = screen.findViewById(R.id.layoutMapMembers);
        // The alert card comes first, tagged "sos_" plus Ivy's uid, followed by the two friend
        // cards.
        waitFor(() -> strip.getChildCount() == 3 && ("sos_" + ivy.getUid()).equals(strip.getChildAt(0).getTag()));
        // The first friends reply may come before the own fix; the next poll has both.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> texts(strip.getChildAt(1)).contains("1.5 km away"));

        // The count covers friends only, so Ivy's alert card is not included.
        assertEquals("2", text(screen.getWindow().getDecorView(), R.id.tvMemberCount));
        // Each card reads as initial, name, status or "Not Connected" label, then distance.
        assertEquals(List.of("I", "Ivy Kerr", "⚠️ Not Connected", "0.42 km away"), texts(strip.getChildAt(0)));
        assertEquals(List.of("A", "Ann Card", "1.5 km away", "just now"), texts(strip.getChildAt(1)));
        assertEquals(List.of("B", "Bob Card", "Distance N/A", "a while ago"), texts(strip.getChildAt(2)));
        GoogleMap map = map(screen);
        // -5.21 + 0.0138 = -5.1962. At about 111 km per degree, that gives the "1.5 km away" shown
        // on Ann's card.
        assertEquals(-5.1962, marker(map, ann).getPosition().latitude, 1e-9);
        assertEquals(-5.2062, marker(map, ivy).getPosition().latitude, 1e-9);
        // Bob has no location, so the only markers are Ann's and Ivy's.
        assertEquals(2, map.getMarkers().size());

        // Tapping the alert card opens the live viewer with the channel and place given to
        // triggerSos.
        strip.getChildAt(0).performClick();
        Intent live = started(screen, SosLiveViewerActivity.class);
        assertEquals("chan-ivy", live.getStringExtra("extra_channel_id"));
        assertEquals("Hohola", live.getStringExtra("extra_victim_location"));
        // The view tagged "name" opens the profile, whereas a tap on the card itself drives the
        // popup.
        strip.getChildAt(1).findViewWithTag("name").performClick();
        assertEquals(ann.getUid(), started(screen, FriendProfileActivity.class).getStringExtra("friendUid"));
    }

    @Test
    public void locateStepsThroughFriendsAndASecondTapOpensTheContactPopup() throws Exception {
        friends("Pop", -5.31);
        LiveMapActivity screen = Robolectric.buildActivity(LiveMapActivity.class).setup().get();
        LinearLayout strip = screen.findViewById(R.id.layoutMapMembers);
        GoogleMap map = map(screen);
        // No alert card appears here. Bob's card is one of the two cards, but Ann is the only
        // marker.
        waitFor(() -> strip.getChildCount() == 2 && map.getMarkers().size() == 1);

        screen.findViewById(R.id.btnMyLocation).performClick();      // Ann
        // The first locate tap goes to Ann's marker at -5.31 + 0.0138 = -5.2962, at zoom 16.
        assertEquals(-5.2962, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        screen.findViewById(R.id.btnMyLocation).performClick();      // Bob has no marker: back to me
        // The return to the own fix is waited for rather than asserted at once. The zoom of 14
        // tells it apart from the zoom 16 used for a friend.
        waitFor(() -> map.getCameraPosition().zoom == 14f);
        assertEquals("My Location", ShadowToast.getTextOfLatestToast());
        assertEquals(-5.31, map.getCameraPosition().target.latitude, 1e-9);

        View popup = screen.findViewById(R.id.layoutContactPopup);
        strip.getChildAt(0).performClick();
        // One tap leaves the popup hidden; only a second tap on the same card opens it.
        assertEquals(View.GONE, popup.getVisibility());
        strip.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Ann Pop", text(popup, R.id.tvPopupName));
        assertEquals("● Active Now", text(popup, R.id.tvPopupStatus));
        popup.findViewById(R.id.btnWhatsapp).performClick();
        // The link keeps only the digits of "+675 7000-1234", giving 67570001234.
        assertEquals("https://wa.me/67570001234", shadowOf(screen).getNextStartedActivity().getDataString());
        popup.findViewById(R.id.btnTelegram).performClick();
        // The "@" of the handle is dropped from the link.
        assertEquals("https://t.me/annpark", shadowOf(screen).getNextStartedActivity().getDataString());
        popup.findViewById(R.id.btnInAppChat).performClick();
        assertEquals(ann.getUid(), started(screen, ChatActivity.class).getStringExtra("friendUid"));
        // Starting the in-app chat also hides the popup.
        assertEquals(View.GONE, popup.getVisibility());

        strip.getChildAt(1).performClick();
        strip.getChildAt(1).performClick();
        // Bob has no recent position, so he is shown as offline. He has no socials, so both social
        // buttons are hidden.
        assertEquals("● Offline (a while ago)", text(popup, R.id.tvPopupStatus));
        assertEquals(View.GONE, popup.findViewById(R.id.btnWhatsapp).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.btnTelegram).getVisibility());
    }

    @Test
    public void searchAndTagFilterHideCardsAndMarkersAndTheBlastGoesToThoseShown() throws Exception {
        friends("Blast", -5.41);
        LiveMapActivity screen = Robolectric.buildActivity(LiveMapActivity.class).setup().get();
        LinearLayout strip = screen.findViewById(R.id.layoutMapMembers);
        GoogleMap map = map(screen);
        waitFor(() -> strip.getChildCount() == 2 && map.getMarkers().size() == 1);
        EditText search = screen.findViewById(R.id.etMapSearch);

        // The match ignores case: "bob" finds "Bob Blast" and hides Ann's card and marker.
        search.setText("bob");
        assertFalse(marker(map, ann).isVisible());
        assertEquals(View.GONE, strip.getChildAt(0).getVisibility());
        // The dot marks that a search or filter is narrowing the list.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dotFilterActive).getVisibility());
        search.setText("nobody");
        // When nothing matches, the strip holds a message view tagged "emptyMsg".
        assertEquals("No friends match this filter/search.", ((TextView) strip.findViewWithTag("emptyMsg")).getText().toString());
        // Clearing the text brings back everyone the search had hidden.
        search.setText("");
        assertTrue(marker(map, ann).isVisible());

        screen.findViewById(R.id.btnFilter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // Ticking the first tag box in the dialog leaves only friends with that tag.
        CheckBox tag = (CheckBox) ((LinearLayout) filter.findViewById(R.id.layoutTagFiltersInDialog)).getChildAt(0);
        tag.setChecked(true);
        filter.findViewById(R.id.btnApplyFilter).performClick();
        assertFalse(marker(map, ann).isVisible());

        screen.findViewById(R.id.btnBlastMessage).performClick();
        // The blast reaches only the friends still shown, here Bob.
        blast("Dinner at six", 1);
        signIn(bob);
        // Signing in as Bob shows the message as the subtitle of his newest notification.
        assertEquals("Dinner at six", call(api().getNotifications()).notifications.get(0).subtitle);
    }

    @Test
    public void withoutFriendsTheStripSaysSoAndTheBlastHasNoOneToReach() throws Exception {
        signUp("Quin Alone");
        LiveMapActivity screen = Robolectric.buildActivity(LiveMapActivity.class).setup().get();
        LinearLayout strip = screen.findViewById(R.id.layoutMapMembers);
        // With no friends, the strip's single child is the hint text.
        waitFor(() -> strip.getChildCount() == 1);
        assertEquals(List.of("Not any Connected Friend. Please add someone"), texts(strip));
        screen.findViewById(R.id.btnBlastMessage).performClick();
        // With no visible friends, the blast stops at a toast instead of sending.
        assertEquals("No filtered users to send message to.", ShadowToast.getTextOfLatestToast());
    }

    private static Marker marker(GoogleMap map, FirebaseUser user) {
        // The marker's tag holds the user's uid. Optional.get throws NoSuchElementException when
        // the user has no marker.
        return map.getMarkers().stream().filter(m -> user.getUid().equals(m.getTag())).findFirst().get();
    }

}
