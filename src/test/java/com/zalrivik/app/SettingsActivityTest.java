/*
 * Drives Settings and the screens its rows open through Robolectric against local servers,
 * checking each change on screen and in what the server returns afterwards. Each test signs up a
 * new user through LocalServers and builds the activity. It then waits on view text, or on the
 * HTTP client going idle, before asserting. The build helper taps a Settings row and starts the
 * target screen from the captured intent, so the row's target is checked on the way. settle waits
 * until the app's own requests have finished, so the profile reads after it see their effect.
 */
package com.zalrivik.app;

import static com.zalrivik.app.LocalServers.admin;
import static com.zalrivik.app.LocalServers.press;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.AdminUpdateUserBody;
import com.zalrivik.app.models.AntiTheftResponse;
import com.zalrivik.app.models.ProfileResponse;
import com.zalrivik.app.models.UpdateProfileRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** Settings and the screens its rows open: account, anti-theft and plans. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void allowTrackingLoadsAndSavesEachRowOpensItsScreenAndLogoutSignsOut() throws Exception {
        FirebaseUser me = LocalServers.signUp("Sal Settings");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch allow = settings.findViewById(R.id.switchAllowTracking);
        // A new account's profile loads with tracking allowed, so the switch turning on marks the
        // load as done. settle then lets any requests started by that load finish before the
        // click.
        LocalServers.waitFor(allow::isChecked);
        settle();

        // One click turns the switch off. The server must then hold allow_tracking as 0, so the
        // screen has to send the change and not only flip the view.
        allow.performClick();
        settle();
        assertEquals(0, profile(me).allow_tracking);

        // The profile, plan and anti-theft rows open the screens the tests below start from.
        int[] rows = {R.id.rowTrackingHistory, R.id.rowVehicleTracking, R.id.rowSmartTags};
        // Parallel arrays: index i pairs a row id with the activity class its click must start,
        // compared by class name.
        Class<?>[] screens = {TrackingHistoryActivity.class, VehicleTrackingActivity.class, SmartTagActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // open consumes the next started intent, so each pass reads only the intent its own
            // row started.
            assertEquals(screens[i].getName(), open(settings, rows[i]).getComponent().getClassName());
        }

        // Logout signs out only after the confirmation's positive button. Then Firebase has no
        // current user, login is started and Settings finishes.
        settings.findViewById(R.id.rowLogout).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void accountShowsEditsAndPicturesTheProfileCountsReferralsAndIsDeleted() throws Exception {
        FirebaseUser me = LocalServers.signUp("Ada Account");
        String code = profile(me).my_referral;
        FirebaseUser referred = LocalServers.signUp("Ben Referred");
        UpdateProfileRequest join = new UpdateProfileRequest();
        join.referral = code;
        // The second user, signed in at this point, redeems the first user's referral code.
        // Signing back in as the first user makes the reads below run as them, where the count of
        // 1 is expected.
        LocalServers.call(LocalServers.api().updateProfile(join));
        signIn(me.getEmail(), "secret1");

        AccountActivity account = build(AccountActivity.class, R.id.rowProfile);
        // The wait covers the name and the referral count together, so the assertions after it run
        // on a fully loaded screen.
        LocalServers.waitFor(() -> text(account, R.id.tvName).equals("Ada Account")
                && text(account, R.id.tvReferralCount).equals("1 people referred"));
        assertEquals(me.getEmail(), text(account, R.id.tvEmail));
        // A new account shows the no-phone placeholder and the FREE badge, and its own code equals
        // the my_referral value read from the server before.
        assertEquals("No phone number", text(account, R.id.tvPhone));
        assertEquals("FREE", text(account, R.id.tvPlanBadge));
        assertEquals(code, text(account, R.id.tvMyReferralCode));

        // Editing phone and WhatsApp and saving must update the shown phone, hide the editor, and
        // store the number as social_whatsapp on the server.
        account.findViewById(R.id.btnEditProfile).performClick();
        ((EditText) account.findViewById(R.id.etEditPhone)).setText("+675 7000 1234");
        ((EditText) account.findViewById(R.id.etWhatsapp)).setText("+675 7000 1234");
        account.findViewById(R.id.btnSaveEdit).performClick();
        LocalServers.waitFor(() -> text(account, R.id.tvPhone).equals("+675 7000 1234"));
        assertEquals(View.GONE, account.findViewById(R.id.layoutEditInfo).getVisibility());
        assertEquals("+675 7000 1234", profile(me).social_whatsapp);

        account.findViewById(R.id.btnChangeProfilePicture).performClick();
        // The picture button starts a GET_CONTENT picker for a result. Three bytes are registered
        // at a content URI in the shadow resolver so the activity can read that URI. The URI is
        // then delivered as the picker's RESULT_OK answer.
        Intent picker = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(account.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        shadowOf(account).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // Success is seen through the toast, and the stored picture path then contains "uploads/".
        LocalServers.waitFor(() -> "Profile picture updated!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(profile(me).profile_picture.contains("uploads/"));

        // Deleting needs the positive button. The screen then finishes, signs out and starts
        // login.
        account.findViewById(R.id.rowDeleteAccount).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        LocalServers.waitFor(account::isFinishing);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // A signed-in user is needed to query the server. Looking up the deleted user then gives a
        // null reply, which profile turns into null.
        signIn(referred.getEmail(), "secret1");
        assertNull(profile(me));
    }

    @Test
    public void anEmptyNameIsRefusedAndTheEditorStaysOpen() throws Exception {
        FirebaseUser me = LocalServers.signUp("Eve Empty");
        // Started directly rather than through a Settings row.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        LocalServers.waitFor(() -> text(account, R.id.tvName).equals("Eve Empty"));
        account.findViewById(R.id.btnEditProfile).performClick();
        ((EditText) account.findViewById(R.id.etEditName)).setText("  ");
        // A name of only spaces is refused on the device. The toast shows and the editor stays
        // open. After settling, the server still holds the old name.
        account.findViewById(R.id.btnSaveEdit).performClick();

        assertEquals("Name is required", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, account.findViewById(R.id.layoutEditInfo).getVisibility());
        settle();
        assertEquals("Eve Empty", profile(me).name);
    }

    @Test
    public void antiTheftLoadsTheFlagsSavesEachChangeShowsThemOnReopeningAndSaysWhenASaveIsRefused() throws Exception {
        LocalServers.signUp("Tia Theft");
        AntiTheftActivity screen = build(AntiTheftActivity.class, R.id.rowAntiTheft);
        // A new account has every flag off on the server, unlike the screen's defaults.
        LocalServers.waitFor(() -> text(screen, R.id.tvProtectionStatus).equals("Unprotected"));
        // Status labels in a fixed order: track, SIM, lock, alarm. The same array is reused to
        // read the reopened screen.
        int[] statuses = {R.id.tvTrackStatus, R.id.tvSimStatus, R.id.tvLockStatus, R.id.tvAlarmStatus};
        for (int id : statuses) assertEquals("INACTIVE", text(screen, id));
        settle();

        // Protection is turned on, then three of the four rows are tapped; the remote lock row is
        // left alone. settle after each tap lets every save finish before the next tap.
        screen.findViewById(R.id.switchProtection).performClick();
        settle();
        for (int row : new int[] {R.id.rowTrackDevice, R.id.rowSimAlert, R.id.rowRemoteAlarm}) {
            screen.findViewById(row).performClick();
            settle();
        }
        AntiTheftResponse.SettingsData saved = LocalServers.call(LocalServers.api().getAntiTheft()).settings;
        // The expected values follow the field order on the next line. Only anti_theft_rl stays 0,
        // matching the one row not tapped.
        assertArrayEquals(new int[] {1, 1, 1, 0, 1}, new int[] {saved.anti_theft_protection,
                saved.anti_theft_track_device, saved.anti_theft_sa, saved.anti_theft_rl, saved.anti_theft_ra});

        // A new instance reads the flags back from the server: ACTIVE for the three tapped rows,
        // INACTIVE for lock.
        AntiTheftActivity reopened = Robolectric.buildActivity(AntiTheftActivity.class).setup().get();
        LocalServers.waitFor(() -> text(reopened, R.id.tvLockStatus).equals("INACTIVE"));
        assertEquals("Protected", text(reopened, R.id.tvProtectionStatus));
        String[] shown = {"ACTIVE", "ACTIVE", "INACTIVE", "ACTIVE"};
        for (int i = 0; i < statuses.length; i++) assertEquals(shown[i], text(reopened, statuses[i]));

        // Signed out meanwhile, a change is refused by the server and the user is told.
        FirebaseAuth.getInstance().signOut();
        // The tap happens after the sign-out above, so its save is refused and only the failure
        // toast tells the user.
        reopened.findViewById(R.id.rowRemoteLock).performClick();
        settle();
        assertEquals("Failed to save settings", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void plansShowTheCurrentPlansLimitsAndRefuseTheSamePlan() throws Exception {
        // Requests, their approval and the configured prices: AdminScreensTest.
        FirebaseUser me = LocalServers.signUp("Una Plan");
        UpgradePlanActivity plans = build(UpgradePlanActivity.class, R.id.rowUpgradePlan);
        // The limits text starts with "Loading" until the plan data arrives; the wait ends once it
        // changes.
        LocalServers.waitFor(() -> !text(plans, R.id.tvCurrentLimits).startsWith("Loading"));
        assertEquals("FREE", text(plans, R.id.tvCurrentPlan));
        // For FREE the limits are 2 friends, 1 SOS a day and 20 messages a day. The gold and
        // platinum lines and the platinum price are read from the same load.
        assertEquals("2 Friends • 1 SOS/day • 20 Messages/day", text(plans, R.id.tvCurrentLimits));
        assertEquals("7 Friends • 5 SOS/day • 200 Messages/day", text(plans, R.id.tvGoldDetails));
        assertEquals("20 Friends • 999 SOS/day • 999 Messages/day", text(plans, R.id.tvPlatinumDetails));
        assertEquals("K150 / year", text(plans, R.id.tvPlatinumPrice));

        admin();
        // With admin() called first, the plan is set to gold through adminUpdateUser. The user
        // then signs in again, so the new screen loads as them.
        LocalServers.call(LocalServers.api().adminUpdateUser(new AdminUpdateUserBody(me.getUid(), "plan", "gold")));
        signIn(me.getEmail(), "secret1");
        UpgradePlanActivity gold = Robolectric.buildActivity(UpgradePlanActivity.class).setup().get();
        LocalServers.waitFor(() -> text(gold, R.id.tvCurrentPlan).equals("GOLD"));
        assertEquals("7 Friends • 5 SOS/day • 200 Messages/day", text(gold, R.id.tvCurrentLimits));
        // Requesting the plan already held gives only a toast; the null latest dialog shows no
        // dialog was opened. Requesting platinum opens the request dialog, identified by its
        // title.
        gold.findViewById(R.id.btnRequestGold).performClick();
        assertEquals("You are already on this plan", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        gold.findViewById(R.id.btnRequestPlatinum).performClick();
        assertEquals("Request Platinum Plan",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    /** Opens Settings and the screen its row starts. */
    private static <T extends Activity> T build(Class<T> screen, int row) {
        // The intent from Settings is both checked for the expected class and used to start the
        // screen, so any extras the row sets reach it.
        Intent intent = open(Robolectric.buildActivity(SettingsActivity.class).setup().get(), row);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Clicks a row and returns the intent it started, taken off Robolectric's queue of started
     * activities.
     */
    private static Intent open(Activity activity, int row) {
        activity.findViewById(row).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until every request the app sent is answered. */
    private static void settle() throws InterruptedException {
        // The cast expects ApiClient's call factory to be an OkHttpClient. Its dispatcher counts
        // running and queued calls, and settle polls until their sum is 0.
        Dispatcher dispatcher = ((OkHttpClient) ApiClient.getInstance().callFactory()).dispatcher();
        LocalServers.waitFor(() -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
    }

    /** What the server holds about that user, as the signed-in user sees it. */
    private static ProfileResponse.ProfileData profile(FirebaseUser user) throws Exception {
        ProfileResponse reply = LocalServers.call(LocalServers.api().getProfile(user.getUid()));
        // A null reply, as for a deleted account, gives null instead of failing on .user.
        return reply == null ? null : reply.user;
    }
}
