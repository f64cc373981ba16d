package com.zalrivik.app.models;

/**
 * Tasks created in one month: how many, and how many of them are completed.
 */
public class MonthlyStat {
    public String month;
    public int completed;
    public int total;

    public MonthlyStat(String month, int completed, int total) {
        this.month = month;
        this.completed = completed;
        this.total = total;
    }
}
