package com.zalrivik.app;

import android.content.Intent;
import android.os.Bundle;

/**
 * Entry to the business features: the user's companies and the public company directory.
 */
public class BusinessHubActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_hub);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.rowCompanies).setOnClickListener(v ->
                startActivity(new Intent(this, CompanyListActivity.class)));
        findViewById(R.id.btnCompanyDirectory).setOnClickListener(v ->
                startActivity(new Intent(this, CompanyDirectoryActivity.class)));
    }
}
