/*
 * Shows the details of one company to the signed-in user and lets them act on it. The company is
 * chosen by the "companyId" intent extra. Actions include opening related screens, uploading or
 * removing the logo and banner, requesting a plan upgrade, leaving, copying the invite code, and
 * sending or resolving their own panic alert. Every server call goes through apiService with
 * Retrofit enqueue, and the views are updated from the callbacks. Two reads drive the screen
 * state: loadMyCompanyStatus fills the details and sets isAdminOrManager, and checkMyPanicStatus
 * toggles the panic card and records currentActiveAlertId. onResume runs both, and the panic
 * actions run both again, so resolvePanic relies on an earlier status check.
 */
package com.zalrivik.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.auth.FirebaseAuth;
import com.zalrivik.app.models.CompanyAlertRequest;
import com.zalrivik.app.models.CompanyDetailsResponse;
import com.zalrivik.app.models.CompanyUpgradeRequest;
import com.zalrivik.app.models.DeleteCompanyPictureBody;
import com.zalrivik.app.models.MyPanicStatusResponse;
import com.zalrivik.app.models.ResolveAlertBody;
import com.zalrivik.app.models.SimpleMessageResponse;
import com.zalrivik.app.models.SimpleResponse;
import com.zalrivik.app.models.UploadResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompanyActivity extends BaseActivity {

    /**
     * Built once in onCreate and shared by every request in this activity, so it must be assigned
     * before any handler can fire.
     */
    private ApiService apiService;
    /**
     * Read from the intent in onCreate. Every company-scoped request and every child screen that
     * takes a "companyId" extra uses this value, and the guard in onCreate ensures it is non-null
     * past that point.
     */
    private String currentCompanyId;
    private String myUid;

    // Views
    private ImageView ivProfilePicture, ivCoverPicture;
    private MaterialButton btnChangeCover;
    private android.view.View btnChangeProfile;
    /**
     * Stays false until the first successful details response arrives. Until then the picture tap
     * and long-press handlers refuse with a toast, even for an admin.
     */
    private boolean isAdminOrManager = false;
    /**
     * Holds "cover" or "profile". A click handler sets it just before launching the picker, and
     * the picker callback reads it to choose which picture to upload. It is never reset, but each
     * new click overwrites it before the picker opens.
     */
    private String pendingUploadType = null;
    private LinearLayout layoutHasCompany;
    private TextView tvCompanyName, tvCompanyRole, tvCompanyCode, tvEmployeeCount;
    private MaterialButton btnPendingRequests, btnAddEmployee, btnUpgradeBusinessPlan, btnCopyCode;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. GetContent hands back a content Uri, or null when the
     * user backs out of the picker.
     */
    private final ActivityResultLauncher<String> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // A null uri means the pick was cancelled, so nothing is uploaded. The null check
                // on the type also keeps the upload from running without a target.
                if (uri != null && pendingUploadType != null) {
                    uploadCompanyPicture(uri, pendingUploadType);
                }
            }
    );
    private TextView tvVehicleCount;
    private MaterialCardView cardInviteCode;
    private MaterialButton btnSendPanic;
    private MaterialButton btnResolvePanic;
    private TextView tvPanicActiveSince;
    /**
     * -1 means no active alert is known. checkMyPanicStatus sets it from the server, and
     * resolvePanic returns at once while it is -1.
     */
    private int currentActiveAlertId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);

        // The Retrofit service comes from the shared client, so requests here use the same base
        // URL that ApiClient.resolveUrl builds image URLs against.
        apiService = ApiClient.getInstance().create(ApiService.class);
        myUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        ImageView btnBack = findViewById(R.id.btnBack);
        // Routing through the dispatcher means any registered back callbacks run first, falling
        // back to the default finish.
        btnBack.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        currentCompanyId = getIntent().getStringExtra("companyId");
        // No request can be built without a company id, so the screen closes. The return stops the
        // view lookups, listeners and first load below from running.
        if (currentCompanyId == null) {
            android.widget.Toast.makeText(this, "No company selected", android.widget.Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        layoutHasCompany = findViewById(R.id.layoutHasCompany);
        tvCompanyName = findViewById(R.id.tvCompanyName);
        tvCompanyRole = findViewById(R.id.tvCompanyRole);
        tvCompanyCode = findViewById(R.id.tvCompanyCode);
        tvEmployeeCount = findViewById(R.id.tvEmployeeCount);
        tvVehicleCount = findViewById(R.id.tvVehicleCount);
        tvPanicActiveSince = findViewById(R.id.tvPanicActiveSince);

        ivProfilePicture = findViewById(R.id.ivProfilePicture);
        ivCoverPicture = findViewById(R.id.ivCoverPicture);

        btnPendingRequests = findViewById(R.id.btnPendingRequests);
        btnAddEmployee = findViewById(R.id.btnAddEmployee);
        btnUpgradeBusinessPlan = findViewById(R.id.btnUpgradeBusinessPlan);
        btnSendPanic = findViewById(R.id.btnSendPanic);
        btnResolvePanic = findViewById(R.id.btnResolvePanic);

        btnCopyCode = findViewById(R.id.btnCopyCode);
        MaterialButton btnLeaveCompany = findViewById(R.id.btnLeaveCompany);
        btnChangeCover = findViewById(R.id.btnChangeCover);
        btnChangeProfile = findViewById(R.id.btnChangeProfile);
        MaterialCardView btnViewEmployees = findViewById(R.id.btnViewEmployees);
        MaterialCardView btnViewVehicles = findViewById(R.id.btnViewVehicles);
        MaterialCardView smartTagCompany = findViewById(R.id.smartTagCompany);
        cardInviteCode = findViewById(R.id.cardInviteCode);
        FrameLayout btnRadar = findViewById(R.id.btnRadar);
        LinearLayout cardMyPanicActive = findViewById(R.id.cardMyPanicActive);

        // Employees, pending requests and employee search receive the company id as an extra. The
        // vehicle, tag and live-map screens are started without it.
        btnViewEmployees.setOnClickListener(v -> {
            Intent i = new Intent(this, EmployeesActivity.class);
            i.putExtra("companyId", currentCompanyId);
            startActivity(i);
        });

        btnViewVehicles.setOnClickListener(v -> {
            startActivity(new Intent(this, VehicleTrackingActivity.class));
        });

        smartTagCompany.setOnClickListener( v-> {
            startActivity(new Intent(this, SmartTagActivity.class));
        } );

        btnRadar.setOnClickListener(v -> {startActivity(new Intent(this, LiveMapActivity.class));});

        // Sending and resolving both go through a confirmation dialog first. The matching network
        // call runs from the dialog's positive button.
        btnSendPanic.setOnClickListener(v -> confirmSendPanic());

        btnResolvePanic.setOnClickListener(v -> confirmResolvePanic());

        btnLeaveCompany.setOnClickListener(v -> confirmLeaveCompany());

        btnCopyCode.setOnClickListener(v -> copyCodeToClipboard());

        btnUpgradeBusinessPlan.setOnClickListener(v -> showBusinessPlanDialog());

        btnPendingRequests.setOnClickListener(v -> {
            Intent i = new Intent(this, PendingRequestsActivity.class);
            i.putExtra("companyId", currentCompanyId);
            startActivity(i);
        });

        btnAddEmployee.setOnClickListener(v -> openEmployeeSearch());

        // Both picture controls are gated on isAdminOrManager. A tap picks a replacement image and
        // a long press offers removal.
        btnChangeCover.setOnClickListener(v -> {
            if (!isAdminOrManager) {
                android.widget.Toast.makeText(this,
                        "Only admins and managers can change this", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // The type is stored before launching because the picker result arrives later in the
            // launcher callback, which has no other way to know which picture was meant.
            pendingUploadType = "cover";
            imagePickerLauncher.launch("image/*");
        });

        btnChangeProfile.setOnClickListener(v -> {
            if (!isAdminOrManager) {
                android.widget.Toast.makeText(this,
                        "Only admins and managers can change this", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            pendingUploadType = "profile";
            imagePickerLauncher.launch("image/*");
        });

        // The long-press handlers return true in both branches, which consumes the event so a
        // normal click does not also fire after the hold.
        btnChangeCover.setOnLongClickListener(v -> {
            if (!isAdminOrManager) {
                android.widget.Toast.makeText(this,
                        "Only admins and managers can change this", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
            confirmDeletePicture("cover");
            return true;
        });

        btnChangeProfile.setOnLongClickListener(v -> {
            if (!isAdminOrManager) {
                android.widget.Toast.makeText(this,
                        "Only admins and managers can change this", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
            confirmDeletePicture("profile");
            return true;
        });

        // onResume also runs after onCreate and repeats this request along with the panic check,
        // so the first display can receive two details responses.
        loadMyCompanyStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMyCompanyStatus();
        checkMyPanicStatus();
    }

    /**
     * pictureType is "profile" or "cover". "profile" is labelled Logo, and any other value is
     * labelled Banner and targets the cover image. Nothing is sent until the user taps Remove in
     * the dialog.
     */
    private void confirmDeletePicture(String pictureType) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Remove " + (pictureType.equals("profile") ? "Logo" : "Banner"))
                .setMessage("Are you sure you want to remove this image?")
                .setPositiveButton("Remove", (d, w) -> {
                    apiService.deleteCompanyPicture(
                            new DeleteCompanyPictureBody(currentCompanyId, pictureType)
                    ).enqueue(new Callback<SimpleResponse>() {
                        @Override
                        public void onResponse(Call<SimpleResponse> call,
                                               Response<SimpleResponse> response) {
                            // Success needs HTTP 2xx, a non-null body and success true. A 2xx
                            // reply with success false is shown as "Failed to remove".
                            if (response.isSuccessful() && response.body() != null
                                    && response.body().success) {
                                android.widget.Toast.makeText(CompanyActivity.this,
                                        "Removed", android.widget.Toast.LENGTH_SHORT).show();
                                ImageView target = pictureType.equals("profile")
                                        ? ivProfilePicture : ivCoverPicture;
                                // Instead of reloading details, the image is reset to the same
                                // local drawable that loadMyCompanyStatus uses as placeholder and
                                // error image for that slot.
                                target.setImageResource(pictureType.equals("profile")
                                        ? R.drawable.bg_avatar : R.drawable.bg_card);
                            } else {
                                android.widget.Toast.makeText(CompanyActivity.this,
                                        "Failed to remove", android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onFailure(Call<SimpleResponse> call, Throwable t) {
                            // A transport failure shows the throwable's message, and the current
                            // image is left untouched.
                            android.widget.Toast.makeText(CompanyActivity.this,
                                    "Failed: " + t.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Fetches company details and applies them to the whole screen: the text fields, role-gated
     * buttons, the danger card and both images. It also stores isAdminOrManager, which the picture
     * handlers read later.
     */
    private void loadMyCompanyStatus() {
        apiService.getCompanyDetails(currentCompanyId).enqueue(new Callback<CompanyDetailsResponse>() {
            @Override
            public void onResponse(Call<CompanyDetailsResponse> call,
                                   Response<CompanyDetailsResponse> response) {
                // Requires both a body and a company object. An error status or missing company
                // closes the screen in the else branch, while a network failure in onFailure only
                // shows a toast and keeps the screen open.
                if (response.isSuccessful() && response.body() != null
                        && response.body().company != null) {
                    CompanyDetailsResponse body = response.body();
                    // Saved as a field because the picture click handlers check it later, long
                    // after this callback has returned.
                    isAdminOrManager = body.is_admin_or_manager;
                    tvCompanyName.setText(body.company.name);
                    tvCompanyCode.setText(body.company.code);
                    tvCompanyRole.setText(capitalize(body.my_role));
                    tvEmployeeCount.setText(String.valueOf(body.employee_count));

                    // Show/hide admin-only buttons
                    btnPendingRequests.setVisibility(
                            body.is_admin_or_manager ? android.view.View.VISIBLE : android.view.View.GONE);
                    btnAddEmployee.setVisibility(
                            body.is_admin_or_manager ? android.view.View.VISIBLE : android.view.View.GONE);
                    btnUpgradeBusinessPlan.setVisibility(
                            body.is_admin_or_manager ? android.view.View.VISIBLE : android.view.View.GONE);

                    // Danger zone
                    LinearLayout cardDangerZone = findViewById(R.id.cardDangerZone);
                    TextView tvDangerZoneText = findViewById(R.id.tvDangerZoneText);
                    // Any positive count shows the card. For example, a count of 2 gives "2
                    // employee(s) have an active panic alert", while 0 or less hides it.
                    if (body.active_danger_count > 0) {
                        cardDangerZone.setVisibility(android.view.View.VISIBLE);
                        tvDangerZoneText.setText(
                                body.active_danger_count + " employee(s) have an active panic alert");
                    } else {
                        cardDangerZone.setVisibility(android.view.View.GONE);
                    }

                    // Load profile picture
                    String profileUrl = ApiClient.resolveUrl(body.company.profile_picture);
                    android.util.Log.d("ZalriVikDebug", "Profile URL: " + profileUrl);
                    if (profileUrl != null) {
                        // The profile image gets a rounded-corner transform, and the placeholder
                        // and error drawable match the one used after removing the logo.
                        com.squareup.picasso.Picasso.get()
                                .load(profileUrl)
                                .placeholder(R.drawable.bg_avatar)
                                .error(R.drawable.bg_avatar)
                                .transform(new RoundedCornersTransform(30, 0))
                                .into(ivProfilePicture);
                    }

                    // Load cover picture
                    String coverUrl = ApiClient.resolveUrl(body.company.cover_picture);
                    android.util.Log.d("ZalriVikDebug", "Cover URL: " + coverUrl);
                    if (coverUrl != null) {
                        com.squareup.picasso.Picasso.get()
                                .load(coverUrl)
                                .placeholder(R.drawable.bg_card)
                                .error(R.drawable.bg_card)
                                .into(ivCoverPicture);
                    }
                } else {
                    // An unusable response ends the activity. Because this also runs from
                    // onResume, a later failed refresh closes the screen as well.
                    android.widget.Toast.makeText(CompanyActivity.this, "Failed to load company", android.widget.Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<CompanyDetailsResponse> call, Throwable t) {
                android.widget.Toast.makeText(CompanyActivity.this, "Failed to load company status", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uppercases only the first character with the default locale and leaves the rest unchanged,
     * so "manager" becomes "Manager" and "ADMIN" stays "ADMIN". Null and empty strings are
     * returned as they are.
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    private void openEmployeeSearch() {
        Intent intent = new Intent(this, EmployeeSearchActivity.class);
        intent.putExtra("companyId", currentCompanyId);
        startActivity(intent);
    }

    /**
     * Copies the picked content into a cache file and sends a multipart request with three parts:
     * the image file under "image", the company id, and the picture type as plain text. On success
     * it shows the URL the server returns in the matching ImageView.
     */
    private void uploadCompanyPicture(Uri imageUri, String pictureType) {
        android.widget.Toast.makeText(this, "Uploading...", android.widget.Toast.LENGTH_SHORT).show();
        try {
            // A content Uri is not a file path, so the bytes are first copied into a real File
            // that RequestBody.create can stream.
            java.io.File tempFile = copyUriToTempFile(imageUri);
            if (tempFile == null) {
                android.widget.Toast.makeText(this, "Failed to read image", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }

            okhttp3.RequestBody requestFile = okhttp3.RequestBody.create(
                    okhttp3.MediaType.parse("image/*"), tempFile);
            okhttp3.MultipartBody.Part body = okhttp3.MultipartBody.Part.createFormData(
                    "image", tempFile.getName(), requestFile);
            okhttp3.RequestBody companyIdBody = okhttp3.RequestBody.create(
                    okhttp3.MediaType.parse("text/plain"), currentCompanyId);
            okhttp3.RequestBody typeBody = okhttp3.RequestBody.create(
                    okhttp3.MediaType.parse("text/plain"), pictureType);

            apiService.uploadCompanyPicture(body, companyIdBody, typeBody).enqueue(new retrofit2.Callback<UploadResponse>() {
                @Override
                public void onResponse(retrofit2.Call<UploadResponse> call, retrofit2.Response<UploadResponse> response) {
                    // The temp file is removed in both callbacks once the request is finished with
                    // it, so uploads do not pile up in the cache directory.
                    tempFile.delete();
                    if (response.isSuccessful() && response.body() != null && response.body().url != null) {
                        android.widget.Toast.makeText(CompanyActivity.this, "Picture updated!", android.widget.Toast.LENGTH_SHORT).show();
                        // "profile" selects the logo view, and any other type selects the cover.
                        // The rounded transform is applied only to the logo, matching how
                        // loadMyCompanyStatus draws it.
                        ImageView target = "profile".equals(pictureType) ? ivProfilePicture : ivCoverPicture;
                        String url = ApiClient.resolveUrl(response.body().url);
                        if ("profile".equals(pictureType)) {
                            com.squareup.picasso.Picasso.get().load(url).transform(new RoundedCornersTransform(30, 0)).into(target);
                        } else {
                            com.squareup.picasso.Picasso.get().load(url).into(target);
                        }
                    } else {
                        android.widget.Toast.makeText(CompanyActivity.this, "Upload failed", android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<UploadResponse> call, Throwable t) {
                    tempFile.delete();
                    android.widget.Toast.makeText(CompanyActivity.this, "Upload error: " + t.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Catches errors thrown while building the request, before anything is enqueued.
            android.widget.Toast.makeText(this, "Error preparing image: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Streams the content behind the Uri into a new file in getCacheDir(), named with the current
     * time in milliseconds and a .jpg suffix. It returns null when the stream cannot be opened or
     * when any exception occurs while copying.
     */
    private java.io.File copyUriToTempFile(Uri uri) {
        try {
            java.io.InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) return null;
            java.io.File tempFile = new java.io.File(getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
            java.io.FileOutputStream outputStream = new java.io.FileOutputStream(tempFile);
            byte[] buffer = new byte[4096];
            int bytesRead;
            // read returns -1 at end of stream, and write uses bytesRead because the last chunk is
            // usually short. A 10000-byte image is written as 4096, 4096 and then 1808 bytes.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            outputStream.close();
            return tempFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The dialog states the consequences before anything is sent. Only the Send button reaches
     * sendPanicAlert.
     */
    private void confirmSendPanic() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Send Panic Alert")
                .setMessage("This will alert your company admin and make your " +
                        "live location visible to all team members. Continue?")
                .setPositiveButton("Send", (d, w) -> sendPanicAlert())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Needs fine location first. Without it, the method asks for permission with request code 100
     * and returns without sending, so the alert goes out only on a later call once the permission
     * is held.
     */
    private void sendPanicAlert() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            return;
        }

        com.google.android.gms.location.FusedLocationProviderClient fusedClient =
                com.google.android.gms.location.LocationServices
                        .getFusedLocationProviderClient(this);

        // getLastLocation can succeed with a null location when no fix is cached. The boxed Double
        // values then stay null and the alert is still sent, just without coordinates.
        fusedClient.getLastLocation().addOnSuccessListener(location -> {
            Double lat = location != null ? location.getLatitude() : null;
            Double lng = location != null ? location.getLongitude() : null;

            // The request carries only coordinates, with no company id, so the server has to
            // determine the sender's company itself.
            apiService.triggerCompanyAlert(new CompanyAlertRequest(lat, lng))
                    .enqueue(new Callback<SimpleResponse>() {
                        @Override
                        public void onResponse(Call<SimpleResponse> call,
                                               Response<SimpleResponse> response) {
                            if (response.isSuccessful() && response.body() != null
                                    && response.body().success) {
                                android.widget.Toast.makeText(CompanyActivity.this,
                                        "Alert sent to your team", android.widget.Toast.LENGTH_SHORT).show();
                            } else {
                                android.widget.Toast.makeText(CompanyActivity.this,
                                        "Failed to send alert", android.widget.Toast.LENGTH_SHORT).show();
                            }
                            // Both refreshes run whether the send succeeded or not, so the danger
                            // card and the sender's own panic card follow the server state. They
                            // do not run after a transport failure.
                            loadMyCompanyStatus();
                            checkMyPanicStatus();
                        }
                        @Override
                        public void onFailure(Call<SimpleResponse> call, Throwable t) {
                            android.widget.Toast.makeText(CompanyActivity.this,
                                    "Failed to send alert", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
        });
    }

    /**
     * Inflates the plan form and, on Submit, sends the chosen plan with the trimmed payment note.
     * The request carries no company id.
     */
    private void showBusinessPlanDialog() {
        android.view.View dialogView = getLayoutInflater()
                .inflate(R.layout.dialog_business_plan, null);
        android.widget.RadioButton radioGold =
                dialogView.findViewById(R.id.radioBizGold);
        android.widget.EditText etNote =
                dialogView.findViewById(R.id.etBizPaymentNote);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Upgrade Company Plan")
                .setView(dialogView)
                .setPositiveButton("Submit Request", (dialog, which) -> {
                    // Anything other than gold being checked maps to "platinum", including the
                    // case where neither radio button is selected.
                    String targetPlan = radioGold.isChecked() ? "gold" : "platinum";
                    apiService.requestCompanyUpgrade(new CompanyUpgradeRequest(
                            targetPlan, etNote.getText().toString().trim()
                    )).enqueue(new Callback<SimpleMessageResponse>() {
                        @Override
                        public void onResponse(Call<SimpleMessageResponse> call,
                                               Response<SimpleMessageResponse> response) {
                            // Success means HTTP 2xx, a body, and success true. Otherwise a
                            // generic failure toast is shown, and the form contents are not kept
                            // after the dialog closes.
                            if (response.isSuccessful() && response.body() != null
                                    && response.body().success) {
                                android.widget.Toast.makeText(CompanyActivity.this,
                                        "Request submitted. We'll review and update you.",
                                        android.widget.Toast.LENGTH_LONG).show();
                            } else {
                                android.widget.Toast.makeText(CompanyActivity.this,
                                        "Failed to submit request", android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onFailure(Call<SimpleMessageResponse> call, Throwable t) {
                            android.widget.Toast.makeText(CompanyActivity.this,
                                    "Failed: " + t.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Leaving goes through a confirmation dialog, and the request is sent only from its Leave
     * button.
     */
    private void confirmLeaveCompany() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Leave Company")
                .setMessage("Are you sure you want to leave this company?")
                .setPositiveButton("Leave", (d, w) -> leaveCompany())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sends a leave request without a company id, then reloads the details after any HTTP
     * response, successful or not. A transport failure shows the error and skips the reload.
     */
    private void leaveCompany() {
        apiService.leaveCompany().enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    android.widget.Toast.makeText(CompanyActivity.this, "Left company", android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    android.widget.Toast.makeText(CompanyActivity.this, "Failed to leave company", android.widget.Toast.LENGTH_SHORT).show();
                }
                loadMyCompanyStatus();
            }
            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                android.widget.Toast.makeText(CompanyActivity.this, "Failed: " + t.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies whatever the code TextView currently shows. Before the first details response
     * arrives, that is the layout's initial text rather than a real code.
     */
    private void copyCodeToClipboard() {
        String code = tvCompanyCode.getText().toString();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(
                android.content.ClipData.newPlainText("Company Code", code));
        android.widget.Toast.makeText(this, "Code copied", android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the server whether the user has an active panic alert. It shows either the active card
     * or the send button, and records the alert id that resolvePanic needs.
     */
    private void checkMyPanicStatus() {
        apiService.getMyPanicStatus().enqueue(new retrofit2.Callback<MyPanicStatusResponse>() {
            @Override
            public void onResponse(retrofit2.Call<MyPanicStatusResponse> call,
                                   retrofit2.Response<MyPanicStatusResponse> response) {
                // Both views are looked up again on every response. The local btnSendPanic refers
                // to the same view id as the field.
                LinearLayout cardMyPanicActive = findViewById(R.id.cardMyPanicActive);
                MaterialButton btnSendPanic = findViewById(R.id.btnSendPanic);

                // An active alert stores its id, hides the send button and shows how long ago it
                // started. Any non-active or unsuccessful reply resets the id to -1 and restores
                // the send button.
                if (response.isSuccessful() && response.body() != null
                        && response.body().is_active) {
                    currentActiveAlertId = response.body().alert_id;
                    cardMyPanicActive.setVisibility(android.view.View.VISIBLE);
                    btnSendPanic.setVisibility(android.view.View.GONE);
                    tvPanicActiveSince.setText("Active since " +
                            LocationUtils.timeAgo(response.body().started_at));
                } else {
                    currentActiveAlertId = -1;
                    cardMyPanicActive.setVisibility(android.view.View.GONE);
                    btnSendPanic.setVisibility(android.view.View.VISIBLE);
                }
            }
            // A transport failure changes nothing, so the panic card, the send button and
            // currentActiveAlertId keep their previous values.
            @Override
            public void onFailure(retrofit2.Call<MyPanicStatusResponse> call, Throwable t) {}
        });
    }

    private void confirmResolvePanic() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Resolve Panic Alert")
                .setMessage("Are you sure you are safe now? This will notify " +
                        "your team that the danger has passed.")
                .setPositiveButton("Yes, I'm Safe", (d, w) -> resolvePanic())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Does nothing while currentActiveAlertId is -1, for example before checkMyPanicStatus has
     * answered or after it found no active alert.
     */
    private void resolvePanic() {
        if (currentActiveAlertId == -1) return;
        apiService.resolveAlertById(new ResolveAlertBody(currentActiveAlertId))
                .enqueue(new retrofit2.Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<SimpleResponse> call,
                                           retrofit2.Response<SimpleResponse> response) {
                        // On success, both status reads are refreshed, so the panic card hides and
                        // the danger count drops. On failure, the screen and the stored alert id
                        // stay as they were, so the user can try again.
                        if (response.isSuccessful() && response.body() != null
                                && response.body().success) {
                            android.widget.Toast.makeText(CompanyActivity.this,
                                    "Alert resolved. Your team has been notified you're safe.",
                                    android.widget.Toast.LENGTH_LONG).show();
                            checkMyPanicStatus();
                            loadMyCompanyStatus();
                        } else {
                            android.widget.Toast.makeText(CompanyActivity.this,
                                    "Failed to resolve alert",
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(retrofit2.Call<SimpleResponse> call, Throwable t) {
                        android.widget.Toast.makeText(CompanyActivity.this,
                                "Failed: " + t.getMessage(),
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
