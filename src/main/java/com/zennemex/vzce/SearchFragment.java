/*
 * Searches the page database for a typed query and lists the matching pages by title. When the
 * fragment is attached it reads the "query" argument, checks that the host activity implements
 * UriHandler and opens a DatabaseConnection. It then turns each word of the query into a prefix
 * wildcard and runs the search. The same result list, mData, backs both the adapter and the click
 * handler. A click builds a vzce page URI from the row's id and the encoded query and passes it to
 * the handler. The connection is closed in onDetach.
 */
package com.zennemex.vzce;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class SearchFragment extends ListFragment {
	protected String mQuery;
	protected DatabaseConnection mConnection;
	protected boolean mIsBound;
	protected UriHandler mUriHandler;
	/**
	 * Holds the search result rows; a list position indexes straight into this list, so it must
	 * stay the adapter's backing data.
	 */
	protected List<Map<String,Object>> mData;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        return view;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Bundle args = this.getArguments();
		
		// The arguments must be non-null and hold "query", because wildcardizeQuery splits the
		// value and a null query would throw there.
		this.mQuery = args.getString("query");
		
		try {
            this.setUriHandler((UriHandler)activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " does not implement UriHandler!");
        }
		
		// A new connection is opened on each attach and is closed in onDetach.
		this.mConnection = new DatabaseConnection(activity);
		
		String query = SearchFragment.wildcardizeQuery(this.mQuery);
		
		// The search runs synchronously during attach, before any view exists.
		this.mData = this.mConnection.search(query);
		
		// Each row's "title" value is shown in the built-in text1 view.
		SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), this.mData, android.R.layout.simple_list_item_1,
				new String[] { "title" }, new int[] { android.R.id.text1 });
		
		this.setListAdapter(adapter);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		this.mConnection.close();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
        // Each row is expected to carry its page id as a String under "id".
        String pageId = (String)this.mData.get(position).get("id");

        try {
        	// Encoding the query keeps any slash inside a single path segment; false asks the
        	// handler not to update its stack.
        	Uri uri = Uri.parse("vzce:/pages/" + pageId + "/" + URLEncoder.encode(this.mQuery, "UTF-8"));
            this.mUriHandler.handleUri(uri, false);
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Splits on single spaces and appends "* " to each part, so "foo bar" becomes "foo* bar* "
	 * with a trailing space; "a  b" gives "a* * b* " because the double space yields an empty
	 * part.
	 */
	private static String wildcardizeQuery(String query) {
		String[] components = query.split(" ");
		StringBuilder result = new StringBuilder();
		
		for (String c : components) {
			result.append(c);
			result.append("* ");
		}
		
		return result.toString();
	}
	
	public UriHandler getUriHandler() {
		return this.mUriHandler;
	}
	
	public void setUriHandler(UriHandler uriHandler) {
		this.mUriHandler = uriHandler;
	}
}
