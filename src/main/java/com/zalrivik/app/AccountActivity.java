package com.zalrivik.app;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zalrivik.app.models.ProfileResponse;
import com.zalrivik.app.models.ReferralStatsResponse;
import com.zalrivik.app.models.SimpleResponse;
import com.zalrivik.app.models.UpdateProfileRequest;
import com.zalrivik.app.models.UploadResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in user's account: profile and picture, the profile editor, referral stats and
 * account deletion.
 */
public class AccountActivity extends BaseActivity {

    private ApiService apiService;
    private String myUid;

    private ImageView ivProfilePicture;
    private TextView tvName, tvEmail, tvPhone, tvPlanBadge;
    private TextView tvMyReferralCode, tvReferralCount, tvCreditPoints;
    private LinearLayout layoutDisplayInfo, layoutEditInfo;
    private EditText etEditName, etEditPhone, etEditReferral;
    private EditText etWhatsapp, etTelegram, etFacebook, etInstagram, etTiktok, etX;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. A null uri means the picker was dismissed.
     */
    private final ActivityResultLauncher<String> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri != null) {
                    uploadProfilePicture(uri);
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        apiService = ApiClient.getInstance().create(ApiService.class);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        myUid = user != null ? user.getUid() : null;

        ivProfilePicture = findViewById(R.id.ivProfilePicture);
        tvName = findViewById(R.id.tvName);
        tvEmail = findViewById(R.id.tvEmail);
        tvPhone = findViewById(R.id.tvPhone);
        tvPlanBadge = findViewById(R.id.tvPlanBadge);
        tvMyReferralCode = findViewById(R.id.tvMyReferralCode);
        tvReferralCount = findViewById(R.id.tvReferralCount);
        tvCreditPoints = findViewById(R.id.tvCreditPoints);
        layoutDisplayInfo = findViewById(R.id.layoutDisplayInfo);
        layoutEditInfo = findViewById(R.id.layoutEditInfo);
        etEditName = findViewById(R.id.etEditName);
        etEditPhone = findViewById(R.id.etEditPhone);
        etEditReferral = findViewById(R.id.etEditReferral);
        etWhatsapp = findViewById(R.id.etWhatsapp);
        etTelegram = findViewById(R.id.etTelegram);
        etFacebook = findViewById(R.id.etFacebook);
        etInstagram = findViewById(R.id.etInstagram);
        etTiktok = findViewById(R.id.etTiktok);
        etX = findViewById(R.id.etX);

        // The email is known from the signed-in user before the profile arrives.
        if (user != null && user.getEmail() != null) {
            tvEmail.setText(user.getEmail());
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnEditProfile).setOnClickListener(v -> showEditor(true));
        findViewById(R.id.btnCancelEdit).setOnClickListener(v -> showEditor(false));
        findViewById(R.id.btnSaveEdit).setOnClickListener(v -> saveProfile());
        findViewById(R.id.btnChangeProfilePicture).setOnClickListener(v ->
                imagePickerLauncher.launch("image/*"));
        findViewById(R.id.btnCopyReferral).setOnClickListener(v -> copyReferralCode());
        findViewById(R.id.rowDeleteAccount).setOnClickListener(v -> confirmDeleteAccount());

        loadProfile();
        loadReferralStats();
    }

    private void showEditor(boolean editing) {
        layoutEditInfo.setVisibility(editing ? View.VISIBLE : View.GONE);
        layoutDisplayInfo.setVisibility(editing ? View.GONE : View.VISIBLE);
    }

    private void loadProfile() {
        if (myUid == null) return;
        apiService.getProfile(myUid).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().user != null) {
                    showProfile(response.body().user);
                } else {
                    Toast.makeText(AccountActivity.this, "Failed to load profile", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                Toast.makeText(AccountActivity.this, "Failed to load profile", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fills the display fields and pre-fills the editor with the same values.
     */
    private void showProfile(ProfileResponse.ProfileData data) {
        tvName.setText(!TextUtils.isEmpty(data.name) ? data.name : "No name");
        if (!TextUtils.isEmpty(data.email)) tvEmail.setText(data.email);
        tvPhone.setText(!TextUtils.isEmpty(data.phone) ? data.phone : "No phone number");
        tvPlanBadge.setText(!TextUtils.isEmpty(data.plan) ? data.plan.toUpperCase() : "FREE");
        tvCreditPoints.setText(data.credit_points + " credit points");

        etEditName.setText(data.name);
        etEditPhone.setText(data.phone);
        etEditReferral.setText(data.referral);
        etWhatsapp.setText(data.social_whatsapp);
        etTelegram.setText(data.social_telegram);
        etFacebook.setText(data.social_facebook);
        etInstagram.setText(data.social_instagram);
        etTiktok.setText(data.social_tiktok);
        etX.setText(data.social_x);

        if (!TextUtils.isEmpty(data.profile_picture)) {
            loadPicture(data.profile_picture);
        }
    }

    private void loadPicture(String path) {
        // The reply can arrive after the activity is closing, and Glide.with refuses a destroyed
        // activity.
        if (isFinishing() || isDestroyed()) return;
        Glide.with(this)
                .load(ApiClient.resolveUrl(path))
                .circleCrop()
                .placeholder(R.drawable.bg_avatar)
                .error(R.drawable.bg_avatar)
                .into(ivProfilePicture);
    }

    private void saveProfile() {
        String name = etEditName.getText().toString().trim();
        // An empty name only toasts; nothing is sent and the editor stays open.
        if (name.isEmpty()) {
            Toast.makeText(this, "Name is required", Toast.LENGTH_SHORT).show();
            return;
        }

        // Every field is sent, so a field emptied here is cleared on the server too.
        UpdateProfileRequest request = new UpdateProfileRequest();
        request.name = name;
        request.phone = etEditPhone.getText().toString().trim();
        request.referral = etEditReferral.getText().toString().trim();
        request.social_whatsapp = etWhatsapp.getText().toString().trim();
        request.social_telegram = etTelegram.getText().toString().trim();
        request.social_facebook = etFacebook.getText().toString().trim();
        request.social_instagram = etInstagram.getText().toString().trim();
        request.social_tiktok = etTiktok.getText().toString().trim();
        request.social_x = etX.getText().toString().trim();

        apiService.updateProfile(request).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(AccountActivity.this, "Profile updated", Toast.LENGTH_SHORT).show();
                    showEditor(false);
                    loadProfile();
                } else {
                    String errorMsg = "Failed to update profile";
                    if (response.body() != null && !TextUtils.isEmpty(response.body().error)) {
                        errorMsg = response.body().error;
                    }
                    Toast.makeText(AccountActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                Toast.makeText(AccountActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadProfilePicture(Uri imageUri) {
        Toast.makeText(this, "Uploading...", Toast.LENGTH_SHORT).show();
        // The picked content is copied into the cache directory, because the request body is
        // built from a File.
        java.io.File tempFile = copyUriToTempFile(imageUri);
        if (tempFile == null) {
            Toast.makeText(this, "Failed to read image", Toast.LENGTH_SHORT).show();
            return;
        }

        okhttp3.RequestBody requestFile = okhttp3.RequestBody.create(
                okhttp3.MediaType.parse("image/*"), tempFile);
        // The file goes in a part named "image", as the company picture upload does.
        okhttp3.MultipartBody.Part body = okhttp3.MultipartBody.Part.createFormData(
                "image", tempFile.getName(), requestFile);

        apiService.uploadProfilePicture(body).enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                tempFile.delete();
                if (response.isSuccessful() && response.body() != null && response.body().url != null) {
                    Toast.makeText(AccountActivity.this, "Profile picture updated!", Toast.LENGTH_SHORT).show();
                    loadPicture(response.body().url);
                } else {
                    Toast.makeText(AccountActivity.this, "Upload failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                tempFile.delete();
                Toast.makeText(AccountActivity.this, "Upload error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private java.io.File copyUriToTempFile(Uri uri) {
        try (java.io.InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) return null;
            java.io.File tempFile = new java.io.File(getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
            try (java.io.FileOutputStream outputStream = new java.io.FileOutputStream(tempFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            return tempFile;
        } catch (Exception e) {
            // Any I/O error becomes null, which the caller reports as "Failed to read image".
            return null;
        }
    }

    private void loadReferralStats() {
        apiService.getReferralStats().enqueue(new Callback<ReferralStatsResponse>() {
            @Override
            public void onResponse(Call<ReferralStatsResponse> call, Response<ReferralStatsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ReferralStatsResponse stats = response.body();
                    tvMyReferralCode.setText(stats.my_referral != null ? stats.my_referral : "");
                    tvReferralCount.setText(stats.count + " people referred");
                }
            }

            @Override
            public void onFailure(Call<ReferralStatsResponse> call, Throwable t) {
                Toast.makeText(AccountActivity.this, "Failed to load referral stats", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void copyReferralCode() {
        String code = tvMyReferralCode.getText().toString();
        // Nothing to copy until the stats have loaded a code.
        if (code.isEmpty()) return;
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Referral Code", code));
        Toast.makeText(this, "Referral code copied", Toast.LENGTH_SHORT).show();
    }

    private void confirmDeleteAccount() {
        new AlertDialog.Builder(this)
                .setTitle("Delete Account")
                .setMessage("This permanently deletes your account and all its data. Continue?")
                .setPositiveButton("Delete", (dialog, which) -> deleteAccount())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void deleteAccount() {
        apiService.deleteAccount().enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(AccountActivity.this, "Account deleted", Toast.LENGTH_SHORT).show();
                    AuthUtils.performFullLogout(AccountActivity.this);
                } else {
                    String errorMsg = "Failed to delete account";
                    if (response.body() != null && !TextUtils.isEmpty(response.body().error)) {
                        errorMsg = response.body().error;
                    }
                    Toast.makeText(AccountActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                Toast.makeText(AccountActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
