/*
 * Collects a username and password, sends them as query parameters of a GET request built from the
 * configured scheme, host and port, and hands the asynchronous reply to ActivationCallback. The
 * handler made in onCreate, and the status view and listener set later, are read by that
 * callback's posted runnables, so onCreate and onCreateView must run before a reply arrives. The
 * static helpers keep the "completed" flag in the "AcuteApplication" preferences and send other
 * screens to activation or to the first-run screen.
 */
package com.zennemex.acute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Simple fragment that collects the user's credentials to activate this app.
 */
public final class ActivationFragment extends Fragment {

    public static ActivationFragment newInstance() {
        return new ActivationFragment();
    }

    /**
     * Implemented by the host activity: onActivated receives the username from a successful reply,
     * and onMoreInfo fires from the more-info button.
     */
    public interface ActivationListener {
        void onActivated(String username);
        void onMoreInfo();
    }

    /**
     * Created in onCreate on the fragment's thread; every result from ActivationCallback is posted
     * through it, so views are only touched on that thread.
     */
    Handler handler;
    private EditText usernameField;
    private EditText passwordField;
    private Button activationButton;
    private Button moreInfoButton;
    /**
     * Package-visible so the callback and its runnables can write results into it.
     */
    TextView statusView;
    /**
     * Set in onAttach only when the host implements ActivationListener, and cleared in onDetach;
     * both shown callers check it for null first.
     */
    ActivationListener listener;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activation, container, false);

        usernameField = (EditText) v.findViewById(R.id.username_edit_text);
        passwordField = (EditText) v.findViewById(R.id.password_edit_text);
        activationButton = (Button) v.findViewById(R.id.activation_button);
        moreInfoButton = (Button) v.findViewById(R.id.more_info_button);
        statusView = (TextView) v.findViewById(R.id.status_text_view);

        activationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();

                HttpUrl url = new HttpUrl.Builder()
                        .scheme(getString(R.string.activation_scheme))
                        .host(getString(R.string.activation_host))
                        .port(getResources().getInteger(R.integer.activation_port))
                        .addPathSegment("scripts")
                        .addPathSegment("ma-login.php")
                        .addQueryParameter("user", username)
                        .addQueryParameter("password", password)
                        .build();

                // Each tap builds a new client and sends a separate request with its own callback.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                // enqueue returns at once; the reply arrives later on an OkHttp worker thread.
                client.newCall(request).enqueue(new ActivationCallback(ActivationFragment.this, username));
            }
        });
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMoreInfo();
                }
            }
        });
        return v;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that doesn't implement the interface leaves listener null, so success and
            // more-info taps are then ignored.
            listener = (ActivationListener) context;
        } catch (ClassCastException e) {
            // Do nothing
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The gate of the earlier version's screens: without a completed activation the activation
     * screen opens instead, and once activated the expiration notice is shown first if it wasn't
     * yet.
     */
    public static void checkActivation(Activity activity) {
        // Mode 0 is Context.MODE_PRIVATE, the same file and mode that MainActivity and
        // TourActivity use.
        SharedPreferences prefs = activity.getSharedPreferences("AcuteApplication", 0);
        // Activation takes precedence: the expiration check only runs once "completed" is true,
        // and either redirect finishes the calling activity.
        if (!prefs.getBoolean("completed", false)) {
            activity.startActivity(new Intent(activity, ActivationActivity.class));
            activity.finish();
        } else if (FirstRunFragment.shouldShowExpiration(activity)) {
            activity.startActivity(new Intent(activity, FirstRunActivity.class));
            activity.finish();
        }
    }

    /**
     * Sets the flag that checkActivation reads; commit writes synchronously, and its boolean
     * result is ignored.
     */
    public static void markCompleted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AcuteApplication", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("completed", true);
        editor.commit();
    }
}
