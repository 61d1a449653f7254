/*
 * Feeds action URIs to MainActivity.onActionUri and reads the intent it starts, covering dpc
 * actions, outside links, and URIs that start nothing. open() creates the activity lazily and
 * installs the bundle once per test. Several URIs in one test therefore go to the same activity,
 * and each call returns only the next started intent, or null when nothing started.
 */
package com.zennemex.acute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.zennemex.printviewer.PrintBundle;
import com.zennemex.printviewer.PrintObject;
import com.zennemex.printviewer.WebObjectFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Action URIs from the tab screen, and the child screen they open. */
public class NavigationTest extends AppTest {
    private MainActivity main;

    private Intent open(String uri) throws Exception {
        // Created lazily so a test that calls open() several times reuses one activity and its
        // installed bundle.
        if (main == null) {
            main = (MainActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("skip_first_run", true)).get();
            Host.installBundle();
        }
        main.onActionUri(Uri.parse(uri));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void displayObjectOpensChildScreenWithItsOptions() throws Exception {
        // Query parameters become extras: id gives the object, searchQuery becomes search_query,
        // and initialPageId becomes initial_object_id, with the PrintBundle passed along.
        Intent child = open("dpc:/action/displayObjectModally?id=flow&searchQuery=pols&initialPageId=chapter2");

        assertEquals(ChildActivity.class.getName(), child.getComponent().getClassName());
        assertEquals("flow", ((PrintObject) child.getParcelableExtra("object")).id);
        assertEquals("pols", child.getStringExtra("search_query"));
        assertEquals("chapter2", child.getStringExtra("initial_object_id"));
        assertTrue(child.getParcelableExtra("bundle") instanceof PrintBundle);
    }

    @Test
    public void actionsOpenTourAndContactFormAndLinksGoOut() throws Exception {
        assertEquals(TourActivity.class.getName(), open("dpc:/action/showTour").getComponent().getClassName());
        assertEquals(ContactFormActivity.class.getName(), open("dpc:/action/showContactForm").getComponent().getClassName());
        // Web, phone and mail links each leave the app as ACTION_VIEW, carrying the URI unchanged
        // as data.
        for (String link : new String[]{"https://www.example.org/boek", "http://example.org", "tel:0201234567", "mailto:redactie@example.org"}) {
            Intent out = open(link);
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(link, out.getDataString());
        }
    }

    @Test
    public void unknownActionsAndSchemesDoNothingAndMissingHandlersAreLogged() throws Exception {
        // An unknown action, a dpc path that is not an action, a bare root and an unhandled scheme
        // all start nothing.
        assertNull(open("dpc:/action/unknown?id=chapter1"));
        assertNull(open("dpc:/static/css/page.css"));
        assertNull(open("dpc:/"));
        assertNull(open("ftp://example.org/boek"));

        // With activity checking on, the tel intent has no activity to resolve to, so nothing
        // starts and NavigationDelegate logs the missing scheme.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(open("tel:0201234567"));
        assertTrue(ShadowLog.getLogsForTag("NavigationDelegate").get(0).msg.contains("No handler found for scheme: tel"));
    }

    @Test
    public void childScreenShowsTheObjectTitledByChapterAndTitle() throws Exception {
        Intent intent = open("dpc:/action/displayObject?id=chapter2");
        AppCompatActivity child = (AppCompatActivity) Host.launch(intent).get();

        // The title joins the object's chapter and title with a space. The about object has no
        // chapter, so its title "Meer" stands alone.
        assertEquals("2 Circulatie", child.getTitle().toString());
        Fragment shown = child.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("chapter2", ((WebObjectFragment) shown).getPrintObject().id);

        assertEquals("Meer", Host.launch(open("dpc:/action/displayObject?id=about")).get().getTitle().toString());
    }
}
