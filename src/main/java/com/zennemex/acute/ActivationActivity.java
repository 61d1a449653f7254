package com.zennemex.acute;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.h;
import android.support.v4.app.q;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.i;
import com.google.android.gms.analytics.f.a_2;

/**
 * Hosts the activation screen and handles its two callbacks: activation done and a request for
 * more info.
 */
public class ActivationActivity extends android.support.v7.app.d_2 implements ActivationFragment.ActivationListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);

        // Runs only on a fresh start; when recreated from saved state this block is skipped.
        if (savedInstanceState == null) {
            q transaction = c().a();
            h activationFragment = ActivationFragment.newInstance();
            transaction.a(activationFragment);
            transaction.a();
        }
    }

    /**
     * Order matters: mark completion and store the user ID before opening MainActivity, then
     * finish so Back does not return to activation.
     */
    @Override
    public final void onActivated(String userId) {
        // Send an event to Google Analytics
        AcuteApplication application = (AcuteApplication)getApplication();
        i appTracker = application.getTracker();
        a_2 event = new a_2();
        event.a("activation");
        event.b("completed");
        appTracker.a(event.a());

        // Send an event to Answers
        Answers.getInstance().logCustom(new CustomEvent("Activation Completed"));

        // Mark the activation as completed
        ActivationFragment.markCompleted(this);

        // Persist the user ID
        SharedPreferences preferences = getSharedPreferences("AcuteApplication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_id", userId);
        // commit() writes synchronously, so "user_id" is stored before MainActivity starts.
        editor.commit();

        // Continue to the main activity
        Intent intent = new Intent(this, MainActivity.class);
        // Same extra FirstRunActivity sets when it hands over to MainActivity.
        intent.putExtra("skip_first_run", true);
        startActivity(intent);
        finish();
    }

    @Override
    public final void onMoreInfo() {
        // Show the contact form
        Intent intent = new Intent(this, ContactFormActivity.class);
        startActivity(intent);
    }
}
