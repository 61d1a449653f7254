/*
 * Searches the objects of the print bundle passed in the intent and lists matches, which open
 * through the navigation delegate. Typing restarts a 500 ms debounce timer, while submitting
 * searches at once and saves the query as a recent suggestion. A new intent or a search-usable
 * broadcast reruns the current query. performSearch queries the search database with the manifest
 * id as the index, reads each hit from the bundle and replaces the adapter. The bundle extra must
 * be present, because onCreate reads its manifest.
 */
package com.zennemex.acute;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.zennemex.printviewer.BundleManifest;
import com.zennemex.printviewer.DividerItemDecoration;
import com.zennemex.printviewer.PrintBundle;
import com.zennemex.printviewer.PrintObject;
import com.zennemex.printviewer.SearchDatabase;
import com.zennemex.printviewer.SearchIndexer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements SearchResultsAdapter.ResultClickListener {

    private PrintBundle printBundle;
    /**
     * The manifest id, used as the index name in every query.
     */
    private String searchIndex;

    private BroadcastReceiver usableReceiver;

    private Handler handler;
    /**
     * A single shared instance, so removeCallbacks can cancel a pending search before another is
     * posted.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override public void run() {
            performSearch();
        }
    };

    /**
     * The last text typed, submitted or delivered; performSearch and result clicks both read it.
     */
    private String query;

    private SearchResultsAdapter resultsAdapter;
    private RecyclerView resultsView;
    private RecyclerView.LayoutManager layoutManager;
    private NavigationDelegate uriHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        handler = new Handler();

        Intent intent = getIntent();
        printBundle = intent.getParcelableExtra("print_bundle");

        BundleManifest manifest = printBundle.readManifest();

        searchIndex = manifest.id;

        SearchView search = (SearchView) findViewById(R.id.search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        search.setIconifiedByDefault(false);

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String newText) {
                query = newText;
                new SearchRecentSuggestions(SearchActivity.this, PageSearchSuggestionsProvider.AUTHORITY,
                        PageSearchSuggestionsProvider.MODE).saveRecentQuery(newText, null);
                // Any pending delayed search is cancelled, so a submit runs exactly once, right
                // away.
                handler.removeCallbacks(searchRunnable);
                handler.post(searchRunnable);
                return true;
            }

            @Override public boolean onQueryTextChange(String query) {
                SearchActivity.this.query = query;
                handler.removeCallbacks(searchRunnable);
                // Each keystroke pushes the search back by 500 ms; for example, typing at 200 ms
                // intervals searches only 500 ms after the last key.
                handler.postDelayed(searchRunnable, 500);
                return true;
            }
        });

        resultsView = (RecyclerView) findViewById(R.id.recycler_view);
        resultsView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        resultsView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this);
        resultsView.addItemDecoration(itemDecoration);

        uriHandler = new NavigationDelegate(this, printBundle);

        usableReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Search became usable; run the pending query.
                performSearch();
            }
        };

        IntentFilter searchIntentFilter = new IntentFilter();
        searchIntentFilter.addAction("com.zennemex.dpc.action.SEARCH_USABLE");
        // performSearch returns early while the index isn't usable, and this broadcast reruns it
        // once the index becomes usable.
        LocalBroadcastManager.getInstance(this).registerReceiver(usableReceiver,
                searchIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(usableReceiver);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("SearchActivity", "SearchActivity: got new intent");
        // The query extra replaces the current text; a missing extra sets it to null, and the
        // search then does nothing.
        String query = intent.getStringExtra("query");
        this.query = query;
        performSearch();
    }

    @Override
    public final void onObjectClick(PrintObject object) {
        try {
            // URL-encoding keeps characters such as & or spaces from breaking the URI's
            // parameters; for example, "a b" becomes "a+b".
            String encodedQuery = URLEncoder.encode(query, "utf-8");
            Uri uri = Uri.parse("dpc:/action/displayObject?id=" + object.id + "&searchQuery="
                    + encodedQuery);
            uriHandler.onActionUri(uri);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void performSearch() {
        Log.d("SearchActivity", "SearchActivity: performing search for query '" + query + "'");
        // Logged before the checks, so empty queries and searches made while the index is unusable
        // are recorded too.
        Answers.getInstance().logSearch(new SearchEvent()
                .putQuery(query));

        if (query == null || query.length() == 0) {
            return;
        }

        if (!SearchIndexer.getInstance().searchUsable) {
            Log.d("SearchActivity", "SearchActivity: search is not usable yet, returning...");
            return;
        }
        SearchDatabase helper = new SearchDatabase(this);
        SQLiteDatabase db = helper.getReadableDatabase();

        List<String> result = null;
        // The database is closed even if the query throws.
        try {
            result = SearchDatabase.searchObjects(db, searchIndex, query);
        } finally {
            db.close();
        }
        assert result != null;
        // Hits keep the order the database returns them in, and an empty list gives an empty
        // adapter, which clears earlier results.
        PrintObject[] objects = new PrintObject[result.size()];
        for (int i = 0; i < result.size(); i++) {
            objects[i] = printBundle.readObject(result.get(i));
        }
        resultsAdapter = new SearchResultsAdapter(objects);
        resultsAdapter.listener = this;
        // And set it on the recycler view
        resultsView.setAdapter(resultsAdapter);
    }
}
