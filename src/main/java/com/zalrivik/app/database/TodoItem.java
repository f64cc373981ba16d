package com.zalrivik.app.database;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One to-do task. timestamp is the reminder time; createdTimestamp is when the task was made and
 * groups it by month in the statistics.
 */
@Entity(tableName = "todo_items")
public class TodoItem {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String title;
    public String description;
    public long timestamp;
    public boolean isCompleted;
    // 0 while the task is not completed.
    public long completedTimestamp;
    public boolean isArchived;
    public boolean isHabit;
    public long createdTimestamp;

    public TodoItem() {
    }

    @Ignore
    public TodoItem(String title, String description, long timestamp) {
        this.title = title;
        this.description = description;
        this.timestamp = timestamp;
        this.createdTimestamp = System.currentTimeMillis();
    }
}
