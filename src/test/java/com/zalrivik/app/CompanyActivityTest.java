/*
 * Exercises the company screen against the local servers, both as the admin and as a plain
 * employee. The tests cover details and role-dependent controls, approving a join request, adding
 * a searched user, upgrade requests, logo upload and removal, panic alerts and leaving the
 * company. Companies come from CompanyListActivityTest.approvedCompany, which leaves the boss
 * signed in; employeeOf switches the session to a new employee, and open launches the screen for a
 * company id. Each action is checked both on screen and through the API. Two tests check that a
 * refusal from the server shows a failure toast rather than a success toast.
 */
package com.zalrivik.app;

import static com.zalrivik.app.CompanyListActivityTest.approvedCompany;
import static com.zalrivik.app.CompanyListActivityTest.dialog;
import static com.zalrivik.app.CompanyListActivityTest.texts;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.deviceAt;
import static com.zalrivik.app.LocalServers.first;
import static com.zalrivik.app.LocalServers.press;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.text;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.PicassoProvider;
import com.zalrivik.app.models.AddEmployeeBody;
import com.zalrivik.app.models.AdminPaymentsResponse;
import com.zalrivik.app.models.CompanyAlertRequest;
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
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        // The screen loads images with Picasso, and registering its provider under Robolectric
        // gives Picasso its application context.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void theAdminSeesTheDetailsApprovesAJoinRequestAddsAFoundUserAndAsksForAnUpgrade() throws Exception {
        FirebaseUser joiner = LocalServers.signUp("Pia Joiner");
        LocalServers.signUp("Xavi Found");
        // co holds the company id at index 0 and its join code at index 1.
        String[] co = approvedCompany("Kai Boss");
        FirebaseUser boss = FirebaseAuth.getInstance().getCurrentUser();
        signIn(joiner);
        // Sent as the joiner, this leaves one pending request that the boss approves later.
        call(api().joinCompany(new JoinCompanyRequest(co[1])));
        signIn(boss);

        ActivityController<CompanyActivity> c = open(co[0]);
        CompanyActivity a = c.get();
        waitFor(() -> text(a, R.id.tvCompanyName).equals("Kai Boss Ltd"));
        // Code, role and count are checked in one string; the count is 1 because only the boss
        // belongs before the approval.
        assertEquals(co[1] + " Admin 1", text(a, R.id.tvCompanyCode) + " " + text(a, R.id.tvCompanyRole)
                + " " + text(a, R.id.tvEmployeeCount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAddEmployee).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cardDangerZone).getVisibility());

        a.findViewById(R.id.btnPendingRequests).performClick();
        PendingRequestsActivity p = LocalServers.open(a, PendingRequestsActivity.class);
        LinearLayout requests = p.findViewById(R.id.layoutRequests);
        waitFor(() -> texts(requests).startsWith("Pia Joiner Requested"));
        // The first button in the request list approves the request, after which the list shows
        // only its empty message.
        first(requests, Button.class).performClick();
        waitFor(() -> texts(requests).equals("No pending join requests."));
        assertEquals("Request approved", ShadowToast.getTextOfLatestToast());
        // Pausing and resuming makes the screen fetch its details again, so the count rises to 2
        // with the approved joiner.
        c.pause().resume();
        waitFor(() -> text(a, R.id.tvEmployeeCount).equals("2"));

        a.findViewById(R.id.btnAddEmployee).performClick();
        EmployeeSearchActivity s = LocalServers.open(a, EmployeeSearchActivity.class);
        ((EditText) s.findViewById(R.id.etSearch)).setText("xavi found");
        s.findViewById(R.id.btnSearch).performClick();
        LinearLayout results = s.findViewById(R.id.layoutResults);
        // The lower-case query still finds the user. Its result row reads as initial, name and the
        // Add button.
        waitFor(() -> texts(results).equals("X Xavi Found Add"));
        ((LinearLayout) results.getChildAt(0)).getChildAt(2).performClick();
        // The row's third child is the Add button; the search screen finishes once the add
        // succeeds, and the toast names the added user.
        waitFor(s::isFinishing);
        assertEquals("Xavi Found added to the company", ShadowToast.getTextOfLatestToast());
        // The server now lists the boss as admin and both new members as employees, in the order
        // the server returns them.
        assertEquals("Kai Boss admin, Pia Joiner employee, Xavi Found employee", names(co[0]));

        a.findViewById(R.id.btnUpgradeBusinessPlan).performClick();
        AlertDialog d = dialog();
        ((RadioButton) d.findViewById(R.id.radioBizGold)).setChecked(true);
        ((EditText) d.findViewById(R.id.etBizPaymentNote)).setText("paid ref 77");
        // The request carries the gold plan and the note, and the screen reports it as submitted.
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Request submitted. We'll review and update you.".equals(ShadowToast.getTextOfLatestToast()));
        // The payment requests are read as the admin account, since the company boss is no longer
        // needed for the checks that follow.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("admin@zalrivik.test", "admin123").getResult();
        String held = null;
        for (AdminPaymentsResponse.PaymentItem r : call(api().getAdminPayments()).requests) {
            // If the company has several requests the last one wins; with none, held stays null
            // and the assertion fails.
            if (co[0].equals(r.company_id)) held = r.type + " " + r.target_plan + " " + r.note;
        }
        assertEquals("business gold paid ref 77", held);
    }

    @Test
    public void theAdminUploadsAPickedLogoAndRemovesItWithALongPress() throws Exception {
        String[] co = approvedCompany("Ivy Boss");
        CompanyActivity a = open(co[0]).get();
        waitFor(() -> text(a, R.id.tvCompanyName).equals("Ivy Boss Ltd"));
        // A small temporary file is offered as the picked image; the server must later serve
        // exactly these bytes back.
        File picked = File.createTempFile("logo", ".png");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picked.toPath(), image);

        a.findViewById(R.id.btnChangeProfile).performClick();
        // The button opens a content picker for images, captured as the next activity started for
        // result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        // Returning the file's uri as the picker's result triggers the upload and the success
        // toast.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> "Picture updated!".equals(ShadowToast.getTextOfLatestToast()));
        ImageView logo = a.findViewById(R.id.ivProfilePicture);
        // The main looper is advanced in 200 ms steps on each check until the image view holds a
        // bitmap.
        waitFor(() -> { // Picasso hands over its results in 200 ms batches
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return logo.getDrawable() instanceof BitmapDrawable;
        });
        // The stored path is turned into a full address by ApiClient.resolveUrl, and the download
        // must match the uploaded bytes exactly.
        String path = call(api().getCompanyDetails(co[0])).company.profile_picture;
        assertArrayEquals(image, new OkHttpClient().newCall(new Request.Builder()
                .url(ApiClient.resolveUrl(path)).build()).execute().body().bytes());

        // A long press offers removal. Once confirmed, the server's profile_picture becomes null.
        a.findViewById(R.id.btnChangeProfile).performLongClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Removed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(call(api().getCompanyDetails(co[0])).company.profile_picture);
    }

    @Test
    public void anEmployeeSendsAndResolvesAPanicAlertCopiesTheCodeOpensTheTeamScreensAndLeaves() throws Exception {
        String[] co = approvedCompany("Lea Boss");
        // employeeOf leaves the new employee signed in, so the screen opens in the employee's
        // view.
        employeeOf(co, "Max Staff");
        // deviceAt gives the device a position before any panic alert is sent.
        deviceAt(-9.44, 147.18);

        CompanyActivity a = open(co[0]).get();
        waitFor(() -> text(a, R.id.tvCompanyRole).equals("Employee"));
        // Employees see no pending requests, and pressing change cover gives a refusal toast and
        // starts no picker.
        assertEquals(View.GONE, a.findViewById(R.id.btnPendingRequests).getVisibility());
        a.findViewById(R.id.btnChangeCover).performClick();
        assertEquals("Only admins and managers can change this", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Once confirmed, the panic alert shows the user's active card and the danger zone, hides
        // the send button and is stored as active.
        a.findViewById(R.id.btnSendPanic).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        View mine = a.findViewById(R.id.cardMyPanicActive);
        View danger = a.findViewById(R.id.cardDangerZone);
        waitFor(() -> mine.getVisibility() == View.VISIBLE && danger.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.btnSendPanic).getVisibility());
        assertTrue(text(a, R.id.tvPanicActiveSince).startsWith("Active since "));
        // The danger zone counts the employees with an active alert; here the count is 1.
        assertEquals("1 employee(s) have an active panic alert", text(a, R.id.tvDangerZoneText));
        assertEquals("active", call(api().getCompanyAlerts(co[0])).alerts.get(0).status);

        // Resolving reverses each visible change and marks the same alert resolved on the server.
        a.findViewById(R.id.btnResolvePanic).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> mine.getVisibility() == View.GONE && danger.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSendPanic).getVisibility());
        assertEquals("resolved", call(api().getCompanyAlerts(co[0])).alerts.get(0).status);

        // The copy button puts the join code, co[1], on the system clipboard.
        a.findViewById(R.id.btnCopyCode).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(co[1], clip.getPrimaryClip().getItemAt(0).getText().toString());
        // cards and screens pair by index: clicking each card must start the activity at the same
        // position.
        int[] cards = {R.id.btnViewVehicles, R.id.smartTagCompany, R.id.btnRadar};
        Class<?>[] screens = {VehicleTrackingActivity.class, SmartTagActivity.class, LiveMapActivity.class};
        for (int i = 0; i < cards.length; i++) {
            a.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        // Leaving after confirmation finishes the screen and removes the employee's only company
        // from the server.
        a.findViewById(R.id.btnLeaveCompany).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertTrue(call(api().getMyCompanies()).companies.isEmpty());
    }

    @Test
    public void aPanicAlertTheServerRefusesIsNotReportedAsSent() throws Exception {
        String[] co = approvedCompany("Ned Boss");
        employeeOf(co, "Oli Staff");
        deviceAt(-9.44, 147.18);
        CompanyActivity a = open(co[0]).get();
        waitFor(() -> text(a, R.id.tvCompanyRole).equals("Employee"));
        // An alert already triggered through the API with null coordinates makes the server refuse
        // the one sent from the screen.
        call(api().triggerCompanyAlert(new CompanyAlertRequest(null, null))); // sent from another device

        a.findViewById(R.id.btnSendPanic).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Any toast ends the wait, and its text is checked afterwards, so a success toast fails
        // the test instead of timing out.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to send alert", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUpgradeRequestTheServerRefusesIsNotReportedAsSubmitted() throws Exception {
        String[] own = approvedCompany("Kim Boss");
        FirebaseUser kim = FirebaseAuth.getInstance().getCurrentUser();
        String[] other = approvedCompany("Lee Boss");
        // The second boss, who is current after approvedCompany, adds the first boss as an
        // employee of the second company.
        call(api().addEmployeeDirectly(new AddEmployeeBody(kim.getUid(), other[0])));
        signIn(kim); // now a plain employee in her latest company, which the server asks about

        CompanyActivity a = open(own[0]).get();
        View request = a.findViewById(R.id.btnUpgradeBusinessPlan);
        // The upgrade button shows because the first boss still runs the company being opened, yet
        // the server refuses the request, so a failure toast is expected.
        waitFor(() -> request.getVisibility() == View.VISIBLE);
        request.performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to submit request", ShadowToast.getTextOfLatestToast());
    }

    /** Signs up the user, whom the company's boss (signed in) then adds; the user is signed in. */
    static FirebaseUser employeeOf(String[] company, String name) throws Exception {
        // The boss is read before signUp changes the current user, so the session can switch back
        // for the add.
        FirebaseUser boss = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseUser user = LocalServers.signUp(name);
        signIn(boss);
        // The user is added directly as an employee, with no join request left to approve.
        call(api().addEmployeeDirectly(new AddEmployeeBody(user.getUid(), company[0])));
        signIn(user);
        return user;
    }

    static ActivityController<CompanyActivity> open(String companyId) {
        // The activity is set up with the companyId extra. The controller is returned so a test
        // can pause and resume the screen.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CompanyActivity.class);
        return Robolectric.buildActivity(CompanyActivity.class, i.putExtra("companyId", companyId)).setup();
    }

    /** The company's employees on the server: "name role, ...". */
    static String names(String companyId) throws Exception {
        // Entries are joined as "name role" with a comma between; a company with no employees
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (CompanyEmployeesResponse.EmployeeItem e : call(api().getCompanyEmployees(companyId)).employees) {
            sb.append(sb.length() > 0 ? ", " : "").append(e.name).append(' ').append(e.role);
        }
        return sb.toString();
    }
}
