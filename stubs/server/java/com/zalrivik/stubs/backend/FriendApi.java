// Replacement of the app's server (the *.php API of ApiService), for tests and the start: the
// friend endpoints (search, requests, friends with tags and types, blocking, blast messages) and
// the chat endpoints (chat list, messages, edits, reactions, unread counts).
package com.zalrivik.stubs.backend;

import static com.zalrivik.stubs.backend.BackendServer.fail;
import static com.zalrivik.stubs.backend.BackendServer.map;
import static com.zalrivik.stubs.backend.BackendServer.ok;

import com.google.gson.JsonElement;
import com.zalrivik.stubs.backend.BackendServer.Req;
import com.zalrivik.stubs.backend.State.FriendRequest;
import com.zalrivik.stubs.backend.State.Link;
import com.zalrivik.stubs.backend.State.Message;
import com.zalrivik.stubs.backend.State.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FriendApi {

    /** Messages may be edited this long after sending (the app offers the edit as long). */
    private static final long EDIT_WINDOW_MS = 5 * 60 * 1000L;

    private FriendApi() {}

    static void routes(BackendServer s) {
        State st = s.state;

        // ── friends ──
        s.get("search_users.php", r -> {
            String q = r.q("q") == null ? "" : r.q("q").toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<>();
            for (User u : st.users.values()) {
                if (u == r.me || q.isEmpty() || u.blocked.contains(r.uid) || !matches(u, q)) continue;
                out.add(map("uid", u.uid, "name", u.name, "email", u.email, "profile_picture", u.profile_picture));
            }
            return map("users", out);
        });
        s.post("send_friend_request.php", r -> {
            User to = st.user(r.need("to_uid"));
            if (to == r.me) throw fail("You cannot add yourself");
            if (st.blockedEither(r.me, to)) throw fail("You cannot send a request to this user");
            if (st.areFriends(r.uid, to.uid)) throw fail("You are already connected");
            for (FriendRequest q : st.requests.values()) {
                if (q.from.equals(r.uid) && q.to.equals(to.uid)) throw fail("Request already sent");
                if (q.from.equals(to.uid) && q.to.equals(r.uid)) throw fail("This user already sent you a request");
            }
            checkFriendRoom(st, r.me);
            FriendRequest q = new FriendRequest();
            q.id = st.nextId();
            q.from = r.uid;
            q.to = to.uid;
            q.created_at = st.now();
            st.requests.put(q.id, q);
            st.notify(to.uid, "friend_request", "New friend request", r.me.name + " wants to connect with you", r.uid);
            return ok("message", "Friend request sent");
        });
        s.get("get_friend_requests.php", r -> {
            List<Object> out = new ArrayList<>();
            for (FriendRequest q : st.requests.values()) {
                User from = st.users.get(q.from);
                if (!q.to.equals(r.uid) || from == null) continue;
                out.add(map("id", q.id, "from_uid", from.uid, "from_name", from.name,
                        "from_profile_picture", from.profile_picture, "created_at", q.created_at));
            }
            return map("requests", out);
        });
        s.post("cancel_friend_request.php", r -> {
            FriendRequest q = st.requests.get(r.i("request_id"));
            if (q == null || !q.from.equals(r.uid)) throw fail("Request not found");
            st.requests.remove(q.id);
            return ok();
        });
        s.post("respond_friend_request.php", r -> {
            FriendRequest q = st.requests.get(r.i("request_id"));
            if (q == null || !q.to.equals(r.uid)) throw fail("Request not found");
            User from = st.user(q.from);
            if (!r.b("accept")) {
                st.requests.remove(q.id);
                return ok("message", "Friend request declined");
            }
            checkFriendRoom(st, r.me);
            checkFriendRoom(st, from);
            st.requests.remove(q.id);
            long now = st.now();
            st.linksOf(r.uid).put(from.uid, link(now));
            st.linksOf(from.uid).put(r.uid, link(now));
            st.notify(from.uid, "friend_accepted", "Friend request accepted",
                    r.me.name + " accepted your friend request", r.uid);
            return ok("message", "You are now connected with " + from.name);
        });
        s.get("get_friends.php", r -> {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Link> e : st.linksOf(r.uid).entrySet()) {
                User f = st.users.get(e.getKey());
                if (f == null) continue;
                Map<String, Object> item = map("uid", f.uid, "name", f.name, "profile_picture", f.profile_picture,
                        "social_whatsapp", f.socials.get("social_whatsapp"),
                        "social_telegram", f.socials.get("social_telegram"),
                        "connected_since", e.getValue().since, "friend_tags", e.getValue().tags,
                        "friend_type", e.getValue().type, "is_sos_active", st.sosActive(f.uid));
                if (f.allow_tracking != 0) item.putAll(UserApi.location(f));
                out.add(item);
            }
            return map("friends", out);
        });
        s.get("check_user_status.php", r -> {
            String other = r.q("target_uid");
            if (other != null && st.areFriends(r.uid, other)) return map("status", "connected");
            for (FriendRequest q : st.requests.values()) {
                if (q.from.equals(r.uid) && q.to.equals(other)) return map("status", "requested", "request_id", q.id);
                if (q.to.equals(r.uid) && q.from.equals(other)) return map("status", "received", "request_id", q.id);
            }
            return map("status", "none");
        });
        s.post("block_user.php", r -> {
            r.me.blocked.add(st.user(r.other()).uid);
            return ok();
        });
        s.post("unblock_user.php", r -> {
            r.me.blocked.remove(r.other());
            return ok();
        });
        s.get("check_block.php", r -> {
            User other = st.user(r.q("target_uid"));
            return map("i_blocked_them", r.me.blocked.contains(other.uid), "they_blocked_me", other.blocked.contains(r.uid));
        });
        s.post("remove_friend.php", r -> {
            String other = r.other();
            if (st.linksOf(r.uid).remove(other) == null) throw fail("Not connected with this user");
            st.linksOf(other).remove(r.uid);
            return ok();
        });
        s.post("add_friend_tag.php", r -> {
            String tag = r.need("tag_value");
            Link l = friendLink(st, r);
            if (!l.tags.contains(tag)) l.tags.add(tag);
            return ok();
        });
        s.post("remove_friend_tag.php", r -> {
            friendLink(st, r).tags.remove(r.need("tag_value"));
            return ok();
        });
        s.post("update_friend_type.php", r -> {
            friendLink(st, r).type = r.need("friend_type");
            return ok();
        });
        s.post("notify_nearby_users.php", r -> {
            String text = r.need("message");
            JsonElement targets = r.body.get("target_uids");
            int sent = 0;
            if (targets != null && targets.isJsonArray()) {
                for (JsonElement t : targets.getAsJsonArray()) {
                    User u = st.users.get(t.getAsString());
                    if (u == null || u == r.me || st.blockedEither(r.me, u)) continue;
                    st.notify(u.uid, "message", "Message from " + r.me.name, text, r.uid);
                    sent++;
                }
            }
            if (sent == 0) throw fail("No one to send the message to");
            return ok("sent_count", sent);
        });

        // ── chats ──
        s.get("get_chat_list.php", r -> {
            Map<String, Message> last = new LinkedHashMap<>();
            Map<String, Boolean> unread = new HashMap<>();
            for (Message m : st.messages.values()) {
                last.put(m.chat_id, m);
                if (m.to.equals(r.uid) && m.seen == 0) unread.put(m.chat_id, true);
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map.Entry<String, String[]> c : st.chats.entrySet()) {
                String[] pair = c.getValue();
                if (!pair[0].equals(r.uid) && !pair[1].equals(r.uid)) continue;
                User f = st.users.get(pair[0].equals(r.uid) ? pair[1] : pair[0]);
                Message m = last.get(c.getKey());
                if (f == null) continue;
                out.add(map("friend_uid", f.uid, "friend_name", f.name,
                        "last_message", m == null ? null : m.deleted == 1 ? "This message was deleted" : m.text,
                        "last_message_time", m == null ? null : m.timestamp, "chat_id", c.getKey(),
                        "unread", unread.getOrDefault(c.getKey(), false)));
            }
            out.sort((a, b) -> Long.compare(time(b), time(a)));
            return map("chats", out);
        });
        s.get("get_or_create_chat.php", r -> map("exists", true, "chat_id", chat(st, r.me, st.user(r.q("friend_uid")))));
        s.get("get_messages.php", r -> {
            String chatId = State.chatId(r.uid, st.user(r.q("friend_uid")).uid);
            long after = Long.parseLong(r.query.getOrDefault("after", "0"));
            List<Object> out = new ArrayList<>();
            for (Message m : st.messages.values()) {
                if (!m.chat_id.equals(chatId)) continue;
                if (m.to.equals(r.uid)) m.seen = 1;
                if (m.timestamp <= after) continue;
                out.add(map("id", m.id, "text", m.deleted == 1 ? "" : m.text, "timestamp", m.timestamp,
                        "sender_uid", m.sender_uid, "chat_id", m.chat_id, "reactions", m.reactions,
                        "deleted", m.deleted, "edited", m.edited, "seen", m.seen));
            }
            return map("messages", out);
        });
        s.post("send_message.php", r -> {
            String text = r.s("text") == null ? "" : r.s("text").trim();
            if (text.isEmpty()) throw fail(400, "Message is empty");
            User to = st.user(r.need("friend_uid"));
            if (st.blockedEither(r.me, to)) throw fail(403, "You cannot message this user");
            if (!st.areFriends(r.uid, to.uid)) throw fail(403, "You can only message your friends");
            long today = st.startOfToday();
            long sent = st.messages.values().stream().filter(m -> m.sender_uid.equals(r.uid) && m.timestamp >= today).count();
            if (sent >= st.limit(r.me.plan + "_message_daily")) {
                throw fail(429, "Daily message limit reached for the " + r.me.plan + " plan");
            }
            Message m = new Message();
            m.id = st.nextId();
            m.chat_id = chat(st, r.me, to);
            m.sender_uid = r.uid;
            m.to = to.uid;
            m.text = text;
            m.timestamp = st.stamp();
            st.messages.put(m.id, m);
            return ok("message_id", m.id, "timestamp", m.timestamp);
        });
        s.post("edit_message.php", r -> {
            Message m = ownMessage(st, r);
            if (st.now() - m.timestamp > EDIT_WINDOW_MS) throw fail("The edit window has expired");
            m.text = r.need("text");
            m.edited = 1;
            return ok("message", "Message edited");
        });
        s.post("delete_message.php", r -> {
            ownMessage(st, r).deleted = 1;
            return ok("message", "Message deleted");
        });
        s.post("react_message.php", r -> {
            Message m = st.messages.get(r.l("message_id"));
            if (m == null || (!m.sender_uid.equals(r.uid) && !m.to.equals(r.uid)) || m.deleted == 1) {
                throw fail("Message not found");
            }
            String emoji = r.need("emoji");
            if (m.reactions == null) m.reactions = new LinkedHashMap<>();
            if (emoji.equals(m.reactions.get(r.uid))) {
                m.reactions.remove(r.uid);
                return ok("message", "Reaction removed");
            }
            m.reactions.put(r.uid, emoji);
            return ok("message", "Reaction added");
        });
        s.post("delete_conversation.php", r -> {
            String chatId = State.chatId(r.uid, r.other());
            st.messages.values().removeIf(m -> m.chat_id.equals(chatId));
            st.chats.remove(chatId);
            return ok();
        });
        s.get("get_unread_counts.php", r -> {
            java.util.Set<String> chats = new java.util.HashSet<>();
            for (Message m : st.messages.values()) if (m.to.equals(r.uid) && m.seen == 0) chats.add(m.chat_id);
            long notes = st.notifications.values().stream().filter(n -> n.owner.equals(r.uid) && n.is_read == 0).count();
            return map("unread_chats", chats.size(), "unread_notifications", (int) notes);
        });
    }

    private static boolean matches(User u, String q) {
        return (u.name != null && u.name.toLowerCase(Locale.ROOT).contains(q))
                || (u.email != null && u.email.toLowerCase(Locale.ROOT).contains(q));
    }

    private static Link link(long since) {
        Link l = new Link();
        l.since = since;
        return l;
    }

    /** Room for one more friend under the user's plan limit (<plan>_friend). */
    private static void checkFriendRoom(State st, User u) {
        if (st.linksOf(u.uid).size() >= st.limit(u.plan + "_friend")) {
            throw BackendServer.fail((u.name == null ? "User" : u.name) + " has reached the friend limit of the " + u.plan + " plan");
        }
    }

    private static Link friendLink(State st, Req r) {
        Link l = st.linksOf(r.uid).get(r.need("friend_uid"));
        if (l == null) throw fail("Not connected with this user");
        return l;
    }

    /** The chat id of two users, creating the chat. */
    private static String chat(State st, User a, User b) {
        String id = State.chatId(a.uid, b.uid);
        st.chats.putIfAbsent(id, new String[] {a.uid, b.uid});
        return id;
    }

    private static Message ownMessage(State st, Req r) {
        Message m = st.messages.get(r.l("message_id"));
        if (m == null || !m.sender_uid.equals(r.uid) || m.deleted == 1) throw fail("Message not found");
        return m;
    }

    private static long time(Map<String, Object> chat) {
        Object t = chat.get("last_message_time");
        return t == null ? 0 : (Long) t;
    }
}
