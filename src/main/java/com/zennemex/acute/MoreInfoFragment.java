/*
 * Displays the fragment_activation_more_info layout. onAttach keeps the host as a MoreInfoListener
 * when the host implements that interface, and onDetach clears it. The interface declares no
 * methods, so nothing in this class ever calls the listener.
 */
package com.zennemex.acute;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class MoreInfoFragment extends Fragment {

    public interface MoreInfoListener {

    }

    public static MoreInfoFragment newInstance() {
        MoreInfoFragment fragment = new MoreInfoFragment();

        return fragment;
    }

    /**
     * Package-private, and null whenever the host does not implement MoreInfoListener.
     */
    MoreInfoListener listener;

    public MoreInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_activation_more_info, container, false);

        return mainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is swallowed, so a host that does not implement the interface still
            // gets the screen.
            this.listener = (MoreInfoListener) context;
        } catch (ClassCastException e) { }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
