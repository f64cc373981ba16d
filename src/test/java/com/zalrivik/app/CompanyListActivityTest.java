package com.zalrivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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
import com.zalrivik.app.models.MyCompaniesResponse;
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
        main.findViewById(R.id.hubBusiness).performClick();
        BusinessHubActivity hub = Robolectric.buildActivity(BusinessHubActivity.class,
                next(main, BusinessHubActivity.class)).setup().get();
        hub.findViewById(R.id.rowCompanies).performClick();
        ActivityController<CompanyListActivity> c = Robolectric.buildActivity(CompanyListActivity.class,
                next(hub, CompanyListActivity.class)).setup();
        CompanyListActivity list = c.get();
        LinearLayout rows = list.findViewById(R.id.layoutCompaniesList);
        LocalServers.waitFor(() -> texts(rows).contains("not part of any company yet"));

        list.findViewById(R.id.btnCreateNew).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.etCompanyName)).setText("Nora Freight");
        ((EditText) d.findViewById(R.id.etCompanyAddress)).setText("4 Harbour Rd");
        ((EditText) d.findViewById(R.id.etCompanyWebsite)).setText("nora.test");
        ((RadioButton) d.findViewById(R.id.size11to50)).setChecked(true);
        press(d, DialogInterface.BUTTON_POSITIVE);
        LocalServers.waitFor(() -> texts(rows).contains("Nora Freight ⏳ Approval pending"));
        assertEquals("Company created! Waiting for admin approval.", ShadowToast.getTextOfLatestToast());
        rows.getChildAt(0).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        String id = LocalServers.call(LocalServers.api().getMyCompanies()).companies.get(0).company_id;
        approve(id, boss);
        c.pause().resume();
        LocalServers.waitFor(() -> texts(rows).contains("Nora Freight Role: Admin"));
        rows.getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("companyId"));
        CompanyActivity company = Robolectric.buildActivity(CompanyActivity.class, open).setup().get();
        TextView code = company.findViewById(R.id.tvCompanyCode);
        LocalServers.waitFor(() -> code.length() == 6);
        MyCompaniesResponse.MyCompanyItem held = LocalServers.call(LocalServers.api().getMyCompanies()).companies.get(0);
        assertEquals(held.code, code.getText().toString());
        PublicCompaniesResponse.PublicCompanyItem pub = publicCompany("Nora Freight");
        assertEquals("4 Harbour Rd", pub.address);
        assertEquals("nora.test", pub.website);
        assertEquals("11-50", pub.company_size);
    }

    @Test
    public void aCodeJoinsPendingWhileAWrongCodeGetsItsMessageAndAnEmptyOneSendsNothing() throws Exception {
        String[] company = approvedCompany("Ola Boss");
        LocalServers.signUp("Jo Worker");
        CompanyListActivity list = Robolectric.buildActivity(CompanyListActivity.class).setup().get();
        LinearLayout rows = list.findViewById(R.id.layoutCompaniesList);
        LocalServers.waitFor(() -> texts(rows).contains("not part of any company yet"));

        join(list, "");
        assertNull(ShadowToast.getTextOfLatestToast());
        join(list, "ZZZZZ1");
        LocalServers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No company has this code"));

        join(list, company[1]);
        LocalServers.waitFor(() -> texts(rows).contains("Ola Boss Ltd ⏳ Join request pending"));
        assertEquals("Join request sent to Ola Boss Ltd", ShadowToast.getTextOfLatestToast());
        rows.getChildAt(0).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("pending",
                LocalServers.call(LocalServers.api().getMyCompanies()).companies.get(0).membership_status);
    }

    @Test
    public void anEmptyCompanyNameIsRefusedAndNothingIsCreated() throws Exception {
        LocalServers.signUp("Una Blank");
        CompanyListActivity list = Robolectric.buildActivity(CompanyListActivity.class).setup().get();
        list.findViewById(R.id.btnCreateNew).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.etCompanyAddress)).setText("Somewhere");
        press(d, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Company name is required", ShadowToast.getTextOfLatestToast());
        assertTrue(LocalServers.call(LocalServers.api().getMyCompanies()).companies.isEmpty());
    }

    @Test
    public void theDirectoryListsApprovedCompaniesAndShowsOnesDetails() throws Exception {
        approvedCompany("Dee Boss");
        CompanyListActivity list = Robolectric.buildActivity(CompanyListActivity.class).setup().get();
        list.findViewById(R.id.btnCompanyDirectory).performClick();
        CompanyDirectoryActivity dir = Robolectric.buildActivity(CompanyDirectoryActivity.class,
                next(list, CompanyDirectoryActivity.class)).setup().get();
        LinearLayout rows = dir.findViewById(R.id.layoutPublicCompanies);
        LocalServers.waitFor(() -> texts(rows).contains("Dee Boss Ltd 1 employees • 1-10 📍 1 Test Road"));
        assertEquals(String.valueOf(rows.getChildCount()),
                ((TextView) dir.findViewById(R.id.tvCompanyCount)).getText().toString());

        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).startsWith("Dee Boss Ltd")) rows.getChildAt(i).performClick();
        }
        AlertDialog d = dialog();
        assertEquals("Dee Boss Ltd", ((TextView) d.findViewById(R.id.tvName)).getText().toString());
        assertEquals("🌐 Website: Not provided", ((TextView) d.findViewById(R.id.tvWebsite)).getText().toString());
        assertEquals("🏢 Size: 1-10", ((TextView) d.findViewById(R.id.tvSize)).getText().toString());
        d.findViewById(R.id.btnClose).performClick();
        assertTrue(!d.isShowing());
    }

    // ── shared by the company, fleet, tag and widget tests ──

    /** Signs up a boss whose company "<boss> Ltd" the admin approved; the boss is signed in. {id, code} */
    static String[] approvedCompany(String boss) throws Exception {
        FirebaseUser user = LocalServers.signUp(boss);
        CreateCompanyResponse made = LocalServers.call(LocalServers.api().createCompany(
                new CreateCompanyRequest(boss + " Ltd", "1 Test Road", "", "", "", "1-10")));
        approve(made.company_id, user);
        return new String[]{made.company_id, made.code};
    }

    /** The admin approves the company, then the user is signed in again. */
    static void approve(String companyId, FirebaseUser user) throws Exception {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("admin@zalrivik.test", "admin123").getResult();
        LocalServers.call(LocalServers.api().syncUser(new SyncUserRequest("Admin", "admin@zalrivik.test")));
        LocalServers.call(LocalServers.api().adminRespondCompany(new AdminRespondCompanyBody(companyId, true)));
        signIn(user);
    }

    static void signIn(FirebaseUser user) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.getEmail(), "secret1").getResult();
    }

    static PublicCompaniesResponse.PublicCompanyItem publicCompany(String name) throws Exception {
        for (PublicCompaniesResponse.PublicCompanyItem c
                : LocalServers.call(LocalServers.api().getPublicCompanies()).companies) {
            if (name.equals(c.name)) return c;
        }
        return null;
    }

    private static void join(CompanyListActivity list, String code) {
        list.findViewById(R.id.btnJoinCompany).performClick();
        AlertDialog d = dialog();
        first(d.getWindow().getDecorView(), EditText.class).setText(code);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a dialog button; the click is posted. */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the screen started of that class. */
    static Intent next(Activity from, Class<?> cls) {
        Intent i;
        do {
            i = shadowOf(from).getNextStartedActivity();
        } while (i != null && !cls.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /** The texts shown in the view and its children, space-separated. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
            }
        }
        return sb.toString();
    }

    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
