// Replacement of the app's server (the *.php API of ApiService), for tests and the start: the
// company endpoints (create, join, members and roles, pictures and info, panic alerts, leave,
// directory, status, upgrade requests).
package com.zalrivik.stubs.backend;

import static com.zalrivik.stubs.backend.BackendServer.fail;
import static com.zalrivik.stubs.backend.BackendServer.map;
import static com.zalrivik.stubs.backend.BackendServer.ok;

import com.zalrivik.stubs.backend.BackendServer.Req;
import com.zalrivik.stubs.backend.State.Company;
import com.zalrivik.stubs.backend.State.CompanyAlert;
import com.zalrivik.stubs.backend.State.Member;
import com.zalrivik.stubs.backend.State.Payment;
import com.zalrivik.stubs.backend.State.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CompanyApi {

    private static final String[] INFO = {"name", "email", "phone", "website", "address", "company_size"};

    private CompanyApi() {}

    static void routes(BackendServer s) {
        State st = s.state;

        s.post("create_company.php", r -> {
            Company c = new Company();
            c.company_id = String.valueOf(st.nextId());
            c.name = r.need("name");
            setInfo(c, r);
            c.admin_uid = r.uid;
            c.created_at = st.now();
            do {
                c.code = st.code(6);
            } while (byCode(st, c.code) != null);
            st.companies.put(c.company_id, c);
            addMember(st, c.company_id, r.uid, "admin", "approved");
            return ok("company_id", c.company_id, "code", c.code);
        });
        s.post("join_company.php", r -> {
            Company c = byCode(st, r.need("code").toUpperCase(Locale.ROOT));
            if (c == null) throw fail(404, "No company has this code");
            if (!"approved".equals(c.status)) throw fail(409, "This company is not approved yet");
            for (Member m : st.members.values()) {
                if (m.company_id.equals(c.company_id) && m.uid.equals(r.uid)) {
                    throw fail(409, "pending".equals(m.status) ? "Your join request is already pending" : "You are already a member");
                }
            }
            addMember(st, c.company_id, r.uid, "employee", "pending");
            for (Member m : st.employees(c.company_id)) {
                if (State.manages(m)) {
                    st.notify(m.uid, "join_request", "Join request", r.me.name + " asked to join " + c.name, r.uid);
                }
            }
            return ok("message", "Join request sent to " + c.name, "company_name", c.name);
        });
        s.get("get_my_companies.php", r -> {
            List<Object> out = new ArrayList<>();
            for (Member m : st.members.values()) {
                Company c = st.companies.get(m.company_id);
                if (!m.uid.equals(r.uid) || c == null) continue;
                out.add(map("company_id", c.company_id, "name", c.name, "role", m.role, "code", c.code,
                        "status", c.status, "plan", c.plan, "membership_status", m.status,
                        "profile_picture", c.profile_picture, "cover_picture", c.cover_picture));
            }
            return map("companies", out);
        });
        s.get("get_company_details.php", r -> {
            Company c = st.company(r.q("company_id"));
            Member me = st.membership(c.company_id, r.uid);
            if (me == null) throw fail(403, "You are not a member of this company");
            Map<String, Object> out = counts(st, c, me);
            out.put("company", map("company_id", c.company_id, "name", c.name, "plan", c.plan, "status", c.status,
                    "email", c.email, "phone", c.phone, "website", c.website, "address", c.address,
                    "company_size", c.company_size, "code", c.code, "admin_uid", c.admin_uid,
                    "profile_picture", c.profile_picture, "cover_picture", c.cover_picture));
            return out;
        });
        s.get("get_company_status.php", r -> {
            boolean pending = st.members.values().stream().anyMatch(m -> m.uid.equals(r.uid) && "pending".equals(m.status));
            Member me = st.current(r.uid);
            if (me == null) return map("has_company", false, "has_pending_request", pending);
            Company c = st.companies.get(me.company_id);
            Map<String, Object> out = counts(st, c, me);
            out.putAll(map("has_company", true, "has_pending_request", pending,
                    "company", map("company_id", c.company_id, "name", c.name, "code", c.code, "admin_uid", c.admin_uid,
                            "plan", c.plan, "profile_picture", c.profile_picture, "cover_picture", c.cover_picture)));
            return out;
        });
        s.get("get_public_companies.php", r -> {
            List<Object> out = new ArrayList<>();
            for (Company c : st.companies.values()) {
                if (!"approved".equals(c.status)) continue;
                out.add(map("company_id", c.company_id, "name", c.name, "address", c.address, "website", c.website,
                        "company_size", c.company_size, "employee_count", st.employees(c.company_id).size(),
                        "profile_picture", c.profile_picture, "cover_picture", c.cover_picture));
            }
            return map("companies", out);
        });

        // ── members ──
        s.get("get_company_employees.php", r -> {
            Company c = st.company(r.q("company_id"));
            Member me = st.membership(c.company_id, r.uid);
            if (me == null) throw fail(403, "You are not a member of this company");
            List<Object> out = new ArrayList<>();
            for (Member m : st.employees(c.company_id)) {
                User u = st.users.get(m.uid);
                boolean danger = st.activeAlert(c.company_id, m.uid) != null;
                Map<String, Object> e = map("id", m.id, "uid", m.uid, "name", u.name, "role", m.role,
                        "is_in_danger", danger, "profile_picture", u.profile_picture);
                // A panic alert makes the member's live location visible to the team.
                if (danger || m.uid.equals(r.uid)) e.putAll(UserApi.location(u));
                out.add(e);
            }
            return map("employees", out, "my_role", me.role);
        });
        s.get("get_pending_requests.php", r -> {
            Company c = st.company(r.q("company_id"));
            st.manager(c.company_id, r.uid, 403);
            List<Object> out = new ArrayList<>();
            for (Member m : st.members.values()) {
                User u = st.users.get(m.uid);
                if (!m.company_id.equals(c.company_id) || !"pending".equals(m.status) || u == null) continue;
                out.add(map("id", m.id, "name", u.name, "uid", u.uid, "profile_picture", u.profile_picture,
                        "joined_at", m.joined_at));
            }
            return map("requests", out);
        });
        s.post("respond_join_request.php", r -> {
            Member m = st.members.get(r.i("request_id"));
            if (m == null || !"pending".equals(m.status)) throw fail("Request not found");
            Company c = st.company(m.company_id);
            st.manager(c.company_id, r.uid, 200);
            if (!r.b("approve")) {
                st.members.remove(m.id);
                st.notify(m.uid, "join_rejected", "Join request declined", c.name + " declined your request", r.uid);
                return ok("message", "Request rejected");
            }
            st.checkEmployeeRoom(c, 200);
            m.status = "approved";
            m.joined_at = st.now();
            st.notify(m.uid, "join_approved", "Join request approved", "You are now a member of " + c.name, r.uid);
            return ok("message", "Request approved");
        });
        s.post("update_employee_role.php", r -> {
            Member m = employee(st, r);
            m.role = r.need("role");
            return ok();
        });
        s.post("remove_employee.php", r -> {
            st.members.remove(employee(st, r).id);
            return ok();
        });
        s.post("add_employee_directly.php", r -> {
            Company c = r.s("company_id") != null ? st.company(r.s("company_id")) : currentCompany(st, r.uid, 400);
            st.manager(c.company_id, r.uid, 403);
            User u = st.user(r.need("target_uid"));
            Member existing = null;
            for (Member m : st.members.values()) {
                if (m.company_id.equals(c.company_id) && m.uid.equals(u.uid)) existing = m;
            }
            if (existing != null && "approved".equals(existing.status)) throw fail(409, u.name + " is already a member");
            st.checkEmployeeRoom(c, 409);
            if (existing != null) st.members.remove(existing.id);
            addMember(st, c.company_id, u.uid, "employee", "approved");
            st.notify(u.uid, "company_added", "Added to a company", r.me.name + " added you to " + c.name, r.uid);
            return ok();
        });
        s.get("search_users_for_company.php", r -> {
            Company c = r.q("company_id") != null ? st.company(r.q("company_id")) : currentCompany(st, r.uid, 404);
            st.manager(c.company_id, r.uid, 403);
            String q = r.q("q") == null ? "" : r.q("q").toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<>();
            for (User u : st.users.values()) {
                boolean member = st.membership(c.company_id, u.uid) != null;
                boolean hit = (u.name != null && u.name.toLowerCase(Locale.ROOT).contains(q))
                        || (u.email != null && u.email.toLowerCase(Locale.ROOT).contains(q));
                if (!q.isEmpty() && hit && !member) {
                    out.add(map("uid", u.uid, "name", u.name, "email", u.email, "profile_picture", u.profile_picture));
                }
            }
            return map("users", out);
        });
        s.post("leave_company.php", r -> {
            Member me = st.current(r.uid);
            if (me == null) throw fail("You are not in a company");
            if ("admin".equals(me.role)) throw fail("The company admin cannot leave the company");
            st.members.remove(me.id);
            st.companyAlerts.values().removeIf(a -> a.uid.equals(r.uid) && a.company_id.equals(me.company_id));
            return ok();
        });

        // ── info and pictures ──
        s.post("update_company_info.php", r -> {
            Company c = st.company(r.need("company_id"));
            st.manager(c.company_id, r.uid, 200);
            if (r.s("name") != null) r.need("name");
            setInfo(c, r);
            return ok();
        });
        s.post("upload_company_picture.php", r -> {
            Company c = st.company(r.need("company_id"));
            st.manager(c.company_id, r.uid, 403);
            if (r.files.isEmpty()) throw fail(400, "No image uploaded");
            boolean profile = "profile".equals(r.need("picture_type"));
            String old = profile ? c.profile_picture : c.cover_picture;
            if (old != null) st.uploads.remove(old);
            String path = st.store(r.files.values().iterator().next());
            if (profile) c.profile_picture = path;
            else c.cover_picture = path;
            return map("url", path);
        });
        s.post("delete_company_picture.php", r -> {
            Company c = st.company(r.need("company_id"));
            st.manager(c.company_id, r.uid, 200);
            if ("profile".equals(r.need("picture_type"))) {
                st.uploads.remove(String.valueOf(c.profile_picture));
                c.profile_picture = null;
            } else {
                st.uploads.remove(String.valueOf(c.cover_picture));
                c.cover_picture = null;
            }
            return ok();
        });

        // ── panic alerts ──
        s.post("trigger_company_alert.php", r -> {
            Member me = st.current(r.uid);
            if (me == null) throw fail("You are not in a company");
            if (st.activeAlert(me.company_id, r.uid) != null) throw fail("You already have an active alert");
            CompanyAlert a = new CompanyAlert();
            a.id = st.nextId();
            a.company_id = me.company_id;
            a.uid = r.uid;
            a.lat = r.d("lat");
            a.lng = r.d("lng");
            a.created_at = st.now();
            st.companyAlerts.put(a.id, a);
            tellManagers(st, me, "company_alert", "Panic alert", r.me.name + " sent a panic alert");
            return ok();
        });
        s.get("get_company_alerts.php", r -> {
            Company c = st.company(r.q("company_id"));
            if (st.membership(c.company_id, r.uid) == null) throw fail(403, "You are not a member of this company");
            List<Object> out = new ArrayList<>();
            for (CompanyAlert a : st.companyAlerts.values()) {
                User u = st.users.get(a.uid);
                if (!a.company_id.equals(c.company_id) || u == null) continue;
                out.add(0, map("employee_name", u.name, "status", a.status, "created_at", a.created_at));
            }
            return map("alerts", out);
        });
        s.post("resolve_company_alert.php", r -> {
            // Two bodies reach this path: {alert_id} or {friend_uid, target_uid} (the user's alert).
            List<CompanyAlert> found = new ArrayList<>();
            String target = r.body.has("alert_id") ? null : r.other();
            for (CompanyAlert a : st.companyAlerts.values()) {
                boolean named = target == null ? a.id == r.i("alert_id") : a.uid.equals(target);
                boolean allowed = a.uid.equals(r.uid) || State.manages(st.membership(a.company_id, r.uid));
                if (named && allowed && "active".equals(a.status)) found.add(a);
            }
            if (found.isEmpty()) throw fail("No active alert found");
            for (CompanyAlert a : found) {
                a.status = "resolved";
                Member m = st.membership(a.company_id, a.uid);
                String name = st.users.get(a.uid).name;
                if (m != null) tellManagers(st, m, "company_alert_resolved", "Alert resolved", name + " is safe now");
            }
            return ok();
        });
        s.get("get_my_panic_status.php", r -> {
            Member me = st.current(r.uid);
            CompanyAlert a = me == null ? null : st.activeAlert(me.company_id, r.uid);
            if (a == null) return map("is_active", false);
            return map("is_active", true, "alert_id", a.id, "started_at", a.created_at);
        });

        // ── plan upgrade ──
        s.post("request_company_upgrade.php", r -> {
            Member me = st.current(r.uid);
            if (!State.manages(me)) throw fail("Only the company admin or a manager can request an upgrade");
            Payment p = AdminApi.payment(st, r, "business");
            p.company_id = me.company_id;
            return ok("message", "Upgrade request submitted");
        });
    }

    private static Company byCode(State st, String code) {
        for (Company c : st.companies.values()) if (c.code.equals(code)) return c;
        return null;
    }

    private static Company currentCompany(State st, String uid, int status) {
        Member m = st.current(uid);
        if (m == null) throw fail(status, "You are not in a company");
        return st.company(m.company_id);
    }

    private static void setInfo(Company c, Req r) {
        for (String k : INFO) {
            String v = r.s(k);
            if (v == null) continue;
            v = v.trim();
            switch (k) {
                case "name": c.name = v; break;
                case "email": c.email = v; break;
                case "phone": c.phone = v; break;
                case "website": c.website = v; break;
                case "address": c.address = v; break;
                default: c.company_size = v; break;
            }
        }
    }

    private static void addMember(State st, String companyId, String uid, String role, String status) {
        Member m = new Member();
        m.id = st.nextId();
        m.company_id = companyId;
        m.uid = uid;
        m.role = role;
        m.status = status;
        m.joined_at = st.now();
        st.members.put(m.id, m);
    }

    /** The role and count fields the details and status replies share. */
    private static Map<String, Object> counts(State st, Company c, Member me) {
        long danger = st.companyAlerts.values().stream()
                .filter(a -> a.company_id.equals(c.company_id) && "active".equals(a.status)).count();
        return map("is_admin_or_manager", State.manages(me), "my_role", me.role,
                "employee_count", st.employees(c.company_id).size(), "active_danger_count", (int) danger);
    }

    /** The employee an employee_id names, when the caller manages that company and it is not its admin. */
    private static Member employee(State st, Req r) {
        Member m = st.members.get(r.i("employee_id"));
        if (m == null || !"approved".equals(m.status)) throw fail("Employee not found");
        st.manager(m.company_id, r.uid, 200);
        if ("admin".equals(m.role)) throw fail("The company admin cannot be changed");
        return m;
    }

    private static void tellManagers(State st, Member from, String type, String title, String text) {
        for (Member m : st.employees(from.company_id)) {
            if (State.manages(m) && !m.uid.equals(from.uid)) st.notify(m.uid, type, title, text, from.uid);
        }
    }
}
