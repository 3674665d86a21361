package com.branofen.android.activities;

import android.os.Bundle;
import android.view.View;

import com.branofen.android.R;

/**
 * Shows the terms of use. Opened with EXTRA_SHOW_ACCEPT (from Sign up, request 3018) it also shows
 * an Accept button, which returns RESULT_OK; Back returns RESULT_CANCELED.
 */
public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, R.string.terms_of_use);
        setTextOnView(R.id.txtTermsContent, R.string.terms_content);

        // Without the extra the Accept button stays hidden, so only Back can close the screen and
        // the result is RESULT_CANCELED. The click listener is set either way.
        boolean showAccept = getIntent().getBooleanExtra("EXTRA_SHOW_ACCEPT", false);
        findViewById(R.id.btnAccept).setVisibility(showAccept ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnAccept).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
