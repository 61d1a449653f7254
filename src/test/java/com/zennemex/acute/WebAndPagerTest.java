/*
 * Opens ChildActivity through MainActivity's action URIs and checks the chapter WebView and the
 * pager of objects. Each open() call launches a fresh main activity, installs the bundle, passes
 * it the URI and launches the resulting child, so every call gives an independent screen. In-page
 * search reaches the WebView as javascript: calls, with typed text sent only after a 500 ms
 * debounce and with quotes escaped. The pager maps initialPageId to a position and retitles the
 * activity from the selected object.
 */
package com.zennemex.acute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zennemex.printviewer.PagerObjectDisplayFragment;
import com.zennemex.printviewer.WebObjectFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Chapters rendered from the bundle's template with in-page search, and the pager. */
public class WebAndPagerTest extends AppTest {
    private MainActivity main;

    private ChildActivity open(String uri) throws Exception {
        main = (MainActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("skip_first_run", true)).get();
        Host.installBundle();
        main.onActionUri(Uri.parse(uri));
        ChildActivity child = (ChildActivity) Host.launch(shadowOf(main).getNextStartedActivity()).get();
        shadowOf(Looper.getMainLooper()).idle();
        return child;
    }

    private static ShadowWebView web(ChildActivity child) {
        return shadowOf((WebView) child.findViewById(R.id.web_view));
    }

    /**
     * Idles the main looper for 500 ms, long enough for the in-page search debounce to post its
     * highlight call.
     */
    private static void waitDebounce() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void chapterRendersFromTemplateWithSearchFilledIn() throws Exception {
        ChildActivity child = open("dpc:/action/displayObject?id=chapter1&searchQuery=adem");
        ShadowWebView web = web(child);

        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        // The template loads with a file: base URL ending in /static/, so relative references in
        // the page resolve against that folder.
        assertTrue(page.baseUrl.startsWith("file:") && page.baseUrl.endsWith("/static/"));
        assertTrue(page.data.contains("<body class=\"android\">"));
        assertTrue(page.data.indexOf("Ademhaling beoordelen") < page.data.indexOf("Zuurstof toedienen"));
        assertEquals(View.VISIBLE, child.findViewById(R.id.search_toolbar).getVisibility());
        waitDebounce();
        // The URI's searchQuery fills the search bar and is highlighted once the debounce has
        // passed.
        assertEquals("javascript:highlightSearchString('adem')", web.getLastLoadedUrl());

        ((EditText) child.findViewById(R.id.search_query_edit_text)).setText("it's");
        // Right after typing, the last load is still the old highlight, which shows that the new
        // text waits for the debounce.
        assertEquals("javascript:highlightSearchString('adem')", web.getLastLoadedUrl());
        waitDebounce();
        // The apostrophe is escaped with a backslash so it cannot close the single-quoted
        // JavaScript string.
        assertEquals("javascript:highlightSearchString('it\\'s')", web.getLastLoadedUrl());
        child.findViewById(R.id.next_button).performClick();
        assertEquals("javascript:nextResult()", web.getLastLoadedUrl());
        child.findViewById(R.id.previous_button).performClick();
        assertEquals("javascript:prevResult()", web.getLastLoadedUrl());
        // Close hides the search bar, and the in-page search menu item shows it again.
        child.findViewById(R.id.close_button).performClick();
        assertEquals(View.GONE, child.findViewById(R.id.search_toolbar).getVisibility());

        ((Toolbar) child.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search_inpage, 0);
        assertEquals(View.VISIBLE, child.findViewById(R.id.search_toolbar).getVisibility());

        // A dpc link followed inside the page goes through the same action handling and starts
        // another ChildActivity.
        web.getWebViewClient().shouldOverrideUrlLoading((WebView) child.findViewById(R.id.web_view), "dpc:/action/displayObject?id=chapter2");
        assertEquals(ChildActivity.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disabledSearchInterfaceHasNoMenuItem() throws Exception {
        // chapter2 gets the in-page search item; chapter3's object turns search off, so the item
        // is missing from its menu.
        ChildActivity enabled = open("dpc:/action/displayObject?id=chapter2");
        assertNotNull(((Toolbar) enabled.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search_inpage));
        ChildActivity disabled = open("dpc:/action/displayObject?id=chapter3");
        assertNull(((Toolbar) disabled.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search_inpage));
    }

    @Test
    public void pagerStartsAtInitialPageAndRetitlesOnSelection() throws Exception {
        ChildActivity child = open("dpc:/action/displayObject?id=flow&initialPageId=chapter2");
        PagerObjectDisplayFragment pager = (PagerObjectDisplayFragment) child.getSupportFragmentManager()
                .findFragmentById(R.id.container);

        // initialPageId chapter2 resolves to position 1 in flow, and the title follows the
        // selected object.
        assertEquals(1, pager.pager.getCurrentItem());
        assertEquals("2 Circulatie", child.getTitle().toString());
        // instantiateItem returns the adapter's own item for a position rather than building a
        // second fragment.
        assertSame(pager.adapter.getItem(1), pager.adapter.instantiateItem(pager.pager, 1));
        pager.pager.setCurrentItem(2);
        assertEquals("3 Bewustzijn", child.getTitle().toString());
        assertEquals("chapter3", ((WebObjectFragment) pager.adapter.getItem(2)).getPrintObject().id);

        // An initialPageId that flow does not contain falls back to position 0 and its title.
        ChildActivity unknown = open("dpc:/action/displayObject?id=flow&initialPageId=chapter9");
        assertEquals(0, ((ViewPager) unknown.findViewById(R.id.display_fragment_pager)).getCurrentItem());
        assertEquals("1 Ademhaling", unknown.getTitle().toString());
    }
}
