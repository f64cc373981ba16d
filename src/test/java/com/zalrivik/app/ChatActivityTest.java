package com.zalrivik.app;

import static com.zalrivik.app.FriendsActivityTest.as;
import static com.zalrivik.app.FriendsActivityTest.befriend;
import static com.zalrivik.app.FriendsActivityTest.open;
import static com.zalrivik.app.FriendsActivityTest.pick;
import static com.zalrivik.app.FriendsActivityTest.press;
import static com.zalrivik.app.FriendsActivityTest.text;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.signUp;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
    }

    @Test
    public void homeChatListOpensTheChatWhereMessagesAreSentAndRepliesArrive() throws Exception {
        FirebaseUser me = signUp("Abe Moon"), yan = signUp("Yan Ortiz");
        befriend(me, yan);
        call(api().sendMessage(new SendMessageRequest(me.getUid(), "Hi there")));
        as(me);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navChat).performClick();
        ChatListActivity chats = open(main, ChatListActivity.class);
        LinearLayout rows = chats.findViewById(R.id.layoutChatList);
        waitFor(() -> rows.getChildCount() == 1 && rows.getChildAt(0) instanceof LinearLayout);
        List<TextView> texts = FriendsActivityTest.all(rows.getChildAt(0), TextView.class);
        assertEquals("Yan Ortiz", texts.get(1).getText().toString());
        assertEquals("Hi there", texts.get(2).getText().toString());
        rows.getChildAt(0).performClick();
        ChatActivity chat = open(chats, ChatActivity.class);

        LinearLayout messages = chat.findViewById(R.id.layoutMessages);
        waitFor(() -> messages.getChildCount() == 1);
        assertEquals("Yan Ortiz", text(chat.getWindow().getDecorView(), R.id.tvFriendName));
        assertEquals("Hi there", bubble(messages, 0).getText().toString());
        EditText input = chat.findViewById(R.id.etMessage);
        input.setText("Hello back");
        chat.findViewById(R.id.btnSend).performClick();
        waitFor(() -> messages.getChildCount() == 2);
        assertEquals("Hello back", bubble(messages, 1).getText().toString());
        assertEquals("", input.getText().toString());

        as(yan);
        call(api().sendMessage(new SendMessageRequest(me.getUid(), "How are you?")));
        as(me);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));     // the next poll
        waitFor(() -> messages.getChildCount() == 3);
        assertEquals("How are you?", bubble(messages, 2).getText().toString());
        assertEquals(3, call(api().getMessages(yan.getUid(), 0)).messages.size());
    }

    @Test
    public void ownMessagesAreEditedReactedToAndDeletedWhileTheFriendsOnlyTakeReactions() throws Exception {
        FirebaseUser me = signUp("Bea Nash"), zed = signUp("Zed Pope");
        befriend(me, zed);
        call(api().sendMessage(new SendMessageRequest(me.getUid(), "Lunch?")));
        as(me);
        ChatActivity chat = chat(zed, "Zed Pope");
        LinearLayout messages = chat.findViewById(R.id.layoutMessages);
        waitFor(() -> messages.getChildCount() == 1);
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Sure, at noom");
        chat.findViewById(R.id.btnSend).performClick();
        waitFor(() -> messages.getChildCount() == 2);

        assertEquals(View.GONE, actions(messages, 0).findViewById(R.id.rowEditOption).getVisibility());
        actions(messages, 1).findViewById(R.id.rowEditOption).performClick();
        EditText input = chat.findViewById(R.id.etMessage);
        assertEquals("Sure, at noom", input.getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layoutEditingBanner).getVisibility());
        input.setText("Sure, at noon");
        chat.findViewById(R.id.btnSend).performClick();
        waitFor(() -> messages.getChildCount() == 2 && bubble(messages, 1).getText().toString().equals("Sure, at noon"));
        assertTrue(FriendsActivityTest.all(messages.getChildAt(1), TextView.class).get(1).getText().toString().endsWith(" · edited"));

        ((ViewGroup) actions(messages, 0).findViewById(R.id.layoutReactionRow)).getChildAt(1).performClick();   // ❤️
        waitFor(() -> messages.getChildCount() == 2 && ((ViewGroup) messages.getChildAt(0)).getChildCount() == 3);
        assertEquals("❤️", ((TextView) ((ViewGroup) messages.getChildAt(0)).getChildAt(2)).getText().toString());

        actions(messages, 1).findViewById(R.id.rowDeleteOption).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> messages.getChildCount() == 2 && bubble(messages, 1).getText().toString().equals("🚫 This message was deleted"));

        List<MessagesResponse.MessageItem> held = call(api().getMessages(zed.getUid(), 0)).messages;
        assertEquals("❤️", held.get(0).reactions.get(me.getUid()));
        assertEquals(1, held.get(1).edited);
        assertEquals(1, held.get(1).deleted);
    }

    @Test
    public void blockingShowsTheBannerUnblockingClearsItAndDeletingTheConversationCloses() throws Exception {
        FirebaseUser me = signUp("Cal Ruiz"), ida = signUp("Ida Shaw");
        befriend(me, ida);
        call(api().sendMessage(new SendMessageRequest(me.getUid(), "Ping")));
        as(me);
        ChatActivity chat = chat(ida, "Ida Shaw");
        TextView banner = chat.findViewById(R.id.tvBlockedBanner);
        waitFor(() -> ((LinearLayout) chat.findViewById(R.id.layoutMessages)).getChildCount() == 1);

        chat.findViewById(R.id.btnChatMenu).performClick();
        pick(0);                                        // Block User
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("You have blocked this user", banner.getText().toString());
        assertFalse(chat.findViewById(R.id.etMessage).isEnabled());
        assertTrue(call(api().checkBlock(ida.getUid())).i_blocked_them);
        chat.findViewById(R.id.btnChatMenu).performClick();
        pick(0);                                        // Unblock User, without asking
        waitFor(() -> banner.getVisibility() == View.GONE);
        assertTrue(chat.findViewById(R.id.btnSend).isEnabled());

        chat.findViewById(R.id.btnChatMenu).performClick();
        pick(1);                                        // Delete Conversation
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(chat::isFinishing);
        assertEquals("Conversation deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(call(api().getMessages(ida.getUid(), 0)).messages.isEmpty());
    }

    @Test
    public void aFriendWhoBlockedMeGetsNoMessage() throws Exception {
        FirebaseUser me = signUp("Dee Vance"), jon = signUp("Jon Wyatt");
        befriend(me, jon);
        call(api().blockUser(new com.zalrivik.app.models.FriendUidBody(me.getUid())));
        as(me);
        ChatActivity chat = chat(jon, "Jon Wyatt");
        TextView banner = chat.findViewById(R.id.tvBlockedBanner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("This user is not accepting messages", banner.getText().toString());
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Hello?");
        chat.findViewById(R.id.btnSend).performClick();
        assertEquals("You cannot message this user", ShadowToast.getTextOfLatestToast());
        assertTrue(call(api().getMessages(jon.getUid(), 0)).messages.isEmpty());
    }

    private static ChatActivity chat(FirebaseUser friend, String name) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("friendUid", friend.getUid()).putExtra("friendName", name)).setup().get();
    }

    private static TextView bubble(LinearLayout messages, int i) {
        return (TextView) ((ViewGroup) messages.getChildAt(i)).getChildAt(0);
    }

    /** Long-presses the bubble and returns the actions popup it opened. */
    private static View actions(LinearLayout messages, int i) {
        bubble(messages, i).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
