/*
 * Shows one print object's sectioned contents as a vertical list and passes item taps up to the
 * hosting activity. newInstance packs the bundle and the object into the fragment arguments, and
 * onCreate unpacks them. onCreateView then hands the object's contents to a
 * SectionedObjectAdapter, with this fragment as the adapter's action listener. Taps arrive in
 * onActionUri, which forwards them to the activity stored in onAttach if that activity implements
 * OnActionUriListener.
 */
package com.zennemex.printviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ListObjectDisplayFragment extends android.support.v4.app.Fragment implements
        SectionedObjectAdapter.ActionUriListener, PrintObjectHolder {
    private PrintBundle bundle;
    private PrintObject printObject;

    private RecyclerView recyclerView;

    private OnActionUriListener listener;

    /**
     * Values go into the arguments rather than constructor parameters because the framework
     * recreates fragments with the no-argument constructor and restores only the arguments.
     */
    public static ListObjectDisplayFragment newInstance(final PrintBundle bundle,
                                                        final PrintObject object) {
        final ListObjectDisplayFragment fragment = new ListObjectDisplayFragment();
        final Bundle arguments = new Bundle();
        arguments.putParcelable("bundle", bundle);
        arguments.putParcelable("object", object);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args;
        if ((args = this.getArguments()) != null) {
            this.bundle = args.getParcelable("bundle");
            this.printObject = args.getParcelable("object");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list_object_display, container, false);
        // printObject must be set by now, from the arguments or through setPrintObject, because
        // its contents are read here.
        final SectionedObjectAdapter adapter = new SectionedObjectAdapter(this, printObject.contents);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        // The divider drawable comes from the activity's theme.
        final DividerItemDecoration divider = new DividerItemDecoration(this.getActivity());
        this.recyclerView.addItemDecoration(divider);

        return view;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves listener null, so taps are dropped
        // after this warning.
        if (context instanceof OnActionUriListener) {
            this.listener = (OnActionUriListener) context;
        } else {
            Log.w("ListObjectDisplay", "Containing activity does not implement OnActionUriListener");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        // Cleared so that taps arriving after detach are not sent to an activity that is no longer
        // attached.
        this.listener = null;
    }

    @Override
    public final void onActionUri(final Uri actionUri) {
        if (this.listener != null) {
            this.listener.onActionUri(actionUri);
        }
    }

    @Override
    public final void setPrintObject(final PrintObject printObject) {
        // Only the first non-null object is kept, and later calls are ignored; onCreate still
        // replaces it with the argument object whenever arguments are present.
        if (printObject == null || this.printObject != null)
            return;

        this.printObject = printObject;
    }

    @Override
    public final PrintObject getPrintObject() {
        return this.printObject;
    }
}
