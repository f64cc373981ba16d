package com.zalrivik.app;

import static com.zalrivik.app.CompanyListActivityTest.approvedCompany;
import static com.zalrivik.app.CompanyListActivityTest.dialog;
import static com.zalrivik.app.CompanyListActivityTest.first;
import static com.zalrivik.app.CompanyListActivityTest.next;
import static com.zalrivik.app.CompanyListActivityTest.press;
import static com.zalrivik.app.CompanyListActivityTest.signIn;
import static com.zalrivik.app.CompanyListActivityTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.PicassoProvider;
import com.zalrivik.app.models.AddEmployeeBody;
import com.zalrivik.app.models.AdminPaymentsResponse;
import com.zalrivik.app.models.CompanyEmployeesResponse;
import com.zalrivik.app.models.JoinCompanyRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void theAdminSeesTheDetailsApprovesAJoinRequestAndAddsAFoundUser() throws Exception {
        FirebaseUser joiner = LocalServers.signUp("Pia Joiner");
        LocalServers.signUp("Xavi Found");
        String[] co = approvedCompany("Kai Boss");
        FirebaseUser boss = FirebaseAuth.getInstance().getCurrentUser();
        signIn(joiner);
        LocalServers.call(LocalServers.api().joinCompany(new JoinCompanyRequest(co[1])));
        signIn(boss);

        ActivityController<CompanyActivity> c = open(co[0]);
        CompanyActivity a = c.get();
        LocalServers.waitFor(() -> text(a, R.id.tvCompanyName).equals("Kai Boss Ltd"));
        assertEquals(co[1], text(a, R.id.tvCompanyCode));
        assertEquals("Admin", text(a, R.id.tvCompanyRole));
        assertEquals("1", text(a, R.id.tvEmployeeCount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAddEmployee).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cardDangerZone).getVisibility());

        a.findViewById(R.id.btnPendingRequests).performClick();
        PendingRequestsActivity p = Robolectric.buildActivity(PendingRequestsActivity.class,
                next(a, PendingRequestsActivity.class)).setup().get();
        LinearLayout requests = p.findViewById(R.id.layoutRequests);
        LocalServers.waitFor(() -> texts(requests).startsWith("Pia Joiner Requested"));
        first(requests, Button.class).performClick();
        LocalServers.waitFor(() -> texts(requests).equals("No pending join requests."));
        assertEquals("Request approved", ShadowToast.getTextOfLatestToast());
        c.pause().resume();
        LocalServers.waitFor(() -> text(a, R.id.tvEmployeeCount).equals("2"));

        a.findViewById(R.id.btnAddEmployee).performClick();
        EmployeeSearchActivity s = Robolectric.buildActivity(EmployeeSearchActivity.class,
                next(a, EmployeeSearchActivity.class)).setup().get();
        ((EditText) s.findViewById(R.id.etSearch)).setText("xavi found");
        s.findViewById(R.id.btnSearch).performClick();
        LinearLayout results = s.findViewById(R.id.layoutResults);
        LocalServers.waitFor(() -> texts(results).equals("X Xavi Found Add"));
        ((LinearLayout) results.getChildAt(0)).getChildAt(2).performClick();
        LocalServers.waitFor(s::isFinishing);
        assertEquals("Xavi Found added to the company", ShadowToast.getTextOfLatestToast());
        assertEquals("Kai Boss, Pia Joiner, Xavi Found", names(co[0]));
    }

    @Test
    public void theAdminUploadsAPickedLogoAndRemovesItWithALongPress() throws Exception {
        String[] co = approvedCompany("Ivy Boss");
        CompanyActivity a = open(co[0]).get();
        LocalServers.waitFor(() -> text(a, R.id.tvCompanyName).equals("Ivy Boss Ltd"));
        File picked = File.createTempFile("logo", ".png");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picked.toPath(), image);

        a.findViewById(R.id.btnChangeProfile).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        LocalServers.waitFor(() -> "Picture updated!".equals(ShadowToast.getTextOfLatestToast()));
        String path = LocalServers.call(LocalServers.api().getCompanyDetails(co[0])).company.profile_picture;
        assertArrayEquals(image, new OkHttpClient().newCall(new Request.Builder()
                .url(ApiClient.resolveUrl(path)).build()).execute().body().bytes());

        a.findViewById(R.id.btnChangeProfile).performLongClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        LocalServers.waitFor(() -> "Removed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(LocalServers.call(LocalServers.api().getCompanyDetails(co[0])).company.profile_picture);
    }

    @Test
    public void anEmployeeSendsAPanicAlertFromHisLocationSeesItActiveAndResolvesIt() throws Exception {
        FirebaseUser staff = employeeOf(approvedCompany("Lea Boss"), "Max Staff");
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-9.44);
        here.setLongitude(147.18);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        String companyId = LocalServers.call(LocalServers.api().getMyCompanies()).companies.get(0).company_id;

        CompanyActivity a = open(companyId).get();
        LocalServers.waitFor(() -> text(a, R.id.tvCompanyRole).equals("Employee"));
        assertEquals(View.GONE, a.findViewById(R.id.btnPendingRequests).getVisibility());
        a.findViewById(R.id.btnChangeCover).performClick();
        assertEquals("Only admins and managers can change this", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        a.findViewById(R.id.btnSendPanic).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        View mine = a.findViewById(R.id.cardMyPanicActive);
        LocalServers.waitFor(() -> mine.getVisibility() == View.VISIBLE
                && a.findViewById(R.id.cardDangerZone).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.btnSendPanic).getVisibility());
        assertTrue(text(a, R.id.tvPanicActiveSince).startsWith("Active since "));
        assertEquals("1 employee(s) have an active panic alert", text(a, R.id.tvDangerZoneText));
        assertEquals("active", LocalServers.call(LocalServers.api().getCompanyAlerts(companyId)).alerts.get(0).status);

        a.findViewById(R.id.btnResolvePanic).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        LocalServers.waitFor(() -> mine.getVisibility() == View.GONE
                && a.findViewById(R.id.cardDangerZone).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSendPanic).getVisibility());
        assertEquals("resolved", LocalServers.call(LocalServers.api().getCompanyAlerts(companyId)).alerts.get(0).status);
    }

    @Test
    public void anEmployeeCopiesTheCodeOpensTheTeamScreensAndLeaves() throws Exception {
        String[] co = approvedCompany("Sam Boss");
        employeeOf(co, "Tia Staff");
        CompanyActivity a = open(co[0]).get();
        LocalServers.waitFor(() -> text(a, R.id.tvCompanyCode).equals(co[1]));

        a.findViewById(R.id.btnCopyCode).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(co[1], clip.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.btnViewVehicles).performClick();
        assertEquals(VehicleTrackingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.smartTagCompany).performClick();
        assertEquals(SmartTagActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnRadar).performClick();
        assertEquals(LiveMapActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.btnLeaveCompany).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        LocalServers.waitFor(a::isFinishing);
        assertTrue(LocalServers.call(LocalServers.api().getMyCompanies()).companies.isEmpty());
    }

    @Test
    public void theAdminRequestsAGoldPlanUpgrade() throws Exception {
        String[] co = approvedCompany("Gus Boss");
        CompanyActivity a = open(co[0]).get();
        View upgrade = a.findViewById(R.id.btnUpgradeBusinessPlan);
        LocalServers.waitFor(() -> upgrade.getVisibility() == View.VISIBLE);
        upgrade.performClick();
        AlertDialog d = dialog();
        ((RadioButton) d.findViewById(R.id.radioBizGold)).setChecked(true);
        ((EditText) d.findViewById(R.id.etBizPaymentNote)).setText("paid ref 77");
        press(d, DialogInterface.BUTTON_POSITIVE);
        LocalServers.waitFor(() -> "Request submitted. We'll review and update you."
                .equals(ShadowToast.getTextOfLatestToast()));

        FirebaseAuth.getInstance().signInWithEmailAndPassword("admin@zalrivik.test", "admin123").getResult();
        AdminPaymentsResponse.PaymentItem req = null;
        for (AdminPaymentsResponse.PaymentItem p : LocalServers.call(LocalServers.api().getAdminPayments()).requests) {
            if (co[0].equals(p.company_id)) req = p;
        }
        assertEquals("gold paid ref 77 business", req.target_plan + " " + req.note + " " + req.type);
    }

    /** Signs up the user, whom the company's boss then adds; the user is signed in. */
    static FirebaseUser employeeOf(String[] company, String name) throws Exception {
        FirebaseUser boss = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseUser user = LocalServers.signUp(name);
        signIn(boss);
        LocalServers.call(LocalServers.api().addEmployeeDirectly(new AddEmployeeBody(user.getUid(), company[0])));
        signIn(user);
        return user;
    }

    static ActivityController<CompanyActivity> open(String companyId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CompanyActivity.class);
        return Robolectric.buildActivity(CompanyActivity.class, i.putExtra("companyId", companyId)).setup();
    }

    static String names(String companyId) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (CompanyEmployeesResponse.EmployeeItem e
                : LocalServers.call(LocalServers.api().getCompanyEmployees(companyId)).employees) {
            sb.append(sb.length() > 0 ? ", " : "").append(e.name);
        }
        return sb.toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
