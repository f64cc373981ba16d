/*
 * Drives the sign-in screen under Robolectric against the local backend. One test fills the form
 * in sign-up mode, waits for the screen to finish, and builds the home screen from the intent it
 * started. It then waits for the drawer to show the name the server returned and logs out through
 * the confirmation dialog. The other test submits with an empty email and checks that nothing
 * happened. setUp runs first so the servers are up and their URLs are set, and so no account is
 * left signed in by an earlier test.
 */
package com.zalrivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
        // The null checks on the current user below rely on this sign-out, because the auth state
        // carries over between tests.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void signUpOpensHomeWithTheNameFromTheServerThenLogoutReturnsToLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The sign-up link is tapped before the fields are filled and the button pressed, so the
        // press runs the sign-up path with the name field included.
        login.findViewById(R.id.tvSignUp).performClick();
        ((EditText) login.findViewById(R.id.etName)).setText("Rita Mae");
        ((EditText) login.findViewById(R.id.etEmail)).setText("rita@test.local");
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();

        // waitFor idles the main looper until the screen finishes, which happens only after the
        // server reply. Only then is the started intent read.
        LocalServers.waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup()) {
            MainActivity main = c.get();
            TextView name = main.findViewById(R.id.tvDrawerName);
            // The drawer name arrives from the server after the screen is set up, so it is waited
            // for; the email is read only once that wait succeeds.
            LocalServers.waitFor(() -> name.getText().toString().equals("Rita Mae"));
            assertEquals("rita@test.local", ((TextView) main.findViewById(R.id.tvDrawerEmail)).getText().toString());

            main.findViewById(R.id.drawerLogout).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            Intent back = shadowOf(main).getNextStartedActivity();
            // Other screens or services may be started between logout and the return to sign-in,
            // so intents are skipped until the sign-in one appears.
            while (back != null && !LoginActivity.class.getName().equals(back.getComponent().getClassName())) {
                back = shadowOf(main).getNextStartedActivity();
            }
            // The mask keeps only the two task flags, so any other flags on the intent do not
            // matter. Both must be set, so sign-in opens in a fresh task with home gone from the
            // back stack.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    back.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    @Test
    public void anEmptyEmailIsRefusedAndNothingIsSent() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();

        // A refused form leaves the button enabled and nobody signed in, which shows that no
        // sign-in request went out.
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
