package com.zalrivik.app.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TodoDao {
    // Every task, archived ones included: the statistics count them.
    @Query("SELECT * FROM todo_items")
    List<TodoItem> getAll();

    // The tasks still to do, soonest reminder first (the home-screen widget's list).
    @Query("SELECT * FROM todo_items WHERE isCompleted = 0 AND isArchived = 0 ORDER BY timestamp ASC")
    List<TodoItem> getOpen();

    @Insert
    long insert(TodoItem item);

    @Update
    void update(TodoItem item);

    @Delete
    void delete(TodoItem item);
}
