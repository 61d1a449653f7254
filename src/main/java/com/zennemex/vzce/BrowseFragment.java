/*
 * Reads a page's children once from DatabaseConnection when the fragment attaches, shows their
 * titles, and turns a tap into a vzce page URI for the host activity.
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

import java.util.List;
import java.util.Map;

/**
 * A page that is not HTML: the list of its child pages. A tap opens the child through the host's
 * UriHandler.
 */
public class BrowseFragment extends ListFragment {
	protected UriHandler mUriHandler;
	protected List<Map<String, Object>> mData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_browse, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement UriHandler; any other host fails here with a
		// ClassCastException.
		mUriHandler = (UriHandler) activity;

		DatabaseConnection connection = new DatabaseConnection(activity);
		// Each map holds "id" and "title"; the list is kept so that a tap's position finds the
		// same row that the adapter shows.
		mData = connection.getChildren(getArguments().getString("pageId"));
		connection.close();

		setListAdapter(new SimpleAdapter(activity, mData, android.R.layout.simple_list_item_1,
				new String[] { "title" }, new int[] { android.R.id.text1 }));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A child with id 42, for example, opens vzce:/pages/42; true puts it on the back stack,
		// so Back returns to this list.
		mUriHandler.handleUri(Uri.parse("vzce:/pages/" + mData.get(position).get("id")), true);
	}
}
