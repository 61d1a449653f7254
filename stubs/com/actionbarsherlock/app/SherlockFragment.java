/*
 * Stand-in for ActionBarSherlock's SherlockFragment (the served one needs a host that support
 * library 28 cannot give): a support Fragment that hands the platform's options-menu calls to the
 * Sherlock-typed ones.
 */
package com.actionbarsherlock.app;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Accepts any host; the real one throws in onAttach unless hosted by a SherlockFragmentActivity.
 */
public class SherlockFragment extends Fragment {
    @Override
    public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        onCreateOptionsMenu(new Menu(menu), new MenuInflater(inflater));
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItem(item));
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
