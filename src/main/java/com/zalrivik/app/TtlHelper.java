/*
 * Returns a Firebase Timestamp that many days from now; the long cast keeps counts above 24 from
 * overflowing.
 */
package com.zalrivik.app;

import com.google.firebase.Timestamp;

import java.util.Date;

public class TtlHelper {

    public static Timestamp after(int days) {
        long millis = System.currentTimeMillis()
                + ((long) days * 24 * 60 * 60 * 1000);
        return new Timestamp(new Date(millis));
    }
}
