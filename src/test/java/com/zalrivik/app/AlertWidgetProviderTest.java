/*
 * Checks the alert widget end to end: a new widget shows the empty message, and after one friend
 * triggers an SOS and the other presses refresh, it shows the sender's alert with a time. Tapping
 * the message then starts NotificationActivity. Accounts, friendship and the SOS go through the
 * LocalServers helpers and the API, while Robolectric's ShadowAppWidgetManager creates the widget
 * and reads its current views.
 */
package com.zalrivik.app;

import static com.zalrivik.app.LocalServers.ask;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;

import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.TriggerSosRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AlertWidgetProviderTest {

    @Test
    public void showsTheNewestAlertAfterRefreshAndATapOpensNotifications() throws Exception {
        FirebaseUser fay = LocalServers.signUp("Fay Widget");
        FirebaseUser vic = LocalServers.signUp("Vic Widget");
        LocalServers.befriend(vic, fay);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

        // createWidget inflates widget_alert for the provider and returns the id that each later
        // getViewFor call uses to read the widget's current views.
        int id = widgets.createWidget(AlertWidgetProvider.class, R.layout.widget_alert);
        LocalServers.waitFor(() -> text(widgets.getViewFor(id), R.id.widget_alert_msg).equals("No recent alerts found."));

        signIn(vic);
        ask(LocalServers.api().triggerSos(new TriggerSosRequest(64.1, -21.9, "Harbour Road", 0)));
        // The SOS is sent as the second user, then the session switches back so that the refresh
        // loads alerts for the first user, who is that user's friend.
        signIn(fay);
        widgets.getViewFor(id).findViewById(R.id.widget_alert_refresh).performClick();
        LocalServers.waitFor(() -> text(widgets.getViewFor(id), R.id.widget_alert_msg).equals("Vic Widget triggered an alert!"));
        assertFalse(text(widgets.getViewFor(id), R.id.widget_alert_time).isEmpty());

        // The click intent is launched outside any activity, so the started activity is read from
        // the application's shadow and must be NotificationActivity.
        widgets.getViewFor(id).findViewById(R.id.widget_alert_msg).performClick();
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
