package com.zalrivik.app;

import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.signUp;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.AddFriendTagBody;
import com.zalrivik.app.models.FriendRequestsResponse;
import com.zalrivik.app.models.FriendsResponse;
import com.zalrivik.app.models.NotificationsResponse;
import com.zalrivik.app.models.ResolveSosRequest;
import com.zalrivik.app.models.RespondRequestBody;
import com.zalrivik.app.models.SendFriendRequestBody;
import com.zalrivik.app.models.TriggerSosRequest;
import com.zalrivik.app.models.UpdateLocationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
    }

    @Test
    public void homeOpensTheListSosFirstWithStatusAndTagsSearchAndTagFilterAndRowsOpenTheirScreens() throws Exception {
        FirebaseUser me = signUp("Mona Lee"), ann = signUp("Ann Park"), bob = signUp("Bob Stone");
        befriend(me, ann);
        befriend(me, bob);
        place(ann, -9.44, 147.18, "Boroko");
        as(bob);
        String alert = call(api().triggerSos(new TriggerSosRequest(-9.45, 147.19, "Gordons", 0))).alert_id;
        as(me);
        call(api().addFriendTag(new AddFriendTagBody(ann.getUid(), "Work")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.hubFriends).performClick();
        FriendsActivity screen = open(main, FriendsActivity.class);
        LinearLayout list = screen.findViewById(R.id.layoutFriendsList);
        LinearLayout requests = screen.findViewById(R.id.layoutRequestsList);
        waitFor(() -> list.getChildCount() == 2 && requests.getChildCount() == 1);
        View bobRow = list.getChildAt(0), annRow = list.getChildAt(1);
        assertEquals("Bob Stone", text(bobRow, R.id.tvName));
        assertEquals("🚨 SOS ACTIVE — WATCH LIVE CAMERA", text(bobRow, R.id.tvStatus));
        assertEquals("Online", text(annRow, R.id.tvStatus));
        assertEquals("Work", ((TextView) ((LinearLayout) annRow.findViewById(R.id.layoutTagsRow)).getChildAt(0)).getText().toString());

        ((EditText) screen.findViewById(R.id.etFriendSearch)).setText("ANN");
        assertEquals(1, list.getChildCount());
        assertEquals("Ann Park", text(list.getChildAt(0), R.id.tvName));
        ((EditText) screen.findViewById(R.id.etFriendSearch)).setText("");

        bobRow = list.getChildAt(0);
        bobRow.performClick();
        assertEquals(SosLiveStreamManager.generateChannelId(bob.getUid()),
                started(screen, SosLiveViewerActivity.class).getStringExtra("extra_channel_id"));

        as(bob);                                            // Bob is safe again: the 5-s refresh shows it
        call(api().resolveSos(new ResolveSosRequest(alert)));
        as(me);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> text(list.getChildAt(1), R.id.tvName).equals("Bob Stone"));
        assertEquals("Offline", text(list.getChildAt(1), R.id.tvStatus));

        screen.findViewById(R.id.btnFilter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((CheckBox) ((LinearLayout) filter.findViewById(R.id.layoutTagFiltersInDialog)).getChildAt(0)).setChecked(true);
        filter.findViewById(R.id.btnApplyFilter).performClick();
        assertEquals(1, list.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dotFilterActive).getVisibility());

        annRow = list.getChildAt(0);
        annRow.performClick();
        assertEquals(ann.getUid(), started(screen, FriendProfileActivity.class).getStringExtra("friendUid"));
        annRow.findViewById(R.id.btnChat).performClick();
        assertEquals("Ann Park", started(screen, ChatActivity.class).getStringExtra("friendName"));
        screen.findViewById(R.id.btnAddFriend).performClick();
        started(screen, AddFriendActivity.class);
    }

    @Test
    public void pendingRequestsAreAcceptedOrRejectedAndBothListsReload() throws Exception {
        FirebaseUser me = signUp("Nia Cole"), cat = signUp("Cat Reed"), dan = signUp("Dan Moss");
        as(cat);
        call(api().sendFriendRequest(new SendFriendRequestBody(me.getUid())));
        as(dan);
        call(api().sendFriendRequest(new SendFriendRequestBody(me.getUid())));
        as(me);

        FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        LinearLayout requests = screen.findViewById(R.id.layoutRequestsList);
        waitFor(() -> requests.getChildCount() == 2);
        screen.findViewById(R.id.tabPending).performClick();
        assertEquals(View.VISIBLE, requests.getVisibility());
        assertEquals("Cat Reed", text(requests.getChildAt(0), R.id.tvName));

        requests.getChildAt(0).findViewById(R.id.btnAccept).performClick();
        waitFor(() -> requests.getChildCount() == 1 && text(requests.getChildAt(0), R.id.tvName).equals("Dan Moss"));
        assertEquals("You are now connected with Cat Reed", ShadowToast.getTextOfLatestToast());
        requests.getChildAt(0).findViewById(R.id.btnReject).performClick();
        waitFor(() -> requests.getChildAt(0) instanceof TextView);
        assertEquals("No pending requests.", ((TextView) requests.getChildAt(0)).getText().toString());

        LinearLayout list = screen.findViewById(R.id.layoutFriendsList);
        assertEquals("Cat Reed", text(list.getChildAt(0), R.id.tvName));
        List<FriendsResponse.FriendItem> friends = call(api().getFriends()).friends;
        assertEquals(1, friends.size());
        assertEquals(cat.getUid(), friends.get(0).uid);
        assertTrue(call(api().getFriendRequests()).requests.isEmpty());
    }

    @Test
    public void tagManagerAddsChosenAndCustomTagsAndRemovesOne() throws Exception {
        FirebaseUser me = signUp("Omar Hale"), eve = signUp("Eve Ward");
        befriend(me, eve);
        as(me);
        FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.layoutFriendsList);
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.btnEditType) != null);
        assertEquals("Offline", text(list.getChildAt(0), R.id.tvStatus));

        list.getChildAt(0).findViewById(R.id.btnEditType).performClick();
        Dialog manager = ShadowDialog.getLatestDialog();
        LinearLayout current = manager.findViewById(R.id.layoutCurrentTags);
        manager.findViewById(R.id.btnAddNewTag).performClick();
        pick(0);                        // Family
        pick(0);                        // Parent
        waitFor(() -> "Tag added".equals(ShadowToast.getTextOfLatestToast()));
        manager.findViewById(R.id.btnAddNewTag).performClick();
        pick(4);                        // Business
        pick(4);                        // Sales, which asks for a label
        all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("North");
        press(Dialog.BUTTON_POSITIVE);
        waitFor(() -> current.getChildCount() == 2);
        assertEquals("Family - Parent", ((TextView) ((LinearLayout) current.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Business - Sales: North", ((TextView) ((LinearLayout) current.getChildAt(1)).getChildAt(0)).getText().toString());

        ((LinearLayout) current.getChildAt(0)).getChildAt(1).performClick();       // ✕ on Family - Parent
        waitFor(() -> current.getChildCount() == 1);
        LinearLayout chips = list.getChildAt(0).findViewById(R.id.layoutTagsRow);
        assertEquals("Business - Sales: North", ((TextView) chips.getChildAt(0)).getText().toString());
        assertEquals(List.of("Business - Sales: North"), call(api().getFriends()).friends.get(0).friend_tags);
    }

    @Test
    public void blastMessageGoesToTheSearchedFriendsOnly() throws Exception {
        FirebaseUser me = signUp("Pia Long"), fay = signUp("Fay Dunn"), gus = signUp("Gus Hart");
        befriend(me, fay);
        befriend(me, gus);
        as(me);
        FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.layoutFriendsList);
        waitFor(() -> list.getChildCount() == 2);
        ((EditText) screen.findViewById(R.id.etFriendSearch)).setText("fay");

        screen.findViewById(R.id.btnFilter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBlastMessageInDialog).performClick();
        Dialog blast = ShadowDialog.getLatestDialog();
        assertEquals("This message will be sent as an alert Message to 1 filtered user(s).", text(blast.getWindow().getDecorView(), R.id.tvBlastTargetCount));
        ((EditText) blast.findViewById(R.id.etBlastMessage)).setText("Meet at the gate");
        blast.findViewById(R.id.btnSendBlast).performClick();
        waitFor(() -> !blast.isShowing());
        assertEquals("Blast message sent to 1 user(s)!", ShadowToast.getTextOfLatestToast());

        as(fay);
        List<NotificationsResponse.NotifItem> got = call(api().getNotifications()).notifications;
        assertEquals("Meet at the gate", got.get(0).subtitle);
        as(gus);
        assertTrue(call(api().getNotifications()).notifications.stream().noneMatch(n -> "Meet at the gate".equals(n.subtitle)));
    }

    // ── shared by this tests ──

    /** Signs the stand-in user in on this device (their requests then carry their token). */
    static void as(FirebaseUser user) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.getEmail(), "secret1").getResult();
    }

    /** a asks b, b accepts. */
    static void befriend(FirebaseUser a, FirebaseUser b) throws Exception {
        as(a);
        call(api().sendFriendRequest(new SendFriendRequestBody(b.getUid())));
        as(b);
        for (FriendRequestsResponse.RequestItem q : call(api().getFriendRequests()).requests) {
            if (q.from_uid.equals(a.getUid())) call(api().respondFriendRequest(new RespondRequestBody(q.id, true)));
        }
    }

    /** The user reports a position, kept in their history. */
    static void place(FirebaseUser user, double lat, double lng, String name) throws Exception {
        as(user);
        UpdateLocationRequest r = new UpdateLocationRequest(lat, lng, name, 12f);
        r.save_history = true;
        call(api().updateLocation(r));
    }

    /** This device's last known position, with location permission granted. */
    static void here(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The screen's map (the stand-in keeps what the screen put on it). */
    static GoogleMap map(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The next started screen of that class (others in between are skipped). */
    static Intent started(Activity from, Class<?> cls) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !cls.getName().equals(next.getComponent().getClassName()));
        assertNotNull("no " + cls.getSimpleName() + " started", next);
        return next;
    }

    /** Builds the screen that the activity started. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks an entry of the latest list dialog. */
    static void pick(int index) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the latest dialog. */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views of that type under root, in order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }
}
