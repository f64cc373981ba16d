/*
 * Robolectric tests of the company employees screen against the local servers, seen by the
 * company's admin and by an employee. Companies come from approvedCompany and members from
 * employeeOf. signIn switches which member the server sees, so each step's caller matters. Rows
 * are read as flattened text, and their Change Role and Remove buttons are reached by position
 * through action. Confirm and list dialogs are answered through dialog and press, and server state
 * is checked afterwards through names and the API.
 */
package com.zalrivik.app;

import static com.zalrivik.app.CompanyActivityTest.employeeOf;
import static com.zalrivik.app.CompanyActivityTest.names;
import static com.zalrivik.app.CompanyActivityTest.open;
import static com.zalrivik.app.CompanyListActivityTest.approvedCompany;
import static com.zalrivik.app.CompanyListActivityTest.dialog;
import static com.zalrivik.app.CompanyListActivityTest.texts;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.open;
import static com.zalrivik.app.LocalServers.press;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.CompanyAlertRequest;
import com.zalrivik.app.models.EmployeeIdBody;
import com.zalrivik.app.models.MyPanicStatusResponse;
import com.zalrivik.app.models.ResolveAlertBody;
import com.zalrivik.app.models.UpdateLocationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmployeesActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
    }

    /**
     * Three rows appear in a set order. The member who raised an alert with a location comes
     * first, showing that place. The admin comes next, with no action buttons on that row. The
     * other employee comes last, and only the alerting member's location is visible to the admin.
     */
    @Test
    public void theAdminSeesThoseInDangerFirstWithTheirPlaceThenChangesARoleAndRemovesAnEmployee() throws Exception {
        String[] co = approvedCompany("Dan Boss");
        FirebaseUser boss = FirebaseAuth.getInstance().getCurrentUser();
        employeeOf(co, "Ana Staff");
        signIn(boss);
        employeeOf(co, "Ben Alert");
        call(api().updateLocation(new UpdateLocationRequest(-9.47, 147.19, "Boroko", 0f)));
        // These two calls run as the second employee, so that member is the one in danger; the
        // boss then signs in again to open the screen.
        call(api().triggerCompanyAlert(new CompanyAlertRequest(-9.47, 147.19)));
        signIn(boss);

        CompanyActivity company = open(co[0]).get();
        company.findViewById(R.id.btnViewEmployees).performClick();
        EmployeesActivity a = open(company, EmployeesActivity.class);
        LinearLayout rows = a.findViewById(R.id.layoutEmployees);
        LinearLayout alerts = a.findViewById(R.id.layoutAlerts);
        // Three member rows and one alert entry must all be built before any text is compared.
        waitFor(() -> rows.getChildCount() == 3 && alerts.getChildCount() == 1);
        assertEquals("B Ben Alert Employee 📍 Boroko • just now Change Role Remove", texts(rows.getChildAt(0)));
        assertEquals("D Dan Boss Admin Location not visible to you", texts(rows.getChildAt(1)));
        assertEquals("A Ana Staff Employee Location not visible to you Change Role Remove", texts(rows.getChildAt(2)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvDangerZoneHeader).getVisibility());
        assertTrue(texts(alerts).startsWith("🚨 Ben Alert has an active alert"));

        // Row 2 is the other employee; button 0 opens the role list, whose first entry makes the
        // member a manager.
        action(rows, 2, 0);
        dialog().getListView().performItemClick(null, 0, 0);
        // Runs what the list click posted to the main thread before waiting on the server round
        // trip.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> texts(rows).contains("Ana Staff Manager"));
        assertEquals("Role updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Dan Boss admin, Ana Staff manager, Ben Alert employee", names(co[0]));

        // Row 2 is still that employee; button 1 asks for confirmation before removing.
        action(rows, 2, 1);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Employee removed", ShadowToast.getTextOfLatestToast());
        assertEquals("Dan Boss admin, Ben Alert employee", names(co[0]));
    }

    /**
     * Runs as the employee who raised an alert without coordinates, and the danger-only view lists
     * just that member. After the alert is resolved, a fresh view shows a placeholder row, no
     * danger header, and the alert marked resolved.
     */
    @Test
    public void theDangerOnlyViewListsOnlyThoseInDangerAndAnEmployeeGetsNoActions() throws Exception {
        String[] co = approvedCompany("Eve Boss");
        employeeOf(co, "Cy Staff");
        call(api().triggerCompanyAlert(new CompanyAlertRequest(null, null)));

        EmployeesActivity a = dangerOnly(co[0]);
        LinearLayout rows = a.findViewById(R.id.layoutEmployees);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("C Cy Staff Employee 📍 Location shared during alert", texts(rows));

        MyPanicStatusResponse mine = call(api().getMyPanicStatus());
        call(api().resolveAlertById(new ResolveAlertBody(mine.alert_id)));
        EmployeesActivity after = dangerOnly(co[0]);
        LinearLayout none = after.findViewById(R.id.layoutEmployees);
        LinearLayout alerts = after.findViewById(R.id.layoutAlerts);
        // In the fresh view the single child of the member list is the placeholder text, not a
        // member row.
        waitFor(() -> none.getChildCount() == 1 && alerts.getChildCount() == 1);
        assertEquals("No active panic alerts", texts(none));
        assertEquals(View.GONE, after.findViewById(R.id.tvDangerZoneHeader).getVisibility());
        assertTrue(texts(alerts).startsWith("✅ Cy Staff (resolved)"));
        // Checks the first view's row, opened by an employee rather than the admin, for the
        // absence of role buttons.
        assertFalse(texts(rows).contains("Change Role"));
    }

    /**
     * The employee is removed through the API after the screen has loaded, so the screen's own
     * Remove has nothing left to remove and must report failure rather than success.
     */
    @Test
    public void anEmployeeAlreadyRemovedElsewhereIsNotReportedAsRemovedAgain() throws Exception {
        String[] co = approvedCompany("Fay Boss");
        FirebaseUser boss = FirebaseAuth.getInstance().getCurrentUser();
        employeeOf(co, "Gil Gone");
        // The intent needs no signed-in user; only the activity's load runs as the boss.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EmployeesActivity.class).putExtra("companyId", co[0]);
        signIn(boss);
        EmployeesActivity a = Robolectric.buildActivity(EmployeesActivity.class, i).setup().get();
        LinearLayout rows = a.findViewById(R.id.layoutEmployees);
        waitFor(() -> rows.getChildCount() == 2);
        call(api().removeEmployee(new EmployeeIdBody(call(api().getCompanyEmployees(co[0])).employees.get(1).id)));

        action(rows, 1, 1);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The failure toast appears only after the server replies, so the test waits for any toast
        // first.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to remove", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the screen for the company in danger-only mode as whoever is signed in.
     */
    private static EmployeesActivity dangerOnly(String companyId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EmployeesActivity.class)
                .putExtra("companyId", companyId).putExtra("showDangerOnly", true);
        return Robolectric.buildActivity(EmployeesActivity.class, i).setup().get();
    }

    /** Clicks a row's action: 0 Change Role, 1 Remove. */
    private static void action(LinearLayout rows, int row, int button) {
        ((ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(1)).getChildAt(button).performClick();
    }
}
