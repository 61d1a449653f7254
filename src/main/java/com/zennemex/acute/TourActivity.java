/*
 * Shows a five-page tour in which each page is a TourPageFragment for a bundled HTML file,
 * numbered from 1. The static helpers keep the tour_completed flag in the same "AcuteApplication"
 * preferences that MainActivity checks before showing its tour prompt. Pressing back logs a
 * dismiss event to analytics and to Answers.
 */
package com.zennemex.acute;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TourActivity extends AppCompatActivity {

    /**
     * Positions 0 to 4 each pick one file; getCount limits the pager to these five positions.
     */
    public static final class TourPagesAdapter extends FragmentPagerAdapter {
        public TourPagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            return 5;
        }

        @Override
        public final Fragment getItem(int position) {
            String url = null;
            switch (position) {
                case 0:
                    url = "tour_page_intro.html";
                    break;
                case 1:
                    url = "tour_page_cards.html";
                    break;
                case 2:
                    url = "tour_page_search.html";
                    break;
                case 3:
                    url = "tour_page_tips.html";
                    break;
                case 4:
                    url = "tour_page_report-error.html";
                    break;
            }

            // Pages are numbered from 1, so position 4 becomes page 5.
            return TourPageFragment.newInstance(url, position + 1);
        }
    }

    private Toolbar toolbar;
    private ViewPager pager;
    private TourPagesAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tour);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pager = (ViewPager) findViewById(R.id.fragment_pager);

        pagerAdapter = new TourPagesAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Leaving with back doesn't touch tour_completed; MainActivity marks the tour completed before
     * starting it.
     */
    @Override public void onBackPressed() {
        Tracker tracker = ((AcuteApplication) getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("tour")
                .setAction("dismiss")
                .build());
        Answers.getInstance().logCustom(new CustomEvent("Tour Dismissed"));
        super.onBackPressed();
    }

    /**
     * Returns false until markCompleted has run on this app's preferences.
     */
    public static boolean isCompleted(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("AcuteApplication", Context.MODE_PRIVATE);
        return prefs.getBoolean("tour_completed", false);
    }

    public static void markCompleted(Context context) {
        SharedPreferences prefs = context
                .getSharedPreferences("AcuteApplication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes to disk before returning, and its boolean result is ignored.
        editor.putBoolean("tour_completed", true);
        editor.commit();
    }
}
