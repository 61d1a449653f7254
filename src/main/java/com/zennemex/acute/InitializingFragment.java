/*
 * Displays the fragment_initializing layout and has no behaviour of its own; newInstance only
 * calls the empty constructor, which the framework also uses to recreate the fragment.
 */
package com.zennemex.acute;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class InitializingFragment extends Fragment {

    public static InitializingFragment newInstance() {
        InitializingFragment fragment = new InitializingFragment();

        return fragment;
    }

    public InitializingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mainView = inflater.inflate(R.layout.fragment_initializing, container, false);

        return mainView;
    }
}
