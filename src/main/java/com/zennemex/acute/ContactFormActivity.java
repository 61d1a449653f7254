/*
 * Hosts the contact form fragment and finishes itself on three paths. The done menu item and the
 * back key log a Contact Form Dismissed event to Answers, while the fragment's onDismiss callback
 * logs Contact Form Submitted.
 */
package com.zennemex.acute;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class ContactFormActivity extends AppCompatActivity implements ContactFormFragment.ContactFormListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_form);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragment is added only on a first creation; after recreation the restored one is
        // used.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment contactFormFragment = ContactFormFragment.newInstance();
            transaction.add(R.id.container, contactFormFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Adds the done item from the contact_form menu before the default handling.
        inflater.inflate(R.menu.contact_form, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            Answers.getInstance().logCustom(new CustomEvent("Contact Form Dismissed"));

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed () {
        Answers.getInstance().logCustom(new CustomEvent("Contact Form Dismissed"));

        // Get out
        finish();
    }

    @Override
    public final void onDismiss() {
        Answers.getInstance().logCustom(new CustomEvent("Contact Form Submitted"));

        finish();
    }

}
