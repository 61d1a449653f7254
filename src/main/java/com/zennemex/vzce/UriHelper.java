package com.zennemex.vzce;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UriHelper {
	/**
	 * Maps vzce:/pages/<id>[/<query>] and vzce:/images/<name> to a fragment and fills the bundle
	 * as its arguments. Returns null for any other scheme or path, or when decoding fails.
	 */
	public static Fragment getFragmentForUri(Uri uri, Bundle bundle, DatabaseConnection connection) {
		if (uri.getScheme().equals("vzce")) {
			String[] parsedComponents = uri.getPath().split("/");

			// getPath has decoded the path, so the query, in which a
			// slash, plus or percent sign stays encoded, is read from
			// the encoded path. parsedComponents[0] is always "".
			if (parsedComponents[1].equals("pages")) {
				String pageId = parsedComponents[2];

				// Non-HTML pages open in BrowseFragment, and any query segment is dropped.
				if (!connection.isHTML(pageId)) {
					bundle.putString("pageId", pageId);
					return new BrowseFragment();
				} else if (parsedComponents.length > 3) {
					try {
						// Reverses the URLEncoder step applied when the search result was opened.
						String query = URLDecoder.decode(uri.getEncodedPath().split("/")[3], "UTF-8");
						bundle.putString("pageId", pageId);
						bundle.putString("query", query);
						return new ViewFragment();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					bundle.putString("pageId", pageId);
					return new ViewFragment();
				}
			} else if (parsedComponents[1].equals("images")) {
				bundle.putString("image", parsedComponents[2]);
				return new ImageFragment();
			}
		}

		return null;
	}
}
