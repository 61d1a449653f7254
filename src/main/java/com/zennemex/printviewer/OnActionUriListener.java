/*
 * Callback through which a host receives the action URI of a tapped list item.
 */
package com.zennemex.printviewer;

import android.net.Uri;

public interface OnActionUriListener {
    void onActionUri(Uri actionUri);
}
