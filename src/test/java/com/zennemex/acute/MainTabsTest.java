/*
 * Drives MainActivity's tab screen once the bundle is installed: the three pager pages, the bottom
 * bar that retitles the screen, the chapter list that routes taps back to the activity, and the
 * tour question. start() launches with skip_first_run and only then installs the bundle, so the
 * pages must pick up objects that arrive while the activity is already running. Preferences
 * committed before start(), as in the tour test, are what the tour question and the tracker read.
 */
package com.zennemex.acute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zennemex.printviewer.ListObjectDisplayFragment;
import com.zennemex.printviewer.PagerObjectDisplayFragment;
import com.zennemex.printviewer.PrintObject;
import com.zennemex.printviewer.PrintObjectHolder;
import com.zennemex.printviewer.SectionedObjectAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The tab screen on the shipped bundle, its lists and the tour question. */
public class MainTabsTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Launching first and installing the bundle afterwards means every assertion sees the screen
     * after a bundle that came in late.
     */
    private MainActivity start() throws Exception {
        MainActivity main = (MainActivity) Host.launch(
                new Intent(context, MainActivity.class).putExtra("skip_first_run", true)).get();
        Host.installBundle();
        return main;
    }

    /**
     * instantiateItem hands back the adapter's fragment for that position, so a page can be
     * inspected without moving the pager to it.
     */
    private static Fragment page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.fragment_pager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    @Test
    public void tabsShowTheManifestsObjectsAndSwitchTitles() throws Exception {
        MainActivity main = start();

        // Pages 0 and 2 hold the bundle objects nav and about, while page 1 is a pager of objects.
        assertEquals("nav", ((PrintObjectHolder) page(main, 0)).getPrintObject().id);
        assertTrue(page(main, 1) instanceof PagerObjectDisplayFragment);
        assertEquals("about", ((PrintObjectHolder) page(main, 2)).getPrintObject().id);

        BottomNavigationView bar = main.findViewById(R.id.bottom_bar);
        // Selecting a bottom-bar item both retitles the activity and moves the pager, here to
        // position 1.
        bar.setSelectedItemId(R.id.tab_action);
        assertEquals("Doen", main.getTitle().toString());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.fragment_pager)).getCurrentItem());
        bar.setSelectedItemId(R.id.tab_about);
        assertEquals("Meer", main.getTitle().toString());
    }

    @Test
    public void listShowsSectionsAndHandsTheTappedActionToTheHost() throws Exception {
        MainActivity main = start();
        RecyclerView list = page(main, 0).getView().findViewById(R.id.recycler_view);
        // Idling the main looper lets the adapter's queued work finish before the list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // There are four adapter items but seven texts: one section header plus three chapter
        // cells, each cell showing a chapter number and a title.
        assertEquals(4, list.getAdapter().getItemCount());
        List<String> shown = Host.texts(list);
        assertEquals(List.of("Hoofdstukken", "1", "Ademhaling", "2", "Circulatie", "3", "Bewustzijn"), shown);

        // Child 2 is the second chapter cell after the header, so its action opens ChildActivity
        // on chapter2.
        list.getChildAt(2).performClick();
        Intent child = shadowOf(main).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), child.getComponent().getClassName());
        assertEquals("chapter2", ((PrintObject) child.getParcelableExtra("object")).id);

        // A holder recycled for a header, or for an item without an action, taps nothing
        String cell = "com.zennemex.acute.StandardCell";
        Map<String, Object> data = Map.of("chapter", Map.of("nl_NL", "1"), "title", Map.of("nl_NL", "Ademhaling"));
        List<Uri> tapped = new ArrayList<>();
        SectionedObjectAdapter adapter = new SectionedObjectAdapter(tapped::add, Map.of("sections", List.of(Map.of(
                "header", Map.of("view_type", cell, "data", data),
                "items", List.of(Map.of("view_type", cell, "data", data, "action", "dpc:/action/showTour"),
                        Map.of("view_type", cell, "data", data))))));
        SectionedObjectAdapter.SectionViewHolder holder = adapter.onCreateViewHolder(list, 0);
        // Binding order 1, 0, 2 puts the item with an action first. A listener left over from it
        // would add a second and a third URI on the later clicks, but the assertion allows exactly
        // one.
        for (int position : new int[]{1, 0, 2}) {
            adapter.onBindViewHolder(holder, position);
            holder.itemView.performClick();
        }
        assertEquals(List.of(Uri.parse("dpc:/action/showTour")), tapped);
    }

    @Test
    public void tourQuestionOpensTourAndStoredUserReachesTracker() throws Exception {
        // The stored user id, profession and specialism are committed before launch so they show
        // up in the tracker hit as uid, cd1 and cd2.
        context.getSharedPreferences("AcuteApplication", 0).edit().putString("user_id", "arts@example.org")
                .putString("profession", "arts").putString("specialism", "SEH").commit();
        MainActivity main = start();
        View question = main.findViewById(R.id.tour_question_container);
        assertEquals(View.VISIBLE, question.getVisibility());

        // Yes hides the question, marks the tour completed, starts TourActivity and logs a
        // take_hint event.
        main.findViewById(R.id.tour_yes_button).performClick();

        assertEquals(View.GONE, question.getVisibility());
        assertTrue(TourActivity.isCompleted(main));
        assertEquals(TourActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        String hit = ShadowLog.getLogsForTag("Tracker").get(0).msg;
        assertTrue(hit, hit.contains("&cd1=arts") && hit.contains("&cd2=SEH") && hit.contains("&uid=arts@example.org")
                && hit.contains("&ea=take_hint"));
    }

    @Test
    public void tourQuestionNoHidesItForGood() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.tour_no_button).performClick();

        assertEquals(View.GONE, main.findViewById(R.id.tour_question_container).getVisibility());
        // A second start() reading the same preferences also hides the question, so No is kept in
        // storage and not only in the first activity; No also starts nothing.
        assertEquals(View.GONE, start().findViewById(R.id.tour_question_container).getVisibility());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
