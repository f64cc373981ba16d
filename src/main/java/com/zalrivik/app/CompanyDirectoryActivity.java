/*
 * Lists the approved companies from getPublicCompanies and opens a details dialog for any one of
 * them. onCreate binds the back button and sends a single request. Its callback either adds an
 * empty-state message or sets the count badge and builds one card per company through
 * addCompanyRow. Each card is built in code and sized with dpToPx, and tapping it opens
 * showCompanyDetailsDialog for that same item. Logos and covers go through ApiClient.resolveUrl
 * and Picasso, with a drawable shown while an image loads or when it fails.
 */
package com.zalrivik.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.app.models.PublicCompaniesResponse;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompanyDirectoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_directory);

        ImageView btnBack = findViewById(R.id.btnBack);
        LinearLayout layoutPublicCompanies = findViewById(R.id.layoutPublicCompanies);
        TextView tvCompanyCount = findViewById(R.id.tvCompanyCount);

        btnBack.setOnClickListener(v -> finish());

        // Load all approved companies
        ApiService api = ApiClient.getInstance().create(ApiService.class);
        // The request runs once per onCreate, and Retrofit on Android calls back on the main
        // thread, so both callbacks can touch views directly. layoutPublicCompanies is only
        // appended to here, never cleared.
        api.getPublicCompanies().enqueue(new Callback<PublicCompaniesResponse>() {
            @Override
            public void onResponse(Call<PublicCompaniesResponse> call, Response<PublicCompaniesResponse> response) {
                // Retrofit leaves body() null for non-2xx responses, so an HTTP error lands in the
                // empty-state branch below. onFailure only receives transport or conversion
                // errors.
                List<PublicCompaniesResponse.PublicCompanyItem> companies =
                        response.body() != null ? response.body().companies : null;

                // The count badge is hidden in the empty state and made visible only when at least
                // one item arrived; for example, three companies set its text to "3".
                if (companies == null || companies.isEmpty()) {
                    tvCompanyCount.setVisibility(View.GONE);
                    TextView empty = new TextView(CompanyDirectoryActivity.this);
                    empty.setText("No approved companies yet.");
                    empty.setTextColor(getResources().getColor(R.color.text_gray));
                    layoutPublicCompanies.addView(empty);
                    return;
                }

                tvCompanyCount.setText(String.valueOf(companies.size()));
                tvCompanyCount.setVisibility(View.VISIBLE);

                for (PublicCompaniesResponse.PublicCompanyItem company : companies) {
                    addCompanyRow(layoutPublicCompanies, company);
                }
            }

            @Override
            public void onFailure(Call<PublicCompaniesResponse> call, Throwable t) {
                Toast.makeText(CompanyDirectoryActivity.this, "Failed to load companies", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one horizontal card, with a 65dp logo and a text column that takes the remaining
     * width, and appends it to container. The click listener captures c, so the dialog shows the
     * same item that built the row.
     */
    private void addCompanyRow(LinearLayout container, PublicCompaniesResponse.PublicCompanyItem c) {
        // Card row
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.drawable.bg_card);
        row.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dpToPx(10);
        row.setLayoutParams(rowParams);

        // Logo
        ImageView logo = new ImageView(this);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dpToPx(65), dpToPx(65));
        logoParams.rightMargin = dpToPx(14);
        logo.setLayoutParams(logoParams);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackgroundResource(R.drawable.bg_avatar);
        // With a null or empty picture the bg_avatar background stays as the logo. Otherwise fit()
        // waits for the measured view size, and the image is center-cropped before the
        // rounded-corner transform is applied.
        if (c.profile_picture != null && !c.profile_picture.isEmpty()) {
            String imgUrl = ApiClient.resolveUrl(c.profile_picture);
            Picasso.get()
                    .load(imgUrl)
                    .placeholder(R.drawable.bg_avatar)
                    .error(R.drawable.bg_avatar)
                    .fit()
                    .centerCrop()
                    .transform(new RoundedCornersTransform(24, 0))
                    .into(logo);
        }

        // Text column
        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 makes the column fill whatever the row has left after the
        // logo and its 14dp margin.
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView nameText = new TextView(this);
        nameText.setText(c.name);
        nameText.setTextColor(getResources().getColor(R.color.text_white));
        nameText.setTextSize(16);
        nameText.setTypeface(null, android.graphics.Typeface.BOLD);

        TextView infoText = new TextView(this);
        StringBuilder info = new StringBuilder();
        // Example: employee_count 12 with company_size "11-50" gives "12 employees • 11-50"; an
        // empty size gives just "12 employees".
        info.append(c.employee_count).append(" employees");
        if (c.company_size != null && !c.company_size.isEmpty()) {
            info.append(" • ").append(c.company_size);
        }
        infoText.setText(info.toString());
        infoText.setTextColor(getResources().getColor(R.color.text_gray));
        infoText.setTextSize(12);

        TextView contactText = new TextView(this);
        StringBuilder contact = new StringBuilder();
        if (c.address != null && !c.address.isEmpty()) contact.append("📍 ").append(c.address);
        contactText.setText(contact.toString());
        contactText.setTextColor(getResources().getColor(R.color.text_gray));
        contactText.setTextSize(11);
        contactText.setPadding(0, dpToPx(4), 0, 0);

        textCol.addView(nameText);
        textCol.addView(infoText);
        // The address line is added only when it has text, so a company without one shows two
        // lines instead of an empty third.
        if (contact.length() > 0) textCol.addView(contactText);

        row.addView(logo);
        row.addView(textCol);

        row.setOnClickListener(v -> showCompanyDetailsDialog(c));

        container.addView(row);
    }

    /**
     * Multiplies by display density and rounds; at density 2.625, 16dp gives 42px and 65dp gives
     * 170.625, which rounds to 171px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Fills the inflated details layout and shows it in an AlertDialog with the TransparentDialog
     * style. A missing address, website or size reads "Not provided" instead of being left blank.
     */
    private void showCompanyDetailsDialog(PublicCompaniesResponse.PublicCompanyItem c) {
        android.view.View dialogView = android.view.LayoutInflater.from(CompanyDirectoryActivity.this)
                .inflate(R.layout.dialog_company_details, null);
        
        android.widget.ImageView ivCover = dialogView.findViewById(R.id.ivCover);
        android.widget.ImageView ivLogo = dialogView.findViewById(R.id.ivLogo);
        android.widget.TextView tvName = dialogView.findViewById(R.id.tvName);
        android.widget.TextView tvInfo = dialogView.findViewById(R.id.tvInfo);
        android.widget.TextView tvAddress = dialogView.findViewById(R.id.tvAddress);
        android.widget.TextView tvWebsite = dialogView.findViewById(R.id.tvWebsite);
        android.widget.TextView tvSize = dialogView.findViewById(R.id.tvSize);
        android.view.View btnClose = dialogView.findViewById(R.id.btnClose);

        tvName.setText(c.name);
        tvInfo.setText(c.employee_count + " Employees");
        tvAddress.setText("📍 Address: " + (c.address != null && !c.address.isEmpty() ? c.address : "Not provided"));
        tvWebsite.setText("🌐 Website: " + (c.website != null && !c.website.isEmpty() ? c.website : "Not provided"));
        tvSize.setText("🏢 Size: " + (c.company_size != null && !c.company_size.isEmpty() ? c.company_size : "Not provided"));

        // Load Logo
        if (c.profile_picture != null && !c.profile_picture.isEmpty()) {
            String imgUrl = ApiClient.resolveUrl(c.profile_picture);
            com.squareup.picasso.Picasso.get()
                    .load(imgUrl)
                    .placeholder(R.drawable.bg_avatar)
                    .error(R.drawable.bg_avatar)
                    .fit()
                    .centerCrop()
                    .transform(new RoundedCornersTransform(30, 0))
                    .into(ivLogo);
        }

        // Load Cover
        if (c.cover_picture != null && !c.cover_picture.isEmpty()) {
            // The cover has no rounding transform and uses bg_card while loading and on error.
            String imgUrl = ApiClient.resolveUrl(c.cover_picture);
            com.squareup.picasso.Picasso.get()
                    .load(imgUrl)
                    .placeholder(R.drawable.bg_card)
                    .error(R.drawable.bg_card)
                    .fit()
                    .centerCrop()
                    .into(ivCover);
        }

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(CompanyDirectoryActivity.this, R.style.TransparentDialog)
                .setView(dialogView)
                .create();

        // The listener is attached after create() because it needs the dialog reference in order
        // to dismiss it.
        btnClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
        
        // Finalize window size
        if (dialog.getWindow() != null) {
            // The width is set after show(), since the dialog sizes its window during show() and
            // could replace an earlier setLayout. MATCH_PARENT makes the dialog span the screen
            // width.
            dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
