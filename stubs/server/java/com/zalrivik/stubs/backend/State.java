// Replacement of the app's server (the *.php API of ApiService), for tests and the start: the
// state it keeps in memory (users, friends, chats, alerts, companies, payments...) and the lookups
// the endpoint groups share. Callers hold the lock on this object.
package com.zalrivik.stubs.backend;

import static com.zalrivik.stubs.backend.BackendServer.fail;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class State {

    /** Friends seen within this time count as active (the app's online threshold). */
    static final long ACTIVE_MS = 5 * 60 * 1000L;
    /** Users this close to an SOS hear of it (the app's nearby radius). */
    static final double NEARBY_KM = 1.0;
    static final String[] SOCIALS = {"social_whatsapp", "social_telegram", "social_facebook",
            "social_instagram", "social_tiktok", "social_x"};

    static final class User {
        String uid, email, name, role = "user", plan = "free", phone, profile_picture;
        int credit_points;
        Double lat, lng;
        String location_name;
        Float speed;
        Long location_last_update;
        final Map<String, String> socials = new HashMap<>();
        String my_referral, referral, fcm_token;
        int allow_tracking = 1;
        final int[] antiTheft = new int[5]; // protection, sa, rl, track_device, ra
        long created_at;
        final Set<String> blocked = new HashSet<>();
        final List<Map<String, Object>> history = new ArrayList<>();
    }

    /** One side of a friendship: what the owner keeps about the friend. */
    static final class Link {
        long since;
        final List<String> tags = new ArrayList<>();
        String type;
    }

    static final class FriendRequest {
        int id;
        String from, to;
        long created_at;
    }

    static final class Message {
        long id, timestamp;
        String chat_id, sender_uid, to, text;
        Map<String, String> reactions;
        int deleted, edited, seen;
    }

    static final class Notification {
        Long id;
        String type, title, subtitle, related_uid;
        Integer is_read = 0;
        Long created_at;
        transient String owner;
    }

    static final class Sos {
        int id, slot_index;
        String uid, location_name, stream_channel_id, status = "active";
        Double lat, lng;
        long created_at;
    }

    static final class Tag {
        int id, battery = 100;
        String name, tag_type, signal_strength = "Strong", icon, location_name;
        Double lat, lng;
        long created_at;
        transient String owner;
    }

    static final class Vehicle {
        int id, speed, battery = 100;
        String plate_number, model, driver_name, status = "stopped", location_name;
        Double lat, lng;
        transient String owner;
    }

    static final class Company {
        String company_id, name, plan = "free", status = "pending", email, phone, website, address,
                company_size, code, admin_uid, profile_picture, cover_picture;
        long created_at;
    }

    /** A user's place in a company: a join request while pending, an employee once approved. */
    static final class Member {
        int id;
        String company_id, uid, role, status;
        long joined_at;
    }

    static final class CompanyAlert {
        int id;
        String company_id, uid, status = "active";
        Double lat, lng;
        long created_at;
    }

    /** A plan upgrade request: personal (a user's plan) or business (a company's plan). */
    static final class Payment {
        int id;
        String type, uid, company_id, note, status = "pending", target_plan;
        long created_at;
    }

    static final class Upload {
        final String contentType;
        final byte[] bytes;
        final String fileName;

        Upload(String contentType, byte[] bytes, String fileName) {
            this.contentType = contentType;
            this.bytes = bytes;
            this.fileName = fileName;
        }
    }

    /** The seed file's shape. */
    private static final class Seed {
        List<Map<String, String>> users;
        List<String> roles;
        Map<String, Integer> config;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final List<String> roles = new ArrayList<>();
    final Map<String, Integer> config = new LinkedHashMap<>();
    final Map<String, Map<String, Link>> friends = new HashMap<>();
    final Map<Integer, FriendRequest> requests = new LinkedHashMap<>();
    /** Chat id to its two users. */
    final Map<String, String[]> chats = new HashMap<>();
    final Map<Long, Message> messages = new LinkedHashMap<>();
    final Map<Long, Notification> notifications = new LinkedHashMap<>();
    final Map<Integer, Sos> sos = new LinkedHashMap<>();
    final Map<Integer, Tag> tags = new LinkedHashMap<>();
    final Map<Integer, Vehicle> vehicles = new LinkedHashMap<>();
    final Map<String, Company> companies = new LinkedHashMap<>();
    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<Integer, CompanyAlert> companyAlerts = new LinkedHashMap<>();
    final Map<Integer, Payment> payments = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    private int lastId;
    private long lastStamp;
    private final SecureRandom random = new SecureRandom();

    static State seeded(InputStream in) {
        State st = new State();
        Seed seed = BackendServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        for (Map<String, String> s : seed.users) {
            User u = st.newUser(s.get("uid"));
            u.email = s.get("email");
            u.name = s.get("name");
            if (s.get("role") != null) u.role = s.get("role");
        }
        st.roles.addAll(seed.roles);
        st.config.putAll(seed.config);
        return st;
    }

    int nextId() {
        return ++lastId;
    }

    long now() {
        return System.currentTimeMillis();
    }

    /** A strictly rising time in ms, so "after this timestamp" cursors never skip a message. */
    long stamp() {
        lastStamp = Math.max(now(), lastStamp + 1);
        return lastStamp;
    }

    long startOfToday() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Upper-case letters and digits; used for referral and company codes. */
    String code(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    User newUser(String uid) {
        User u = new User();
        u.uid = uid;
        u.created_at = now();
        u.my_referral = code(8);
        users.put(uid, u);
        return u;
    }

    /**
     * The user the token names. A signed-in user the server has not met yet gets a record (named by
     * the uid until sync_user gives the name), as signing in happens outside this server.
     */
    User caller(String uid) {
        User u = users.get(uid);
        if (u == null) {
            u = newUser(uid);
            u.name = uid;
        }
        return u;
    }

    /** Another user, or a 404 when unknown. */
    User user(String uid) {
        User u = uid == null ? null : users.get(uid);
        if (u == null) throw fail(404, "User not found");
        return u;
    }

    Map<String, Link> linksOf(String uid) {
        return friends.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    boolean areFriends(String a, String b) {
        return linksOf(a).containsKey(b);
    }

    /** True when either user blocked the other. */
    boolean blockedEither(User a, User b) {
        return a.blocked.contains(b.uid) || b.blocked.contains(a.uid);
    }

    /** A plan limit from the app config (plan keys like free_friend, gold_sos_daily). */
    int limit(String key) {
        return config.getOrDefault(key, Integer.MAX_VALUE);
    }

    void notify(String to, String type, String title, String subtitle, String related) {
        Notification n = new Notification();
        n.id = (long) nextId();
        n.owner = to;
        n.type = type;
        n.title = title;
        n.subtitle = subtitle;
        n.related_uid = related;
        n.created_at = now();
        notifications.put(n.id, n);
    }

    boolean sosActive(String uid) {
        return sos.values().stream().anyMatch(a -> a.uid.equals(uid) && "active".equals(a.status));
    }

    static String chatId(String a, String b) {
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    /** Distance in km between two points (haversine). */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Stores an upload under a fresh uploads/ path and returns the path. */
    String store(Upload file) {
        String name = file.fileName == null ? "" : file.fileName;
        int dot = name.lastIndexOf('.');
        String path = "uploads/" + nextId() + (dot >= 0 ? name.substring(dot).toLowerCase() : ".jpg");
        uploads.put(path, file);
        return path;
    }

    Company company(String id) {
        Company c = id == null ? null : companies.get(id);
        if (c == null) throw fail(404, "Company not found");
        return c;
    }

    /** The user's approved membership of the company, or null. */
    Member membership(String companyId, String uid) {
        for (Member m : members.values()) {
            if (m.company_id.equals(companyId) && m.uid.equals(uid) && "approved".equals(m.status)) return m;
        }
        return null;
    }

    /**
     * The company the calls without a company id act on: the user's latest approved membership of
     * an approved company.
     */
    Member current(String uid) {
        Member last = null;
        for (Member m : members.values()) {
            Company c = companies.get(m.company_id);
            if (m.uid.equals(uid) && "approved".equals(m.status) && c != null && "approved".equals(c.status)) last = m;
        }
        return last;
    }

    List<Member> employees(String companyId) {
        List<Member> out = new ArrayList<>();
        for (Member m : members.values()) {
            if (m.company_id.equals(companyId) && "approved".equals(m.status)) out.add(m);
        }
        return out;
    }

    static boolean manages(Member m) {
        return m != null && ("admin".equals(m.role) || "manager".equals(m.role));
    }

    /** The caller's membership when they are the company's admin or a manager, else a refusal. */
    Member manager(String companyId, String uid, int status) {
        Member m = membership(companyId, uid);
        if (!manages(m)) throw fail(status, "Only the company admin or a manager can do this");
        return m;
    }

    /** Room for one more employee under the company plan's limit (biz_<plan>_employee). */
    void checkEmployeeRoom(Company c, int status) {
        if (employees(c.company_id).size() >= limit("biz_" + c.plan + "_employee")) {
            throw fail(status, "The company has reached its employee limit for the " + c.plan + " plan");
        }
    }

    CompanyAlert activeAlert(String companyId, String uid) {
        for (CompanyAlert a : companyAlerts.values()) {
            if (a.company_id.equals(companyId) && a.uid.equals(uid) && "active".equals(a.status)) return a;
        }
        return null;
    }
}
