/*
 * Extends the shared page screen with an activation check after base setup, and routes each URI by
 * scheme and layout, either starting a new screen of this class or deferring to the base handler.
 */
package com.zennemex.acute;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class PageActivity extends com.zennemex.vzce.PageActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// if we're not activated, this starts the activation fragment.
    	// if we're almost out of date a warning will be shown instead.
    	ActivationFragment.checkActivation(this);
    }

    /**
     * Overridden handleUri for the Acute Boekje.
     * 
     * On single pane layouts, vzce URIs are opened in a new PageActivity.
     */
	@Override
	public void handleUri(Uri uri, boolean updateStack)
	{
		// Support the case where the acute boekje displays other scheme URLs.
		boolean isVZCE = uri.getScheme().equals("vzce");

		if (isVZCE && !mTwoPane) {
			Intent i = new Intent(this, com.zennemex.acute.PageActivity.class);
			// The new screen gets the URI under the "uri" extra; updateStack is ignored on this
			// path.
			i.putExtra("uri", uri);
			startActivity(i);
			
		} else {
			super.handleUri(uri, updateStack);
		}
	}

	
}
