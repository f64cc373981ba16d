/*
 * Drives the one-to-one chat screen against the local servers: reaching it from the home chat
 * list, sending and receiving messages by polling, editing, reacting to and deleting messages, and
 * blocking, unblocking and deleting the conversation. The chat and messages fields hold the open
 * screen and its message list; chatWith or the first test sets them before send, bubble and
 * actions read them. After each change in the UI, the tests also check the server through the API.
 * They switch the signed-in user with signIn before making calls on the other user's behalf.
 */
package com.zalrivik.app;

import static android.os.Looper.getMainLooper;
import static com.zalrivik.app.FriendsActivityTest.pick;
import static com.zalrivik.app.FriendsActivityTest.texts;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.befriend;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.open;
import static com.zalrivik.app.LocalServers.press;
import static com.zalrivik.app.LocalServers.signIn;
import static com.zalrivik.app.LocalServers.signUp;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.MessagesResponse;
import com.zalrivik.app.models.SendMessageRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Set by chatWith or by the first test itself, and read by send, bubble and actions, so it
     * must be assigned before any of them runs.
     */
    private ChatActivity chat;
    /**
     * Each child is one message row; bubble relies on the row being a ViewGroup whose first child
     * is the message TextView.
     */
    private LinearLayout messages;

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
    }

    @Test
    public void homeChatListOpensTheChatWhereMessagesAreSentAndRepliesArrive() throws Exception {
        FirebaseUser me = signUp("Abe Moon"), yan = signUp("Yan Ortiz");
        befriend(me, yan);
        // The friend, as the latest sign-up, is current here, so this message goes to the first
        // user and opens the conversation.
        call(api().sendMessage(new SendMessageRequest(me.getUid(), "Hi there")));
        signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navChat).performClick();
        ChatListActivity list = open(main, ChatListActivity.class);
        LinearLayout rows = list.findViewById(R.id.layoutChatList);
        waitFor(() -> rows.getChildAt(0) instanceof LinearLayout);
        // A chat list row shows the friend's initial, the friend's name, the last message and its
        // relative time, in that order.
        assertEquals(List.of("Y", "Yan Ortiz", "Hi there", "just now"), texts(rows));
        rows.getChildAt(0).performClick();
        chat = open(list, ChatActivity.class);
        messages = chat.findViewById(R.id.layoutMessages);
        waitFor(() -> messages.getChildCount() == 1);
        assertEquals("Yan Ortiz", ((TextView) chat.findViewById(R.id.tvFriendName)).getText().toString());
        assertEquals("Hi there", bubble(0));
        // The reply becomes row 2 of 2, and the input must be empty once the send completes.
        send("Hello back", 2);
        assertEquals("", ((EditText) chat.findViewById(R.id.etMessage)).getText().toString());

        signIn(yan);
        call(api().sendMessage(new SendMessageRequest(me.getUid(), "How are you?")));
        signIn(me);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));          // the next poll
        waitFor(() -> messages.getChildCount() == 3);
        assertEquals("How are you?", bubble(2));
        // The server agrees with the screen: the conversation holds all three messages, read from
        // the friend's side.
        assertEquals(3, call(api().getMessages(yan.getUid(), 0)).messages.size());

        signIn(yan);
        call(api().sendMessage(new SendMessageRequest(me.getUid(), "Still there?")));
        signIn(me);
        // One poll is allowed to start, then the clock moves so that the next poll is due before
        // the first reply is handled. Both may fetch the same new message, yet the row count must
        // end at exactly four.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));          // a poll starts,
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));                 // the next is due before its reply is seen
        waitFor(() -> messages.getChildCount() >= 4);
        // A short real pause followed by an idle gives any late duplicate response time to arrive
        // and be drawn before the count is checked.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(4, messages.getChildCount());                          // shown once
    }

    @Test
    public void ownMessagesAreEditedReactedToAndDeletedWhileTheFriendsTakeOnlyReactions() throws Exception {
        // chatWith leaves the friend's message as row 0, so the message sent next is row 1.
        FirebaseUser zed = chatWith("Bea Nash", "Zed Pope");
        send("Sure, at noom", 2);
        // The popup for the friend's message hides the edit option; the edit option is then used
        // from the popup for the user's own message.
        assertEquals(View.GONE, actions(0).findViewById(R.id.rowEditOption).getVisibility());
        // Choosing edit puts the old text back into the input and shows the editing banner; the
        // next send replaces the message instead of adding a row.
        actions(1).findViewById(R.id.rowEditOption).performClick();
        EditText input = chat.findViewById(R.id.etMessage);
        assertEquals("Sure, at noom", input.getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layoutEditingBanner).getVisibility());
        input.setText("Sure, at noon");
        chat.findViewById(R.id.btnSend).performClick();
        waitFor(() -> messages.getChildCount() == 2 && bubble(1).equals("Sure, at noon"));
        // The row's second text is its meta line, which must end with the edited marker after the
        // change.
        assertTrue(texts(messages.getChildAt(1)).get(1).endsWith(" · edited"));

        ((ViewGroup) actions(0).findViewById(R.id.layoutReactionRow)).getChildAt(1).performClick();   // ❤️
        // The second reaction in the row was picked; the friend's row then gains a third text
        // holding that reaction.
        waitFor(() -> messages.getChildCount() == 2 && texts(messages.getChildAt(0)).size() == 3);
        assertEquals("❤️", texts(messages.getChildAt(0)).get(2));
        actions(1).findViewById(R.id.rowDeleteOption).performClick();
        // Confirming the delete keeps the row but replaces its bubble text with the deleted
        // placeholder, so the count stays at two.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> messages.getChildCount() == 2 && bubble(1).equals("🚫 This message was deleted"));

        // The server copy agrees: the reaction sits on the friend's message, and the user's own
        // message has both edited and deleted set to 1.
        List<MessagesResponse.MessageItem> held = call(api().getMessages(zed.getUid(), 0)).messages;
        assertEquals("❤️", held.get(0).reactions.values().iterator().next());
        assertEquals(1, held.get(1).edited);
        assertEquals(1, held.get(1).deleted);
    }

    @Test
    public void blockingShowsTheBannerUnblockingClearsItAndDeletingTheConversationCloses() throws Exception {
        FirebaseUser ida = chatWith("Cal Ruiz", "Ida Shaw");
        TextView banner = chat.findViewById(R.id.tvBlockedBanner);
        chat.findViewById(R.id.btnChatMenu).performClick();
        // Blocking waits for confirmation, then shows the banner, disables the input and is
        // recorded on the server as i_blocked_them.
        pick(0);                                        // Block User
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("You have blocked this user", banner.getText().toString());
        assertFalse(chat.findViewById(R.id.etMessage).isEnabled());
        assertTrue(call(api().checkBlock(ida.getUid())).i_blocked_them);
        chat.findViewById(R.id.btnChatMenu).performClick();
        // While the user is blocked, position 0 is Unblock, and it acts at once, so no dialog is
        // pressed before waiting for the banner to hide.
        pick(0);                                        // Unblock User, without asking
        waitFor(() -> banner.getVisibility() == View.GONE);
        assertTrue(chat.findViewById(R.id.btnSend).isEnabled());

        chat.findViewById(R.id.btnChatMenu).performClick();
        // Deleting the conversation after confirmation finishes the screen, shows a toast and
        // leaves no messages on the server.
        pick(1);                                        // Delete Conversation
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(chat::isFinishing);
        assertEquals("Conversation deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(call(api().getMessages(ida.getUid(), 0)).messages.isEmpty());
    }

    /** Me and a friend who wrote first; the chat is open with their message shown. */
    private FirebaseUser chatWith(String myName, String friendName) throws Exception {
        // The ChatActivity is built with the friendUid and friendName extras that the screen
        // reads. It assigns chat and messages for the other helpers and returns the friend so a
        // test can query that conversation on the server.
        FirebaseUser me = signUp(myName), friend = signUp(friendName);
        befriend(me, friend);
        call(api().sendMessage(new SendMessageRequest(me.getUid(), "Lunch?")));
        signIn(me);
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("friendUid", friend.getUid()).putExtra("friendName", friendName)).setup().get();
        messages = chat.findViewById(R.id.layoutMessages);
        waitFor(() -> messages.getChildCount() == 1);
        return friend;
    }

    /**
     * Types the text, presses send, then waits until the list holds count rows, where count is the
     * expected total. After chatWith, the first send passes 2, and the new message must be in the
     * last bubble.
     */
    private void send(String text, int count) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
        waitFor(() -> messages.getChildCount() == count);
        assertEquals(text, bubble(count - 1));
    }

    private String bubble(int i) {
        // Returns the text of the bubble in row i; it fails with a cast or null error if the row
        // is not a view group whose first child is a TextView.
        return ((TextView) ((ViewGroup) messages.getChildAt(i)).getChildAt(0)).getText().toString();
    }

    /** Long-presses the bubble and returns the actions popup it opened. */
    private View actions(int i) {
        ((ViewGroup) messages.getChildAt(i)).getChildAt(0).performLongClick();
        // The long press posts the popup through the main looper, so the looper is idled before
        // the latest popup window is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
