/*
 * Hosts the activation screen and acts on its listener callbacks. When activation completes it
 * reports the event to Google Analytics and Answers and calls ActivationFragment.markCompleted. It
 * then stores the user ID in the "AcuteApplication" preferences file, which AcuteApplication also
 * uses for the launch version, and replaces itself with MainActivity. A request for more
 * information opens the contact form on top of this screen instead.
 */
package com.zennemex.acute;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ActivationActivity extends AppCompatActivity implements ActivationFragment.ActivationListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragment manager restores the fragment after recreation, so it is added only on a
        // first creation; adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment activationFragment = ActivationFragment.newInstance();
            transaction.add(R.id.container, activationFragment);
            transaction.commit();
        }
    }

    @Override
    public final void onActivated(String userId) {
        // Send an event to Google Analytics
        AcuteApplication application = (AcuteApplication)getApplication();
        // getTracker creates the tracker on its first call and returns that same instance
        // afterwards.
        Tracker appTracker = application.getTracker();
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("activation");
        event.setAction("completed");
        appTracker.send(event.build());

        // Send an event to Answers
        Answers.getInstance().logCustom(new CustomEvent("Activation Completed"));

        // Mark the activation as completed
        ActivationFragment.markCompleted(this);

        // Persist the user ID
        SharedPreferences preferences = getSharedPreferences("AcuteApplication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_id", userId);
        // commit writes synchronously, so the ID is stored before MainActivity is started below.
        editor.commit();

        // Continue to the main activity
        Intent intent = new Intent(this, MainActivity.class);
        // Passes the same skip_first_run flag that FirstRunActivity sends; finish then removes
        // this screen, so going back from MainActivity does not return here.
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
