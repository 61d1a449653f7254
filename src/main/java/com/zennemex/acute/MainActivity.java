/*
 * Main screen: a three-page pager driven by a bottom navigation bar, whose pages come from a print
 * bundle loaded from a local database once the application marks it usable. onCreate first pushes
 * the stored user id, profession and specialism to analytics. It then either redirects (a free
 * build without skip_first_run always goes to activation, otherwise a pending expiration notice
 * goes to the first-run screen) or builds the UI. Until loadPrintBundle runs, TabsAdapter shows a
 * placeholder on every page. The load runs at once when the application flag is already set, or
 * later from a local broadcast, and it also creates the delegate that action URIs are forwarded
 * to.
 */
package com.zennemex.acute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zennemex.printviewer.BundleDatabaseHelper;
import com.zennemex.printviewer.BundleManifest;
import com.zennemex.printviewer.BundleRecord;
import com.zennemex.printviewer.ObjectFragmentFactory;
import com.zennemex.printviewer.OnActionUriListener;
import com.zennemex.printviewer.PrintBundle;
import com.zennemex.printviewer.PrintObject;

import java.util.Map;

public class MainActivity extends AppCompatActivity implements OnActionUriListener {

    /**
     * Null until loadPrintBundle runs; the search menu item and ACTION_SEARCH intents read it.
     */
    private PrintBundle printBundle;
    /**
     * Only set on the path that builds the UI, which is why onDestroy checks it before
     * unregistering.
     */
    private BundleReceiver receiver;
    /**
     * Created in loadPrintBundle together with printBundle.
     */
    private NavigationDelegate uriHandler;

    private Toolbar toolbar;
    private BottomNavigationView bottomNav;
    private ViewPager viewPager;
    private TabsAdapter tabsAdapter;
    private LinearLayout tourContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tracker tracker = ((AcuteApplication) getApplication()).getTracker();
        // Send user ID and profession if available
        SharedPreferences prefs = getSharedPreferences("AcuteApplication", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId != null) {
            Log.d("MainActivity", "Setting analytics user id to: " + userId);
            tracker.set("&uid", userId);
            // The user id goes to the crash reporter as an email when it contains "@" and as a
            // plain identifier otherwise; for example, "a@b" is set as the email.
            if (userId.contains("@")) {
                Crashlytics.setUserEmail(userId);
            } else {
                Crashlytics.setUserIdentifier(userId);
            }
        }
        String profession = prefs.getString("profession", null);
        String specialism = prefs.getString("specialism", null);
        if (profession != null) {
            Log.d("MainActivity", "Setting analytics profession to: " + profession);
            // Profession and specialism go into the tracker's custom dimensions 1 and 2, and each
            // is skipped when it isn't stored.
            tracker.set("&cd1", profession);
        }
        if (specialism != null) {
            Log.d("MainActivity", "Setting analytics specialism to: " + specialism);
            tracker.set("&cd2", specialism);
        }

        setContentView(R.layout.activity_main);

        // Lets a caller bypass both redirects below; for example, a free build started with
        // skip_first_run true builds the main UI directly.
        boolean skipFirstRun = getIntent().getBooleanExtra("skip_first_run", false);

