/*
 * Exercises the home screen, its switches and the home-screen widgets under Robolectric, each test
 * starting from a user that setUp signs up fresh on the local servers. Tests set up server state
 * through LocalServers.call as different signed-in users and place the device with deviceAt. They
 * then build MainActivity and let waitFor idle the main looper until replies arrive before
 * checking texts. Started screens and services are read from Robolectric's recorded queues, so
 * each read takes the next intent in line. Tests that change process-wide state (proxy properties,
 * default night mode, AppCompat's delegate list) restore it in finally blocks.
 */
package com.zalrivik.app;

import static com.zalrivik.app.LocalServers.deviceAt;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.database.AppDatabase;
import com.zalrivik.app.models.ProfileResponse;
import com.zalrivik.app.models.RespondRequestBody;
import com.zalrivik.app.models.SendFriendRequestBody;
import com.zalrivik.app.models.SendMessageRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Collection;
import java.util.Locale;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, whose shadow records started and stopped services and started
     * activities, and holds granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private FirebaseUser me;

    @Before
    public void setUp() throws Exception {
        // signUp leaves the new account signed in and known to the backend; profile() looks up
        // this uid later.
        me = LocalServers.signUp("Mia Home");
    }

    @Test
    public void nobodySignedInIsSentToSignInWithoutTracking() {
        // setUp signed a user in, so signing out here makes the missing user the only reason
        // tracking must not start; deviceAt even grants location.
        FirebaseAuth.getInstance().signOut();
        deviceAt(-9.4438, 147.1803);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(main));
        assertTrue(main.isFinishing());
        // Null means the screen queued no service at all before redirecting.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void homeShowsDeviceStatusPlaceTheUnreadChatBadgeAndTheDrawerHeader() throws Exception {
        // Order matters because each signUp or signIn switches the caller: the new user sends the
        // request, me accepts it, the new user sends one message, and me is signed in again, so
        // the chat badge should read 1.
        FirebaseUser bo = LocalServers.signUp("Bo Friend");
        LocalServers.call(LocalServers.api().sendFriendRequest(new SendFriendRequestBody(me.getUid())));
        signIn(me.getEmail(), "secret1");
        // A freshly signed-up user has exactly one pending request here, so index 0 is the one
        // just sent.
        int request = LocalServers.call(LocalServers.api().getFriendRequests()).requests.get(0).id;
        LocalServers.call(LocalServers.api().respondFriendRequest(new RespondRequestBody(request, true)));
        signIn(bo.getEmail(), "secret1");
        LocalServers.call(LocalServers.api().sendMessage(new SendMessageRequest(me.getUid(), "Are you home?")));
        signIn(me.getEmail(), "secret1");
        // The battery shadow reports 76 percent capacity, checked as "76%" below.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        deviceAt(-9.4438, 147.1803);

        // The three texts come from separate replies and threads, so one wait covers them all. For
        // example, -9.4438 is shown to three decimals as -9.444 and 147.1803 as 147.180.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host's geocoder knows no places, so the place is named by its coordinates.
        LocalServers.waitFor(() -> text(main, R.id.tvChatBadge).equals("1")
                && text(main, R.id.tvDrawerName).equals("Mia Home")
                && text(main, R.id.tvLocation).equals("-9.444, 147.180"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvChatBadge).getVisibility());
        assertEquals("76%", text(main, R.id.tvBattery));
        assertEquals("Strong", text(main, R.id.tvGpsStatus));
        assertEquals("Connected", text(main, R.id.tvNetworkStatus));
        assertEquals("M", text(main, R.id.tvDrawerAvatar));
        assertEquals(me.getEmail(), text(main, R.id.tvDrawerEmail));
    }

    @Test
    public void securitySwitchStartsAndStopsTrackingShownByItsWidgetAndSosForcesItOn() throws Exception {
        // The widget is created before the screen exists, so its first text shows the state before
        // any tracking.
        int widget = widgets().createWidget(TrackingStatusWidgetProvider.class, R.layout.widget_tracking_status);
        assertEquals("Tracking Off", widgetText(widget, R.id.widget_tracking_text));
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = c.get();
            // Without location permission the switch turns itself off.
            assertEquals("OFF", text(main, R.id.tvToggleState));
            // setUp granted no location permission, so the switch is refused on creation and this
            // toast explains why.
            assertEquals("Location permission is required for security tracking", ShadowToast.getTextOfLatestToast());

            // The permission is granted only now, so the next click can turn tracking on.
            deviceAt(-9.4438, 147.1803);
            main.findViewById(R.id.toggleSecurity).performClick();
            assertEquals("ON", text(main, R.id.tvToggleState));
            // Robolectric records the start without running the service, so the test builds the
            // service from that intent and calls startCommand with flags 0 and start id 1.
            Intent tracking = shadowOf(app).getNextStartedService();
            assertEquals(LocationTrackingService.class.getName(), tracking.getComponent().getClassName());
            ServiceController<LocationTrackingService> service =
                    Robolectric.buildService(LocationTrackingService.class, tracking).create().startCommand(0, 1);
            // The wait ends only when the service has uploaded a fix. profile() makes a blocking
            // server call on each poll.
            LocalServers.waitFor(() -> profile().lat != null);
            assertEquals("Tracking On", widgetText(widget, R.id.widget_tracking_text));
            // The raw latitude is stored exactly, hence the 1e-9 tolerance, while the place name
            // is rounded to three decimals.
            assertEquals(-9.4438, profile().lat, 1e-9);
            assertEquals("-9.444, 147.180", profile().location_name);

            main.findViewById(R.id.toggleSecurity).performClick();
            assertEquals("OFF", text(main, R.id.tvToggleState));
            assertEquals("Security Switch OFF - Tracking stopped", ShadowToast.getTextOfLatestToast());
            // Stopping is only recorded, so the service is destroyed by hand and the looper idled
            // before the widget is read again.
            assertEquals(LocationTrackingService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Tracking Off", widgetText(widget, R.id.widget_tracking_text));
            // Tapping the widget icon opens the home screen.
            widgets().getViewFor(widget).findViewById(R.id.widget_tracking_icon).performClick();
            assertEquals(MainActivity.class.getName(), nextScreen(main));

            // SOS turns the switch back on even though it was just switched off. Services and
            // activities have separate queues, so the tracking start and the SOS screen are each
            // read from their own.
            main.findViewById(R.id.btnSOS).performClick();
            assertEquals("ON", text(main, R.id.tvToggleState));
            assertEquals(LocationTrackingService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertEquals(EmergencySOSActivity.class.getName(), nextScreen(main));
        }
    }

    @Test
    public void profileNavAndDrawerItemsOpenTheirScreens() {
        // The other hubs, chat, bell, radar, SOS and admin entries are opened by their screens' tests.
        int[] items = {R.id.hubGuide, R.id.navProfile, R.id.drawerAccountRow, R.id.drawerAntiTheft, R.id.drawerSettings};
        // Entries pair with items by index, so both arrays must keep the same length and order;
        // two of the items open the same settings screen.
        Class<?>[] screens = {GuideActivity.class, SettingsActivity.class, AccountActivity.class,
                AntiTheftActivity.class, SettingsActivity.class};
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < items.length; i++) {
            // Each click's intent is taken right away, so the next check sees only the next
            // click's screen.
            main.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen(main));
        }
    }

    @Test
    public void hubTodoOpensTheTodoList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.hubTodo).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TodoDetailActivity.class.getName(), next.getComponent().getClassName());

        TodoDetailActivity todo = Robolectric.buildActivity(TodoDetailActivity.class, next).setup().get();
        // The expected total is read from the database itself, so the check holds for whatever
        // items are stored.
        int stored = AppDatabase.getInstance(todo).todoDao().getAll().size();
        assertEquals(String.valueOf(stored), text(todo, R.id.tvTotalCount));
    }

    @Test
    public void weatherCardShowsTheLocalTemperatureAndOpensTheForecast() throws Exception {
        // The weather server's reply for this fix gives the temperature, icon and details checked
        // below.
        deviceAt(59.9139, 10.7522);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalServers.waitFor(() -> text(main, R.id.tvWeatherTempBrief).equals("-3°C")
                && text(main, R.id.tvLocation).equals("59.914, 10.752"));     // the place lookup's own thread
        assertEquals("❄️", text(main, R.id.tvWeatherEmojiBrief));

        main.findViewById(R.id.cardWeatherBrief).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WeatherDetailActivity.class.getName(), next.getComponent().getClassName());
        // The screen's condition icons come from an outside host: https requests go to a closed
        // local port instead, so nothing leaves this machine.
        int closedPort;
        // Port 0 makes the OS choose a free port, and closing the socket leaves nothing listening
        // there, so proxied https connections are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // These properties affect the whole JVM, hence the finally block that clears them for
        // later tests.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        try {
            // A screen closed before its replies arrive: they must not reach it.
            Robolectric.buildActivity(WeatherDetailActivity.class, next).create().destroy();
            // A second instance is built from the same intent after the closed one, and only this
            // one is expected to show the replies.
            WeatherDetailActivity detail = Robolectric.buildActivity(WeatherDetailActivity.class, next).setup().get();
            LinearLayout days = detail.findViewById(R.id.layoutDetailForecast);
            // The forecast list is complete once all seven day rows are in place.
            LocalServers.waitFor(() -> text(detail, R.id.tvDetailTemp).equals("-3°C") && days.getChildCount() == 7);
            assertEquals("Moderate snow", text(detail, R.id.tvDetailDesc));
            assertEquals("59.914, 10.752", text(detail, R.id.tvDetailLocation));
            assertEquals("-8°", text(detail, R.id.tvDetailFeels));
            assertEquals("15 km/h", text(detail, R.id.tvDetailWind));
            assertEquals("86%", text(detail, R.id.tvDetailHumidity));
            assertEquals("1002 hPa", text(detail, R.id.tvDetailPressure));
            View today = days.getChildAt(0);
            // The first row's day name is computed in the fix's own time zone with US English
            // names, matching what the screen shows for today at that place.
            String day = LocalDate.now(ZoneId.of("Europe/Oslo")).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
            assertEquals(day, ((TextView) today.findViewById(R.id.tvForecastDay)).getText().toString());
            assertEquals("moderate snow", ((TextView) today.findViewById(R.id.tvForecastDesc)).getText().toString());
            assertEquals("-1° / -7°", ((TextView) today.findViewById(R.id.tvForecastTemp)).getText().toString());
            // Waits until the weather client has no calls in flight, so replies meant for the
            // closed screen have finished before the proxy properties are cleared.
            Dispatcher replies = ((OkHttpClient) WeatherApiClient.getInstance().callFactory()).dispatcher();
            LocalServers.waitFor(() -> replies.runningCallsCount() == 0);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void themeSwitchTurnsTheAppLightWithReadableBarsAndIsRemembered() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = c.get();
        // Screens earlier tests left open (a device would have closed them) are not rebuilt.
        Field open = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // Reflection opens AppCompat's private list of live delegates, and removeIf keeps only
        // this screen's delegate. That way the night-mode change below recreates just this screen.
        open.setAccessible(true);
        ((Collection<WeakReference<AppCompatDelegate>>) open.get(null)).removeIf(r -> r.get() != first.getDelegate());
        Switch theme = first.findViewById(R.id.switchTheme);
        // The app starts dark: the switch is on and the default night mode is YES.
        assertTrue(theme.isChecked());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        try {
            // The click switches to light mode; idling the looper lets the recreation run, after
            // which c.get() returns a new instance.
            theme.performClick();
            assertEquals("Light theme enabled", ShadowToast.getTextOfLatestToast());
            // The screen is built again in the new theme.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(first, c.get());
            assertFalse(((Switch) c.get().findViewById(R.id.switchTheme)).isChecked());
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
            // A screen that asks for the dark bar style still gets dark icons on its light bars.
            c.get().findViewById(R.id.hubGuide).performClick();
            // open reads the intent the click started and builds the guide screen from it, so its
            // window can be checked for dark status-bar icons.
            GuideActivity guide = LocalServers.open(c.get(), GuideActivity.class);
            assertTrue(WindowCompat.getInsetsController(guide.getWindow(), guide.getWindow().getDecorView())
                    .isAppearanceLightStatusBars());
        } finally {
            // Dark mode is restored so later tests start in the theme this one expected at first.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    @Test
    public void techSolutionsAndWidgetSettingsOpenFromHomeAndShowTheirContent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.hubTechSolutions).performClick();
        TechSolutionsActivity tech = Robolectric.buildActivity(TechSolutionsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The back button's label includes the arrow and two spaces, so the text must match
        // exactly.
        assertEquals("←  Tech Solutions", text(tech, R.id.btnBack));
        tech.findViewById(R.id.btnBack).performClick();
        assertTrue(tech.isFinishing());

        main.findViewById(R.id.drawerWidgets).performClick();
        WidgetSettingsActivity widgets = Robolectric.buildActivity(WidgetSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout list = widgets.findViewById(R.id.layoutResults);
        // Five children: a header at index 0, an unchecked view at index 1, and three widget rows
        // at indices 2 to 4, each with its name as the first child.
        assertEquals(5, list.getChildCount());
        assertEquals("Home-screen widgets", ((TextView) list.getChildAt(0)).getText().toString());
        String[] names = {"Dashboard", "SOS", "Company status"};
        for (int i = 0; i < names.length; i++) {
            TextView name = (TextView) ((LinearLayout) list.getChildAt(2 + i)).getChildAt(0);
            assertEquals(names[i], name.getText().toString());
        }
    }

    // ── home-screen widgets ──

    @Test
    public void dashboardShowsTheWeatherAtTheLastLocationRefreshesAndOpensTheApp() throws Exception {
        // Creating the widget fetches the weather for the last known fix, and the wait lasts until
        // the reply has filled it in.
        deviceAt(51.5072, -0.1276);
        int id = widgets().createWidget(DashboardWidgetProvider.class, R.layout.widget_dashboard);
        LocalServers.waitFor(() -> widgetText(id, R.id.widgetTemp).equals("14°"));
        assertEquals("light rain", widgetText(id, R.id.widgetCondition));

        // Moving the fix and tapping refresh shows the widget reads the location again, since the
        // temperature changes to the new place's reply.
        deviceAt(35.6762, 139.6503);
        widgets().getViewFor(id).findViewById(R.id.widgetRefresh).performClick();
        LocalServers.waitFor(() -> widgetText(id, R.id.widgetTemp).equals("28°"));
        assertEquals("overcast", widgetText(id, R.id.widgetCondition));

        widgets().getViewFor(id).findViewById(R.id.widgetLogo).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dashboardWithoutLocationPermissionSaysSo() {
        // No deviceAt call, so no permission is granted and the widget shows its refusal at once,
        // without a wait.
        int id = widgets().createWidget(DashboardWidgetProvider.class, R.layout.widget_dashboard);
        assertEquals("No Permission", widgetText(id, R.id.widgetCondition));
    }

    /** What the server now holds about the signed-in user. */
    private ProfileResponse.ProfileData profile() {
        try {
            // A blocking call that wraps any failure in an AssertionError, so lambdas passed to
            // waitFor can use it.
            return LocalServers.call(LocalServers.api().getProfile(me.getUid())).user;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String nextScreen(Activity activity) {
        // Takes the next recorded started activity and returns its class name.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private String widgetText(int widgetId, int viewId) {
        // getViewFor returns the view built from the widget's current layout, so texts are read as
        // the widget now shows them.
        return ((TextView) widgets().getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }
}
