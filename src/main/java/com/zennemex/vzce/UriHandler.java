/*
 * Callback through which fragments pass a URI and an updateStack flag to their host activity.
 */
package com.zennemex.vzce;

import android.net.Uri;

public interface UriHandler {
	public void handleUri(Uri uri, boolean updateStack);
}
