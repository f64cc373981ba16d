package com.zalrivik.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.zalrivik.app.models.SyncUserRequest;
import com.zalrivik.app.models.SyncUserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Email and password sign-in, or account creation with a name when sign-up mode is on. Either way
 * the user is then synced with the server and MainActivity opens as a new task.
 */
public class LoginActivity extends BaseActivity {

    private FirebaseAuth mAuth;
    private ApiService apiService;
    private EditText etName, etEmail, etPassword;
    private Button btnLogin;
    private TextView tvSignUp;
    private boolean isSignUpMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mAuth = FirebaseAuth.getInstance();
        apiService = ApiClient.getInstance().create(ApiService.class);

        etName = findViewById(R.id.etName);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvSignUp = findViewById(R.id.tvSignUp);

        updateModeUI();
        tvSignUp.setOnClickListener(v -> {
            isSignUpMode = !isSignUpMode;
            updateModeUI();
        });
        btnLogin.setOnClickListener(v -> submit());
    }

    /**
     * The name field is shown only in sign-up mode; the button and the link name the current mode.
     */
    private void updateModeUI() {
        etName.setVisibility(isSignUpMode ? View.VISIBLE : View.GONE);
        btnLogin.setText(isSignUpMode ? "Sign Up" : "Log In");
        tvSignUp.setText(isSignUpMode
                ? "Already have an account? Log In"
                : "Don't have an account? Sign Up");
    }

    private void submit() {
        String name = etName.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();

        // Nothing is sent while a needed field is empty. The name is needed only for sign-up.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
                || (isSignUpMode && TextUtils.isEmpty(name))) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled until this attempt ends, so a double tap does not sign in twice.
        btnLogin.setEnabled(false);
        if (isSignUpMode) {
            signUp(name, email, password);
        } else {
            signIn(email, password);
        }
    }

    private void signIn(String email, String password) {
        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, task -> {
            if (task.isSuccessful() && task.getResult().getUser() != null) {
                FirebaseUser user = task.getResult().getUser();
                // The display name may be null for an account made elsewhere; Gson then leaves
                // the name out of the sync body.
                syncUser(user.getDisplayName(), email);
            } else {
                showAuthError(task.getException());
            }
        });
    }

    private void signUp(String name, String email, String password) {
        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this, task -> {
            if (task.isSuccessful() && task.getResult().getUser() != null) {
                FirebaseUser user = task.getResult().getUser();
                UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder()
                        .setDisplayName(name)
                        .build();
                // The server gets the typed name whether or not the profile update succeeded.
                user.updateProfile(profileUpdate)
                        .addOnCompleteListener(this, updateTask -> syncUser(name, email));
            } else {
                showAuthError(task.getException());
            }
        });
    }

    private void showAuthError(Exception e) {
        btnLogin.setEnabled(true);
        String message = e != null && e.getMessage() != null ? e.getMessage() : "Authentication failed";
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void syncUser(String name, String email) {
        apiService.syncUser(new SyncUserRequest(name, email)).enqueue(new Callback<SyncUserResponse>() {
            @Override
            public void onResponse(Call<SyncUserResponse> call, Response<SyncUserResponse> response) {
                // The reply carries the stored user when the sync worked.
                if (response.isSuccessful() && response.body() != null && response.body().user != null) {
                    openMain();
                } else {
                    btnLogin.setEnabled(true);
                    String errorMsg = "Failed to sync account";
                    if (response.body() != null && !TextUtils.isEmpty(response.body().error)) {
                        errorMsg = response.body().error;
                    }
                    Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SyncUserResponse> call, Throwable t) {
                btnLogin.setEnabled(true);
                Toast.makeText(LoginActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task drops this screen and anything before it from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
