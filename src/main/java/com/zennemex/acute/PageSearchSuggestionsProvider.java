/*
 * Supplies recent-search suggestions, registering its authority and a queries-only mode with the
 * base provider when constructed.
 */
package com.zennemex.acute;

import android.content.SearchRecentSuggestionsProvider;

public class PageSearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "com.zennemex.acute.PageSearchSuggestionsProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;
	
	public PageSearchSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
	
}
