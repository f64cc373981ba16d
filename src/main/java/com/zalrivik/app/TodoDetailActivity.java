package com.zalrivik.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.zalrivik.app.adapters.MonthlyAnalyticsAdapter;
import com.zalrivik.app.adapters.TodoAdapter;
import com.zalrivik.app.database.AppDatabase;
import com.zalrivik.app.database.TodoItem;
import com.zalrivik.app.models.MonthlyStat;
import com.zalrivik.app.utils.TodoHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TodoDetailActivity extends BaseActivity {
    private AppDatabase todoDb;
    private RecyclerView rvTodo;
    private View layoutEmpty;
    private TextView tvEmptyMotivation;
    private TodoAdapter todoAdapter;
    private List<TodoItem> todoItems = new ArrayList<>();
    
    private CircularProgressIndicator cpCompletion;
    private TextView tvProgressPercent, tvTotalCount, tvDoneCount, tvRegularity, tvMotivation;
    private ExtendedFloatingActionButton btnAddTodo;
    private RecyclerView rvMonthlyStats;
    private View layoutDetailedAnalytics;
    private TextView btnToggleAnalytics;
    private TextView tvYearlyStats;
    private MonthlyAnalyticsAdapter monthlyAdapter;
    /**
     * Backing list for the monthly analytics adapter, cleared and refilled by calculateStats on
     * every reload.
     */
    private List<MonthlyStat> monthlyStatsList = new ArrayList<>();
    /**
     * Starts false, so the first tap on the toggle shows the detailed analytics panel.
     */
    private boolean isAnalyticsVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_detail);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        todoDb = AppDatabase.getInstance(this);
        rvTodo = findViewById(R.id.rvTodo);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        tvEmptyMotivation = findViewById(R.id.tvEmptyMotivation);

        // Stats and analytics views
        cpCompletion = findViewById(R.id.cpCompletion);
        tvProgressPercent = findViewById(R.id.tvProgressPercent);
        tvTotalCount = findViewById(R.id.tvTotalCount);
        tvDoneCount = findViewById(R.id.tvDoneCount);
        tvRegularity = findViewById(R.id.tvRegularity);
        tvMotivation = findViewById(R.id.tvMotivation);
        btnAddTodo = findViewById(R.id.btnAddTodo);
        rvMonthlyStats = findViewById(R.id.rvMonthlyStats);
        layoutDetailedAnalytics = findViewById(R.id.layoutDetailedAnalytics);
        btnToggleAnalytics = findViewById(R.id.btnToggleAnalytics);
        tvYearlyStats = findViewById(R.id.tvYearlyStats);

        monthlyAdapter = new MonthlyAnalyticsAdapter(monthlyStatsList);
        rvMonthlyStats.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvMonthlyStats.setAdapter(monthlyAdapter);

        btnToggleAnalytics.setOnClickListener(v -> {
            // Must run before the visibility change so the transition captures the starting layout
            // and animates the panel opening or closing.
            TransitionManager.beginDelayedTransition((ViewGroup) findViewById(android.R.id.content));
            isAnalyticsVisible = !isAnalyticsVisible;
            layoutDetailedAnalytics.setVisibility(isAnalyticsVisible ? View.VISIBLE : View.GONE);
            btnToggleAnalytics.setText(isAnalyticsVisible ? "Hide ▴" : "Insights ›");
        });

        findViewById(R.id.btnClearDone).setOnClickListener(v -> confirmClearDone());
        btnAddTodo.setOnClickListener(v -> showAddTodoDialog());

        setupTodoRecyclerView();
        setupFabScroll();
        loadTodoItems();
    }

    private void setupFabScroll() {
        androidx.core.widget.NestedScrollView scrollView = findViewById(R.id.nestedScrollView);
        scrollView.setOnScrollChangeListener((androidx.core.widget.NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // A 10 px margin ignores small jitters. Scrolling from 200 to 215 shrinks the button,
            // 215 to 200 extends it, and 200 to 205 changes nothing.
            if (scrollY > oldScrollY + 10) {
                btnAddTodo.shrink();
            } else if (scrollY < oldScrollY - 10) {
                btnAddTodo.extend();
            }
        });
    }

    private void confirmClearDone() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Clear Completed")
            .setMessage("This will hide completed tasks from the list but keep them in your performance history.")
            .setPositiveButton("Clear", (dialog, which) -> {
                // Completed tasks are only flagged as archived, not deleted, so they leave the
                // list but still count in calculateStats, which reads every stored row.
                for (TodoItem item : new ArrayList<>(todoItems)) {
                    if (item.isCompleted) {
                        item.isArchived = true;
                        todoDb.todoDao().update(item);
                    }
                }
                loadTodoItems();
                updateWidgets();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void setupTodoRecyclerView() {
        todoAdapter = new TodoAdapter(todoItems, new TodoAdapter.OnTodoClickListener() {
            @Override
            public void onTodoCheckChanged(TodoItem item) {
                // Stamps the completion time from the item's current isCompleted value and resets
                // it to 0 when the task is unchecked.
                if (item.isCompleted) {
                    item.completedTimestamp = System.currentTimeMillis();
                } else {
                    item.completedTimestamp = 0;
                }
                todoDb.todoDao().update(item);
                updateWidgets();
                // Reloading re-sorts the list, so a newly checked task drops below the open ones.
                loadTodoItems();
            }

            @Override
            public void onTodoDelete(TodoItem item) {
                todoDb.todoDao().delete(item);
                // The reminder is cancelled by the same id that was used when scheduleAlarm ran
                // after insert.
                TodoHelper.cancelAlarm(TodoDetailActivity.this, item.id);
                loadTodoItems();
                updateWidgets();
            }
        });
        rvTodo.setLayoutManager(new LinearLayoutManager(this));
        rvTodo.setAdapter(todoAdapter);
    }

    private void loadTodoItems() {
        // getAll includes archived rows; only the displayed list filters them out, while the
        // statistics below use the full list.
        List<TodoItem> allItems = todoDb.todoDao().getAll();
        todoItems.clear();
        for(TodoItem item : allItems) {
            if(!item.isArchived) todoItems.add(item);
        }

        // Open tasks come before completed ones, and ties are ordered by ascending timestamp. Open
        // tasks at 500 and 300 and a done task at 100 sort as 300, 500, 100.
        todoItems.sort((o1, o2) -> {
            if (o1.isCompleted != o2.isCompleted) return o1.isCompleted ? 1 : -1;
            return Long.compare(o1.timestamp, o2.timestamp);
        });
        todoAdapter.setItems(todoItems);
        // The empty view depends only on unarchived tasks, so it can show while the statistics
        // still count archived ones.
        layoutEmpty.setVisibility(todoItems.isEmpty() ? View.VISIBLE : View.GONE);

        if (todoItems.isEmpty()) {
            tvEmptyMotivation.setText("Ready to start your day? Add a task below! ✍️");
        }

        calculateStats(allItems);
    }

    private void calculateStats(List<TodoItem> allItems) {
        int total = allItems.size();
        int done = 0;
        int habits = 0;
        // Keys are in yyyyMM form so the TreeMap iterates months chronologically. The "MMM yyyy"
        // label is stored separately because, as a text key, "Apr" would sort before "Jan".
        java.util.Map<String, MonthlyStat> monthlyMap = new java.util.TreeMap<>((o1, o2) -> o1.compareTo(o2));
        java.util.Map<String, int[]> yearlyMap = new java.util.TreeMap<>((o1, o2) -> o1.compareTo(o2));

        java.text.SimpleDateFormat monthFormat = new java.text.SimpleDateFormat("MMM yyyy", java.util.Locale.getDefault());
        java.text.SimpleDateFormat sortKeyFormat = new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.getDefault());
        java.text.SimpleDateFormat yearFormat = new java.text.SimpleDateFormat("yyyy", java.util.Locale.getDefault());

        for (TodoItem item : allItems) {
            if (item.isCompleted) done++;
            if (item.isHabit) habits++;

            // Tasks are grouped by creation time, not by completion time.
            String monthLabel = monthFormat.format(new java.util.Date(item.createdTimestamp));
            String monthKey = sortKeyFormat.format(new java.util.Date(item.createdTimestamp));
            MonthlyStat mStat = monthlyMap.get(monthKey);
            if (mStat == null) {
                mStat = new MonthlyStat(monthLabel, 0, 0);
                monthlyMap.put(monthKey, mStat);
            }
            mStat.total++;
            if (item.isCompleted) mStat.completed++;

            String yearKey = yearFormat.format(new java.util.Date(item.createdTimestamp));
            int[] yStat = yearlyMap.get(yearKey);
            if (yStat == null) {
                // Holds {completed, total} for one year.
                yStat = new int[]{0, 0};
                yearlyMap.put(yearKey, yStat);
            }
            yStat[1]++;
            if (item.isCompleted) yStat[0]++;
        }

        // Integer division truncates. 2 of 3 done gives 66, and 199 of 200 gives 99, so 100
        // appears only when every task is done.
        int percent = (total > 0) ? (done * 100 / total) : 0;
        cpCompletion.setProgress(percent, true);
        tvProgressPercent.setText(percent + "%");
        tvTotalCount.setText(String.valueOf(total));
        tvDoneCount.setText(String.valueOf(done));

        // Checked top-down. 66% falls through to the ">= 50" branch ("Steady"), and 80 to 99% and
        // 100% both rate "Elite" with different messages.
        if (total == 0) {
            tvMotivation.setText("Ready to start?");
            tvRegularity.setText("-");
        } else if (percent == 100) {
            tvMotivation.setText("Amazing! All done! 🚀");
            tvRegularity.setText("Elite");
        } else if (percent >= 80) {
            tvMotivation.setText("Almost there! 💪");
            tvRegularity.setText("Elite");
        } else if (percent >= 50) {
            tvMotivation.setText("Doing great! ✨");
            tvRegularity.setText("Steady");
        } else {
            tvMotivation.setText("Keep going! 🌱");
            tvRegularity.setText("Low");
        }

        monthlyStatsList.clear();
        // Values come out in key order, so the horizontal list runs from the oldest month to the
        // newest.
        monthlyStatsList.addAll(monthlyMap.values());
        monthlyAdapter.setStats(monthlyStatsList);

        StringBuilder ySummary = new StringBuilder();
        for (java.util.Map.Entry<String, int[]> entry : yearlyMap.entrySet()) {
            int yCompleted = entry.getValue()[0];
            int yTotal = entry.getValue()[1];
            // A year with 3 of 4 tasks done appends its year followed by ": 75% Progress (3/4
            // Tasks)".
            int yPercent = (yTotal > 0) ? (yCompleted * 100 / yTotal) : 0;
            ySummary.append(entry.getKey()).append(": ")
                    .append(yPercent).append("% Progress (")
                    .append(yCompleted).append("/").append(yTotal).append(" Tasks)\n");
        }
        // trim drops the trailing newline after the last year. With no tasks the text is empty.
        tvYearlyStats.setText(ySummary.toString().trim());
    }

    /**
     * Opens the add-task dialog only once the needed access is in place. A missing permission or
     * missing alarm access triggers a request and returns without a dialog, so the user must tap
     * the add button again.
     */
    private void showAddTodoDialog() {
        // Check for Permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, notification posting needs a runtime grant, requested here with
            // request code 101.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                return;
            }
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // From API 31 on, exact alarms need special access, so the user is sent to the system
            // settings screen instead.
            if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.TransparentDialog);
        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_add_todo, null);
        EditText etTitle = viewInflated.findViewById(R.id.etTodoTitle);
        EditText etDesc = viewInflated.findViewById(R.id.etTodoDesc);
        android.widget.CheckBox cbIsHabit = viewInflated.findViewById(R.id.cbIsHabit);
        TextView tvSelectedTime = viewInflated.findViewById(R.id.tvSelectedTime);
        
        // Starts at the current moment and is shared by the pickers and the save handler. If no
        // time is picked, the reminder time is when the dialog opened.
        final Calendar calendar = Calendar.getInstance();
        final AlertDialog dialog = builder.setView(viewInflated).create();

        viewInflated.findViewById(R.id.btnPickTime).setOnClickListener(v -> {
            // The date picker's callback opens the time picker, so the date is written to the
            // calendar before the time is chosen, and both start from the calendar's current
            // values.
            new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                
                // The false argument opens the time picker in 12-hour mode, matching the "hh:mm a"
                // text shown.
                new TimePickerDialog(this, (view2, hourOfDay, minute) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    // Zeroing seconds makes the reminder fall on the chosen minute. Milliseconds
                    // keep the value they had when the calendar was created.
                    calendar.set(Calendar.SECOND, 0);
                    
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());
                    tvSelectedTime.setText("Reminder: " + sdf.format(calendar.getTime()));
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        viewInflated.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        viewInflated.findViewById(R.id.btnSaveTodo).setOnClickListener(v -> {
            String title = etTitle.getText().toString().trim();
            String desc = etDesc.getText().toString().trim();
            // An empty or whitespace-only title shows a toast and leaves the dialog open.
            if (!title.isEmpty()) {
                TodoItem newItem = new TodoItem(title, desc, calendar.getTimeInMillis());
                newItem.isHabit = cbIsHabit.isChecked();
                long id = todoDb.todoDao().insert(newItem);
                // The row id from insert is stored on the item before scheduling, so the alarm and
                // a later cancelAlarm on delete share the same id.
                newItem.id = (int) id;
                
                TodoHelper.scheduleAlarm(this, newItem);
                
                loadTodoItems();
                updateWidgets();
                dialog.dismiss();
            } else {
                Toast.makeText(this, "Title cannot be empty", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
        if (dialog.getWindow() != null) {
            // Applied after show so the layout is set on the live window. A 1080 px wide screen
            // gives a 972 px dialog.
            int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.90);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void updateWidgets() {
        Intent intent = new Intent(this, com.zalrivik.app.widget.TodoWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), com.zalrivik.app.widget.TodoWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        AppWidgetManager.getInstance(this).notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
    }
}
