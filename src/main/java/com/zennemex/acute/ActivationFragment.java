package com.zennemex.acute;

import android.content.Context;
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

import c.r;
import c.u;
import c.x;

/**
 * Simple fragment that collects the user's credentials to activate this app.
 */
public final class ActivationFragment extends Fragment {

    public static ActivationFragment newInstance() {
        return new ActivationFragment();
    }

    public interface ActivationListener {
        void onActivated(String username);
        void onMoreInfo();
    }

    Handler handler;
    private EditText usernameField;
    private EditText passwordField;
    private Button activationButton;
    private Button moreInfoButton;
    TextView statusView;
    ActivationListener listener;

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container) {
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

                r url = new r.a()
                        .a("https")
                        .b("www.activation-service.example")
                        .c("scripts")
                        .c("ma-login.php")
                        .a("user", username)
                        .a("password", password)
                        .b();

                u client = new u();
                x request = new x.a().a(url).a();
                client.a(request).a(new ActivationCallback(ActivationFragment.this, username));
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
            listener = (ActivationListener) context;
        } catch (ClassCastException e) {
            // Do nothing
        }
    }

    @Override
    public final void a() {
        super.a();
        listener = null;
    }

    public static void markCompleted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AcuteApplication", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("completed", true);
        editor.commit();
    }
}
