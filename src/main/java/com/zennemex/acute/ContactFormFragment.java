/*
 * Shows a web-hosted contact form in a WebView and tells the hosting activity when the page asks
 * to close. onAttach keeps the host as a ContactFormListener, and onDetach clears it. onCreateView
 * installs a WebViewClient that intercepts every navigation, enables JavaScript, and loads the
 * form URL built from a base-URL resource plus a free/paid flag. The only navigation with any
 * effect is an acute-scheme URL whose path is actions/dismiss, which calls onDismiss on the
 * listener if one is attached.
 */
package com.zennemex.acute;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public final class ContactFormFragment extends Fragment {

    public interface ContactFormListener {
        void onDismiss();
    }

    public static ContactFormFragment newInstance() {
        return new ContactFormFragment();
    }

    private WebView webView;
    private ContactFormListener listener;

    public ContactFormFragment() {

    }

    @Override @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_contact_form, container, false);

        this.webView = (WebView) mainView.findViewById(R.id.web_view);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                Uri url = Uri.parse(urlString);

                String scheme = url.getScheme();
                if (scheme.equals("acute")) {
                    List<String> pathSegments = url.getPathSegments();
                    if (pathSegments.size() == 2) {
                        String firstSegment = pathSegments.get(0);
                        String secondSegment = pathSegments.get(1);
                        if (firstSegment.equals("actions") && secondSegment.equals("dismiss")) {
                            // The listener is null when the host does not implement
                            // ContactFormListener or after onDetach, and the dismiss link is then
                            // ignored.
                            if (listener != null) {
                                listener.onDismiss();
                            }
                        }
                    }
                }

                return true;
            }
        });

        @SuppressLint("SetJavaScriptEnabled") WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);

        boolean isFreeVersion = getResources().getBoolean(R.bool.is_free_version);
        // For example, with is_free_version true the loaded URL is the base URL followed by
        // /contact_form?app_version=free.
        String appVersion = isFreeVersion ? "free" : "paid";
        String urlString = getResources().getString(R.string.web_components_base_url) + "/contact_form?app_version=" + appVersion;
        this.webView.loadUrl(urlString);

        return mainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the interface, the cast failure is swallowed and
            // listener stays null.
            this.listener = (ContactFormListener) context;
        } catch (ClassCastException e) { }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        this.listener = null;
    }
}
