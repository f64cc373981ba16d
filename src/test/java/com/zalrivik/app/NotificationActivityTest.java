/*
 * Two new users each send a friend request to a third, who is then signed in on the device with
 * the home screen open. The test checks the bell badge count and the list of notifications, then
 * reads one notification, then marks all read. After each step the unread count is compared with
 * the server's, and the badge is checked again by pausing and resuming the home screen around the
 * changes.
 */
package com.zalrivik.app;

import static com.zalrivik.app.LocalServers.ask;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.NotificationsResponse;
import com.zalrivik.app.models.SendFriendRequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void theBellListsNotificationsAndReadingThemLowersTheHomeBadge() throws Exception {
        FirebaseUser ann = LocalServers.signUp("Ann Reader");
        for (String name : new String[]{"Fay Asker", "Ned Asker"}) {
            // Each signUp leaves that new user signed in, so the request on the next line comes
            // from them.
            LocalServers.signUp(name);
            ask(LocalServers.api().sendFriendRequest(new SendFriendRequestBody(ann.getUid())));
        }
        // The recipient is signed in again, because the loop left the last sender signed in.
        LocalServers.signIn(ann);

        try (ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup()) {
            TextView badge = home.get().findViewById(R.id.tvNotifBadge);
            LocalServers.waitFor(() -> badge.getText().toString().equals("2"));
            home.get().findViewById(R.id.btnNotification).performClick();
            Intent open = LocalServers.started(home.get(), NotificationActivity.class);
            // Home is paused while the notification screen runs; each later resume makes it show
            // the server's current count.
            home.pause();

            try (ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class, open).setup()) {
                LinearLayout list = c.get().findViewById(R.id.layoutNotifications);
                LocalServers.waitFor(() -> list.getChildCount() == 2);
                // The newer of the two requests is listed first, so the second sender's request
                // sits at index 0.
                LinearLayout newest = (LinearLayout) list.getChildAt(0);
                assertEquals("New friend request", ((TextView) newest.getChildAt(0)).getText().toString());
                assertEquals("Ned Asker wants to connect with you", ((TextView) newest.getChildAt(1)).getText().toString());
                newest.performClick();
                // The row is dimmed once the read is done, and only then is the server count
                // taken.
                LocalServers.waitFor(() -> newest.getAlpha() < 1f);
                assertEquals(1, unreadOnServer());
                home.resume();
                LocalServers.waitFor(() -> badge.getText().toString().equals("1"));
                home.pause();

                c.get().findViewById(R.id.btnMarkAllRead).performClick();
                LocalServers.waitFor(() -> "All notifications marked as read".equals(ShadowToast.getTextOfLatestToast()));
                assertEquals(0, unreadOnServer());
                // After mark-all-read both rows are dimmed; the second row shows that the
                // notification not clicked was updated too.
                LocalServers.waitFor(() -> list.getChildCount() == 2 && list.getChildAt(1).getAlpha() < 1f);
            }
            home.resume();
            // At zero unread the badge is hidden rather than showing 0.
            LocalServers.waitFor(() -> badge.getVisibility() == View.GONE);
        }
    }

    private static int unreadOnServer() {
        int unread = 0;
        for (NotificationsResponse.NotifItem n : ask(LocalServers.api().getNotifications()).notifications) {
            // A missing read flag counts as unread, the same as 0.
            if (n.is_read == null || n.is_read == 0) unread++;
        }
        return unread;
    }
}
