// Replacement of the app's server (the *.php API of ApiService), for tests and the start: the app
// config (plan limits and prices), personal upgrade requests, roles, and the admin endpoints
// (stats, users, companies, payments, config). admin_* paths answer only admins (BackendServer).
package com.zalrivik.stubs.backend;

import static com.zalrivik.stubs.backend.BackendServer.fail;
import static com.zalrivik.stubs.backend.BackendServer.map;
import static com.zalrivik.stubs.backend.BackendServer.ok;

import com.google.gson.JsonElement;
import com.zalrivik.stubs.backend.BackendServer.Req;
import com.zalrivik.stubs.backend.State.Company;
import com.zalrivik.stubs.backend.State.Payment;
import com.zalrivik.stubs.backend.State.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AdminApi {

    private static final List<String> PLANS = List.of("free", "gold", "platinum");

    private AdminApi() {}

    static void routes(BackendServer s) {
        State st = s.state;

        s.get("get_app_config.php", r -> map("config", st.config));
        s.post("request_personal_upgrade.php", r -> {
            payment(st, r, "personal");
            return ok("message", "Upgrade request submitted");
        });
        s.get("get_custom_roles.php", r -> map("roles", st.roles));

        s.get("admin_get_stats.php", r -> map("total_users", st.users.size(), "total_companies", st.companies.size(),
                "pending_payments", (int) st.payments.values().stream().filter(p -> "pending".equals(p.status)).count()));
        s.get("admin_get_users.php", r -> {
            List<Object> out = new ArrayList<>();
            for (User u : st.users.values()) {
                out.add(map("uid", u.uid, "name", u.name, "email", u.email, "plan", u.plan, "role", u.role,
                        "credit_points", u.credit_points, "profile_picture", u.profile_picture));
            }
            return map("users", out);
        });
        s.post("admin_update_user.php", r -> {
            User u = st.user(r.s("target_uid") != null ? r.s("target_uid") : r.need("uid"));
            String field = r.need("field"), value = r.need("value");
            if ("role".equals(field)) {
                if (!st.roles.contains(value)) throw fail("Unknown role: " + value);
                u.role = value;
            } else if ("plan".equals(field)) {
                if (!PLANS.contains(value)) throw fail("Unknown plan: " + value);
                u.plan = value;
            } else {
                throw fail("Unknown field: " + field);
            }
            return ok("message", u.name + " updated");
        });
        s.post("admin_add_custom_role.php", r -> {
            String role = r.need("role_name").toLowerCase(Locale.ROOT);
            if (!st.roles.contains(role)) st.roles.add(role);
            return ok("role_name", role);
        });
        s.post("admin_update_config.php", r -> {
            for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
                if (!e.getValue().isJsonNull()) st.config.put(e.getKey(), e.getValue().getAsInt());
            }
            return ok();
        });

        s.get("admin_get_companies.php", r -> {
            String status = r.q("status");
            List<Object> out = new ArrayList<>();
            for (Company c : st.companies.values()) {
                if (status != null && !status.equals(c.status)) continue;
                User admin = st.users.get(c.admin_uid);
                out.add(map("company_id", c.company_id, "name", c.name, "plan", c.plan, "status", c.status,
                        "admin_uid", c.admin_uid, "admin_name", admin == null ? null : admin.name,
                        "email", c.email, "phone", c.phone, "website", c.website, "address", c.address,
                        "code", c.code, "created_at", c.created_at, "employee_count", st.employees(c.company_id).size()));
            }
            return map("companies", out);
        });
        s.post("admin_respond_company.php", r -> {
            Company c = st.company(r.need("company_id"));
            c.status = r.b("approve") ? "approved" : "rejected";
            st.notify(c.admin_uid, "company_" + c.status, "Company " + c.status,
                    c.name + " was " + c.status + " by the admin", r.uid);
            return ok();
        });
        s.post("admin_delete_company.php", r -> {
            Company c = st.company(r.need("company_id"));
            st.companies.remove(c.company_id);
            st.members.values().removeIf(m -> m.company_id.equals(c.company_id));
            st.companyAlerts.values().removeIf(a -> a.company_id.equals(c.company_id));
            st.uploads.remove(String.valueOf(c.profile_picture));
            st.uploads.remove(String.valueOf(c.cover_picture));
            return ok();
        });

        s.get("admin_get_payments.php", r -> {
            List<Object> out = new ArrayList<>();
            for (Payment p : st.payments.values()) {
                if (!"pending".equals(p.status)) continue; // the screen lists requests still to answer
                User u = st.users.get(p.uid);
                out.add(0, map("id", p.id, "type", p.type, "uid", p.uid, "company_id", p.company_id, "note", p.note,
                        "status", p.status, "target_plan", p.target_plan, "created_at", p.created_at,
                        "user_name", u == null ? null : u.name));
            }
            return map("requests", out);
        });
        s.post("admin_respond_payment.php", r -> {
            Payment p = st.payments.get(r.i("request_id"));
            if (p == null || !"pending".equals(p.status)) throw fail("Request not found or already answered");
            boolean approve = r.b("approve");
            if (approve && "business".equals(p.type)) {
                Company c = st.companies.get(p.company_id);
                if (c == null) throw fail("The company no longer exists");
                c.plan = p.target_plan;
            } else if (approve) {
                st.user(p.uid).plan = p.target_plan;
            }
            p.status = approve ? "approved" : "rejected";
            st.notify(p.uid, "payment_" + p.status, "Upgrade " + p.status,
                    "Your " + p.target_plan + " plan request was " + p.status, r.uid);
            return ok("message", "Request " + p.status);
        });
    }

    /** A pending upgrade request from the caller ("personal" or "business"). */
    static Payment payment(State st, Req r, String type) {
        String plan = r.need("target_plan").toLowerCase(Locale.ROOT);
        if (!PLANS.contains(plan) || "free".equals(plan)) throw fail("Unknown plan: " + plan);
        Payment p = new Payment();
        p.id = st.nextId();
        p.type = type;
        p.uid = r.uid;
        p.note = r.s("note");
        p.target_plan = plan;
        p.created_at = st.now();
        st.payments.put(p.id, p);
        return p;
    }
}
