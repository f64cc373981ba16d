// Replacement of the app's server (the *.php API of ApiService), for tests and the start: the
// user endpoints (account, profile, settings, pictures, referrals), locations, SOS alerts,
// notifications, smart tags and vehicles.
package com.zalrivik.stubs.backend;

import static com.zalrivik.stubs.backend.BackendServer.fail;
import static com.zalrivik.stubs.backend.BackendServer.map;
import static com.zalrivik.stubs.backend.BackendServer.ok;

import com.zalrivik.stubs.backend.State.Notification;
import com.zalrivik.stubs.backend.State.Sos;
import com.zalrivik.stubs.backend.State.Tag;
import com.zalrivik.stubs.backend.State.Upload;
import com.zalrivik.stubs.backend.State.User;
import com.zalrivik.stubs.backend.State.Vehicle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class UserApi {

    private UserApi() {}

    static void routes(BackendServer s) {
        State st = s.state;

        // ── account and profile ──
        s.post("sync_user.php", r -> {
            // The account's name names a user only until it has one of its own (caller() names it by uid).
            boolean unnamed = r.me.name == null || r.me.name.equals(r.me.uid);
            if (unnamed && r.s("name") != null && !r.s("name").trim().isEmpty()) r.me.name = r.s("name").trim();
            if (r.s("email") != null) r.me.email = r.s("email").trim();
            User u = r.me;
            return map("user", map("uid", u.uid, "name", u.name, "email", u.email, "role", u.role,
                    "plan", u.plan, "phone", u.phone));
        });
        s.get("get_profile.php", r -> {
            User u = r.q("uid") == null ? r.me : st.user(r.q("uid"));
            boolean self = u == r.me, connected = st.areFriends(r.uid, u.uid);
            Map<String, Object> p = map("uid", u.uid, "name", u.name, "role", u.role, "plan", u.plan,
                    "profile_picture", u.profile_picture, "is_connected", connected);
            if (self || connected) {
                p.putAll(map("email", u.email, "phone", u.phone, "credit_points", u.credit_points,
                        "allow_tracking", u.allow_tracking));
                p.putAll(u.socials);
                if (self || u.allow_tracking != 0) p.putAll(location(u));
            }
            if (self) p.putAll(map("my_referral", u.my_referral, "referral", u.referral));
            return map("user", p);
        });
        s.post("update_profile.php", r -> {
            User u = r.me;
            String referral = r.s("referral");
            if (referral != null && !referral.trim().isEmpty() && !referral.trim().equals(u.referral)) {
                referral = referral.trim();
                boolean known = false;
                for (User o : st.users.values()) known |= o != u && referral.equalsIgnoreCase(o.my_referral);
                if (!known) throw fail("Unknown referral code");
                u.referral = referral.toUpperCase();
            }
            if (r.s("name") != null) u.name = r.need("name");
            if (r.s("phone") != null) u.phone = r.s("phone").trim();
            for (String k : State.SOCIALS) if (r.s(k) != null) u.socials.put(k, r.s(k).trim());
            return ok();
        });
        s.post("update_fcm_token.php", r -> {
            r.me.fcm_token = r.need("fcm_token");
            return ok();
        });
        s.post("update_allow_tracking.php", r -> {
            r.me.allow_tracking = r.i("allow") != 0 ? 1 : 0;
            return ok();
        });
        s.get("get_anti_theft.php", r -> {
            int[] a = r.me.antiTheft;
            return map("settings", map("anti_theft_protection", a[0], "anti_theft_sa", a[1],
                    "anti_theft_rl", a[2], "anti_theft_track_device", a[3], "anti_theft_ra", a[4]));
        });
        s.post("update_anti_theft.php", r -> {
            String[] keys = {"protection", "s_a", "r_l", "track_device", "r_a"};
            for (int i = 0; i < keys.length; i++) r.me.antiTheft[i] = r.i(keys[i]);
            return ok();
        });
        s.post("upload_profile_picture.php", r -> {
            if (r.files.isEmpty()) throw fail(400, "No image uploaded");
            Upload file = r.files.values().iterator().next();
            if (r.me.profile_picture != null) st.uploads.remove(r.me.profile_picture.replace(r.server.baseUrl(), ""));
            // Stored as a full URL: the app loads user pictures as given.
            r.me.profile_picture = r.server.baseUrl() + st.store(file);
            return map("url", r.me.profile_picture);
        });
        s.get("get_referral_stats.php", r -> {
            List<Object> referred = new ArrayList<>();
            for (User o : st.users.values()) {
                if (r.me.my_referral.equalsIgnoreCase(o.referral)) {
                    referred.add(map("name", o.name, "profile_picture", o.profile_picture, "plan", o.plan,
                            "created_at", o.created_at));
                }
            }
            return map("my_referral", r.me.my_referral, "count", referred.size(), "referred_users", referred);
        });
        s.post("delete_account.php", r -> {
            String me = r.uid;
            st.users.remove(me);
            st.friends.remove(me);
            st.friends.values().forEach(links -> links.remove(me));
            st.users.values().forEach(u -> u.blocked.remove(me));
            st.requests.values().removeIf(q -> q.from.equals(me) || q.to.equals(me));
            st.messages.values().removeIf(m -> m.sender_uid.equals(me) || m.to.equals(me));
            st.chats.values().removeIf(pair -> pair[0].equals(me) || pair[1].equals(me));
            st.notifications.values().removeIf(n -> n.owner.equals(me));
            st.sos.values().removeIf(a -> a.uid.equals(me));
            st.tags.values().removeIf(t -> t.owner.equals(me));
            st.vehicles.values().removeIf(v -> v.owner.equals(me));
            st.members.values().removeIf(m -> m.uid.equals(me));
            st.companyAlerts.values().removeIf(a -> a.uid.equals(me));
            st.payments.values().removeIf(p -> p.uid.equals(me));
            if (r.me.profile_picture != null) st.uploads.remove(r.me.profile_picture.replace(r.server.baseUrl(), ""));
            return ok();
        });

        // ── locations ──
        s.post("update_location.php", r -> {
            User u = r.me;
            u.lat = r.d("lat");
            u.lng = r.d("lng");
            u.location_name = r.s("location_name");
            u.speed = r.d("speed") == null ? null : r.d("speed").floatValue();
            u.location_last_update = st.now();
            if (r.b("save_history")) {
                u.history.add(map("lat", u.lat, "lng", u.lng, "speed", u.speed == null ? 0 : u.speed,
                        "location_name", u.location_name, "timestamp", u.location_last_update));
            }
            return ok();
        });
        s.get("get_location_history.php", r -> {
            User u = r.q("uid") == null ? r.me : st.user(r.q("uid"));
            if (u != r.me && (!st.areFriends(r.uid, u.uid) || u.allow_tracking == 0)) {
                throw fail(403, "This user does not share their location with you");
            }
            long since = st.now() - Long.parseLong(r.query.getOrDefault("since_hours", "24")) * 3600_000L;
            List<Object> points = new ArrayList<>();
            for (Map<String, Object> p : u.history) if ((Long) p.get("timestamp") >= since) points.add(p);
            return map("points", points);
        });
        s.get("get_nearby_active_users.php", r -> {
            double lat = r.qd("lat"), lng = r.qd("lng"), radius = r.qd("radius_km");
            List<Map<String, Object>> near = new ArrayList<>();
            for (User u : st.users.values()) {
                if (u == r.me || u.lat == null || u.lng == null || u.location_last_update == null
                        || st.now() - u.location_last_update > State.ACTIVE_MS) continue;
                double km = State.km(lat, lng, u.lat, u.lng);
                if (km <= radius) {
                    near.add(map("uid", u.uid, "name", u.name, "profile_picture", u.profile_picture, "distance_km", km));
                }
            }
            near.sort(Comparator.comparingDouble(m -> (Double) m.get("distance_km")));
            return map("count", near.size(), "users", near);
        });

        // ── SOS ──
        s.post("trigger_sos.php", r -> {
            User u = r.me;
            long today = st.startOfToday();
            long sent = st.sos.values().stream().filter(a -> a.uid.equals(u.uid) && a.created_at >= today).count();
            if (sent >= st.limit(u.plan + "_sos_daily")) throw fail("Daily SOS limit reached for the " + u.plan + " plan");
            Sos a = new Sos();
            a.id = st.nextId();
            a.uid = u.uid;
            a.lat = r.d("lat") != null ? r.d("lat") : u.lat;
            a.lng = r.d("lng") != null ? r.d("lng") : u.lng;
            a.location_name = r.s("location_name") != null ? r.s("location_name") : u.location_name;
            a.slot_index = r.i("slot_index");
            a.stream_channel_id = r.s("stream_channel_id");
            a.created_at = st.now();
            st.sos.put(a.id, a);
            String where = a.location_name != null ? a.location_name : "their location";
            for (String f : st.linksOf(u.uid).keySet()) {
                st.notify(f, "sos", "SOS from " + u.name, u.name + " needs help at " + where, u.uid);
            }
            if (a.lat != null && a.lng != null) {
                for (User o : st.users.values()) {
                    if (o != u && !st.areFriends(u.uid, o.uid) && o.lat != null && o.lng != null
                            && o.location_last_update != null && st.now() - o.location_last_update <= State.ACTIVE_MS
                            && State.km(a.lat, a.lng, o.lat, o.lng) <= State.NEARBY_KM) {
                        st.notify(o.uid, "sos", "SOS nearby", u.name + " needs help near you at " + where, u.uid);
                    }
                }
            }
            return ok("alert_id", String.valueOf(a.id));
        });
        s.post("resolve_sos.php", r -> {
            Sos a = st.sos.get(Integer.valueOf(r.need("slot_id")));
            if (a == null || !a.uid.equals(r.uid)) throw fail("Alert not found");
            a.status = "resolved";
            return ok();
        });
        s.get("get_nearby_sos.php", r -> {
            double lat = r.qd("lat"), lng = r.qd("lng"), radius = r.qd("radius_km");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Sos a : st.sos.values()) {
                User u = st.users.get(a.uid);
                // Friends' alerts reach the map through get_friends; this lists the others.
                if (!"active".equals(a.status) || u == r.me || u == null || a.lat == null || a.lng == null
                        || st.areFriends(r.uid, u.uid)) continue;
                double km = State.km(lat, lng, a.lat, a.lng);
                if (km > radius) continue;
                out.add(map("stream_channel_id", a.stream_channel_id, "name", u.name, "lat", a.lat, "lng", a.lng,
                        "location_name", a.location_name, "distance_km", km, "profile_picture", u.profile_picture,
                        "created_at", a.created_at, "uid", u.uid, "is_connected", false));
            }
            out.sort(Comparator.comparingDouble(m -> (Double) m.get("distance_km")));
            return map("alerts", out);
        });
        s.get("get_recent_alerts.php", r -> {
            List<Object> out = new ArrayList<>();
            List<Sos> all = new ArrayList<>(st.sos.values());
            for (int i = all.size() - 1; i >= 0 && out.size() < 20; i--) {
                Sos a = all.get(i);
                if (!a.uid.equals(r.uid) && !st.areFriends(r.uid, a.uid)) continue;
                // created_at in seconds: the alert widget reads it so.
                out.add(map("triggered_by_name", st.users.get(a.uid).name, "status", a.status,
                        "slot_id", String.valueOf(a.id), "created_at", a.created_at / 1000));
            }
            return map("alerts", out);
        });

        // ── notifications ──
        s.get("get_notifications.php", r -> {
            List<Notification> out = new ArrayList<>();
            for (Notification n : st.notifications.values()) if (n.owner.equals(r.uid)) out.add(0, n);
            return map("notifications", out);
        });
        s.post("mark_notification_read.php", r -> {
            Notification n = st.notifications.get(r.l("notification_id"));
            if (n == null || !n.owner.equals(r.uid)) throw fail("Notification not found");
            n.is_read = 1;
            return ok();
        });
        s.post("mark_all_read.php", r -> {
            for (Notification n : st.notifications.values()) if (n.owner.equals(r.uid)) n.is_read = 1;
            return ok();
        });

        // ── smart tags and vehicles ──
        s.get("get_tags.php", r -> {
            List<Tag> out = new ArrayList<>();
            for (Tag t : st.tags.values()) if (t.owner.equals(r.uid)) out.add(t);
            return map("tags", out);
        });
        s.post("add_tag.php", r -> {
            Tag t = new Tag();
            t.id = st.nextId();
            t.owner = r.uid;
            t.name = r.need("name");
            t.tag_type = r.s("tag_type");
            t.icon = r.s("icon");
            t.lat = r.d("lat");
            t.lng = r.d("lng");
            t.location_name = r.s("location_name");
            t.created_at = st.now();
            st.tags.put(t.id, t);
            return ok();
        });
        s.get("get_tag_details.php", r -> map("tag", tag(st, r.uid, Integer.parseInt(r.query.getOrDefault("tag_id", "0")), 404)));
        s.post("remove_tag.php", r -> {
            st.tags.remove(tag(st, r.uid, r.i("tag_id"), 200).id);
            return ok();
        });
        s.post("refresh_tag_location.php", r -> {
            // The tag is found through its owner's phone: it takes the owner's last known location.
            Tag t = tag(st, r.uid, r.i("tag_id"), 200);
            if (r.me.lat == null || r.me.lng == null) throw fail("Your location is not known yet");
            t.lat = r.me.lat;
            t.lng = r.me.lng;
            t.location_name = r.me.location_name;
            return ok("message", "Tag location updated");
        });
        s.get("get_vehicles.php", r -> {
            List<Vehicle> out = new ArrayList<>();
            int moving = 0;
            for (Vehicle v : st.vehicles.values()) {
                if (!v.owner.equals(r.uid)) continue;
                out.add(v);
                if ("moving".equals(v.status)) moving++;
            }
            return map("vehicles", out, "total", out.size(), "moving", moving, "stopped", out.size() - moving);
        });
        s.post("add_vehicle.php", r -> {
            Vehicle v = new Vehicle();
            v.id = st.nextId();
            v.owner = r.uid;
            v.plate_number = r.need("plate_number");
            v.model = r.s("model");
            v.driver_name = r.s("driver_name");
            v.lat = r.d("lat");
            v.lng = r.d("lng");
            v.location_name = r.s("location_name");
            st.vehicles.put(v.id, v);
            return ok();
        });
    }

    /** A user's location fields, as profile and friend replies carry them. */
    static Map<String, Object> location(User u) {
        return map("lat", u.lat, "lng", u.lng, "location_name", u.location_name, "speed", u.speed,
                "location_last_update", u.location_last_update);
    }

    private static Tag tag(State st, String uid, int id, int status) {
        Tag t = st.tags.get(id);
        if (t == null || !t.owner.equals(uid)) throw fail(status, "Tag not found");
        return t;
    }
}