        // The free build sends every launch without the extra to activation, whatever the stored
        // "completed" flag says, and finish closes this activity.
        if (getResources().getBoolean(R.bool.is_free_version) && !skipFirstRun) {
            Log.d("MainActivity", "Always showing activation!");
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
        } else if (FirstRunFragment.shouldShowExpiration(this) && !skipFirstRun) {
            startActivity(new Intent(this, FirstRunActivity.class));
            finish();
        } else {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            bottomNav = (BottomNavigationView) findViewById(R.id.bottom_bar);
            viewPager = (ViewPager) findViewById(R.id.fragment_pager);

            setSupportActionBar(toolbar);


            tabsAdapter = new TabsAdapter(getSupportFragmentManager());
            viewPager.setAdapter(tabsAdapter);
            // A limit of three on each side keeps all three pages created, so switching tabs
            // doesn't rebuild them.
            viewPager.setOffscreenPageLimit(3);

            // Sets the title for page 0 before any tab is selected.
            updateTitle();

            bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // Tab ids map to pages 0, 1 and 2; passing false jumps without animation, and
                    // the title is refreshed after any selection, even an unknown id.
                    switch (item.getItemId()) {
                        case R.id.tab_browse:
                            viewPager.setCurrentItem(0, false);
                            break;
                        case R.id.tab_action:
                            viewPager.setCurrentItem(1, false);
                            break;
                        case R.id.tab_about:
                            viewPager.setCurrentItem(2, false);
                            break;
                    }
                    updateTitle();
                    return true;
                }
            });

            tourContainer = (LinearLayout) findViewById(R.id.tour_question_container);

            // The prompt stays hidden once either button has recorded completion, so it shows on
            // each launch only until it is answered.
            if (!TourActivity.isCompleted(this)) {
                tourContainer.setVisibility(View.VISIBLE);
            }

            Button yesButton = (Button) findViewById(R.id.tour_yes_button);
            Button noButton = (Button) findViewById(R.id.tour_no_button);

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracker tracker = ((AcuteApplication) getApplication()).getTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("tour")
                            .setAction("take_hint")
                            .build());
                    Answers.getInstance().logCustom(new CustomEvent("Tour Start")
                            .putCustomAttribute("Referer", "hint"));
                    // Marked completed before the tour starts, so the prompt won't return even if
                    // the tour is dismissed.
                    TourActivity.markCompleted(MainActivity.this);

                    tourContainer.setVisibility(View.GONE);

                    Intent intent = new Intent(MainActivity.this, TourActivity.class);
                    startActivity(intent);
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TourActivity.markCompleted(MainActivity.this);
                    tourContainer.setVisibility(View.GONE);
                }
            });

            // Get notified when the bundle becomes usable while we're open.
            receiver = new BundleReceiver();
            IntentFilter usableFilter = new IntentFilter();
            usableFilter.addAction("com.zennemex.dpc.action.EVENT_USABLE");
            // Registered before the flag check, so a bundle that becomes usable later still gets
            // loaded; if the flag is already set, loading happens at once.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, usableFilter);

            if (((AcuteApplication) getApplication()).bundleUsable) {
                loadPrintBundle();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // Search needs the loaded bundle; before that only a short snackbar appears, and the
            // item still counts as handled.
            if (printBundle == null) {
                Snackbar.make(findViewById(android.R.id.content), R.string.bundle_not_ready, Snackbar.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, SearchActivity.class);
                // The bundle travels as an intent extra, and SearchActivity reads it back with
                // getParcelableExtra.
                intent.putExtra("print_bundle", printBundle);
                startActivity(intent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every ACTION_SEARCH intent this activity starts gets the current bundle attached, which
        // is null before loading.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.putExtra("print_bundle", printBundle);
        }
        super.startActivity(intent);
    }

    @Override
    public final void onActionUri(Uri uri) {
        // Forwards to the delegate made in loadPrintBundle.
        uriHandler.onActionUri(uri);
    }

    /**
     * Serves the three tabs. With no bundle set, every page is an InitializingFragment. Once
     * bundle, bundleInfo and tabIds are set, each page is built from the object whose id the
     * manifest settings store under tab_nav, tab_flow or tab_about.
     */
    public static final class TabsAdapter extends FragmentPagerAdapter {

        PrintBundle bundle;
        BundleManifest bundleInfo;
        Map<String, Object> tabIds;

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            return 3;
        }

        /**
         * Ids change from 0 to 1, 2 and 3 when the bundle arrives; FragmentPagerAdapter looks up
         * fragments by this id, so it treats the loaded pages as new items instead of reusing the
         * placeholders.
         */
        @Override public final long getItemId(int position) {
            if (bundle == null) {
                return 0;
            }

            if (position == 0) {
                return 1;
            } else if (position == 1) {
                return 2;
            } else if (position == 2) {
                return 3;
            } else {
                return -1;
            }
        }

        @Override
        public final Fragment getItem(int position) {
            ObjectFragmentFactory factory = ObjectFragmentFactory.getInstance();
            Fragment f = null;
            if (bundle == null) {
                f = InitializingFragment.newInstance();
            } else if (position == 0) {
                // The settings value is cast to String, read from the bundle as an object, and
                // turned into a fragment by the shared factory; the other two tabs work the same
                // way.
                String tabObjectId = (String) tabIds.get("tab_nav");
                PrintObject po = bundle.readObject(tabObjectId);
                f = factory.createFragment(bundle, po);
            } else if (position == 1) {
                String tabObjectId = (String) tabIds.get("tab_flow");
                PrintObject po = bundle.readObject(tabObjectId);
                f = factory.createFragment(bundle, po);
            } else if (position == 2) {
                String tabObjectId = (String) tabIds.get("tab_about");
                PrintObject po = bundle.readObject(tabObjectId);
                f = factory.createFragment(bundle, po);
            }
            return f;
        }
    }

    private void updateTitle() {
        String title = null;
        int pos = viewPager.getCurrentItem();
        // Titles follow the page index, and any other index gives "__null__".
        title = pos == 0 ? "Bladeren"
                : pos == 1 ? "Doen"
                : pos == 2 ? "Meer"
                : "__null__";

        setTitle(title);
    }

    /**
     * An inner class so that onReceive can call loadPrintBundle on this activity.
     */
    public class BundleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPrintBundle();
        }
    }

    /**
     * Looks up the record for the fixed bundle id, closes the database, and opens a PrintBundle at
     * the record's path.
     */
    private void loadPrintBundle() {
        Log.d("MainActivity", "Bundle is now usable!");
        BundleDatabaseHelper helper = new BundleDatabaseHelper(this);
        SQLiteDatabase db = helper.getReadableDatabase();
        BundleRecord bundleRecord = BundleDatabaseHelper
                .queryBundle(db, "com.zennemex.books.ExampleBook");
        db.close();
        printBundle = new PrintBundle(bundleRecord.path);
        uriHandler = new NavigationDelegate(this, printBundle);

        // Order matters: the bundle must be set before its manifest is read, and tabIds comes from
        // that manifest, all before notifyDataSetChanged.
        tabsAdapter.bundle = printBundle;
        tabsAdapter.bundleInfo = tabsAdapter.bundle.readManifest();
        tabsAdapter.tabIds = tabsAdapter.bundleInfo.settings;
        tabsAdapter.notifyDataSetChanged();
        // Setting the adapter again, now with non-zero item ids, makes the pager request fresh
        // fragments from getItem.
        viewPager.setAdapter(tabsAdapter);
    }
}
