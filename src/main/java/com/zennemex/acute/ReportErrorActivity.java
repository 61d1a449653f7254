/*
 * Hosts ReportErrorFragment for the object id and text taken from the starting intent, and logs
 * how the report ends. A back press sends a skipped event to analytics and a dismissed event to
 * Answers. The fragment's onDismiss logs a submission and finishes the activity.
 */
package com.zennemex.acute;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * A activity to report some error about the current page.
 */
public class ReportErrorActivity extends AppCompatActivity
        implements ReportErrorFragment.ReportErrorListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Either extra may be absent, in which case null is passed to newInstance.
        String objectId = intent.getStringExtra("object_id");
        String text = intent.getStringExtra("text");

        setContentView(R.layout.activity_report_error);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Adds the fragment only on first creation; after a recreation the fragment manager
        // restores the existing one, so adding again would place a second copy in the container.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ReportErrorFragment fragment = ReportErrorFragment
                    .newInstance(objectId, text);
            ft.add(R.id.container, fragment);
            ft.commit();
        }
    }

    @Override public void onBackPressed() {
        Tracker tracker = ((AcuteApplication) getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("report_error")
                .setAction("skipped")
                .build());
        Answers.getInstance().logCustom(new CustomEvent("Error Report Dismissed"));
        super.onBackPressed();
    }

    /**
     * Back presses are not counted here, so a submitted report logs only this event.
     */
    @Override
    public final void onDismiss() {
        // Called once the report has been submitted
        Answers.getInstance().logCustom(new CustomEvent("Error Report Submitted"));
        finish();
    }
}
