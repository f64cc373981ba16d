package com.zalrivik.app;

import android.os.Bundle;

/**
 * Tech solutions page; it holds only its layout and a back button.
 */
public class TechSolutionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tech_solutions);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }
}
