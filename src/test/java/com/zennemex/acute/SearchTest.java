/*
 * Drives SearchActivity from MainActivity's search menu item over the installed bundle's index.
 * openSearch() first presses the item before any bundle exists, expecting no started activity and
 * a bundle_not_ready text. It then installs the bundle, presses the item again and launches the
 * intent that was started. Results refresh on submit or, for typed text, after a 500 ms wait, and
 * submitted queries come back from PageSearchSuggestionsProvider.
 */
package com.zennemex.acute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.zennemex.printviewer.IndexBundleTask;
import com.zennemex.printviewer.PrintBundle;
import com.zennemex.printviewer.PrintObject;
import com.zennemex.printviewer.SearchIndexer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** Searching the bundle's index from the main menu, and the recent suggestions. */
public class SearchTest extends AppTest {
    private MainActivity main;

    private SearchActivity openSearch() throws Exception {
        main = (MainActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("skip_first_run", true)).get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // Before the bundle is installed, the search item starts nothing and shows the
        // bundle_not_ready string instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.bundle_not_ready)));

        Host.installBundle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        return (SearchActivity) Host.launch(shadowOf(main).getNextStartedActivity()).get();
    }

    /**
     * Idles the main looper first so posted result updates land before the texts are read.
     */
    private static List<String> results(SearchActivity search) {
        shadowOf(Looper.getMainLooper()).idle();
        return Host.texts(search.findViewById(R.id.recycler_view));
    }

    @Test
    public void submittedQueryFindsChaptersByPrefixAndOpensThem() throws Exception {
        SearchActivity search = openSearch();
        SearchView view = search.findViewById(R.id.search_view);

        view.setQuery("adem", true);
        // The prefix adem matches chapter 1, and each result shows its chapter number, then its
        // title.
        assertEquals(List.of("1", "Ademhaling"), results(search));
        ((RecyclerView) search.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Intent child = shadowOf(search).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), child.getComponent().getClassName());
        // The opened chapter receives the submitted query as search_query.
        assertEquals("adem", child.getStringExtra("search_query"));

        // Typed but not submitted, the old results stay until the 500 ms wait. After that, bloeddr
        // and pols must both match, which only chapter 2 does.
        view.setQuery("bloeddr pols", false);
        assertEquals(List.of("1", "Ademhaling"), results(search));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("2", "Circulatie"), results(search));
        // Every word has to match: adem and pols fall in different chapters, so nothing is listed.
        view.setQuery("adem pols", true);
        assertEquals(List.of(), results(search));
        // An empty submit clears the list rather than listing everything.
        view.setQuery("", true);
        assertEquals(List.of(), results(search));

        // A cell recycled for an object without a chapter shows no chapter
        PrintBundle bundle = search.getIntent().getParcelableExtra("print_bundle");
        SearchResultsAdapter adapter = new SearchResultsAdapter(new PrintObject[]{bundle.readObject("chapter1"), bundle.readObject("about")});
        SearchResultsAdapter.ResultViewHolder cell = adapter.onCreateViewHolder((RecyclerView) search.findViewById(R.id.recycler_view), 0);
        adapter.onBindViewHolder(cell, 0);
        // Rebinding the same cell to about, which has no chapter, leaves the chapter text empty
        // instead of keeping chapter1's 1.
        adapter.onBindViewHolder(cell, 1);
        assertEquals(List.of("", "Meer"), Host.texts(cell.cellView));
    }

    @Test
    public void queryWaitsForTheSearchIndex() throws Exception {
        SearchActivity search = openSearch();
        // Marking the index unusable makes the next submit find nothing until IndexBundleTask has
        // indexed the bundle again.
        SearchIndexer.getInstance().searchUsable = false;

        ((SearchView) search.findViewById(R.id.search_view)).setQuery("pupil", true);
        assertEquals(List.of(), results(search));
        new IndexBundleTask(SearchIndexer.getInstance(), (PrintBundle) search.getIntent().getParcelableExtra("print_bundle"))
                .execute();
        // The query submitted earlier produces results once indexing finishes, without being
        // submitted again; runUntil gives up at the 10000 limit.
        Host.runUntil(() -> !results(search).isEmpty(), 10000);
        assertEquals(List.of("3", "Bewustzijn"), results(search));
    }

    @Test
    public void submittedQueriesComeBackAsSuggestions() throws Exception {
        SearchActivity search = openSearch();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("circulatie", true);

        Uri suggestions = Uri.parse("content://" + PageSearchSuggestionsProvider.AUTHORITY + "/search_suggest_query");
        assertTrue(Host.runUntil(() -> {
            // Passes circ as the selection argument and keeps polling until the stored circulatie
            // is the first row's suggest_text_1, since the write may come after the submit
            // returns.
            try (Cursor cursor = search.getContentResolver().query(suggestions, null, " ?", new String[]{"circ"}, null)) {
                return cursor.moveToFirst()
                        && "circulatie".equals(cursor.getString(cursor.getColumnIndex("suggest_text_1")));
            }
        }, 10000));
    }
}
