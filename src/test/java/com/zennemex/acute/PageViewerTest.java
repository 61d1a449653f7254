/*
 * Covers PageActivity, which shows vzce: URIs as fragments from the vzce package and sends other
 * schemes out as ACTION_VIEW. open() commits the completed and expiration_shown flags before
 * launching, so each test chooses whether the page shows or the check redirects to
 * ActivationActivity or FirstRunActivity. A page can carry a search query as its last path
 * segment, which is passed to its WebView for highlighting. Links inside a page start a new
 * PageActivity on one pane, and on a large screen handleUri replaces the page pane in place.
 */
package com.zennemex.acute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zennemex.vzce.BrowseFragment;
import com.zennemex.vzce.SearchFragment;
import com.zennemex.vzce.ViewFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.List;

/** The earlier version's page viewer and its search, behind the activation check. */
public class PageViewerTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes both flags synchronously before the launch reads them; idling afterwards runs
     * any fragment work the launch posted.
     */
    private AppCompatActivity open(String uri, boolean activated, boolean noticeShown) throws Exception {
        context.getSharedPreferences("AcuteApplication", 0).edit().putBoolean("completed", activated)
                .putBoolean("expiration_shown", noticeShown).commit();
        AppCompatActivity page = (AppCompatActivity) Host.launch(
                new Intent(context, PageActivity.class).putExtra("uri", Uri.parse(uri))).get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static Fragment pane(AppCompatActivity page, int paneId) {
        return page.getSupportFragmentManager().findFragmentById(paneId);
    }

    /**
     * Asserts that the next start is another PageActivity and returns the uri extra it carries.
     */
    private static String startedUri(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra("uri").toString();
    }

    @Test
    public void htmlPageShowsWithItsQueryHighlighted() throws Exception {
        // The last segment, dertig+keer, is the query, and its plus decodes to a space in the
        // highlight call below.
        AppCompatActivity page = open("vzce:/pages/10/dertig+keer", true, true);
        assertTrue(pane(page, R.id.page_pane) instanceof ViewFragment);
        WebView webView = page.findViewById(R.id.webView1);
        ShadowWebView web = shadowOf(webView);

        ShadowWebView.LoadDataWithBaseURL loaded = web.getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/webroot/", loaded.baseUrl);
        // With no text_size set the font size is 75%, and the script and style are placed ahead of
        // the page content, which keeps the text before the image reference.
        assertTrue(loaded.data.contains("<script src=\"page.js\"></script><style>body { font-size: 75%; }</style>"));
        assertTrue(loaded.data.indexOf("borstcompressies") < loaded.data.indexOf("vzce:/images/schema.png"));
        assertTrue(loaded.data.endsWith("</body></html>"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.searchBarLayout).getVisibility());
        // Highlighting runs only from onPageFinished, because the javascript: call needs the
        // loaded page.
        web.getWebViewClient().onPageFinished(webView, loaded.baseUrl);
        assertEquals("javascript:highlightSearchString('dertig keer')", web.getLastLoadedUrl());
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").get(0).msg.contains("/pages/10"));

        web.getWebViewClient().shouldOverrideUrlLoading(webView, "vzce:/pages/11");
        assertEquals("vzce:/pages/11", startedUri(page));
    }

    @Test
    public void pageWithoutQueryFocusesItsSectionAndTextSizeApplies() throws Exception {
        // text_size maps to a font size: large gives 85% here, small gives 70% below, against the
        // 75% of the first test, where it is unset.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("text_size", "large").commit();
        AppCompatActivity page = open("vzce:/pages/11", true, true);
        WebView webView = page.findViewById(R.id.webView1);
        ShadowWebView web = shadowOf(webView);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("body { font-size: 85%; }"));
        assertEquals(View.GONE, page.findViewById(R.id.searchBarLayout).getVisibility());
        // Without a query the search bar stays hidden, and the finished load focuses the page's
        // section, shock, instead of highlighting.
        web.getWebViewClient().onPageFinished(webView, "");
        assertEquals("javascript:focusSection('shock')", web.getLastLoadedUrl());

        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.searchBarLayout).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("text_size", "small").commit();
        WebView small = open("vzce:/pages/11", true, true).findViewById(R.id.webView1);
        assertTrue(shadowOf(small).getLastLoadDataWithBaseURL().data.contains("body { font-size: 70%; }"));
    }

    @Test
    public void browsePageListsChildrenAndImagesShow() throws Exception {
        AppCompatActivity page = open("vzce:/pages/1", true, true);
        BrowseFragment browse = (BrowseFragment) pane(page, R.id.page_pane);
        ListView list = browse.getListView();
        // Page 1 is a browse page listing its children; clicking position 1, Shock, opens page 11.
        assertEquals(List.of("Reanimatie", "Shock"), Host.texts(list));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("vzce:/pages/11", startedUri(page));

        AppCompatActivity image = open("vzce:/images/schema.png", true, true);
        ImageView view = (ImageView) pane(image, R.id.page_pane).getView();
        assertEquals(160, view.getDrawable().getIntrinsicWidth());
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPanesShowLinksInPlace() throws Exception {
        // Under the large qualifier the layout has a separate list pane, and page 1's browse list
        // goes into it.
        AppCompatActivity page = open("vzce:/pages/1", true, true);
        assertTrue(pane(page, R.id.list_pane) instanceof BrowseFragment);

        ((PageActivity) page).handleUri(Uri.parse("vzce:/pages/11"), true);
        // handleUri with true shows page 11 in the page pane of the same activity and adds one
        // back-stack entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pane(page, R.id.page_pane) instanceof ViewFragment);
        assertEquals(1, page.getSupportFragmentManager().getBackStackEntryCount());
        ((PageActivity) page).handleUri(Uri.parse("https://example.org"), true);
        // An https link is not shown in place even with two panes; it still leaves as ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void activationCheckGatesThePages() throws Exception {
        // Not activated: the page finishes and ActivationActivity starts.
        AppCompatActivity notActivated = open("vzce:/pages/10", false, false);
        assertTrue(notActivated.isFinishing());
        assertEquals(ActivationActivity.class.getName(), shadowOf(notActivated).getNextStartedActivity().getComponent().getClassName());

        // Activated, but the expiration notice is not yet shown: FirstRunActivity starts instead.
        AppCompatActivity noticeDue = open("vzce:/pages/10", true, false);
        assertTrue(noticeDue.isFinishing());
        assertEquals(FirstRunActivity.class.getName(), shadowOf(noticeDue).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchListsMatchingPagesAndOpensThemWithTheQuery() throws Exception {
        AppCompatActivity page = open("vzce:/pages/1", true, true);
        SearchFragment search = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("query", "borst drukken");
        search.setArguments(args);
        // commitNow runs the replace immediately, so the fragment's list exists on the next line.
        page.getSupportFragmentManager().beginTransaction().replace(R.id.page_pane, search).commitNow();

        ListView list = search.getListView();
        // The adapter already counts one match before idling, while the row text appears only
        // after the looper runs.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Reanimatie"), Host.texts(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The tapped result opens its page with the query appended as the last segment, the space
        // encoded as a plus.
        assertEquals("vzce:/pages/10/borst+drukken", startedUri(page));

        // A query's plus, slash and percent signs reach the page as typed
        AppCompatActivity found = open("vzce:/pages/10/" + URLEncoder.encode("1+1/50%", "UTF-8"), true, true);
        // URLEncoder turns 1+1/50% into 1%2B1%2F50%25, and the page decodes that one segment back.
        // The plus is not read as a space and the slash is not read as a path separator.
        assertEquals("1+1/50%", pane(found, R.id.page_pane).getArguments().getString("query"));
    }
}
