/*
 * Shows MoreInfoFragment under the app toolbar and registers itself as its MoreInfoListener,
 * adding no behaviour of its own.
 */
package com.zennemex.acute;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class ActivationMoreInfoActivity extends AppCompatActivity implements MoreInfoFragment.MoreInfoListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_more_info);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only on a first creation, since the fragment manager restores the fragment after
        // recreation.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment moreInfoFragment = MoreInfoFragment.newInstance();
            transaction.add(R.id.container, moreInfoFragment);
            transaction.commit();
        }
    }
}
