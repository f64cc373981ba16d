/*
 * Robolectric tests for the friends list, the add-friend screen and a friend's profile, all run
 * against the local servers. Users are made with signUp, which leaves the new user signed in.
 * signIn then switches the caller so each server call and each check runs as the right person.
 * Screens load asynchronously, so most checks use waitFor on rendered text or child counts.
 * Dialogs are found through ShadowDialog and answered by pick, press or their own buttons. The
 * helpers at the end place a user, flatten a view's texts, pick from a list dialog and send a
 * blast.
 */
package com.zalrivik.app;

import static android.os.Looper.getMainLooper;
import static com.zalrivik.app.LocalServers.admin;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.befriend;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.deviceAt;
import static com.zalrivik.app.LocalServers.map;
import static com.zalrivik.app.LocalServers.open;
import static com.zalrivik.app.LocalServers.press;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.signUp;
import static com.zalrivik.app.LocalServers.started;
import static com.zalrivik.app.LocalServers.text;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseUser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.zalrivik.app.models.AddFriendTagBody;
import com.zalrivik.app.models.AdminUpdateUserBody;
import com.zalrivik.app.models.FriendUidBody;
import com.zalrivik.app.models.ResolveSosRequest;
import com.zalrivik.app.models.SendFriendRequestBody;
import com.zalrivik.app.models.TriggerSosRequest;
import com.zalrivik.app.models.UpdateLocationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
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

    /**
     * The signed-in user befriends two others. The last one signed up raises an SOS, and the first
     * friend reports a position and is given a Work tag. The list then puts the friend in SOS
     * first, searches, refreshes on a timer, filters by tag, and sends a blast to the filtered
     * rows.
     */
    @Test
    public void homeListsFriendsSosFirstWithSearchRefreshTagFilterBlastAndRowsOpeningScreens() throws Exception {
        FirebaseUser me = signUp("Mona Lee"), ann = signUp("Ann Park"), bob = signUp("Bob Stone");
        befriend(me, ann);
        befriend(me, bob);
        // Runs as the last user signed up, so the alert belongs to that friend.
        String alert = call(api().triggerSos(new TriggerSosRequest(-9.45, 147.19, "Gordons", 0))).alert_id;
        place(ann, -9.44, 147.18, "Boroko");
        signIn(me);
        call(api().addFriendTag(new AddFriendTagBody(ann.getUid(), "Work")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.hubFriends).performClick();
        FriendsActivity screen = open(main, FriendsActivity.class);
        LinearLayout list = screen.findViewById(R.id.layoutFriendsList), requests = screen.findViewById(R.id.layoutRequestsList);
        // The requests list holds one child even with no requests: the placeholder text that the
        // next test expects once requests are gone.
        waitFor(() -> list.getChildCount() == 2 && requests.getChildCount() == 1);
        assertEquals("Bob Stone", text(list.getChildAt(0), R.id.tvName));
        assertEquals("🚨 SOS ACTIVE — WATCH LIVE CAMERA", text(list.getChildAt(0), R.id.tvStatus));
        assertEquals("Online", text(list.getChildAt(1), R.id.tvStatus));
        assertEquals(List.of("Work"), texts(list.getChildAt(1).findViewById(R.id.layoutTagsRow)));
        EditText search = screen.findViewById(R.id.etFriendSearch);
        // An upper-case query still matches, so the search ignores case.
        search.setText("ANN");
        assertEquals("Ann Park", text(list.getChildAt(0), R.id.tvName));
        assertEquals(1, list.getChildCount());
        search.setText("");
        // Tapping the SOS friend's row opens the live viewer on that friend's channel instead of
        // the profile.
        list.getChildAt(0).performClick();
        assertEquals(SosLiveStreamManager.generateChannelId(bob.getUid()),
                started(screen, SosLiveViewerActivity.class).getStringExtra("extra_channel_id"));

        signIn(bob);                                        // Bob is safe again: the 5-s refresh shows it
        call(api().resolveSos(new ResolveSosRequest(alert)));
        signIn(me);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With the SOS over, that friend drops from first to second place and shows as offline.
        waitFor(() -> text(list.getChildAt(1), R.id.tvName).equals("Bob Stone"));
        assertEquals("Offline", text(list.getChildAt(1), R.id.tvStatus));

        screen.findViewById(R.id.btnFilter).performClick();
        // The dialog's first check box is the only tag in use, Work, so applying it leaves just
        // the tagged friend.
        Dialog filter = ShadowDialog.getLatestDialog();
        ((CheckBox) ((ViewGroup) filter.findViewById(R.id.layoutTagFiltersInDialog)).getChildAt(0)).setChecked(true);
        filter.findViewById(R.id.btnApplyFilter).performClick();
        assertEquals(1, list.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dotFilterActive).getVisibility());
        // With the filter on, row 0 is the tagged friend; the row opens the profile and its chat
        // button opens the chat.
        list.getChildAt(0).performClick();
        assertEquals(ann.getUid(), started(screen, FriendProfileActivity.class).getStringExtra("friendUid"));
        list.getChildAt(0).findViewById(R.id.btnChat).performClick();
        assertEquals("Ann Park", started(screen, ChatActivity.class).getStringExtra("friendName"));
        screen.findViewById(R.id.btnAddFriend).performClick();
        started(screen, AddFriendActivity.class);

        screen.findViewById(R.id.btnBlastMessage).performClick();         // to the one filtered friend
        blast("Meet at the gate", 1);
        signIn(ann);
        // The blast reaches the friend as a notification whose subtitle is the message.
        assertEquals("Meet at the gate", call(api().getNotifications()).notifications.get(0).subtitle);
    }

    /**
     * Two users send requests. The first is accepted and becomes a friend row with a tag button. A
     * two-level tag is then added and removed through the tag manager, and the second request is
     * rejected, leaving the placeholder.
     */
    @Test
    public void aRequestIsAcceptedTheTagManagerAddsAndRemovesATagAndARequestIsRejected() throws Exception {
        FirebaseUser me = signUp("Nia Cole");
        signUp("Cat Reed");
        call(api().sendFriendRequest(new SendFriendRequestBody(me.getUid())));
        signUp("Dan Moss");
        call(api().sendFriendRequest(new SendFriendRequestBody(me.getUid())));
        signIn(me);
        FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.layoutFriendsList), requests = screen.findViewById(R.id.layoutRequestsList);
        waitFor(() -> requests.getChildCount() == 2);
        // Requests are shown under the pending tab, which makes that list visible.
        screen.findViewById(R.id.tabPending).performClick();
        assertEquals(View.VISIBLE, requests.getVisibility());
        requests.getChildAt(0).findViewById(R.id.btnAccept).performClick();          // Cat
        // The accepted friend counts only once the full friend row, with its tag button, is drawn.
        waitFor(() -> requests.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.btnEditType) != null);
        assertEquals("You are now connected with Cat Reed", ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).findViewById(R.id.btnEditType).performClick();
        // The manager dialog stays open while tags change, so its current-tag list is read from it
        // later.
        Dialog manager = ShadowDialog.getLatestDialog();
        manager.findViewById(R.id.btnAddNewTag).performClick();
        pick(0);                                                                      // Family
        pick(0);                                                                      // Parent
        // The two picks are joined as "Family - Parent", both in the row and in the friend data
        // the server returns.
        waitFor(() -> "Tag added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("Family - Parent"), texts(list.getChildAt(0).findViewById(R.id.layoutTagsRow)));
        assertEquals(List.of("Family - Parent"), call(api().getFriends()).friends.get(0).friend_tags);
        ViewGroup tags = manager.findViewById(R.id.layoutCurrentTags);
        ((ViewGroup) tags.getChildAt(0)).getChildAt(1).performClick();                // ✕
        // Each tag chip's second child is its ✕. After the only tag is removed, the manager shows
        // its empty-state text.
        waitFor(() -> texts(tags).equals(List.of("No tags yet. Tap 'Add Tag' below.")));
        assertTrue(call(api().getFriends()).friends.get(0).friend_tags.isEmpty());

        requests.getChildAt(0).findViewById(R.id.btnReject).performClick();          // Dan
        // Waits until the first child is a plain TextView, meaning the placeholder rather than a
        // request row.
        waitFor(() -> requests.getChildAt(0) instanceof TextView);
        assertEquals(List.of("No pending requests."), texts(requests));
        // Rejecting also removes the request on the server.
        assertTrue(call(api().getFriendRequests()).requests.isEmpty());
    }

    /**
     * Three friends differ in name order, reported position and distance. Each sort is applied
     * through the filter dialog, and the first row is checked.
     */
    @Test
    public void sortsAzZaOnlineFirstAndNearest() throws Exception {
        FirebaseUser me = signUp("Oli Sand"), ann = signUp("Ann Sand"), bob = signUp("Bob Sand"), cy = signUp("Cy Sand");
        befriend(me, ann);                                                  // no fix: offline
        befriend(me, bob);
        admin();                                                           // room for a third friend
        call(api().adminUpdateUser(new AdminUpdateUserBody(me.getUid(), "plan", "gold")));
        befriend(me, cy);
        // From the device at -9.4438, the first placed friend is 0.018° of latitude south, about
        // 2.0 km away, and the second is 0.009° south, about 1.0 km away, so Nearest puts the
        // second first.
        place(bob, -9.4618, 147.1803, "Far");
        place(cy, -9.4528, 147.1803, "Near");
        signIn(me);
        deviceAt(-9.4438, 147.1803);
        FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.layoutFriendsList);
        waitFor(() -> list.getChildCount() == 3);
        // Z-A leads with the alphabetically last friend. For Online first, one friend has no
        // position, and of the two that reported one the test expects the alphabetically earlier
        // friend to lead.
        int[] sorts = {R.id.sortZA, R.id.sortOnline, R.id.sortNearest};
        String[] firsts = {"Cy Sand", "Bob Sand", "Cy Sand"};
        for (int i = 0; i < sorts.length; i++) {
            screen.findViewById(R.id.btnFilter).performClick();
            Dialog filter = ShadowDialog.getLatestDialog();
            ((RadioButton) filter.findViewById(sorts[i])).setChecked(true);
            filter.findViewById(R.id.btnApplyFilter).performClick();
            assertEquals(firsts[i], text(list.getChildAt(0), R.id.tvName));
        }
    }

    // ── AddFriendActivity ──

    @Test
    public void addFriendSearchShowsEachStatusThenAddsOneAndCancelsAnother() throws Exception {
        FirebaseUser me = signUp("Ray Quill"), ada = signUp("Ada Quill"), ben = signUp("Ben Quill"),
                cy = signUp("Cy Quill"), di = signUp("Di Quill");
        befriend(me, ada);
        signIn(cy);
        call(api().sendFriendRequest(new SendFriendRequestBody(me.getUid())));
        signIn(me);
        call(api().sendFriendRequest(new SendFriendRequestBody(ben.getUid())));

        AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etSearch)).setText(" quill ");
        screen.findViewById(R.id.btnSearch).performClick();
        LinearLayout results = screen.findViewById(R.id.layoutResults);
        // Rows first show "..." while each user's status loads, so the wait covers both the row
        // count and the loaded texts.
        waitFor(() -> results.getChildCount() == 4 && !texts(results).contains("..."));
        // Each row contributes three texts: the initial, the name and its action button.
        assertEquals(List.of("A", "Ada Quill", "Connected", "B", "Ben Quill", "Cancel",
                "C", "Cy Quill", "Respond", "D", "Di Quill", "Add"), texts(results));

        // Row 3 is the user with no link, so Add sends a request and the button becomes Cancel.
        // Row 1 is the user already asked, so Cancel withdraws it and the button becomes Add.
        action(results, 3).performClick();
        // The button text follows the server's answer, so each wait covers a round trip.
        waitFor(() -> action(results, 3).getText().toString().equals("Cancel"));
        assertEquals("Friend request sent", ShadowToast.getTextOfLatestToast());
        action(results, 1).performClick();
        waitFor(() -> action(results, 1).getText().toString().equals("Add"));
        assertEquals("Request cancelled", ShadowToast.getTextOfLatestToast());

        // The server confirms both changes, checked as the searcher.
        assertEquals("requested", call(api().checkUserStatus(di.getUid())).status);
        assertEquals("none", call(api().checkUserStatus(ben.getUid())).status);

        action(results, 3).performClick();              // Di's new Cancel cancels the request just sent
        waitFor(() -> action(results, 3).getText().toString().equals("Add"));
        action(results, 1).performClick();              // Ben's new Add sends one again
        waitFor(() -> action(results, 1).getText().toString().equals("Cancel"));
        assertEquals("none", call(api().checkUserStatus(di.getUid())).status);
        assertEquals("requested", call(api().checkUserStatus(ben.getUid())).status);
    }

    @Test
    public void addFriendShowsMyQrCodeAndAScannedFriendsCodeSendsARequestButNoForeignOwnOrUnknownCode() throws Exception {
        // The QR shown for the signed-in user encodes the app prefix and that user's uid. Scanning
        // rejects a foreign code and one's own code, rejects an unknown uid after asking the
        // server, and sends a request for a real user.
        FirebaseUser kim = signUp("Kim Vale"), me = signUp("Lou Park");
        AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        // The section fills in the user's name from the server before the code is read.
        screen.findViewById(R.id.btnMyQR).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sectionMyQR).getVisibility());
        TextView name = screen.findViewById(R.id.tvMyName);
        waitFor(() -> name.getText().toString().equals("Lou Park"));
        // The bitmap's pixels go to the zxing reader, and PURE_BARCODE tells it the image holds
        // only the code.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivMyQRCode)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertEquals("zalrivik:" + me.getUid(), content);

        // These two toasts are checked without waiting, so both refusals happen without a server
        // round trip.
        scan(screen, "https://example.test/x");
        assertEquals("This is not a PNG Safe QR code", ShadowToast.getTextOfLatestToast());
        scan(screen, "zalrivik:" + me.getUid());
        assertEquals("You cannot scan your own QR code", ShadowToast.getTextOfLatestToast());
        scan(screen, "zalrivik:nobody-here");
        // An unknown uid needs the server's answer, so the test waits for the toast.
        waitFor(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        scan(screen, "zalrivik:" + kim.getUid());
        waitFor(() -> "Friend request sent".equals(ShadowToast.getTextOfLatestToast()));
        signIn(kim);
        // The stored request runs from the scanning user to the scanned one.
        assertEquals(me.getUid(), call(api().getFriendRequests()).requests.get(0).from_uid);
    }

    @Test
    public void addFriendRefusesAnEmptySearch() throws Exception {
        // Whitespace alone counts as empty, so no search starts and the results stay empty.
        signUp("Ned Fox");
        AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etSearch)).setText("   ");
        screen.findViewById(R.id.btnSearch).performClick();
        assertEquals("Enter a name or email", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.layoutResults)).getChildCount());
    }

    /**
     * The third child of a result row is its status or action text, after the initial and the
     * name.
     */
    private static TextView action(LinearLayout results, int row) {
        return (TextView) ((LinearLayout) results.getChildAt(row)).getChildAt(2);
    }

    /** Taps Scan QR and hands back what the scanner app read. */
    private static void scan(Activity screen, String contents) {
        // The scanner is started for a result, and the test answers it with RESULT_OK and the text
        // in SCAN_RESULT, as the scanner would.
        screen.findViewById(R.id.btnScanQR).performClick();
        ShadowActivity.IntentForResult req = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), req.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    // ── FriendProfileActivity ──

    @Test
    public void profileFromAFriendsRowShowsStatusPlaceDistanceMarkerOpensHistoryAndChatBlocksAndRemoves() throws Exception {
        // The friend is placed 0.0138° of latitude north of the device, about 1.53 km, which the
        // profile shows as "1.5 km". The profile also shows a marker at zoom 15 and opens history
        // and chat. Blocking needs confirmation, but unblocking does not, and removal works only
        // while the friendship still exists on the server.
        FirebaseUser me = signUp("Sam Wu"), tia = signUp("Tia Bell");
        befriend(me, tia);
        place(tia, -9.4300, 147.1803, "Boroko");
        signIn(me);
        deviceAt(-9.4438, 147.1803);

        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        LinearLayout list = friends.findViewById(R.id.layoutFriendsList);
        // The row must be the full friend row, not a placeholder, before it is tapped.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.rootRow) != null);
        list.getChildAt(0).performClick();
        FriendProfileActivity screen = open(friends, FriendProfileActivity.class);
        View root = screen.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.tvDistance).equals("1.5 km"));
        assertEquals("Tia Bell", text(root, R.id.tvName));
        assertEquals("🛡 Connected", text(root, R.id.tvConnectedStatus));
        assertEquals("Last seen: just now", text(root, R.id.tvLastSeen));
        assertEquals("📍 Boroko", text(root, R.id.tvLocationName));
        assertEquals(tia.getEmail(), text(root, R.id.tvEmail));
        GoogleMap map = map(screen);
        // The map's one marker is the friend's, at the reported latitude.
        Marker marker = map.getMarkers().get(0);
        assertEquals("Tia Bell", marker.getTitle());
        assertEquals(-9.43, marker.getPosition().latitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);

        root.findViewById(R.id.rowTrackingHistory).performClick();
        Intent history = started(screen, TrackingHistoryActivity.class);
        // History opens for the friend, with the uid and the name passed as separate extras.
        assertEquals(tia.getUid() + " Tia Bell", history.getStringExtra("viewUid") + " " + history.getStringExtra("viewName"));
        root.findViewById(R.id.rowChat).performClick();
        assertEquals(tia.getUid(), started(screen, ChatActivity.class).getStringExtra("friendUid"));

        root.findViewById(R.id.rowBlock).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Tia Bell has been blocked".equals(ShadowToast.getTextOfLatestToast()));
        // The server confirms the block from this user's side.
        assertTrue(call(api().checkBlock(tia.getUid())).i_blocked_them);
        root.findViewById(R.id.rowBlock).performClick();                  // unblocks without asking
        waitFor(() -> "Tia Bell has been unblocked".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(call(api().checkBlock(tia.getUid())).i_blocked_them);
        signIn(tia);
        call(api().removeFriend(new FriendUidBody(me.getUid())));         // Tia removed me meanwhile
        signIn(me);
        // Removing someone who has already removed you must fail and leave the profile open.
        root.findViewById(R.id.btnRemoveFriend).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Failed to remove friend".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // Befriending again restores the link, so this removal succeeds and closes the screen.
        befriend(me, tia);
        signIn(me);
        root.findViewById(R.id.btnRemoveFriend).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);
        assertEquals("Friend removed", ShadowToast.getTextOfLatestToast());
        assertTrue(call(api().getFriends()).friends.isEmpty());
    }

    @Test
    public void profileNotConnectedHidesFriendRowsAndSendsARequest() throws Exception {
        // Opened with isConnected false, the profile hides the friend-only rows, offers a request
        // and shows no location.
        FirebaseUser wes = signUp("Wes Kim"), me = signUp("Xia Ford");
        FriendProfileActivity screen = Robolectric.buildActivity(FriendProfileActivity.class, new Intent()
                .putExtra("friendUid", wes.getUid()).putExtra("friendName", "Wes Kim").putExtra("isConnected", false)).setup().get();
        View root = screen.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.tvConnectedStatus).equals("⚠ Not Connected"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tvNotConnectedBadge).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.rowChat).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btnRemoveFriend).getVisibility());
        assertEquals("📍 Location not shared yet", text(root, R.id.tvLocationName));

        root.findViewById(R.id.btnAddFriendFromProfile).performClick();
        // After sending, the button reads "Request Sent" and is disabled, so the request cannot be
        // sent twice.
        waitFor(() -> text(root, R.id.btnAddFriendFromProfile).equals("Request Sent"));
        assertFalse(root.findViewById(R.id.btnAddFriendFromProfile).isEnabled());
        signIn(wes);
        assertEquals(me.getUid(), call(api().getFriendRequests()).requests.get(0).from_uid);

        // Opened as connected, the server's answer still offers a request.
        signIn(me);
        View stale = Robolectric.buildActivity(FriendProfileActivity.class, new Intent().putExtra("friendUid", wes.getUid())
                .putExtra("isConnected", true)).setup().get().getWindow().getDecorView();
        waitFor(() -> stale.findViewById(R.id.tvNotConnectedBadge).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, stale.findViewById(R.id.btnAddFriendFromProfile).getVisibility());
    }


    // ── shared by these tests ──

    /** The user reports a position, kept in their history (the user stays signed in). */
    static void place(FirebaseUser user, double lat, double lng, String name) throws Exception {
        signIn(user);
        UpdateLocationRequest r = new UpdateLocationRequest(lat, lng, name, 12f);
        r.save_history = true;
        call(api().updateLocation(r));
    }

    /** The texts of the TextViews under root, in order. */
    static List<String> texts(View root) {
        // Walks the tree depth-first, parent before children, so texts come out in layout order; a
        // view that is neither a TextView nor a ViewGroup adds nothing.
        List<String> out = new ArrayList<>();
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Clicks an entry of the latest list dialog. */
    static void pick(int index) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog may be the AndroidX or the framework AlertDialog, each with its own
        // getListView; idling afterwards runs what the click posted.
        ListView list = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        list.performItemClick(null, index, index);
        shadowOf(getMainLooper()).idle();
    }

    /** Sends the open blast dialog, first empty (refused), then with the text. */
    static void blast(String message, int targets) throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        // The count line states how many filtered users will receive the message.
        assertEquals("This message will be sent as an alert Message to " + targets + " filtered user(s).",
                text(d.getWindow().getDecorView(), R.id.tvBlastTargetCount));
        // An empty message is refused with a toast, and the dialog stays open for the text.
        d.findViewById(R.id.btnSendBlast).performClick();
        assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.etBlastMessage)).setText(message);
        d.findViewById(R.id.btnSendBlast).performClick();
        // Waits for the dialog to close before checking the sent toast, which repeats the same
        // count.
        waitFor(() -> !d.isShowing());
        assertEquals("Blast message sent to " + targets + " user(s)!", ShadowToast.getTextOfLatestToast());
    }
}
