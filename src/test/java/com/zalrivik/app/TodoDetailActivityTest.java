package com.zalrivik.app;

import static com.zalrivik.app.LocalServers.press;
import static com.zalrivik.app.LocalServers.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrivik.app.database.AppDatabase;
import com.zalrivik.app.database.TodoDao;
import com.zalrivik.app.database.TodoItem;
import com.zalrivik.app.receivers.TodoAlarmReceiver;
import com.zalrivik.app.utils.TodoHelper;
import com.zalrivik.app.widget.TodoWidgetFactory;
import com.zalrivik.app.widget.TodoWidgetProvider;
import com.zalrivik.app.widget.TodoWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TodoDetailActivityTest {

    private Application app;
    private TodoDao dao;

    @Before
    public void setUp() {
        // The app keeps one database for its one process; each test here has a new application and
        // data folder, so a database left open by an earlier test is closed and forgotten.
        AppDatabase old = ReflectionHelpers.getStaticField(AppDatabase.class, "instance");
        if (old != null) old.close();
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed by default. One test turns them off to check that the settings
        // screen is requested.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The DAO comes from the fresh database and is shared by the seed, find and assertion
        // helpers.
        dao = AppDatabase.getInstance(app).todoDao();
    }

    @Test
    public void theListShowsOpenTasksFirstHidesArchivedOnesAndIsKeptAcrossRestarts() {
        ActivityController<TodoDetailActivity> c = Robolectric.buildActivity(TodoDetailActivity.class).setup();
        TodoDetailActivity first = c.get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals("Ready to start your day? Add a task below! ✍️", text(first, R.id.tvEmptyMotivation));
        assertEquals("Ready to start?", text(first, R.id.tvMotivation));
        assertEquals("-", text(first, R.id.tvRegularity));
        // Destroyed before seeding, so the next open reads the seeded tasks.
        c.pause().stop().destroy();

        // Times 1000, 3000 and 2000, plus one archived task. The expected order lists open tasks
        // by ascending time, then the completed one, and leaves out the archived one.
        seed("Done early", 1000, true, false);
        seed("Open late", 3000, false, false);
        seed("Open early", 2000, false, false);
        seed("Archived", 500, true, true);
        TodoDetailActivity again = open();
        assertEquals(View.GONE, again.findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals(List.of("Open early", "Open late", "Done early"), titles(again));
        assertTrue(row(again, 2).<CheckBox>findViewById(R.id.cbTodo).isChecked());
    }

    @Test
    public void addingATaskSavesItSchedulesItsReminderAndRefreshesTheWidget() {
        // Creating a widget for the provider gives the id that the update broadcast must carry.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodoWidgetProvider.class, R.layout.widget_todo);
        TodoDetailActivity activity = open();
        activity.findViewById(R.id.btnAddTodo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The spaces around the title are trimmed when it is saved, leaving "Buy milk".
        dialog.<EditText>findViewById(R.id.etTodoTitle).setText("  Buy milk ");
        dialog.<EditText>findViewById(R.id.etTodoDesc).setText("2 litres");
        dialog.<CheckBox>findViewById(R.id.cbIsHabit).setChecked(true);

        // Tomorrow at 21:30 is in the future, so saving schedules an alarm. Like Calendar,
        // updateDate takes a zero-based month.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        dialog.findViewById(R.id.btnPickTime).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        press(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(21, 30);
        press(time, DialogInterface.BUTTON_POSITIVE);
        tomorrow.set(Calendar.HOUR_OF_DAY, 21);
        tomorrow.set(Calendar.MINUTE, 30);
        // The expected label uses the same pattern and default locale. For example, 5 March at
        // 21:30 reads "05 Mar, 09:30 PM" in English. The pattern has no seconds, so only the
        // minute must match.
        String when = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(tomorrow.getTime());
        assertEquals("Reminder: " + when, dialog.<TextView>findViewById(R.id.tvSelectedTime).getText().toString());

        // Cleared so that index 0 below is the widget update sent by the save.
        shadowOf(app).clearBroadcastIntents();
        dialog.findViewById(R.id.btnSaveTodo).performClick();
        assertFalse(dialog.isShowing());
        // The only stored task; its timestamp is compared through the same pattern.
        TodoItem saved = dao.getAll().get(0);
        assertEquals("Buy milk", saved.title);
        assertEquals("2 litres", saved.description);
        assertTrue(saved.isHabit);
        assertEquals(when, new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(saved.timestamp));
        assertEquals(List.of("Buy milk"), titles(activity));
        assertEquals(when, row(activity, 0).<TextView>findViewById(R.id.tvTodoTime).getText().toString());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.tvIsHabitTag).getVisibility());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(saved.timestamp, alarm.triggerAtTime);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TodoAlarmReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals("Buy milk", fire.getStringExtra(TodoAlarmReceiver.EXTRA_TITLE));
        assertEquals(saved.id, fire.getIntExtra("id", -1));

        // The save broadcasts a widget update to the provider, carrying the created widget's id.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(TodoWidgetProvider.class.getName(), update.getComponent().getClassName());
        assertEquals(widgetId, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }

    @Test
    public void anEmptyTitleIsRefusedAndNothingIsSaved() {
        TodoDetailActivity activity = open();
        activity.findViewById(R.id.btnAddTodo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A title of only spaces counts as empty. The toast shows, the dialog stays open and
        // nothing is stored.
        dialog.<EditText>findViewById(R.id.etTodoTitle).setText("   ");
        dialog.findViewById(R.id.btnSaveTodo).performClick();

        assertEquals("Title cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    public void noDialogWithoutPermissionsAndNoAlarmForATaskWithoutAFutureTime() {
        TodoDetailActivity activity = open();
        // With exact alarms refused, the add button opens the exact-alarm settings screen instead
        // of the dialog.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        activity.findViewById(R.id.btnAddTodo).performClick();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(ShadowDialog.getLatestDialog());

        // With notifications denied, the button requests permission with code 101 and shows no
        // dialog.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.findViewById(R.id.btnAddTodo).performClick();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Once both are allowed again, a task saved without picking a time is listed but schedules
        // no alarm.
        activity.findViewById(R.id.btnAddTodo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.<EditText>findViewById(R.id.etTodoTitle).setText("Call mum");
        dialog.findViewById(R.id.btnSaveTodo).performClick();
        assertEquals(List.of("Call mum"), titles(activity));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void tickingUntickingDeletingAndClearingCompletedTasks() {
        // Milk at time 1000 is past. Bread is an hour ahead and has a real alarm, so deleting
        // Bread can be checked to cancel that alarm.
        TodoItem milk = seed("Milk", 1000, false, false);
        TodoItem bread = seed("Bread", System.currentTimeMillis() + 3_600_000, false, false);
        TodoHelper.scheduleAlarm(app, bread);
        TodoDetailActivity activity = open();

        // Milk is row 0 as the earlier open task. Ticking it moves it below Bread and sets
        // completedTimestamp, and 1 of 2 done reads 50%.
        row(activity, 0).<CheckBox>findViewById(R.id.cbTodo).performClick();
        assertEquals(List.of("Bread", "Milk"), titles(activity));
        TodoItem stored = find(milk.id);
        assertTrue(stored.isCompleted);
        assertNotEquals(0, stored.completedTimestamp);
        assertEquals("50%", text(activity, R.id.tvProgressPercent));

        // Unticking Milk, now row 1, restores the order and sets completedTimestamp back to 0.
        row(activity, 1).<CheckBox>findViewById(R.id.cbTodo).performClick();
        assertEquals(List.of("Milk", "Bread"), titles(activity));
        assertFalse(find(milk.id).isCompleted);
        assertEquals(0, find(milk.id).completedTimestamp);

        // Deleting Bread, row 1, removes it from the database and cancels its alarm.
        row(activity, 1).findViewById(R.id.btnDeleteTodo).performClick();
        assertEquals(List.of("Milk"), titles(activity));
        assertNull(find(bread.id));
        assertNull(alarms().peekNextScheduledAlarm());

        // Milk is ticked again, and clearing done tasks after confirming archives it rather than
        // deleting it. The list is then empty.
        row(activity, 0).<CheckBox>findViewById(R.id.cbTodo).performClick();
        activity.findViewById(R.id.btnClearDone).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), titles(activity));
        assertTrue(find(milk.id).isArchived);
        assertEquals("100%", text(activity, R.id.tvProgressPercent));
    }

    @Test
    public void theStatsAndInsightsComeFromTheStoredTasks() {
        // Created dates span three months over two years; 3 of 4 tasks done gives 75%.
        seedIn("Jan A", 2024, Calendar.JANUARY, true);
        seedIn("Jan B", 2024, Calendar.JANUARY, false);
        seedIn("Feb A", 2024, Calendar.FEBRUARY, true);
        seedIn("Dec A", 2023, Calendar.DECEMBER, true);
        TodoDetailActivity activity = open();
        assertEquals("75%", text(activity, R.id.tvProgressPercent));
        assertEquals("4", text(activity, R.id.tvTotalCount));
        assertEquals("3", text(activity, R.id.tvDoneCount));
        assertEquals("Doing great! ✨", text(activity, R.id.tvMotivation));
        assertEquals("Steady", text(activity, R.id.tvRegularity));

        activity.findViewById(R.id.btnToggleAnalytics).performClick();
        assertEquals("Hide ▴", text(activity, R.id.btnToggleAnalytics));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDetailedAnalytics).getVisibility());
        RecyclerView months = activity.findViewById(R.id.rvMonthlyStats);
        // Lets the RecyclerView lay out its cards before they are read.
        layout();
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < months.getChildCount(); i++) {
            View card = months.getChildAt(i);
            cards.add(((TextView) card.findViewById(R.id.tvMonthName)).getText() + " "
                    + ((TextView) card.findViewById(R.id.tvMonthPercent)).getText() + " "
                    + ((TextView) card.findViewById(R.id.tvMonthRatio)).getText());
        }
        // Months sort oldest first across years, and Jan 2024 has 1 of 2 done, so 50%. 2024 has 2
        // of 3 done, 66.7%, shown as 66%, so the percentage is cut down, not rounded.
        assertEquals(List.of("Dec 2023 100% 1/1", "Jan 2024 50% 1/2", "Feb 2024 100% 1/1"), cards);
        assertEquals("2023: 100% Progress (1/1 Tasks)\n2024: 66% Progress (2/3 Tasks)", text(activity, R.id.tvYearlyStats));

        activity.findViewById(R.id.btnToggleAnalytics).performClick();
        assertEquals("Insights ›", text(activity, R.id.btnToggleAnalytics));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutDetailedAnalytics).getVisibility());
    }

    @Test
    public void theMotivationFollowsThePercentDone() {
        // Each character of e[0] seeds one task: '1' done, '0' open. The database is not reset
        // between rounds, so the second round sees 1 of 3.
        String[][] expected = {
                {"1", "Amazing! All done! 🚀", "Elite"},    // 1 of 1
                {"00", "Keep going! 🌱", "Low"},             // 1 of 3
        };
        for (String[] e : expected) {
            for (char done : e[0].toCharArray()) seed("Task", 1000, done == '1', false);
            // Each round builds a new activity to read the new counts, then destroys it.
            ActivityController<TodoDetailActivity> c = Robolectric.buildActivity(TodoDetailActivity.class).setup();
            assertEquals(e[1], text(c.get(), R.id.tvMotivation));
            assertEquals(e[2], text(c.get(), R.id.tvRegularity));
            c.pause().stop().destroy();
        }
        // Seven more done tasks bring the total to 8 of 10, which is 80%.
        for (int i = 0; i < 7; i++) seed("Done", 1000, true, false); // 8 of 10
        assertEquals("Almost there! 💪", text(open(), R.id.tvMotivation));
    }

    @Test
    public void theReminderPostsATaskNotificationThatOpensTheApp() {
        // One minute ahead, so scheduleAlarm sets an alarm that can be fired.
        TodoItem item = seed("Water plants", System.currentTimeMillis() + 60_000, false, false);
        TodoHelper.scheduleAlarm(app, item);
        // At its time the system sends the alarm's PendingIntent.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Idling lets the broadcast reach the receiver before the notification is read.
        layout();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is posted under the task's id on a high-importance channel. Its text
        // comes from the title and the description, and tapping it opens MainActivity.
        Notification n = shadowOf(nm).getNotification(item.id);
        assertEquals(TodoAlarmReceiver.CHANNEL_ID, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(TodoAlarmReceiver.CHANNEL_ID).getImportance());
        assertEquals("Task Reminder: Water plants", shadowOf(n).getContentTitle().toString());
        assertEquals("Water plants notes", shadowOf(n).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theWidgetListsTheOpenTasksOrShowsItsEmptyView() {
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodoWidgetProvider.class, R.layout.widget_todo);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        TodoWidgetFactory rows = (TodoWidgetFactory) Robolectric.buildService(TodoWidgetService.class).create().get()
                .onGetViewFactory(new Intent(app, TodoWidgetService.class));
        // Called in the order a launcher calls them: onCreate, then onDataSetChanged to load the
        // rows.
        rows.onCreate();
        rows.onDataSetChanged();
        // The launcher shows the list's empty view while the factory has no rows.
        assertEquals(0, rows.getCount());
        View empty = ((android.widget.ListView) widget.findViewById(R.id.widget_list)).getEmptyView();
        assertEquals(R.id.widget_empty_view, empty.getId());
        assertEquals("No open tasks", ((TextView) empty).getText().toString());

        // Two open tasks at 5000 and 4000, one done and one archived. Only the two open ones are
        // counted, in ascending time, so Sooner comes first.
        seed("Later", 5000, false, false);
        TodoItem sooner = seed("Sooner", 4000, false, false);
        // An empty description hides the description view in the widget row.
        sooner.description = "";
        dao.update(sooner);
        seed("Done", 3000, true, false);
        seed("Gone", 2000, false, true);
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        // apply inflates the RemoteViews into real views under a throwaway parent so their texts
        // can be read.
        View first = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Sooner", ((TextView) first.findViewById(R.id.tv_todo_title)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.tv_todo_desc).getVisibility());
        View second = rows.getViewAt(1).apply(app, new FrameLayout(app));
        assertEquals("Later", ((TextView) second.findViewById(R.id.tv_todo_title)).getText().toString());
        assertEquals("Later notes", ((TextView) second.findViewById(R.id.tv_todo_desc)).getText().toString());
    }

    /**
     * Every seeded task gets the description title + " notes", which several tests compare
     * against. completedTimestamp equals time when done, else 0. The row id from insert, cast to
     * int, is stored back so that update and find match this row.
     */
    private TodoItem seed(String title, long time, boolean done, boolean archived) {
        TodoItem item = new TodoItem(title, title + " notes", time);
        item.isCompleted = done;
        item.completedTimestamp = done ? time : 0;
        item.isArchived = archived;
        item.id = (int) dao.insert(item);
        return item;
    }

    /**
     * Uses time 1000 and sets the created date to the 15th of the given month, keeping the current
     * time of day. The 15th keeps the date away from month edges.
     */
    private void seedIn(String title, int year, int month, boolean done) {
        TodoItem item = seed(title, 1000, done, false);
        Calendar created = Calendar.getInstance();
        created.set(year, month, 15);
        item.createdTimestamp = created.getTimeInMillis();
        dao.update(item);
    }

    /**
     * A linear scan over all rows. It gives null once the task has been deleted.
     */
    private TodoItem find(int id) {
        for (TodoItem item : dao.getAll()) if (item.id == id) return item;
        return null;
    }

    private TodoDetailActivity open() {
        return Robolectric.buildActivity(TodoDetailActivity.class).setup().get();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private static void layout() {
        // Runs pending main-thread work, including RecyclerView layout after an adapter change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays out first so the children exist. getChildAt counts only laid-out rows, in screen order.
     */
    private static View row(TodoDetailActivity activity, int i) {
        layout();
        return ((RecyclerView) activity.findViewById(R.id.rvTodo)).getChildAt(i);
    }

    private static List<String> titles(TodoDetailActivity activity) {
        // Titles of the laid-out rows, top to bottom. An empty list means no rows are shown.
        layout();
        RecyclerView list = activity.findViewById(R.id.rvTodo);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTodoTitle)).getText().toString());
        }
        return titles;
    }
}
