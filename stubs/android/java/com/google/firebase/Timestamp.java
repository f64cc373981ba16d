// Stand-in for the Firebase Timestamp library class, used under Robolectric here: a point in
// time kept as seconds and nanoseconds, with the member TtlHelper calls.
package com.google.firebase;

import java.util.Date;

public class Timestamp {

    private final long seconds;
    private final int nanoseconds;

    public Timestamp(Date date) {
        long millis = date.getTime();
        seconds = Math.floorDiv(millis, 1000L);
        nanoseconds = (int) Math.floorMod(millis, 1000L) * 1_000_000;
    }
}
