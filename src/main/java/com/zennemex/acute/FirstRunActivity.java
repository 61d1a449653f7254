/*
 * Hosts the first run fragment. Leaving by the done item or the back key calls
 * FirstRunFragment.markExpirationShown and then replaces this screen with MainActivity. A more
 * info request from the fragment opens the contact form on top and leaves this screen in place.
 */
package com.zennemex.acute;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class FirstRunActivity extends AppCompatActivity implements FirstRunFragment.FirstRunListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_run);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only on a first creation; the fragment manager restores the fragment after recreation.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment firstRunFragment = FirstRunFragment.newInstance();
            transaction.add(R.id.container, firstRunFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.first_run, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            FirstRunFragment.markExpirationShown(this);
            startMainActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        FirstRunFragment.markExpirationShown(this);
        startMainActivity();
    }

    @Override
    public final void onMoreInfoClick() {
        // Show the contact form
        Intent intent = new Intent(this, ContactFormActivity.class);
        startActivity(intent);
    }

    /**
     * Passes skip_first_run true, the same flag ActivationActivity sends, and finishes so going
     * back from MainActivity does not return here.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("skip_first_run", true);
        startActivity(intent);
        finish();
    }

}
