/*
 * Shows one print object as an HTML page in a WebView, with an in-page search bar. renderPage
 * compiles the object's Mustache template or reuses it from the shared TemplateCache. It fills the
 * template with the HTML of each section read from the bundle's static files, then loads the
 * result with the static directory as base URL. Rendering happens once, either in onCreateView
 * when the fragment is already visible or in setUserVisibleHint(true) once the view exists, and
 * pageLoaded stops repeats. Search typing and the next and previous buttons drive the page through
 * javascript: URLs, while page links go to the attached OnActionUriListener.
 */
package com.zennemex.printviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class WebObjectFragment extends android.support.v4.app.Fragment implements PrintObjectHolder {

    /**
     * The arguments are read back in onCreate(Bundle) under these same keys.
     */
    public static WebObjectFragment newInstance(
            PrintBundle bundle,
            PrintObject object
    ) {
        final WebObjectFragment fragment = new WebObjectFragment();
        final Bundle args = new Bundle();
        args.putParcelable("bundle", bundle);
        args.putParcelable("object", object);
        fragment.setArguments(args);
        return fragment;
    }

    private PrintBundle bundle;

    /**
     * Comes from the "object" argument, or from setPrintObject while still null; renderPage and
     * onCreateOptionsMenu both read its contents map.
     */
    public PrintObject printObject;

    private TextResolver textResolver;

    private OnActionUriListener actionListener;

    public WebView webView;

    /**
     * When non-null at onStart, this text is put into the search field and the search bar is
     * shown.
     */
    public String searchQuery;

    private Handler handler;

    private Runnable highlightRunnable;

    /**
     * Set once renderPage has started loading, so later visibility changes do not render the page
     * again.
     */
    private boolean pageLoaded;

    private LinearLayout searchToolbar;

    private Button closeButton;

    private Button nextButton;

    private Button previousButton;

    private EditText searchEditText;

    /**
     * When non-null, renderPage passes this map to the template under the "args" key.
     */
    private Map<String, String> templateArgs;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        textResolver = TextResolver.getInstance();

        handler = new Handler();

        // The query is escaped for a JavaScript string literal before being placed inside single
        // quotes, so a query like it's becomes it\'s and does not end the string early.
        highlightRunnable = new Runnable() {

            @Override
            public void run() {
                final String cmd = "javascript:highlightSearchString('" + org.apache.commons.lang3.StringEscapeUtils
                        .escapeEcmaScript(searchEditText.getText().toString()) + "')";
                webView.loadUrl(cmd);
            }
        };

        // Without arguments, bundle and printObject stay null here and can only come from other
        // setters.
        final Bundle args = getArguments();
        if (args != null) {
            bundle = args.getParcelable("bundle");
            printObject = args.getParcelable("object");
        }
        // enable the options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        boolean showSearchToolbar = true;

        @SuppressWarnings("unchecked") final Map<String, Object> settings = (Map<String, Object>) printObject.contents
                .get("settings");
        final Boolean disableSearch = (Boolean) settings
                .get("disable_search_interface");
        // A missing flag counts as false, so search stays available unless the settings explicitly
        // say true.
        if (disableSearch != null && disableSearch) {
            showSearchToolbar = false;
        }

        // When search is disabled the menu is not inflated, so the search action never reaches
        // onOptionsItemSelected.
        if (showSearchToolbar) {
            inflater.inflate(R.menu.fragment_web_object_display, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search_inpage:
                // Toggles the bar: a visible bar gets hidden and a hidden one gets shown and
                // focused.
                setSearchBarHidden(searchToolbar.getVisibility() == View.VISIBLE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_web_object_display, container, false);

        webView = (WebView) view.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                final Uri uri = Uri.parse(url);
                if (actionListener != null) {
                    actionListener.onActionUri(uri);
                }
                return true;
            }
        });

        searchToolbar = (LinearLayout) view.findViewById(R.id.search_toolbar);

        searchEditText = (EditText) view.findViewById(R.id.search_query_edit_text);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                handler.removeCallbacks(highlightRunnable);
                handler.postDelayed(highlightRunnable, 500);
            }
        });

        closeButton = (Button) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                setSearchBarHidden(true);
            }
        });

        previousButton = (Button) view.findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Calls a function the rendered page is expected to define, like nextResult and
                // highlightSearchString; this works only because JavaScript is enabled below.
                final String cmd = "javascript:prevResult()";
                webView.loadUrl(cmd);
            }
        });

        nextButton = (Button) view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                final String cmd = "javascript:nextResult()";
                webView.loadUrl(cmd);
            }
        });

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Reset because a new WebView is created here, so a page loaded into an earlier view does
        // not count.
        pageLoaded = false;
        // When the page is not visible yet, rendering waits until setUserVisibleHint(true).
        if (getUserVisibleHint()) {
            try {
                renderPage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        if (context instanceof OnActionUriListener) {
            // The hosting activity receives page link clicks; if it does not implement the
            // interface, links do nothing.
            actionListener = (OnActionUriListener) context;
        } else {
            Log.w("WebObjectDisplay", "Containing activity does not implement OnActionUriListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        actionListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (searchQuery != null) {
            // setText fires the TextWatcher, which schedules a highlight of this query 500 ms
            // later.
            searchEditText.setText(searchQuery);
            setSearchBarHidden(false);
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView has made the WebView; then onCreateView does the
        // rendering instead.
        if (isVisibleToUser && !pageLoaded && webView != null) {
            try {
                renderPage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (isVisibleToUser && pageLoaded) {
            Log.d("WebObjectDisplay", "Not rendering because page is already loaded!");
        }
    }

    @Override
    public void setPrintObject(final PrintObject object) {
        // Only the first non-null object is accepted; a later call never replaces one already set.
        if (object != null && printObject == null) {
            printObject = object;
        }
    }

    @Override
    public PrintObject getPrintObject() {
        return printObject;
    }

    private void renderPage() throws IOException {
        final Map<String, Object> contents = printObject.contents;

        final String templateUrl = (String) contents.get("template");
        com.samskivert.mustache.Template template;

        final LruCache<String, com.samskivert.mustache.Template> cache = TemplateCache.getInstance().cache;
        // The get, compile and put run under the cache's lock as one step, so two fragments
        // needing the same uncached template do not both read and compile it.
        synchronized (cache) {
            template = cache.get(templateUrl);
            if (template == null) {
                final Uri templateUri = Uri.parse(templateUrl);
                final File file = bundle.resolveStaticFile(templateUri);
                final String templateString = org.apache.commons.io.FileUtils.readFileToString(file);
                final StringReader reader = new StringReader(templateString);
                template = com.samskivert.mustache.Mustache.compiler().compile(reader);
                cache.put(templateUrl, template);
            }
        }

        // create sections
        final List<Map<String, String>> sections = new LinkedList<Map<String, String>>();
        @SuppressWarnings("unchecked") final List<Map<String, Object>> resourceSectionList = (List<Map<String, Object>>) contents
                .get("sections");
        // Each section's html_url map is turned into a string by the TextResolver, then resolved
        // to a file; the list keeps section order, which the template iterates in.
        for (Map<String, Object> resourceSection : resourceSectionList) {
            @SuppressWarnings("unchecked") final Map<String, String> resource = (Map<String, String>) resourceSection
                    .get("html_url");
            final Uri htmlUri = Uri.parse(textResolver.resolve(resource));
            final File file = bundle.resolveStaticFile(htmlUri);
            final String htmlContent = org.apache.commons.io.FileUtils.readFileToString(file);

            final Map<String, String> section = new HashMap<String, String>();
            section.put("content", htmlContent);
            sections.add(section);
        }

        // assemble page
        final Map<String, Object> page = new HashMap<String, Object>();
        page.put("platform", "android");
        page.put("sections", sections);

        if (templateArgs != null) {
            page.put("args", templateArgs);
        }

        final StringWriter writer = new StringWriter();
        template.execute(page, writer);
        final String html = writer.toString();

        // Using the static directory as base URL makes relative links in the HTML, such as images
        // or scripts, resolve against the bundle's static files.
        final String url = bundle.staticDir.toURI().toASCIIString();

        webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);

        // Marked loaded once loading starts, so later setUserVisibleHint(true) calls do not render again.
        pageLoaded = true;

        // Re-applies whatever query is already in the search field to the newly loaded page, such
        // as one restored in onStart.
        highlightRunnable.run();
    }

    // true hides the search toolbar; false shows it and focuses the query field
    private void setSearchBarHidden(final boolean hidden) {
        // GONE rather than INVISIBLE so the hidden toolbar takes no layout space.
        searchToolbar.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (!hidden) {
            searchEditText.requestFocus();
        } else {
            // Clearing focus when hiding keeps the hidden field from holding input focus.
            searchEditText.clearFocus();
        }
    }

}
