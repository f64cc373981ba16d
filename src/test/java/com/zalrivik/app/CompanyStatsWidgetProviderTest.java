/*
 * Robolectric tests for the company stats home-screen widget, run against the local servers that
 * setUp starts before each test. Each test creates a widget through the shadow AppWidgetManager,
 * reads its rendered texts, and drives it by clicking its selector and refresh views.
 * CompanyPickerActivity is built by hand from the intent the selector launched. State is shared in
 * two places. The signed-in Firebase user is switched with signIn so each server call acts for the
 * right member, and the app's shared preferences hold the chosen company id that the widget reads.
 */
package com.zalrivik.app;

import static com.zalrivik.app.CompanyActivityTest.employeeOf;
import static com.zalrivik.app.CompanyListActivityTest.approve;
import static com.zalrivik.app.CompanyListActivityTest.approvedCompany;
import static com.zalrivik.app.CompanyListActivityTest.texts;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.CompanyAlertRequest;
import com.zalrivik.app.models.CreateCompanyRequest;
import com.zalrivik.app.models.MyPanicStatusResponse;
import com.zalrivik.app.models.ResolveAlertBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CompanyStatsWidgetProviderTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
    }

    /**
     * The boss creates a second company last, and the widget first shows that one with one member
     * and no dangers. The picker's first row is the first company, which then shows two members
     * and the employee's open alert. After that alert is resolved, a refresh drops the danger
     * count to 0.
     */
    @Test
    public void theWidgetShowsTheUsersCompanyThenThePickedOneAndRefreshes() throws Exception {
        String[] first = approvedCompany("Wes Boss");
        FirebaseUser boss = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseUser staff = employeeOf(first, "Wil Staff");
        // The alert is raised under the employee's account, which is why the employee signs back
        // in later to fetch and resolve it; the boss signs in again so the second company belongs
        // to the boss.
        call(api().triggerCompanyAlert(new CompanyAlertRequest(null, null)));
        signIn(boss);
        approve(call(api().createCompany(
                new CreateCompanyRequest("Wes Second Co", "", "", "", "", ""))).company_id, boss);

        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(CompanyStatsWidgetProvider.class, R.layout.widget_company_stats);
        View w = widgets.getViewFor(id);
        // The widget fills in asynchronously, so the test waits for the company name before
        // comparing the whole text.
        waitFor(() -> texts(w).startsWith("Wes Second Co"));
        assertEquals("Wes Second Co ▾ Refresh 1 Employees 0 Active dangers", texts(w));

        w.findViewById(R.id.widget_company_selector).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        // The picker must carry this widget's id so that its choice can update this widget
        // instance.
        assertEquals(id, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        CompanyPickerActivity picker = Robolectric.buildActivity(CompanyPickerActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // Both of the boss's companies must be listed before the first row can be tapped.
        waitFor(() -> list.getChildCount() == 2);
        // Robolectric also hands an explicit broadcast to the other receivers whose filter takes its
        // action; a device gives it to the named provider only.
        for (ShadowApplication.Wrapper r : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (!(r.broadcastReceiver instanceof CompanyStatsWidgetProvider)) app.unregisterReceiver(r.broadcastReceiver);
        }
        // Row 0 is the first company, so picking it shows a toast, closes the picker and makes the
        // widget reload for that company.
        list.getChildAt(0).performClick();
        assertEquals("Selected: Wes Boss Ltd", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        waitFor(() -> texts(w).equals("Wes Boss Ltd ▾ Refresh 2 Employees 1 Active dangers"));

        signIn(staff);
        MyPanicStatusResponse alert = call(api().getMyPanicStatus());
        call(api().resolveAlertById(new ResolveAlertBody(alert.alert_id)));
        signIn(boss);
        // Refresh is clicked as the boss; the danger count falls only because the widget fetches
        // again after the alert was resolved.
        w.findViewById(R.id.widget_refresh_btn).performClick();
        waitFor(() -> texts(w).equals("Wes Boss Ltd ▾ Refresh 2 Employees 0 Active dangers"));
    }

    /**
     * A user with no company sees the placeholder name, and the picker closes itself with a toast
     * instead of offering rows; the widget's name view keeps the placeholder.
     */
    @Test
    public void withoutACompanyTheWidgetSaysSoAndThePickerClosesWithNothingToPick() throws Exception {
        LocalServers.signUp("Nia Nobody");
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View w = widgets.getViewFor(widgets.createWidget(CompanyStatsWidgetProvider.class, R.layout.widget_company_stats));
        waitFor(() -> texts(w).startsWith("No Company"));

        w.findViewById(R.id.widget_company_selector).performClick();
        CompanyPickerActivity picker = Robolectric.buildActivity(CompanyPickerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The picker finishes on its own once its fetch comes back empty, so the test waits rather
        // than asserting at once.
        waitFor(picker::isFinishing);
        assertEquals("No companies found", ShadowToast.getTextOfLatestToast());
        assertEquals("No Company", texts(w.findViewById(R.id.widget_company_name)));
    }

    /**
     * With views recreated on every update, a View from getViewFor goes stale after each update,
     * so every step fetches it again by id. The selector's tap must still send the widget id from
     * the rebuilt views.
     */
    @Test
    public void theWidgetsTapsStillWorkAfterAHostRebuildsItFromTheLatestUpdate() throws Exception {
        LocalServers.signUp("Rae Rebuilt");
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // as a host does after a restart
        int id = widgets.createWidget(CompanyStatsWidgetProvider.class, R.layout.widget_company_stats);
        waitFor(() -> texts(widgets.getViewFor(id)).startsWith("No Company"));

        // An id that no company on the server has makes the next refresh fail and show the error
        // state; commit() writes synchronously, so the value is stored before the click.
        app.getSharedPreferences("png_safe_prefs", Context.MODE_PRIVATE).edit()
                .putString("selected_company_id", "no-such-company").commit();
        widgets.getViewFor(id).findViewById(R.id.widget_refresh_btn).performClick();
        waitFor(() -> texts(widgets.getViewFor(id)).startsWith("Sync Error"));
        widgets.getViewFor(id).findViewById(R.id.widget_company_selector).performClick();
        assertEquals(id, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
