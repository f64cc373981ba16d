/*
 * Lets the signed-in user find other users and send, cancel or inspect friend requests through
 * ApiService, either by typing a name or email or by scanning a QR code. onCreate wires the views
 * and registers the scanner launcher, then draws the user's own QR image and loads their profile.
 * A search fills layoutResults with one row per match, and each row then asks the server for its
 * friendship status to choose its action button. A scanned code is checked locally, confirmed with
 * a profile lookup, then sent as a request. Callbacks share only the view fields, myUid and
 * apiService.
 */
package com.zalrivik.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.zalrivik.app.models.ProfileResponse;
import com.zalrivik.app.models.RequestIdBody;
import com.zalrivik.app.models.SearchUsersResponse;
import com.zalrivik.app.models.SendFriendRequestBody;
import com.zalrivik.app.models.SimpleMessageResponse;
import com.zalrivik.app.models.SimpleResponse;
import com.zalrivik.app.models.UserStatusResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for adding friends by name/email search or QR scan. It also shows this user's own QR
 * code, whose content is "zalrivik:" followed by the Firebase uid.
 */
public class AddFriendActivity extends BaseActivity {

    private EditText etSearch;
    private LinearLayout layoutResults, sectionMyQR;
    private ImageView ivMyAvatar, ivMyQRCode;
    private TextView tvMyName;
    /**
     * Uid of the signed-in user, read once in onCreate; it is embedded in this user's QR code,
     * used to refuse scanning that code, and used to drop this user from search results.
     */
    private String myUid;
    /**
     * Created once in onCreate and shared by every request this screen makes.
     */
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);

        // Both apiService and myUid must be set before loadMyProfileAndQRCode runs at the end of
        // onCreate, since it uses both.
        apiService = ApiClient.getInstance().create(ApiService.class);
        // Requires a signed-in Firebase user, because getCurrentUser() returns null when nobody is
        // signed in.
        myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // QR Scanner launcher
        ActivityResultLauncher<ScanOptions> qrScanLauncher = registerForActivityResult(
                new ScanContract(), result -> {
                    // registerForActivityResult must be called while the activity is being
                    // created, before it starts, which is why the launcher is built here. Null
                    // contents means the scan was cancelled or read nothing, and then nothing
                    // happens.
                    if (result.getContents() != null) {
                        handleScannedQR(result.getContents());
                    }
                }
        );

        LinearLayout btnMyQR = findViewById(R.id.btnMyQR);
        LinearLayout btnScanQR = findViewById(R.id.btnScanQR);
        ImageView btnBack = findViewById(R.id.btnBack);
        TextView btnSearch = findViewById(R.id.btnSearch);
        etSearch = findViewById(R.id.etSearch);
        layoutResults = findViewById(R.id.layoutResults);

        btnBack.setOnClickListener(v -> finish());
        btnSearch.setOnClickListener(v -> searchUsers());

        // Toggle My QR Code section
        sectionMyQR = findViewById(R.id.sectionMyQR);
        ivMyAvatar = findViewById(R.id.ivMyAvatar);
        tvMyName = findViewById(R.id.tvMyName);
        ivMyQRCode = findViewById(R.id.ivMyQRCode);

        btnMyQR.setOnClickListener(v -> {
            // Each tap flips the section: a visible section is hidden, and a hidden or gone one is
            // shown.
            if (sectionMyQR.getVisibility() == View.VISIBLE) {
                sectionMyQR.setVisibility(View.GONE);
            } else {
                sectionMyQR.setVisibility(View.VISIBLE);
                // post defers the call until after the next layout pass, so the newly shown
                // section has a size when its parent is asked to bring it into focus and into
                // view.
                sectionMyQR.post(() -> sectionMyQR.getParent().requestChildFocus(sectionMyQR, sectionMyQR));
            }
        });

        // Scan QR button
        btnScanQR.setOnClickListener(v -> {
            ScanOptions options = new ScanOptions();
            // Only QR codes are accepted, since handleScannedQR expects the "zalrivik:" text
            // format.
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
            options.setPrompt("Scan your friend's QR code");
            options.setBeepEnabled(true);
            options.setOrientationLocked(true);
            // The result comes back through the callback registered in onCreate, which passes
            // non-null text to handleScannedQR.
            qrScanLauncher.launch(options);
        });

        // Load user profile + generate QR code
        loadMyProfileAndQRCode();
    }

    /**
     * Draws the QR image synchronously, then fetches name and avatar asynchronously. A failed or
     * empty profile reply leaves those views as the layout set them.
     */
    private void loadMyProfileAndQRCode() {
        // Generate QR code with user's UID
        String qrContent = "zalrivik:" + myUid;
        // Changing the "zalrivik:" prefix here also requires changing it in handleScannedQR, or
        // scanned codes will be rejected.
        Bitmap qrBitmap = generateQRCode(qrContent, 600);
        // generateQRCode returns null after showing its own toast, and then the image view keeps
        // its layout content.
        if (qrBitmap != null) {
            ivMyQRCode.setImageBitmap(qrBitmap);
        }

        // Load user name and avatar
        apiService.getProfile(myUid).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                // Each of the three checks guards the dereference that follows it: a non-2xx
                // reply, a missing body, or a body without a user all skip the update.
                if (response.isSuccessful() && response.body() != null && response.body().user != null) {
                    ProfileResponse.ProfileData user = response.body().user;
                    tvMyName.setText(user.name);

                    if (user.profile_picture != null && !user.profile_picture.isEmpty()) {
                        // Glide rejects a destroyed activity, so the avatar load is skipped when
                        // the reply arrives after the screen has closed.
                        if (!isFinishing() && !isDestroyed()) {
                            Glide.with(AddFriendActivity.this)
                                    .load(user.profile_picture)
                                    .circleCrop()
                                    .into(ivMyAvatar);
                        }
                    } else if (user.name != null && !user.name.isEmpty()) {
                    }
                }
            }
            // Network failures are ignored here, and the name and avatar simply stay unset.
            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {}
        });
    }

    /**
     * Encodes content into a size-by-size matrix, and ZXing scales the modules and margin to fill
     * it, then copies each cell to one pixel. For size 600 that is 360,000 setPixel calls and, at
     * 2 bytes per RGB_565 pixel, a 720,000-byte bitmap. RGB_565 is enough because only black and
     * white are used.
     */
    private Bitmap generateQRCode(String content, int size) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            // On failure the caller gets null and must check for it.
            Toast.makeText(this, "Failed to generate QR code", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Accepts only "zalrivik:"-prefixed text, and the remainder is taken as the uid. For example,
     * "zalrivik:abc123" gives "abc123".
     */
    private void handleScannedQR(String scannedContent) {
        // Checked before any network call, so text that does not start with the prefix never
        // reaches the server.
        if (!scannedContent.startsWith("zalrivik:")) {
            Toast.makeText(this, "This is not a PNG Safe QR code", Toast.LENGTH_SHORT).show();
            return;
        }

        String scannedUid = scannedContent.replace("zalrivik:", "");

        // Scanning one's own code is refused locally, with no request sent.
        if (scannedUid.equals(myUid)) {
            Toast.makeText(this, "You cannot scan your own QR code", Toast.LENGTH_SHORT).show();
            return;
        }

        // Find user and send request
        apiService.getProfile(scannedUid).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                // The profile lookup confirms the uid belongs to an existing user before a request
                // is sent. The one-argument overload is used because there is no result row to
                // update, so the outcome is shown only as toasts.
                if (response.isSuccessful() && response.body() != null && response.body().user != null) {
                    sendFriendRequest(scannedUid);
                } else {
                    Toast.makeText(AddFriendActivity.this, "User not found", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                Toast.makeText(AddFriendActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the query when Search is tapped. After trimming, a blank or whitespace-only query is
     * refused before any request.
     */
    private void searchUsers() {
        String query = etSearch.getText().toString().trim();
        if (query.isEmpty()) {
            Toast.makeText(this, "Enter a name or email", Toast.LENGTH_SHORT).show();
            return;
        }

        // Old rows are cleared before the call and again when a reply arrives, so results from a
        // previous query never mix with new ones.
        layoutResults.removeAllViews();

        apiService.searchUsers(query).enqueue(new Callback<SearchUsersResponse>() {
            @Override
            public void onResponse(Call<SearchUsersResponse> call, Response<SearchUsersResponse> response) {
                layoutResults.removeAllViews();
                // A non-2xx reply or missing body leaves the results area empty and shows a toast.
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(AddFriendActivity.this, "Search failed", Toast.LENGTH_SHORT).show();
                    return;
                }

                List<SearchUsersResponse.UserItem> users = response.body().users;
                // Null and empty lists both produce a single "No users found" row. If the only
                // match is this user, the loop below skips it and the area stays blank instead.
                if (users == null || users.isEmpty()) {
                    TextView noResult = new TextView(AddFriendActivity.this);
                    noResult.setText("No users found");
                    noResult.setTextColor(getResources().getColor(R.color.text_gray));
                    layoutResults.addView(noResult);
                    return;
                }

                for (SearchUsersResponse.UserItem user : users) {
                    // Drops this user's own entry so they cannot send a request to themselves from
                    // search.
                    if (user.uid.equals(myUid)) continue;
                    addResultRowWithStatus(user.name, user.uid);
                }
            }
            @Override
            public void onFailure(Call<SearchUsersResponse> call, Throwable t) {
                Toast.makeText(AddFriendActivity.this, "Search failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds a row right away with a placeholder action, then fills the action in once its own
     * status request returns. Every result row makes one status call, so five matches mean five
     * parallel requests that may finish in any order.
     */
    private void addResultRowWithStatus(String name, String uid) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(16, 16, 16, 16);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        android.widget.LinearLayout.LayoutParams rowParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = 10;
        row.setLayoutParams(rowParams);

        TextView avatar = new TextView(this);
        // Layout sizes here are raw pixels, not dp: an 80x80 px avatar box with a 16 px gap.
        android.widget.LinearLayout.LayoutParams avParams = new android.widget.LinearLayout.LayoutParams(80, 80);
        avParams.rightMargin = 16;
        avatar.setLayoutParams(avParams);
        avatar.setBackgroundResource(R.drawable.bg_avatar);
        avatar.setGravity(android.view.Gravity.CENTER);
        // Shows the first character of the name, or "?" when the name is null or empty.
        avatar.setText(name != null && !name.isEmpty() ? String.valueOf(name.charAt(0)) : "?");
        avatar.setTextColor(getResources().getColor(R.color.bg_dark));
        avatar.setTypeface(null, Typeface.BOLD);

        TextView nameText = new TextView(this);
        nameText.setText(name);
        nameText.setTextColor(getResources().getColor(R.color.text_white));
        nameText.setTextSize(14);
        // Width 0 with weight 1 lets the name take all leftover width, which pushes the action
        // button to the right edge.
        nameText.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView actionBtn = new TextView(this);
        // Placeholder until the status reply arrives. A non-2xx or empty reply returns early, so
        // the row keeps "..." with no click action.
        actionBtn.setText("...");
        actionBtn.setTextColor(getResources().getColor(R.color.text_gray));
        actionBtn.setPadding(20, 10, 20, 10);

        row.addView(avatar);
        row.addView(nameText);
        row.addView(actionBtn);
        layoutResults.addView(row);

        // Check friendship status via the API
        apiService.checkUserStatus(uid).enqueue(new Callback<UserStatusResponse>() {
            @Override
            public void onResponse(Call<UserStatusResponse> call, Response<UserStatusResponse> response) {
                if (!response.isSuccessful() || response.body() == null) return;
                String status = response.body().status;
                // request_id is read for every status but used only by the "requested" branch,
                // where it names the request to cancel.
                int reqId = response.body().request_id;

                // Any status other than the three named ones, such as "none", falls through to the
                // Add state.
                switch (status) {
                    case "connected":
                        actionBtn.setText("Connected");
                        actionBtn.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                        actionBtn.setOnClickListener(null);
                        break;
                    case "requested":
                        actionBtn.setText("Cancel");
                        actionBtn.setTextColor(getResources().getColor(R.color.primary_red));
                        // The request id is captured now, so Cancel needs no further lookup.
                        actionBtn.setOnClickListener(c -> cancelRequest(reqId, actionBtn, uid));
                        break;
                    case "received":
                        actionBtn.setText("Respond");
                        actionBtn.setTextColor(getResources().getColor(R.color.accent_gold));
                        // A received request is not accepted here; the button only points the user
                        // to the Friends page.
                        actionBtn.setOnClickListener(c -> {
                            Toast.makeText(AddFriendActivity.this,
                                    "This user already sent you a request. Check the Friends page to respond.", Toast.LENGTH_LONG).show();
                        });
                        break;
                    default:
                        actionBtn.setText("Add");
                        actionBtn.setTextColor(getResources().getColor(R.color.primary_red));
                        actionBtn.setOnClickListener(c -> sendFriendRequest(uid, actionBtn));
                        break;
                }
            }
            @Override
            public void onFailure(Call<UserStatusResponse> call, Throwable t) {
                // On a network failure the row falls back to Add so the user can still try. The
                // text color stays the placeholder gray.
                actionBtn.setText("Add");
                actionBtn.setOnClickListener(c -> sendFriendRequest(uid, actionBtn));
            }
        });
    }

    /**
     * Cancels the pending request with the given id. On success the button turns back to Add for
     * the given uid, and a response without success shows nothing.
     */
    private void cancelRequest(int requestId, TextView actionBtn, String uid) {
        // Sends the request id in a RequestIdBody.
        apiService.cancelFriendRequest(new RequestIdBody(requestId)).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                // Only a 2xx reply whose body has success set counts as cancelled.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    Toast.makeText(AddFriendActivity.this, "Request cancelled", Toast.LENGTH_SHORT).show();
                    actionBtn.setText("Add");
                    actionBtn.setTextColor(getResources().getColor(R.color.primary_red));
                    // The two-argument overload is used so that sending again flips this same
                    // button back to Cancel.
                    actionBtn.setOnClickListener(c -> sendFriendRequest(uid, actionBtn));
                }
            }
            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                Toast.makeText(AddFriendActivity.this, "Failed to cancel", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Used by the scan path, where there is no row button. Passing null makes the outcome
     * toast-only.
     */
    private void sendFriendRequest(String toUid) {
        sendFriendRequest(toUid, null);
    }

    /**
     * Posts a request to toUid. A 2xx reply shows the server's message on success or its error
     * otherwise, and a non-2xx reply shows the raw error body text. When actionBtn is given,
     * success turns it into a Cancel button.
     */
    private void sendFriendRequest(String toUid, TextView actionBtn) {
        apiService.sendFriendRequest(new SendFriendRequestBody(toUid)).enqueue(new Callback<SimpleMessageResponse>() {
            @Override
            public void onResponse(Call<SimpleMessageResponse> call, Response<SimpleMessageResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().success) {
                        Toast.makeText(AddFriendActivity.this, response.body().message, Toast.LENGTH_SHORT).show();
                        // actionBtn is null on the scan path, so only search rows get updated.
                        if (actionBtn != null) {
                            actionBtn.setText("Cancel");
                            actionBtn.setTextColor(getResources().getColor(R.color.primary_red));
                            // The send reply has no request id, so Cancel looks it up first.
                            actionBtn.setOnClickListener(c -> apiService.checkUserStatus(toUid).enqueue(new Callback<UserStatusResponse>() {
                                @Override
                                public void onResponse(Call<UserStatusResponse> call, Response<UserStatusResponse> response) {
                                    // The cancel only goes ahead if the server still reports
                                    // "requested". If the other user has already answered, the tap
                                    // does nothing.
                                    if (response.isSuccessful() && response.body() != null && "requested".equals(response.body().status)) {
                                        cancelRequest(response.body().request_id, actionBtn, toUid);
                                    }
                                }
                                @Override
                                public void onFailure(Call<UserStatusResponse> call, Throwable t) {
                                    Toast.makeText(AddFriendActivity.this, "Failed to cancel", Toast.LENGTH_SHORT).show();
                                }
                            }));
                        }
                    } else {
                        Toast.makeText(AddFriendActivity.this, response.body().error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // On a non-2xx reply the error body is shown as raw text. Reading it can
                    // throw, and then the exception message is shown instead.
                    if (response.errorBody() != null) {
                        try {
                            Toast.makeText(AddFriendActivity.this, response.errorBody().string(), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Toast.makeText(AddFriendActivity.this, "Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
                Toast.makeText(AddFriendActivity.this, "Failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
