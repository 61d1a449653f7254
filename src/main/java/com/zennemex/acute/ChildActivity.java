/*
 * Shows one print object from the bundle passed in the intent, using whatever fragment
 * ObjectFragmentFactory creates for it, and keeps the toolbar title in step with the displayed
 * object. An optional search query goes to a web fragment and an optional initial object ID goes
 * to a pager fragment. Action URIs are forwarded to a NavigationDelegate. While text is selected,
 * the action mode menu is replaced by a report error item, which reads the selection from the
 * visible web view and opens ReportErrorActivity with it.
 */
package com.zennemex.acute;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zennemex.printviewer.ObjectFragmentFactory;
import com.zennemex.printviewer.OnActionUriListener;
import com.zennemex.printviewer.PagerObjectDisplayFragment;
import com.zennemex.printviewer.PrintBundle;
import com.zennemex.printviewer.PrintObject;
import com.zennemex.printviewer.PrintObjectHolder;
import com.zennemex.printviewer.TextResolver;
import com.zennemex.printviewer.WebObjectFragment;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

public class ChildActivity extends AppCompatActivity implements OnActionUriListener, PagerObjectDisplayFragment.ObjectSelectionListener {

    private PrintBundle bundle;
    private PrintObject printObject;

    private NavigationDelegate navigationDelegate;

    private Toolbar toolbar;
    /**
     * The fragment placed in the container; after recreation it is looked up again so the report
     * error action works on the restored fragment.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        bundle = intent.getParcelableExtra("bundle");
        printObject = intent.getParcelableExtra("object");
        String searchQuery = intent.getStringExtra("search_query");
        String initiallySelectedId = intent.getStringExtra("initial_object_id");

        setContentView(R.layout.activity_child);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is set from the intent's object before any fragment exists; a pager later
        // updates it through onObjectSelected.
        updateTitle(printObject);

        navigationDelegate = new NavigationDelegate(this, bundle);

        if (savedInstanceState == null) {
            ObjectFragmentFactory objectFragmentFactory = ObjectFragmentFactory.getInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            currentFragment = objectFragmentFactory.createFragment(bundle, printObject);
            // These options are set on the new fragment before it is added; on recreation they are
            // not set again.
            if (currentFragment instanceof WebObjectFragment && searchQuery != null) {
                ((WebObjectFragment) currentFragment).searchQuery = searchQuery;
            }
            if (currentFragment instanceof PagerObjectDisplayFragment && initiallySelectedId != null) {
                ((PagerObjectDisplayFragment)currentFragment).selectedId = initiallySelectedId;
            }

            transaction.add(R.id.container, currentFragment);
            transaction.commit();
        } else {
            // After recreation the restored fragment is the one shown.
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);

        // The default selection actions are cleared, so the report error item is the only one
        // shown.
        Menu menu = mode.getMenu();
        menu.clear();
        mode.getMenuInflater().inflate(R.menu.report_error, menu);

        MenuItem errorMenuItem = menu.findItem(R.id.action_report_error);
        errorMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public final boolean onMenuItemClick(MenuItem item) {
                // Get the web object fragment
                Fragment fragment;
                // For a pager, the report concerns the page currently shown rather than the pager
                // itself.
                if (currentFragment instanceof PagerObjectDisplayFragment) {
                    PagerObjectDisplayFragment pagerFragment = (PagerObjectDisplayFragment)currentFragment;
                    // The fragment shown on the current page
                    fragment = pagerFragment.adapter.getItem(pagerFragment.pager.getCurrentItem());
                } else {
                    fragment = currentFragment;
                }

                try {
                    // If the chosen fragment is not a WebObjectFragment, this cast throws and is
                    // caught below, so the item does nothing.
                    final WebObjectFragment webFragment = (WebObjectFragment)fragment;

                    // Obtain the selected text
                    webFragment.webView.evaluateJavascript("window.getSelection().toString()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String json) {

                            // Instantiate the reader for the JSON
                            JsonReader reader = new JsonReader(new StringReader(json));
                            reader.setLenient(true);

                            try {
                                // Read the selected text
                                json = null;
                                // Only a string token is read; null or any other token leaves the
                                // text null and starts no report. An empty selection still yields
                                // an empty, non-null string.
                                if (reader.peek() != JsonToken.NULL) {
                                    if (reader.peek() == JsonToken.STRING) {
                                        json = reader.nextString();
                                    }
                                }

                                // Start the new activity
                                if (json != null) {
                                    String objectId = webFragment.printObject.id;

                                    Intent intent = new Intent(ChildActivity.this, ReportErrorActivity.class);
                                    intent.putExtra("object_id", objectId);
                                    intent.putExtra("text", json);
                                    startActivity(intent);
                                }
                            } catch (IOException e) {
                                // Ignore
                            } finally {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    // Ignore
                                }
                            }
                        }
                    });
                } catch (ClassCastException e) {
                    // It's not a web object fragment, so bail
                }

                // Returning false does not consume the click, so the action mode's own handling of
                // the item also runs.
                return false;
            }
        });
    }

    @Override
    public final void onActionUri(Uri uri) {
        navigationDelegate.onActionUri(uri);
    }

    @Override
    public final void onObjectSelected(PrintObjectHolder objectHolder) {
        // Keeps the toolbar title on the object the pager now shows.
        updateTitle(objectHolder.getPrintObject());
    }

    /**
     * Builds the title as the resolved chapter, a space, then the resolved title. Example: chapter
     * 3 and title Fever give "3 Fever", only a title gives "Fever", and only a chapter gives "3 "
     * with its trailing space. A null object shows the literal __null__, and missing metadata
     * leaves the current title untouched.
     */
    private void updateTitle(PrintObject object) {
        if (object == null) {
            setTitle("__null__");
            return;
        }

        Map<String, Object> metadata = object.metadata;
        if (metadata == null) {
            return;
        }

        // Both values must be maps or absent; any other type makes these casts throw
        // ClassCastException.
        Map<String, Object> titleMap = (Map<String, Object>)metadata.get("title");
        Map<String, Object> chapterMap = (Map<String, Object>)metadata.get("chapter");

        TextResolver textResolver = TextResolver.getInstance();
        String chapter, title, actionBarTitle;
        if (chapterMap != null) {
            chapter = textResolver.resolve(chapterMap) + " ";
        } else {
            chapter = "";
        }
        if (titleMap != null) {
            title = textResolver.resolve(titleMap);
        } else {
            title = "";
        }
        actionBarTitle = chapter + title;

        setTitle(actionBarTitle);
    }
}
