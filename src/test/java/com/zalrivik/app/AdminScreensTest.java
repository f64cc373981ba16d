/*
 * Exercises the admin screens under Robolectric against the servers that LocalServers starts. Each
 * check is made both on the screen and through direct API calls made with api() and call(). Tests
 * switch identity with signUp, signIn and admin, build activities directly or by clicking
 * dashboard rows, and use waitFor because server replies arrive asynchronously. Rows and buttons
 * are found by their visible text through row, find and texts, and dialogs are opened and answered
 * with opens and press. Toast text often marks when an action has finished, so ShadowToast.reset
 * comes before each wait for a new toast.
 */
package com.zalrivik.app;

import static com.zalrivik.app.LocalServers.admin;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.first;
import static com.zalrivik.app.LocalServers.open;
import static com.zalrivik.app.LocalServers.press;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.signUp;
import static com.zalrivik.app.LocalServers.text;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.AdminRespondCompanyBody;
import com.zalrivik.app.models.AdminStatsResponse;
import com.zalrivik.app.models.AdminUsersResponse;
import com.zalrivik.app.models.CompanyIdBody;
import com.zalrivik.app.models.CreateCompanyRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any activity being built.
        LocalServers.start();
    }

    @Test
    public void homeShowsTheAdminEntryOnlyToTheAdminAndItOpensTheDashboard() throws Exception {
        signUp("Nora Plain");
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = plain.findViewById(R.id.tvDrawerName);
        // The test waits for the drawer name, which means the profile reply has been applied.
        // Without that wait, the GONE check below could pass only because nothing had loaded yet.
        waitFor(() -> name.getText().toString().equals("Nora Plain"));
        assertEquals(View.GONE, plain.findViewById(R.id.drawerAdmin).getVisibility());

        admin();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View entry = main.findViewById(R.id.drawerAdmin);
        waitFor(() -> entry.getVisibility() == View.VISIBLE);
        entry.performClick();
        AdminDashboardActivity dash = open(main, AdminDashboardActivity.class);
        TextView users = dash.findViewById(R.id.tvTotalUsers);
        // "-" is the placeholder shown before the stats reply arrives. The values are compared
        // with a fresh getAdminStats call, not with fixed numbers.
        waitFor(() -> !users.getText().toString().equals("-"));
        AdminStatsResponse stats = call(api().getAdminStats());
        assertEquals(String.valueOf(stats.total_users), users.getText().toString());
        assertEquals(String.valueOf(stats.total_companies), text(dash, R.id.tvTotalCompanies));
        assertEquals(String.valueOf(stats.pending_payments), text(dash, R.id.tvPendingPayments));

        // rows and screens are matched by index, so the two arrays must stay in the same order.
        int[] rows = {R.id.rowUsers, R.id.rowLimits, R.id.rowPayments, R.id.rowCompanies};
        Class<?>[] screens = {AdminUsersActivity.class, AdminLimitsActivity.class,
                AdminPaymentsActivity.class, AdminCompaniesActivity.class};
        for (int i = 0; i < rows.length; i++) {
            dash.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void usersAreListedSearchedAndAPlanChangeReachesThatUser() throws Exception {
        FirebaseUser uma = signUp("Uma Planwell");
        AdminUsersActivity screen = openAdmin(R.id.rowUsers, AdminUsersActivity.class);
        RecyclerView list = screen.findViewById(R.id.rvUsers);
        // The check waits for more than one user, meaning the list holds more than the single new
        // sign-up. The count is then compared with the server's full list.
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        assertEquals(call(api().getAdminUsers()).users.size(), list.getAdapter().getItemCount());

        EditText search = screen.findViewById(R.id.etSearchUser);
        search.setText(uma.getEmail());
        assertEquals(1, list.getAdapter().getItemCount());
        // Padding and mixed case still match exactly one user. The test therefore expects the
        // search to trim the text and ignore case.
        search.setText("  uma PLANWELL ");
        assertEquals(1, list.getAdapter().getItemCount());
        View row = firstRow(list);
        assertEquals("Uma Planwell", text(row, R.id.tvName));
        assertEquals("FREE", text(row, R.id.tvPlanBadge));

        Dialog plans = opens(row.findViewById(R.id.btnEditPlan));
        ((androidx.appcompat.app.AlertDialog) plans).getListView().setItemChecked(1, true); // gold
        press(DialogInterface.BUTTON_POSITIVE);
        // firstRow is called again on each poll, because the adapter rebinds the row after the
        // update.
        waitFor(() -> "GOLD".equals(text(firstRow(list), R.id.tvPlanBadge)));
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        assertEquals("gold", adminUser(uma.getUid()).plan);

        signIn(uma.getEmail(), "secret1");
        UpgradePlanActivity upgrade = Robolectric.buildActivity(UpgradePlanActivity.class).setup().get();
        // The user's own upgrade screen reads the plan the admin set.
        waitFor(() -> text(upgrade, R.id.tvCurrentPlan).equals("GOLD"));
    }

    @Test
    public void aNewCustomRoleIsAssignedGetsItsTabAndCanBeChangedBack() throws Exception {
        FirebaseUser rolf = signUp("Rolf Custom");
        AdminUsersActivity screen = openAdmin(R.id.rowUsers, AdminUsersActivity.class);
        RecyclerView list = screen.findViewById(R.id.rvUsers);
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        ((EditText) screen.findViewById(R.id.etSearchUser)).setText(rolf.getEmail());

        ListView roles = ((androidx.appcompat.app.AlertDialog) opens(firstRow(list).findViewById(R.id.btnEditRole)))
                .getListView();
        // The last position is used so the check does not depend on how many roles exist.
        roles.setItemChecked(roles.getCount() - 1, true); // + Add New Custom Role
        // press returns the dialog the positive button opens next, here the one that asks for the
        // new role's name.
        Dialog add = press(DialogInterface.BUTTON_POSITIVE);
        first(add.getWindow().getDecorView(), EditText.class).setText("Night Watch");
        press(DialogInterface.BUTTON_POSITIVE);
        // The name typed as "Night Watch" is expected upper-cased on the badge and lower-cased on
        // the server.
        waitFor(() -> "NIGHT WATCH".equals(text(firstRow(list), R.id.tvRoleBadge)));
        assertEquals("night watch", adminUser(rolf.getUid()).role);

        ((EditText) screen.findViewById(R.id.etSearchUser)).setText("");
        ViewGroup tabs = screen.findViewById(R.id.layoutRoleTabs);
        // The tab label is expected as "Night watch", so the test looks it up with that exact
        // text.
        waitFor(() -> find(tabs, "Night watch") != null);
        find(tabs, "Night watch").performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rolf Custom", text(firstRow(list), R.id.tvName));

        roles = ((androidx.appcompat.app.AlertDialog) opens(firstRow(list).findViewById(R.id.btnEditRole)))
                .getListView();
        // The role dialog checks the user's current role when it opens.
        assertEquals("night watch", roles.getItemAtPosition(roles.getCheckedItemPosition()));
        roles.setItemChecked(0, true); // user
        press(DialogInterface.BUTTON_POSITIVE);
        // The "Night watch" tab stays selected, so once the role changes back the user leaves the
        // filtered list.
        waitFor(() -> list.getAdapter().getItemCount() == 0); // no longer under Night watch
        assertEquals("user", adminUser(rolf.getUid()).role);
    }

    @Test
    public void aBlankCustomRoleNameCreatesNothing() throws Exception {
        FirebaseUser bo = signUp("Bo Blank");
        AdminUsersActivity screen = openAdmin(R.id.rowUsers, AdminUsersActivity.class);
        RecyclerView list = screen.findViewById(R.id.rvUsers);
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        ((EditText) screen.findViewById(R.id.etSearchUser)).setText(bo.getEmail());
        // Captured before the dialog, so the comparison below detects any role the blank name
        // might have created.
        int rolesBefore = call(api().getCustomRoles()).roles.size();

        ListView roles = ((androidx.appcompat.app.AlertDialog) opens(firstRow(list).findViewById(R.id.btnEditRole)))
                .getListView();
        roles.setItemChecked(roles.getCount() - 1, true);
        Dialog add = press(DialogInterface.BUTTON_POSITIVE);
        first(add.getWindow().getDecorView(), EditText.class).setText("   ");
        press(DialogInterface.BUTTON_POSITIVE);

        // The name dialog closes even though the entry is blank, and nothing changes on the
        // server.
        assertFalse(add.isShowing());
        assertEquals(rolesBefore, call(api().getCustomRoles()).roles.size());
        assertEquals("user", adminUser(bo.getUid()).role);
    }

    @Test
    public void companiesAreApprovedRejectedAndDeletedByTabAndTheOwnerSeesTheVerdict() throws Exception {
        FirebaseUser olga = signUp("Olga Owner");
        for (String n : new String[]{"Olga Alpha", "Olga Beta", "Olga Gamma"}) {
            // The companies are created through the API as the new user, and the size is given as
            // "1-10".
            call(api().createCompany(new CreateCompanyRequest(n, "1 Main St", "", "555 0101", "", "1-10")));
        }
        AdminCompaniesActivity screen = openAdmin(R.id.rowCompanies, AdminCompaniesActivity.class);
        ViewGroup list = screen.findViewById(R.id.layoutCompanies);
        ViewGroup tabs = screen.findViewById(R.id.layoutStatusTabs);
        // The list rows read "name  [STATUS]" with two spaces. The wait is for the last of the
        // three companies.
        waitFor(() -> row(list, "Olga Gamma  [PENDING]") != null);
        // The size "1-10" is expected to appear as "1 employees".
        assertTrue(texts(row(list, "Olga Alpha")).contains("Owner: Olga Owner • 1 employees • Code: "));
        assertTrue(texts(row(list, "Olga Alpha")).contains("📍 1 Main St\n📞 555 0101"));

        find(row(list, "Olga Alpha"), "Approve").performClick();
        // Once approved or rejected, a company leaves the list that is first shown.
        waitFor(() -> row(list, "Olga Alpha") == null);
        assertEquals("Approved", ShadowToast.getTextOfLatestToast());
        find(row(list, "Olga Beta"), "Reject").performClick();
        waitFor(() -> row(list, "Olga Beta") == null);

        find(tabs, "Approved").performClick();
        waitFor(() -> row(list, "Olga Alpha  [APPROVED]") != null);
        assertNull(row(list, "Olga Beta"));
        // An approved row has no Approve button, so find returns null.
        assertNull(find(row(list, "Olga Alpha"), "Approve"));
        find(tabs, "Rejected").performClick();
        waitFor(() -> row(list, "Olga Beta  [REJECTED]") != null);
        find(tabs, "All").performClick();
        // The All tab shows decided and pending companies together.
        waitFor(() -> row(list, "Olga Gamma  [PENDING]") != null && row(list, "Olga Alpha") != null);

        find(row(list, "Olga Gamma"), "Delete").performClick();
        // Deleting asks for confirmation. press answers the dialog with its positive button.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row(list, "Olga Gamma") == null);
        assertEquals("Company deleted", ShadowToast.getTextOfLatestToast());
        // An empty filter asks the server for companies in every status.
        assertFalse(call(api().getAdminCompanies("")).companies.stream().anyMatch(c -> "Olga Gamma".equals(c.name)));

        signIn(olga.getEmail(), "secret1");
        CompanyListActivity mine = Robolectric.buildActivity(CompanyListActivity.class).setup().get();
        ViewGroup cards = mine.findViewById(R.id.layoutCompaniesList);
        // The test waits for the rejected company before asserting, since its card arrives with
        // the same reply as the others.
        waitFor(() -> row(cards, "Olga Beta") != null);
        // The owner sees the approved company with the Admin role, sees the rejected one marked by
        // its rejection text, and does not see the deleted one at all.
        assertTrue(texts(row(cards, "Olga Alpha")).contains("Role: Admin"));
        assertTrue(texts(row(cards, "Olga Beta")).contains("❌ Rejected by admin"));
        assertNull(row(cards, "Olga Gamma"));
    }

    @Test
    public void aDecisionOrDeleteOnACompanyAlreadyDeletedIsReportedAsFailed() throws Exception {
        signUp("Gus Gone");
        String id = call(api().createCompany(new CreateCompanyRequest("Gus Vanished", "", "", "", "", ""))).company_id;
        AdminCompaniesActivity screen = openAdmin(R.id.rowCompanies, AdminCompaniesActivity.class);
        ViewGroup list = screen.findViewById(R.id.layoutCompanies);
        waitFor(() -> row(list, "Gus Vanished") != null);
        // The row view is captured before the company is deleted, so the buttons pressed below
        // belong to a row that is now stale.
        View gone = row(list, "Gus Vanished");
        call(api().adminDeleteCompany(new CompanyIdBody(id))); // by another admin meanwhile

        find(gone, "Approve").performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Update failed", ShadowToast.getTextOfLatestToast());
        // Without the reset, the wait below would be met at once by the earlier "Update failed"
        // toast.
        ShadowToast.reset();
        find(gone, "Delete").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to remove", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeRequestsFromBothScreensAreApprovedOrRejected() throws Exception {
        FirebaseUser pia = signUp("Pia Payer");
        UpgradePlanActivity upgrade = Robolectric.buildActivity(UpgradePlanActivity.class).setup().get();
        // "-" stays until the prices reply arrives, and the request dialogs are opened only after
        // that.
        waitFor(() -> !text(upgrade, R.id.tvGoldPrice).equals("-"));
        for (int id : new int[]{R.id.btnRequestGold, R.id.btnRequestPlatinum}) {
            Dialog note = opens(upgrade.findViewById(id));
            ((EditText) note.findViewById(R.id.etPaymentNote)).setText("Bank ref 42");
            press(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> "Request submitted. We'll review and update you.".equals(ShadowToast.getTextOfLatestToast()));
            // Both passes expect the same toast text, so a reset is needed to make the second wait
            // see a new toast.
            ShadowToast.reset();
        }

        FirebaseUser ben = signUp("Ben Boss");
        String company = call(api().createCompany(new CreateCompanyRequest("Ben Freight", "", "", "", "", ""))).company_id;
        admin();
        // The company is approved through the API, so the business upgrade button can be tested
        // without going through the admin screen.
        call(api().adminRespondCompany(new AdminRespondCompanyBody(company, true)));
        signIn(ben.getEmail(), "secret1");
        CompanyActivity firm = Robolectric.buildActivity(CompanyActivity.class,
                new Intent().putExtra("companyId", company)).setup().get();
        View request = firm.findViewById(R.id.btnUpgradeBusinessPlan);
        // The test waits for the button to become visible before opening it.
        waitFor(() -> request.getVisibility() == View.VISIBLE);
        Dialog plan = opens(request);
        ((EditText) plan.findViewById(R.id.etBizPaymentNote)).setText("Cheque 7");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        AdminPaymentsActivity screen = openAdmin(R.id.rowPayments, AdminPaymentsActivity.class);
        ViewGroup list = screen.findViewById(R.id.layoutRequests);
        waitFor(() -> row(list, "Ben Boss (Business)") != null);
        // The business request is listed as PLATINUM, together with its note.
        assertTrue(texts(row(list, "Ben Boss")).contains("Requested: PLATINUM\nNote: Cheque 7"));
        // This user made two requests, so all three lines are matched to single out the gold one.
        // row matches substrings, and the name alone would find both.
        String piaGold = "Pia Payer (Personal)\nRequested: GOLD\nNote: Bank ref 42";
        assertNotNull(row(list, piaGold));

        find(row(list, "Ben Boss"), "Approve").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row(list, "Ben Boss") == null);
        // Approving a business request sets the plan on the company, which the server's company
        // list shows.
        assertEquals("platinum", call(api().getAdminCompanies("")).companies.stream()
                .filter(c -> company.equals(c.company_id)).findFirst().get().plan);
        find(row(list, piaGold), "Approve").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row(list, piaGold) == null);
        assertEquals("Request approved", ShadowToast.getTextOfLatestToast());
        // After the gold request is gone, the only remaining row for this user is the platinum
        // request.
        find(row(list, "Pia Payer"), "Reject").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row(list, "Pia Payer") == null);
        assertEquals("Request rejected", ShadowToast.getTextOfLatestToast());
        // Rejecting the platinum request leaves the plan approved just before, gold, in place.
        assertEquals("gold", adminUser(pia.getUid()).plan);
    }

    @Test
    public void limitsLoadAllSixteenSaveAndShowOnUpgradeAndAnEmptyFieldSavesTheDefault() throws Exception {
        // keys and ids are matched by index, one entry for each of the sixteen settings.
        String[] keys = {"free_friend", "gold_friend", "platinum_friend", "free_sos_daily", "gold_sos_daily",
                "platinum_sos_daily", "free_message_daily", "gold_message_daily", "platinum_message_daily",
                "gold_price", "platinum_price", "biz_free_employee", "biz_gold_employee", "biz_platinum_employee",
                "biz_gold_price", "biz_platinum_price"};
        int[] ids = {R.id.inputFreeFriend, R.id.inputGoldFriend, R.id.inputPlatinumFriend, R.id.inputFreeSos,
                R.id.inputGoldSos, R.id.inputPlatinumSos, R.id.inputFreeMsg, R.id.inputGoldMsg, R.id.inputPlatinumMsg,
                R.id.inputGoldPrice, R.id.inputPlatinumPrice, R.id.inputBizFreeEmp, R.id.inputBizGoldEmp,
                R.id.inputBizPlatinumEmp, R.id.inputBizGoldPrice, R.id.inputBizPlatinumPrice};
        AdminLimitsActivity screen = openAdmin(R.id.rowLimits, AdminLimitsActivity.class);
        LabeledInput gold = screen.findViewById(R.id.inputGoldPrice);
        // The test waits until the gold field's getValue(-1) reports 0 or more, meaning the config
        // reply has filled the fields.
        waitFor(() -> gold.getValue(-1) >= 0);
        Map<String, Integer> config = call(api().getAppConfig()).config;
        for (int i = 0; i < keys.length; i++) {
            // The key is passed as the assertion message, so a failure names the setting that
            // differs.
            assertEquals(keys[i], (long) config.get(keys[i]), ((LabeledInput) screen.findViewById(ids[i])).getValue(-1));
        }
        // Child 0 of a LabeledInput is its label TextView.
        assertEquals("Gold Price", ((TextView) gold.getChildAt(0)).getText().toString());

        first(gold, EditText.class).setText("135");
        screen.findViewById(R.id.btnSaveLimits).performClick();
        waitFor(() -> "All limits updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(135, (int) call(api().getAppConfig()).config.get("gold_price"));
        signUp("Lia Looker");
        UpgradePlanActivity upgrade = Robolectric.buildActivity(UpgradePlanActivity.class).setup().get();
        // A fresh user's upgrade screen shows the saved price in the form "K135 / year".
        waitFor(() -> text(upgrade, R.id.tvGoldPrice).equals("K135 / year"));

        // The limits screen stays open while the signed-in user changes back.
        admin();
        ShadowToast.reset();
        first(gold, EditText.class).setText("");
        screen.findViewById(R.id.btnSaveLimits).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An empty field is expected to save 100 to the server.
        assertEquals(100, (int) call(api().getAppConfig()).config.get("gold_price"));
    }

    @Test
    public void limitsTheServerRefusesToSaveAreNotReportedAsUpdated() throws Exception {
        signUp("Lou Plain"); // not an admin
        // The screen is built directly, because a plain user has no dashboard entry for it.
        AdminLimitsActivity screen = Robolectric.buildActivity(AdminLimitsActivity.class).setup().get();
        LabeledInput gold = screen.findViewById(R.id.inputGoldPrice);
        // The fields still load for a non-admin, and only the save is refused.
        waitFor(() -> gold.getValue(-1) >= 0);
        screen.findViewById(R.id.btnSaveLimits).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to save settings", ShadowToast.getTextOfLatestToast());
    }

    // ── helpers ──

    /** The admin signed in, the dashboard open and its row clicked: the screen that row opens. */
    private static <T extends Activity> T openAdmin(int row, Class<T> screen) throws Exception {
        // The dashboard is built fresh each time, so no earlier activity's state carries over.
        admin();
        AdminDashboardActivity dash = Robolectric.buildActivity(AdminDashboardActivity.class).setup().get();
        dash.findViewById(row).performClick();
        return open(dash, screen);
    }

    private static AdminUsersResponse.AdminUserItem adminUser(String uid) throws Exception {
        // get() throws NoSuchElementException if no user has that uid, which fails the test.
        return call(api().getAdminUsers()).users.stream().filter(u -> uid.equals(u.uid)).findFirst().get();
    }

    /** Clicks the view, then waits for the new dialog it opens. */
    private static Dialog opens(View button) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        // Compares by identity, so a new dialog is detected even when it has the same content as
        // the previous one.
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    /** The list's first row, laid out. */
    private static View firstRow(RecyclerView list) {
        // A RecyclerView creates its child views only during layout. Measuring and laying it out
        // at 1080×1920 makes child 0 exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    /** Every text under the view, one a line. */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Unlike the start's collect, this does not check visibility and includes empty texts, so
        // hidden views can still match.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The child of the list whose texts hold the words, or null. */
    private static View row(ViewGroup list, String words) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the first child whose combined texts contain the words as a substring. Only
            // direct children of the list are checked.
            if (texts(list.getChildAt(i)).contains(words)) return list.getChildAt(i);
        }
        return null;
    }

    /** The TextView under the view showing exactly this text, or null. */
    private static TextView find(View v, String text) {
        // Buttons are TextViews, so this also finds a button by its label. The search is
        // depth-first and returns the first exact match.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
