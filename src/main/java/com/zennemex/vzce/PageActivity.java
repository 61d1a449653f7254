/*
 * Hosts page fragments that UriHelper builds from a URI and places each one in a pane with a
 * fragment transaction. One DatabaseConnection lives as long as the activity and is handed to
 * every lookup.
 */
package com.zennemex.vzce;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

/**
 * Shows vzce pages: the "uri" extra on start, then each link handed to handleUri. A large-screen
 * layout has a second pane: the start page stays in the list pane and links open beside it.
 */
public class PageActivity extends AppCompatActivity implements UriHandler {
	protected boolean mTwoPane;
	protected DatabaseConnection mConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// The inflated layout decides the mode: only a layout that contains list_pane turns
		// two-pane mode on.
		mTwoPane = findViewById(R.id.list_pane) != null;
		mConnection = new DatabaseConnection(this);

		// Only on a fresh start; after a recreation the fragment manager restores the panes
		// itself, and showing the start URI again would replace them.
		if (savedInstanceState == null) {
			Uri uri = getIntent().getParcelableExtra("uri");
			// The start page is never put on the back stack, so Back from it leaves the activity.
			show(uri, mTwoPane ? R.id.list_pane : R.id.page_pane, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed here because the connection belongs to this activity, not to the fragments that
		// used it.
		mConnection.close();
	}

	/**
	 * vzce URIs show in the page pane, on the back stack when updateStack is true; other schemes
	 * go to the system.
	 */
	public void handleUri(Uri uri, boolean updateStack) {
		if (uri.getScheme().equals("vzce")) {
			show(uri, R.id.page_pane, updateStack);
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				// Only logged, so a link with no handler on the device does nothing.
				Log.d("PageActivity", "No handler found for scheme: " + uri.getScheme());
			}
		}
	}

	private void show(Uri uri, int paneId, boolean updateStack) {
		Bundle args = new Bundle();
		Fragment fragment = UriHelper.getFragmentForUri(uri, args, mConnection);
		// Without a fragment, the pane keeps what it showed before.
		if (fragment == null) {
			Log.w("PageActivity", "No page for uri: " + uri);
			return;
		}
		// The same bundle that was passed to UriHelper, attached only after the lookup.
		fragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(paneId, fragment);
		if (updateStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}
}
