// Stand-in for Firebase Authentication (FirebaseAuth), used under Robolectric here: a sign-in
// service kept on the device. Accounts (uid, email, password, name) and the signed-in uid live in
// the app's SharedPreferences file "stub_firebase_auth"; the accounts of the seed file
// firebase-seed.json (class path) are always there, so the admin can sign in.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final String PREFS = "stub_firebase_auth";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final String KEY_CURRENT_UID = "current_uid";

    private static FirebaseAuth instance;
    private static JsonArray seedAccounts;

    /** One stored account. */
    static class Account {
        String uid;
        String email;
        String password;
        String name;
    }

    /**
     * Needs no initialized FirebaseApp, while the library's getInstance throws when no default app
     * has been set up.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs().getString(KEY_CURRENT_UID, null);
        if (uid == null) return null;
        Account account = loadAccounts().get(uid);
        if (account == null) return null;
        return new FirebaseUser(account.uid, account.email, account.name);
    }

    public void signOut() {
        prefs().edit().remove(KEY_CURRENT_UID).apply();
    }

    /**
     * Returns a Task that is already complete and fails with a plain Exception; Firebase returns a
     * pending Task that fails with FirebaseAuthException subclasses, and it throws at once on an
     * empty email or password.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (FirebaseAuth.class) {
            Account account = findByEmail(loadAccounts(), email);
            if (account == null) {
                return Tasks.forException(new Exception("There is no account with the email " + email + "."));
            }
            if (!account.password.equals(password)) {
                return Tasks.forException(new Exception("The password is wrong for " + email + "."));
            }
            prefs().edit().putString(KEY_CURRENT_UID, account.uid).apply();
            return Tasks.forResult(new AuthResult(new FirebaseUser(account.uid, account.email, account.name)));
        }
    }

    /**
     * Checks neither the email format nor the password length; Firebase rejects malformed emails
     * and passwords under six characters.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (FirebaseAuth.class) {
            Map<String, Account> accounts = loadAccounts();
            if (findByEmail(accounts, email) != null) {
                return Tasks.forException(new Exception("The email " + email + " is already in use by another account."));
            }
            Account account = new Account();
            account.uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            account.email = email.trim();
            account.password = password;
            accounts.put(account.uid, account);
            prefs().edit()
                    .putString(KEY_ACCOUNTS, new Gson().toJson(accounts))
                    .putString(KEY_CURRENT_UID, account.uid)
                    .apply();
            return Tasks.forResult(new AuthResult(new FirebaseUser(account.uid, account.email, null)));
        }
    }

    /** Keeps a new display name in the stored account (FirebaseUser.updateProfile). */
    static void saveName(String uid, String name) {
        synchronized (FirebaseAuth.class) {
            Map<String, Account> accounts = loadAccounts();
            Account account = accounts.get(uid);
            if (account == null) return;
            account.name = name;
            prefs().edit().putString(KEY_ACCOUNTS, new Gson().toJson(accounts)).apply();
        }
    }

    private static Account findByEmail(Map<String, Account> accounts, String email) {
        String wanted = email.trim().toLowerCase(Locale.ROOT);
        for (Account account : accounts.values()) {
            if (account.email.toLowerCase(Locale.ROOT).equals(wanted)) return account;
        }
        return null;
    }

    /** The seed accounts, overlaid by the accounts stored on the device, by uid. */
    private static Map<String, Account> loadAccounts() {
        Gson gson = new Gson();
        Map<String, Account> accounts = new LinkedHashMap<>();
        for (Account account : gson.fromJson(seedAccounts(), Account[].class)) {
            accounts.put(account.uid, account);
        }
        String json = prefs().getString(KEY_ACCOUNTS, null);
        if (json != null) {
            accounts.putAll(gson.fromJson(json, new TypeToken<LinkedHashMap<String, Account>>() {}.getType()));
        }
        return accounts;
    }

    /** The "accounts" array of the seed file, read once per process. */
    private static synchronized JsonArray seedAccounts() {
        if (seedAccounts == null) {
            seedAccounts = new JsonArray();
            InputStream in = FirebaseAuth.class.getClassLoader().getResourceAsStream("firebase-seed.json");
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (root.has("accounts")) seedAccounts = root.getAsJsonArray("accounts");
            }
        }
        return seedAccounts;
    }

    private static SharedPreferences prefs() {
        return applicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The running application, as the real library gets it from its provider at start-up. */
    private static Context applicationContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to keep the accounts in", e);
        }
    }
}
