package com.zalrivik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * First screen for a signed-out user. Both Get Started and Skip lead to the sign-in screen.
 */
public class OnboardingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        View btnGetStarted = findViewById(R.id.btnGetStarted);
        View tvSkip = findViewById(R.id.tvSkip);

        btnGetStarted.setOnClickListener(v -> openLogin());
        tvSkip.setOnClickListener(v -> openLogin());
    }

    /**
     * Onboarding is finished, so Back from the sign-in screen leaves the app instead of coming
     * here again.
     */
    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
