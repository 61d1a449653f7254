/*
 * Shows the first-run screen, whose more-info button forwards clicks to the host's
 * FirstRunListener; the listener is attached in onAttach and cleared in onDetach. Two static
 * helpers share the boolean "expiration_shown" in the private preferences file "AcuteApplication".
 * shouldShowExpiration returns true until markExpirationShown has stored the flag, so a caller can
 * show the expiration notice once and then mark it.
 */
package com.zennemex.acute;

import android.content.Context;
import android.os.Bundle;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public final class FirstRunFragment extends Fragment {

    public interface FirstRunListener {
        void onMoreInfoClick();
    }

    public static FirstRunFragment newInstance() {
        return new FirstRunFragment();
    }

    private Button moreInfoButton;
    private FirstRunListener listener;

    public FirstRunFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_first_run, container, false);

        this.moreInfoButton = (Button) mainView.findViewById(R.id.more_info_button);
        this.moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is null if the host lacks the interface or the fragment is
                // detached, and the click is then dropped.
                if (listener != null) {
                    listener.onMoreInfoClick();
                }
            }
        });

        return mainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a FirstRunListener makes the cast fail silently, leaving listener
            // null.
            this.listener = (FirstRunListener) context;
        } catch (ClassCastException e) { }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public static boolean shouldShowExpiration(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AcuteApplication", Context.MODE_PRIVATE);
        // A missing key defaults to false, so on a fresh install this returns true.
        return !sharedPreferences.getBoolean("expiration_shown", false);
    }

    public static void markExpirationShown(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AcuteApplication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("expiration_shown", true);
        // commit writes the flag to storage before returning, so it persists even if the process
        // ends right afterwards.
        editor.commit();
    }
}
