/*
 * Covers the company list screen: creating a company that waits for approval, joining by code,
 * refusing an empty name, and the public directory. It also holds helpers shared by other test
 * classes. approvedCompany and approve run the approval as the admin account and then sign the
 * user back in, so later calls act as that user. texts flattens a view tree into one
 * space-separated string that most assertions compare against. dialog and join work on the latest
 * dialog shown.
 */
package com.zalrivik.app;

import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.first;
import static com.zalrivik.app.LocalServers.open;
import static com.zalrivik.app.LocalServers.press;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.started;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.PicassoProvider;
import com.zalrivik.app.models.AdminRespondCompanyBody;
import com.zalrivik.app.models.CreateCompanyRequest;
import com.zalrivik.app.models.CreateCompanyResponse;
import com.zalrivik.app.models.PublicCompaniesResponse;
import com.zalrivik.app.models.SyncUserRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanyListActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void aCreatedCompanyAwaitsApprovalThenOpensShowingItsJoinCode() throws Exception {
        FirebaseUser boss = LocalServers.signUp("Nora Boss");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The hub row starts CompanyListActivity; its started intent is used to build a
        // controller, so the list can be paused and resumed later.
        main.findViewById(R.id.hubBusiness).performClick();
        BusinessHubActivity hub = open(main, BusinessHubActivity.class);
        hub.findViewById(R.id.rowCompanies).performClick();
        ActivityController<CompanyListActivity> c = Robolectric.buildActivity(CompanyListActivity.class,
                started(hub, CompanyListActivity.class)).setup();
        CompanyListActivity list = c.get();
        LinearLayout rows = list.findViewById(R.id.layoutCompaniesList);
        // A new user first sees the empty state.
        waitFor(() -> texts(rows).contains("not part of any company yet"));

        list.findViewById(R.id.btnCreateNew).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.etCompanyName)).setText("Nora Freight");
        ((EditText) d.findViewById(R.id.etCompanyAddress)).setText("4 Harbour Rd");
        ((EditText) d.findViewById(R.id.etCompanyWebsite)).setText("nora.test");
        ((RadioButton) d.findViewById(R.id.size11to50)).setChecked(true);
        // The row shows the new company as pending approval. Tapping a pending row starts nothing.
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> texts(rows).equals("Nora Freight ⏳ Approval pending"));
        assertEquals("Company created! Waiting for admin approval.", ShadowToast.getTextOfLatestToast());
        rows.getChildAt(0).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        // The id is read from the server so the admin can approve that exact company.
        String id = call(api().getMyCompanies()).companies.get(0).company_id;
        approve(id, boss);
        // Resuming refreshes the list, which now shows the approved company with the Admin role.
        // Tapping the row opens it with the company id.
        c.pause().resume();
        waitFor(() -> texts(rows).equals("Nora Freight Role: Admin"));
        rows.getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("companyId"));
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, open).setup().get();
        TextView code = company.findViewById(R.id.tvCompanyCode);
        // The code has six characters once the company details have loaded; it must match the code
        // that the server holds.
        waitFor(() -> code.length() == 6);
        assertEquals(call(api().getMyCompanies()).companies.get(0).code, code.getText().toString());
        PublicCompaniesResponse.PublicCompanyItem held = null;
        // held stays null if no directory entry matches, and with several matches the last one
        // wins. The address, website and size from the dialog must all be stored.
        for (PublicCompaniesResponse.PublicCompanyItem p : call(api().getPublicCompanies()).companies) {
            if (p.name.equals("Nora Freight")) held = p;
        }
        assertEquals("4 Harbour Rd nora.test 11-50", held.address + " " + held.website + " " + held.company_size);
    }

    @Test
    public void aCodeJoinsPendingWhileAWrongCodeGetsItsMessageAndAnEmptyOneSendsNothing() throws Exception {
        String[] company = approvedCompany("Ola Boss");
        LocalServers.signUp("Jo Worker");
        CompanyListActivity list = Robolectric.buildActivity(CompanyListActivity.class).setup().get();
        LinearLayout rows = list.findViewById(R.id.layoutCompaniesList);
        waitFor(() -> texts(rows).contains("not part of any company yet"));

        // An empty code sends nothing, so no toast appears.
        join(list, "");
        assertNull(ShadowToast.getTextOfLatestToast());
        // An unknown code gets the server's message. A valid code then leaves a pending row that
        // opens nothing.
        join(list, "ZZZZZ1");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No company has this code"));

        join(list, company[1]);
        waitFor(() -> texts(rows).equals("Ola Boss Ltd ⏳ Join request pending"));
        assertEquals("Join request sent to Ola Boss Ltd", ShadowToast.getTextOfLatestToast());
        rows.getChildAt(0).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("pending", call(api().getMyCompanies()).companies.get(0).membership_status);
    }

    @Test
    public void anEmptyCompanyNameIsRefusedAndNothingIsCreated() throws Exception {
        LocalServers.signUp("Una Blank");
        CompanyListActivity list = Robolectric.buildActivity(CompanyListActivity.class).setup().get();
        list.findViewById(R.id.btnCreateNew).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.etCompanyAddress)).setText("Somewhere");
        // Without a name the dialog is refused with a toast, and the server holds no company for
        // this user.
        press(d, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Company name is required", ShadowToast.getTextOfLatestToast());
        assertTrue(call(api().getMyCompanies()).companies.isEmpty());
    }

    @Test
    public void theDirectoryListsApprovedCompaniesAndShowsOnesDetails() throws Exception {
        approvedCompany("Dee Boss");
        CompanyListActivity list = Robolectric.buildActivity(CompanyListActivity.class).setup().get();
        list.findViewById(R.id.btnCompanyDirectory).performClick();
        CompanyDirectoryActivity dir = open(list, CompanyDirectoryActivity.class);
        LinearLayout rows = dir.findViewById(R.id.layoutPublicCompanies);
        // A directory row shows the name, employee count, size and address. The count label equals
        // the number of rows.
        waitFor(() -> texts(rows).contains("Dee Boss Ltd 1 employees • 1-10 📍 1 Test Road"));
        assertEquals(String.valueOf(rows.getChildCount()), texts(dir.findViewById(R.id.tvCompanyCount)));

        // Every row that starts with the company name is clicked, which opens its details dialog.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).startsWith("Dee Boss Ltd")) rows.getChildAt(i).performClick();
        }
        AlertDialog d = dialog();
        // The website reads Not provided because approvedCompany creates the company with an empty
        // website.
        assertEquals("Dee Boss Ltd 1 Employees 📍 Address: 1 Test Road 🌐 Website: Not provided 🏢 Size: 1-10 Close",
                texts(d.getWindow().getDecorView()));
        d.findViewById(R.id.btnClose).performClick();
        assertFalse(d.isShowing());
    }

    // ── shared by the company, employee, fleet, tag and widget tests ──

    /** Signs up a boss whose company "<boss> Ltd" the admin approved; the boss is signed in. {id, code} */
    static String[] approvedCompany(String boss) throws Exception {
        // The company is created with fixed details, so its directory row and details are
        // predictable. Its returned id and code are kept before the approval switches accounts.
        FirebaseUser user = LocalServers.signUp(boss);
        CreateCompanyResponse made = call(api().createCompany(
                new CreateCompanyRequest(boss + " Ltd", "1 Test Road", "", "", "", "1-10")));
        approve(made.company_id, user);
        return new String[]{made.company_id, made.code};
    }

    /** The admin approves the company, then the user is signed in again. */
    static void approve(String companyId, FirebaseUser user) throws Exception {
        // The sign-in task's result is read at once, so the admin is current before the API calls.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("admin@zalrivik.test", "admin123").getResult();
        // The admin's profile is synced with the server before the approval is sent.
        call(api().syncUser(new SyncUserRequest("Admin", "admin@zalrivik.test")));
        call(api().adminRespondCompany(new AdminRespondCompanyBody(companyId, true)));
        signIn(user);
    }

    private static void join(CompanyListActivity list, String code) {
        list.findViewById(R.id.btnJoinCompany).performClick();
        AlertDialog d = dialog();
        // The code goes into the first EditText in the join dialog; the positive button then
        // submits it, even when it is empty.
        first(d.getWindow().getDecorView(), EditText.class).setText(code);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The texts shown in the view and its children, space-separated. */
    static String texts(View v) {
        // A TextView, including a Button or an EditText, gives its own text. A view that is
        // neither a TextView nor a ViewGroup gives an empty string.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            // Empty texts are skipped so that no double spaces appear. For example, children
            // reading "A", "" and "B" give "A B".
            if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
        }
        return sb.toString();
    }
}
