package com.zennemex.acute;

import android.os.Bundle;
import android.support.v4.app.h;
import android.support.v4.app.q;
import android.support.v7.widget.Toolbar;

/**
 * Hosts MoreInfoFragment; it implements the fragment's listener but declares no callback methods
 * of its own.
 */
public class ActivationMoreInfoActivity extends android.support.v7.app.d_2 implements MoreInfoFragment.MoreInfoListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_more_info);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);

        // Runs only on a fresh start; skipped when recreated from saved state.
        if (savedInstanceState == null) {
            q transaction = c().a();
            h activationFragment = MoreInfoFragment.newInstance();
            transaction.a(activationFragment);
            transaction.a();
        }
    }
}
