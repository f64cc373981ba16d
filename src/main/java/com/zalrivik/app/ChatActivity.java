/*
 * Shows a one-to-one chat with the friend whose uid and name arrive in the launching intent. A
 * main-thread handler polls the server every three seconds for messages newer than a timestamp
 * cursor and appends a bubble, built in code, for each one. Long-pressing a bubble opens a popup
 * for reactions, editing and deleting; after each of these the server call is followed by a full
 * reload that clears the list and resets the cursor. Block status is read at start and after every
 * block or unblock, and it enables or disables the input. One send button either sends a new
 * message or saves an edit, depending on editingMessageId.
 */
package com.zalrivik.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.zalrivik.app.models.CheckBlockResponse;
import com.zalrivik.app.models.EditMessageRequest;
import com.zalrivik.app.models.FriendUidBody;
import com.zalrivik.app.models.MessageIdBody;
import com.zalrivik.app.models.MessagesResponse;
import com.zalrivik.app.models.ReactMessageRequest;
import com.zalrivik.app.models.SendMessageRequest;
import com.zalrivik.app.models.SendMessageResponse;
import com.zalrivik.app.models.SimpleMessageResponse;
import com.zalrivik.app.models.SimpleResponse;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared mutable state lives in fields: the message cursor, the editing sentinel, the send guard
 * and the two block flags, all read and written from the screen's callbacks.
 */
public class ChatActivity extends BaseActivity {

    /**
     * The delay is counted from when a fetch is enqueued, not from when its reply arrives, so slow
     * replies can overlap with the next tick; the cursor check in fetchNewMessages drops the stale
     * ones.
     */
    private static final long POLL_INTERVAL_MS = 3000L;
    /**
     * Five minutes, 5 × 60 × 1000 = 300000 ms, compared with device time minus the message
     * timestamp, so timestamps are treated as epoch milliseconds.
     */
    private static final long EDIT_WINDOW_MS = 5 * 60 * 1000L;
    /**
     * Array order is the left-to-right order of the popup's reaction row, and the chosen string
     * itself is sent to the server.
     */
    private static final String[] REACTION_EMOJIS = {"👍", "❤️", "😂", "😮", "😢", "🙏"};

    private ApiService apiService;
    private String myUid;
    private String friendUid;
    private String friendName;

    private LinearLayout layoutMessages;
    private ScrollView scrollMessages;
    private EditText etMessage;
    private TextView btnSend;
    private TextView tvBlockedBanner;
    private LinearLayout layoutEditingBanner;
    private TextView btnCancelEditMsg;

    /**
     * Set while a send request is in flight so that sendMessage ignores further taps until the
     * reply or failure arrives.
     */
    private boolean isSending = false;
    /**
     * Both block flags start false and change only on a successful checkBlock reply, so the input
     * stays enabled until that first reply lands.
     */
    private boolean iBlockedThem = false;
    private boolean theyBlockedMe = false;
    /**
     * -1 means no edit is in progress; any other value is the id of the message being edited and
     * routes the send button to saveEditedMessage.
     */
    private long editingMessageId = -1L;

    /**
     * Largest timestamp already shown; 0 asks the server for the whole conversation, and
     * refreshAllMessages sets it back to 0.
     */
    private long lastMessageTimestamp = 0;

    /**
     * Bound to the main looper so the poll runnable, and the view changes it leads to, run on the
     * UI thread.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so that the runnable can reschedule itself and onDestroy can remove it.
     */
    private Runnable pollRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        apiService = ApiClient.getInstance().create(ApiService.class);
        // The signed-in user's uid decides which bubbles count as mine and which reaction is mine.
        myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        friendUid = getIntent().getStringExtra("friendUid");
        friendName = getIntent().getStringExtra("friendName");

        ImageView btnBack = findViewById(R.id.btnBack);
        TextView tvFriendName = findViewById(R.id.tvFriendName);
        TextView btnChatMenu = findViewById(R.id.btnChatMenu);
        btnSend = findViewById(R.id.btnSend);
        tvBlockedBanner = findViewById(R.id.tvBlockedBanner);
        layoutEditingBanner = findViewById(R.id.layoutEditingBanner);
        btnCancelEditMsg = findViewById(R.id.btnCancelEditMsg);
        layoutMessages = findViewById(R.id.layoutMessages);
        scrollMessages = findViewById(R.id.scrollMessages);
        etMessage = findViewById(R.id.etMessage);

