/*
 * Shows one database page as HTML in a WebView, with an in-page search bar. onAttach reads the
 * pageId and the optional query, requires a UriHandler host and opens a DatabaseConnection.
 * onCreateView depends on those fields. It joins the header-start asset, a font-size rule taken
 * from the text_size preference, the header-end asset, the page's component content and the
 * footer, then loads the result. Link taps are routed to the UriHandler. When loading finishes,
 * script calls either highlight the query or focus the page's section. Typing in the search bar
 * triggers a highlight after a 500 ms pause, and the prev and next buttons step through the
 * results.
 */
package com.zennemex.vzce;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class ViewFragment extends SherlockFragment
{
	/**
	 * Menu item id, matched again in onOptionsItemSelected.
	 */
	private static final int SEARCH_ID = 1;

	protected WebView mWebView;
	protected DatabaseConnection mConnection;
	protected UriHandler mUriHandler;
	protected String mQuery;
	protected String mPageId;
	protected Map<String,Object> mMetaData;
	/**
	 * Root view set in onCreateView; the deferred task and the listeners look up their widgets
	 * through it.
	 */
	protected View mView;
    protected Handler mHandler = new Handler();
    /**
     * Reads the text at run time rather than at post time, so only the latest text is highlighted.
     * escapeEcmaScript keeps quotes and backslashes from breaking the single-quoted script string.
     */
    protected Runnable mDeferredSearchTask = new Runnable()
    {
        public void run()
        {
            EditText searchText = (EditText)mView.findViewById(R.id.editText1);
            Editable s = searchText.getText();
            mWebView.loadUrl("javascript:highlightSearchString('"
                    + StringEscapeUtils.escapeEcmaScript(s.toString()) + "')");
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		// Without this call, onCreateOptionsMenu is never invoked.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		this.mView = inflater.inflate(R.layout.fragment_viewer,
				container, false);

		EditText searchText = (EditText)this.mView.findViewById(R.id.editText1);
        Button closeButton = (Button)this.mView.findViewById(R.id.buttonClose);
        Button prevButton = (Button)this.mView.findViewById(R.id.buttonPrev);
        Button nextButton = (Button)this.mView.findViewById(R.id.buttonNext);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Debounce: each edit cancels the pending task and reposts it. Typing "abc"
                // quickly therefore sends one highlight for "abc", 500 ms after the last key.
                mHandler.removeCallbacks(mDeferredSearchTask);
                mHandler.postDelayed(mDeferredSearchTask, 500);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                LinearLayout searchBar = (LinearLayout)mView
                        .findViewById(R.id.searchBarLayout);
                EditText searchText = (EditText)mView.findViewById(R.id.editText1);
                // INVISIBLE keeps the bar's layout space. The keyboard is hidden using the edit
                // text's window token.
                searchBar.setVisibility(View.INVISIBLE);
                InputMethodManager imm = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mWebView.loadUrl("javascript:prevResult()");
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mWebView.loadUrl("javascript:nextResult()");
            }
        });

        this.mWebView = (WebView)this.mView.findViewById(R.id.webView1);

		this.mWebView.requestFocus();
		// The javascript: URLs used below only run when JavaScript is enabled.
		this.mWebView.getSettings().setJavaScriptEnabled(true);
		this.mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every link goes through the UriHandler with updateStack true. Returning true stops
				// the WebView loading the URL itself.
				mUriHandler.handleUri(Uri.parse(url), true);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The page can finish loading after the fragment has been detached; in that case
				// nothing is run.
				final Activity activity = getActivity();
				
				if (activity == null)
					return;
				
				// A search query takes priority; otherwise the view scrolls to the "section" value
				// from the page metadata.
				if (mQuery != null)	{
					mWebView.loadUrl("javascript:highlightSearchString('"
							+ StringEscapeUtils.escapeEcmaScript(mQuery) + "')");
				}
				else {
					mWebView.loadUrl("javascript:focusSection('" +
							(String)mMetaData.get("section") + "')");
				}
			}
		});

		// mConnection and mPageId come from onAttach, which runs before onCreateView.
		List<Map<String,Object>> pageData = this.mConnection.getComponents(
				this.mPageId);

		this.mMetaData = this.mConnection.getInfo(this.mPageId);
		
		if (this.mQuery != null) {
			LinearLayout searchBar = 
				(LinearLayout)this.mView.findViewById(R.id.searchBarLayout);
			
			// setText fires afterTextChanged, so the deferred highlight is also posted.
			searchBar.setVisibility(View.VISIBLE);
			searchText.setText(this.mQuery);
		}

		StringBuilder pageBuilder = new StringBuilder();
		try {
			// readLine drops line terminators, so asset lines are joined with nothing between
			// them.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(getActivity()
							.getAssets()
							.open("header-start.html")));
	
			String line;
	
			while ((line = reader.readLine()) != null) {
				pageBuilder.append(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// Any value other than "small" or "large", including the default "normal", gives 75%.
		String textSize = prefs.getString("text_size", "normal");

		if (textSize.equals("small")) {
			pageBuilder.append("body { font-size: 70%; }");
		}
		else if (textSize.equals("large")) {
			pageBuilder.append("body { font-size: 85%; }");
		}
		else {
			pageBuilder.append("body { font-size: 75%; }");
		}

		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(getActivity()
							.getAssets()
							.open("header-end.html")));

			String line;

			while ((line = reader.readLine()) != null) {
				pageBuilder.append(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Content strings are appended raw, in the order getComponents returns them.
		for (Map<String,Object> row : pageData) {
			pageBuilder.append((String)row.get("content"));
		}

		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(getActivity()
							.getAssets()
							.open("footer.html")));

			String line;

			while ((line = reader.readLine()) != null) {
				pageBuilder.append(line);
			}
			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// The base URL makes relative references resolve under the assets webroot folder.
		this.mWebView.loadDataWithBaseURL("file:///android_asset/webroot/",
				pageBuilder.toString(), "text/html", "UTF-8", null);

		return this.mView;
	}

	@Override
	public void onAttach(Activity activity)	{
		super.onAttach(activity);

		Bundle args = this.getArguments();
		// getString returns null when "query" is absent, which selects the section-focus path.
		this.mQuery = args.getString("query");
		this.mPageId = args.getString("pageId");

		try {
			this.setUriHandler((UriHandler)activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " does not implement UriHandler!");
		}

		this.mConnection = new DatabaseConnection(activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		this.mConnection.close();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Records one page view each time the fragment starts, under the path "/pages/" plus the
		// page id.
		EasyTracker.getTracker().trackPageView("/pages/" + this.mPageId);
	}

	public UriHandler getUriHandler() {
		return this.mUriHandler;
	}

	public void setUriHandler(UriHandler uriHandler) {
		this.mUriHandler = uriHandler;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	
		MenuItem menuSearch = menu.add(Menu.NONE, SEARCH_ID, 0, R.string.menu_search_page);
    
		menuSearch.setIcon(R.drawable.ic_menu_search_page)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case SEARCH_ID:{
				LinearLayout searchBar = 
						(LinearLayout)this.mView.findViewById(R.id.searchBarLayout);
				
				// This only reveals the bar; it does not focus the field or show the keyboard.
				searchBar.setVisibility(View.VISIBLE);

				handled = true;
				break;
			}

			default:{
				// Any other item is left to the superclass.
				handled = super.onOptionsItemSelected(item);
                break;
            }
		}
			
		return handled;
	}
}