        tvFriendName.setText(friendName);

        btnBack.setOnClickListener(v -> finish());
        btnSend.setOnClickListener(v -> onSendButtonClicked());
        btnChatMenu.setOnClickListener(v -> showChatMenu());
        btnCancelEditMsg.setOnClickListener(v -> cancelEditMode());

        // The block check runs in parallel with the first poll; messages load whatever the block
        // status is.
        refreshBlockStatus();
        startPolling();
    }

    // ==================== POLLING ====================
    private void startPolling() {
        // Each run schedules the next one, so the chain keeps going until onDestroy removes it;
        // the fetch is asynchronous, so the delay does not wait for its reply.
        pollRunnable = () -> {
            fetchNewMessages();
            pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        };
        // post runs the first fetch at once rather than after the first three-second delay.
        pollHandler.post(pollRunnable);
    }

    private void fetchNewMessages() {
        // Only messages after the cursor are requested, and each one is appended as a new bubble.
        // Bubbles already on screen are never updated here. A reply is dropped when the cursor
        // moved since its request, because another reply already showed its messages.
        final long since = lastMessageTimestamp;
        apiService.getMessages(friendUid, since)
                .enqueue(new Callback<MessagesResponse>() {
                    @Override
                    public void onResponse(Call<MessagesResponse> call,
                                           Response<MessagesResponse> response) {
                        // Example: a poll and a send-triggered fetch both ask with since 1000; the
                        // first reply appends its messages and raises the cursor to 1500, so the
                        // second sees 1000 ≠ 1500 and returns, and no bubble is added twice.
                        if (since != lastMessageTimestamp) return;
                        if (!response.isSuccessful() || response.body() == null
                                || response.body().messages == null) return;
                        List<MessagesResponse.MessageItem> newMessages = response.body().messages;
                        if (newMessages.isEmpty()) return;
                        for (MessagesResponse.MessageItem msg : newMessages) {
                            addMessageBubble(msg);
                            // The cursor ends at the largest timestamp in the batch, even if the
                            // server returns messages out of order; the bubbles themselves are
                            // appended in the order received.
                            if (msg.timestamp > lastMessageTimestamp) {
                                lastMessageTimestamp = msg.timestamp;
                            }
                        }
                        // Posted so the scroll runs after the new views are laid out; scrolling at
                        // once would stop short of the new bottom.
                        scrollMessages.post(() ->
                                scrollMessages.fullScroll(ScrollView.FOCUS_DOWN));
                    }

                    @Override
                    public void onFailure(Call<MessagesResponse> call, Throwable t) {}
                });
    }

    // ==================== BLOCK STATUS ====================
    private void refreshBlockStatus() {
        apiService.checkBlock(friendUid).enqueue(new Callback<CheckBlockResponse>() {
            @Override
            public void onResponse(Call<CheckBlockResponse> call,
                                   Response<CheckBlockResponse> response) {
                // The flags change only on a successful reply; on an error or a failure they keep
                // their previous values.
                if (response.isSuccessful() && response.body() != null) {
                    iBlockedThem = response.body().i_blocked_them;
                    theyBlockedMe = response.body().they_blocked_me;
                    updateBlockedUi();
                }
            }

            @Override
            public void onFailure(Call<CheckBlockResponse> call, Throwable t) {}
        });
    }

    private void updateBlockedUi() {
        // A block in either direction disables typing and sending.
        boolean cannotMessage = iBlockedThem || theyBlockedMe;
        tvBlockedBanner.setVisibility(cannotMessage ? View.VISIBLE : View.GONE);
        // iBlockedThem is checked first, so when both users have blocked each other the banner
        // shows the user's own block.
        if (iBlockedThem) {
            tvBlockedBanner.setText("You have blocked this user");
        } else if (theyBlockedMe) {
            tvBlockedBanner.setText("This user is not accepting messages");
        }
        etMessage.setEnabled(!cannotMessage);
        btnSend.setEnabled(!cannotMessage);
        // The button is dimmed to 40% opacity when disabled and shown at full opacity otherwise.
        btnSend.setAlpha(cannotMessage ? 0.4f : 1.0f);
    }

    // ==================== CHAT MENU (Block / Delete Conversation) ====================
    private void showChatMenu() {
        // The label follows the last known block status from the server.
        String blockOrUnblock = iBlockedThem ? "Unblock User" : "Block User";
        String[] options = {blockOrUnblock, "Delete Conversation"};

        new AlertDialog.Builder(this)
                .setItems(options, (dialog, which) -> {
                    // which is the index into options: 0 is the block toggle and 1 is Delete
                    // Conversation.
                    if (which == 0) {
                        toggleBlock();
                    } else {
                        confirmDeleteConversation();
                    }
                })
                .show();
    }

    private void toggleBlock() {
        // Unblocking happens straight away, while blocking first asks for confirmation in the else
        // branch.
        if (iBlockedThem) {
            apiService.unblockUser(new FriendUidBody(friendUid))
                    .enqueue(new Callback<SimpleResponse>() {
                        @Override
                        public void onResponse(Call<SimpleResponse> call,
                                               Response<SimpleResponse> response) {
                            boolean done = response.isSuccessful() && response.body() != null && response.body().success;
                            Toast.makeText(ChatActivity.this,
                                    done ? friendName + " has been unblocked" : "Failed to unblock", Toast.LENGTH_SHORT).show();
                            // Block status is re-read from the server after either outcome instead
                            // of flipping the flag locally, so the banner and input match what the
                            // server holds.
                            refreshBlockStatus();
                        }

                        @Override
                        public void onFailure(Call<SimpleResponse> call, Throwable t) {
                            // On a network failure there is no refresh, so the block flags and the
                            // UI stay as they were.
                            Toast.makeText(ChatActivity.this,
                                    "Failed to unblock: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Block User")
                    .setMessage("Blocking " + friendName + " means neither of you can send messages to each other.")
                    .setPositiveButton("Block", (dialog, which) ->
                            apiService.blockUser(new FriendUidBody(friendUid))
                                    .enqueue(new Callback<SimpleResponse>() {
                                        @Override
                                        public void onResponse(Call<SimpleResponse> call,
                                                               Response<SimpleResponse> response) {
                                            boolean done = response.isSuccessful() && response.body() != null && response.body().success;
                                            Toast.makeText(ChatActivity.this,
                                                    done ? friendName + " has been blocked" : "Failed to block",
                                                    Toast.LENGTH_SHORT).show();
                                            // As with unblocking, the flags come from a fresh
                                            // checkBlock call rather than being set here.
                                            refreshBlockStatus();
                                        }

                                        @Override
                                        public void onFailure(Call<SimpleResponse> call, Throwable t) {
                                            Toast.makeText(ChatActivity.this,
                                                    "Failed to block: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }))
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    private void confirmDeleteConversation() {
        new AlertDialog.Builder(this)
                .setTitle("Delete Conversation")
                .setMessage("All messages in this conversation will be permanently deleted for both users. Continue?")
                .setPositiveButton("Delete", (dialog, which) -> deleteConversation())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void deleteConversation() {
        // The request identifies the conversation only by friendUid; the server pairs it with the
        // signed-in user.
        apiService.deleteConversation(new FriendUidBody(friendUid))
                .enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Call<SimpleResponse> call,
                                           Response<SimpleResponse> response) {
                        if (!response.isSuccessful() || response.body() == null || !response.body().success) {
                            Toast.makeText(ChatActivity.this,
                                    "Failed to delete", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(ChatActivity.this,
                                "Conversation deleted", Toast.LENGTH_SHORT).show();
                        // The screen closes on a successful response. A failure keeps it open.
                        finish();
                    }

                    @Override
                    public void onFailure(Call<SimpleResponse> call, Throwable t) {
                        Toast.makeText(ChatActivity.this,
                                "Failed to delete: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // ==================== SEND or EDIT ====================
    private void onSendButtonClicked() {
        // One button serves both modes; a non-sentinel editingMessageId means the text is saved as
        // an edit.
        if (editingMessageId != -1L) {
            saveEditedMessage();
        } else {
            sendMessage();
        }
    }

    private void sendMessage() {
        // Drops taps that arrive while the previous send is still in flight.
        if (isSending) return;
        // Text is trimmed, so input that is only whitespace is never sent, and the trimmed text is
        // what is sent.
        String messageText = etMessage.getText().toString().trim();
        if (TextUtils.isEmpty(messageText)) return;
        // The cached flags are checked again here because the send callback re-enables the button
        // whatever the block status is.
        if (iBlockedThem || theyBlockedMe) {
            Toast.makeText(this, "You cannot message this user", Toast.LENGTH_SHORT).show();
            return;
        }
        isSending = true;
        // The button is disabled as well as guarded by isSending, so it shows as busy during the
        // request.
        btnSend.setEnabled(false);
        apiService.sendMessage(new SendMessageRequest(friendUid, messageText))
                .enqueue(new Callback<SendMessageResponse>() {
                    @Override
                    public void onResponse(Call<SendMessageResponse> call,
                                           Response<SendMessageResponse> response) {
                        // Unlocked before the reply is examined, so both success and server errors
                        // let the user send again.
                        isSending = false;
                        btnSend.setEnabled(true);
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success) {
                            // The input is cleared only on success, and new messages are fetched
                            // at once instead of waiting for the next tick; the cursor check keeps
                            // this fetch and a poll from both adding the same messages.
                            etMessage.setText("");
                            fetchNewMessages();
                        } else if (response.body() != null) {
                            Toast.makeText(ChatActivity.this, response.body().error, Toast.LENGTH_LONG).show();
                        } else if (response.errorBody() != null) {
                            try {
                                // Reading the error body can throw, and in that case a generic
                                // message is shown instead.
                                Toast.makeText(ChatActivity.this, response.errorBody().string(), Toast.LENGTH_LONG).show();
                            } catch (Exception ignored) {
                                Toast.makeText(ChatActivity.this, "Message send failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SendMessageResponse> call, Throwable t) {
                        isSending = false;
                        btnSend.setEnabled(true);
                        Toast.makeText(ChatActivity.this,
                                "Message send failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // ==================== EDIT MODE ====================
    private void enterEditMode(MessagesResponse.MessageItem msg) {
        editingMessageId = msg.id;
        // The message's current text is placed in the input with the cursor at its end, so that
        // the user edits rather than retypes it.
        etMessage.setText(msg.text);
        etMessage.setSelection(etMessage.getText().length());
        etMessage.requestFocus();
        layoutEditingBanner.setVisibility(View.VISIBLE);
    }

    private void cancelEditMode() {
        // Leaving edit mode also clears the input, so the text being edited is discarded.
        editingMessageId = -1L;
        etMessage.setText("");
        layoutEditingBanner.setVisibility(View.GONE);
    }

    private void saveEditedMessage() {
        String newText = etMessage.getText().toString().trim();
        // Empty or whitespace-only edits are not sent, and edit mode stays on.
        if (TextUtils.isEmpty(newText) || editingMessageId == -1L) return;

        apiService.editMessage(new EditMessageRequest(editingMessageId, newText))
                .enqueue(new Callback<SimpleMessageResponse>() {
                    @Override
                    public void onResponse(Call<SimpleMessageResponse> call,
                                           Response<SimpleMessageResponse> response) {
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success) {
                            // A full reload is needed because fetchNewMessages only appends new
                            // bubbles, so the edited text would otherwise never replace the old
                            // bubble.
                            cancelEditMode();
                            refreshAllMessages();
                        } else {
                            // Every non-success reply shows this same text; edit mode stays on, so
                            // the user can change the text and retry or cancel.
                            Toast.makeText(ChatActivity.this,
                                    "Edit window expired or not authorized",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
                        Toast.makeText(ChatActivity.this,
                                "Edit failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // ==================== REFRESH ALL ====================
    private void refreshAllMessages() {
        // Order matters: the views are cleared and the cursor is reset to 0, so the next fetch
        // asks for the whole history, and replies to requests sent with the old cursor fail the
        // cursor check and are dropped.
        layoutMessages.removeAllViews();
        lastMessageTimestamp = 0;
        fetchNewMessages();
    }

    // ==================== MESSAGE BUBBLE ====================
    private void addMessageBubble(MessagesResponse.MessageItem msg) {
        // Ownership sets the bubble's side, its background and whether edit, delete and Seen
        // apply.
        boolean isMine = myUid.equals(msg.sender_uid);
        // The server sends these flags as integers, and only exactly 1 counts as true.
        boolean isDeleted = msg.deleted == 1;
        boolean isEdited = msg.edited == 1;
        boolean isSeen = msg.seen == 1;

        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins and paddings in this method are raw pixels, not density-scaled units.
        wrapperParams.bottomMargin = 12;
        wrapperParams.gravity = isMine ? Gravity.END : Gravity.START;
        wrapper.setLayoutParams(wrapperParams);
        wrapper.setTag("msg_" + msg.id);

        TextView bubble = new TextView(this);
        if (isDeleted) {
            bubble.setText("🚫 This message was deleted");
            bubble.setTextColor(getResources().getColor(R.color.text_gray));
            bubble.setTypeface(null, android.graphics.Typeface.ITALIC);
        } else {
            bubble.setText(msg.text);
            bubble.setTextColor(getResources().getColor(R.color.text_white));
        }
        bubble.setTextSize(14);
        bubble.setPadding(28, 20, 28, 20);
        bubble.setBackgroundResource(isMine
                ? R.drawable.bg_message_sent
                : R.drawable.bg_message_received);

        // Worked example: a timestamp of 1000000 and a current time of 1290000 give 290000 ≤
        // 300000, so the message is editable, while a current time of 1300001 gives 300001 and it
        // is not; the test runs once, when the bubble is built.
        boolean canEdit = isMine && !isDeleted
                && (System.currentTimeMillis() - msg.timestamp) <= EDIT_WINDOW_MS;
        // Deleting has no time limit, unlike editing.
        boolean canDelete = isMine && !isDeleted;

        bubble.setOnLongClickListener(v -> {
            // Deleted bubbles consume the long-press but open nothing; for other users' messages
            // the popup still opens, with reactions only.
            if (isDeleted) return true;
            showMessageActionsPopup(v, msg, canEdit, canDelete);
            return true;
        });

        LinearLayout metaRow = new LinearLayout(this);
        metaRow.setOrientation(LinearLayout.HORIZONTAL);
        metaRow.setGravity(isMine ? Gravity.END : Gravity.START);

        TextView timeText = new TextView(this);
        // A 12-hour clock with AM or PM in the device locale and time zone, for example 02:05 PM;
        // a new formatter is created for each bubble.
        String timeStr = new SimpleDateFormat("hh:mm a", Locale.getDefault())
                .format(msg.timestamp);
        timeText.setText(timeStr + (isEdited ? " · edited" : ""));
        timeText.setTextColor(getResources().getColor(R.color.text_gray));
        timeText.setTextSize(10);
        timeText.setPadding(4, 4, 4, 0);
        metaRow.addView(timeText);

        wrapper.addView(bubble);
        wrapper.addView(metaRow);

        // Reactions map a user key to one emoji each, and they are shown only for messages that
        // are not deleted.
        if (!isDeleted && msg.reactions != null && !msg.reactions.isEmpty()) {
            TextView reactionRow = new TextView(this);
            // LinkedHashMap keeps emojis in first-seen order. Example: values 👍, ❤️, 👍 give counts
            // 👍=2 and ❤️=1, rendered as "👍2 ❤️".
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (String emoji : msg.reactions.values()) {
                counts.put(emoji, counts.getOrDefault(emoji, 0) + 1);
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                sb.append(entry.getKey());
                // A count of 1 shows the emoji alone, without a number.
                if (entry.getValue() > 1) sb.append(entry.getValue());
                sb.append(" ");
            }
            // trim removes the trailing space that the loop leaves after the last entry.
            reactionRow.setText(sb.toString().trim());
            reactionRow.setTextSize(13);
            reactionRow.setPadding(8, 2, 8, 0);
            wrapper.addView(reactionRow);
        }

        // Seen appears only under my own messages that are not deleted and that the server marks
        // as seen.
        if (!isDeleted && isMine && isSeen) {
            TextView seenText = new TextView(this);
            seenText.setText("Seen");
            seenText.setTextColor(getResources().getColor(R.color.accent_gold));
            seenText.setTextSize(10);
            seenText.setGravity(Gravity.END);
            wrapper.addView(seenText);
        }

        layoutMessages.addView(wrapper);
    }

    // ==================== MESSAGE ACTIONS POPUP ====================
    private void showMessageActionsPopup(View anchorView, MessagesResponse.MessageItem msg,
                                         boolean canEdit, boolean canDelete) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_message_actions, null);

        LinearLayout layoutReactionRow = popupView.findViewById(R.id.layoutReactionRow);
        LinearLayout rowEditOption = popupView.findViewById(R.id.rowEditOption);
        LinearLayout rowDeleteOption = popupView.findViewById(R.id.rowDeleteOption);

        // The final true makes the popup focusable, so it takes touches and the back key; the
        // background drawable is set so that touches outside it dismiss it.
        PopupWindow popupWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(12);

        // Reactions are keyed by uid, so this finds my current emoji, if there is one, so that it
        // can be highlighted.
        String myExistingReaction = (msg.reactions != null)
                ? msg.reactions.get(myUid) : null;

        for (String emoji : REACTION_EMOJIS) {
            TextView emojiView = new TextView(this);
            emojiView.setText(emoji);
            emojiView.setTextSize(24);
            emojiView.setPadding(14, 6, 14, 6);
            if (emoji.equals(myExistingReaction)) {
                emojiView.setBackgroundResource(R.drawable.bg_you_circle);
            }
            emojiView.setOnClickListener(v -> {
                // The popup is dismissed after the request is enqueued, and the list reloads when
                // the reply arrives.
                toggleReaction(msg.id, emoji, myExistingReaction);
                popupWindow.dismiss();
            });
            layoutReactionRow.addView(emojiView);
        }

        // The edit and delete rows are shown only when allowed; otherwise they keep the visibility
        // given by the layout file.
        if (canEdit) {
            rowEditOption.setVisibility(View.VISIBLE);
            rowEditOption.setOnClickListener(v -> {
                enterEditMode(msg);
                popupWindow.dismiss();
            });
        }

        if (canDelete) {
            rowDeleteOption.setVisibility(View.VISIBLE);
            rowDeleteOption.setOnClickListener(v -> {
                // The popup is dismissed before the confirmation dialog opens, so the two never
                // show together.
                popupWindow.dismiss();
                confirmDeleteMessage(msg.id);
            });
        }

        // The view is measured before it is shown, because its height is not known until it is
        // laid out, and that height is needed to place the popup above the bubble.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupHeight = popupView.getMeasuredHeight();

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int xOffset = location[0];
        // Example: an anchor top at y=900 with a popup height of 300 gives 900-300-16=584, above
        // the bubble; an anchor top at y=100 gives -216, so the popup goes below instead, at 100 +
        // anchor height + 8.
        int yOffset = location[1] - popupHeight - 16;
        if (yOffset < 0) yOffset = location[1] + anchorView.getHeight() + 8;

        // With NO_GRAVITY the offsets are absolute screen coordinates measured from the top-left
        // corner.
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    private void toggleReaction(long messageId, String emoji, String existingReaction) {
        // The request body carries only the message id and the chosen emoji.
        apiService.reactMessage(new ReactMessageRequest(messageId, emoji))
                .enqueue(new Callback<SimpleMessageResponse>() {
                    @Override
                    public void onResponse(Call<SimpleMessageResponse> call,
                                           Response<SimpleMessageResponse> response) {
                        // The list is reloaded on any response, error statuses included, so it
                        // shows whatever the server now holds; a network failure leaves it
                        // untouched.
                        refreshAllMessages();
                    }

                    @Override
                    public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {}
                });
    }

    private void confirmDeleteMessage(long messageId) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Message")
                .setMessage("Delete this message? Both users will see it as deleted.")
                .setPositiveButton("Delete", (dialog, which) ->
                        apiService.deleteMessage(new MessageIdBody(messageId))
                                .enqueue(new Callback<SimpleMessageResponse>() {
                                    @Override
                                    public void onResponse(Call<SimpleMessageResponse> call,
                                                           Response<SimpleMessageResponse> response) {
                                        // As with reactions, any response triggers a full reload;
                                        // the deleted message comes back flagged and shows as the
                                        // deleted placeholder.
                                        refreshAllMessages();
                                    }

                                    @Override
                                    public void onFailure(Call<SimpleMessageResponse> call,
                                                          Throwable t) {}
                                }))
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending tick so the poll chain stops; a request already enqueued can still
        // call back after this.
        pollHandler.removeCallbacks(pollRunnable);
    }
}
