/*
 * Shows a web-hosted error-report form for a selected text and object id in a WebView. newInstance
 * stores both values in the arguments bundle, and onCreate reads them back into fields.
 * onCreateView builds the form URL from them, enables JavaScript, and loads it with a
 * WebViewClient that swallows every navigation. When the page navigates to an acute URL whose path
 * is actions/dismiss, a report_error/submitted analytics event is sent and the host's
 * ReportErrorListener is told to dismiss; that listener is attached in onAttach and cleared in
 * onDetach.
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public final class ReportErrorFragment extends Fragment {

    public interface ReportErrorListener {
        void onDismiss();
    }

    /**
     * The values go into the arguments bundle rather than fields so they survive the framework
     * recreating the fragment through the empty constructor.
     */
    public static ReportErrorFragment newInstance(String objectId, String text) {
        Bundle args = new Bundle();
        args.putString("object_id", objectId);
        args.putString("text", text);

        ReportErrorFragment fragment = new ReportErrorFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private WebView webView;
    private ReportErrorListener listener;
    private String objectId;
    private String text;

    public ReportErrorFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created through newInstance; without arguments, getArguments
        // returns null and this line throws.
        this.objectId = args.getString("object_id");
        this.text = args.getString("text");
    }

    @Override @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_report_error, container, false);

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
                        // The dismiss link is counted as a submitted report, so the analytics
                        // event is sent before the host is told to close.
                        if (firstSegment.equals("actions") && secondSegment.equals("dismiss")) {
                            // getActivity is non-null here because the WebView only exists while
                            // the fragment's view is attached.
                            AcuteApplication app = (AcuteApplication) getActivity().getApplication();
                            Tracker tracker = app.getTracker();

                            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                            event.setCategory("report_error");
                            event.setAction("submitted");
                            tracker.send(event.build());

                            // The listener is null if the host is not a ReportErrorListener or the
                            // fragment is detached; the event is still sent in that case.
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

        String urlString = this.buildUrl();
        this.webView.loadUrl(urlString);

        return mainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is swallowed and leaves listener null.
            this.listener = (ReportErrorListener) context;
        } catch (ClassCastException e) { }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Builds <base>/report_error?selectedText=<text>&objectId=<id> with both values form-encoded.
     * For example, text "a b&c" and id "7" give ...?selectedText=a+b%26c&objectId=7.
     */
    private String buildUrl() {
        String urlString = null;
        try{
            String rootUrlString = getResources().getString(R.string.web_components_base_url) + "/report_error";
            urlString = rootUrlString + "?selectedText=" + URLEncoder.encode(this.text, "UTF-8");
            urlString += "&objectId=" + URLEncoder.encode(this.objectId, "UTF-8");
        } catch (UnsupportedEncodingException e) { }

        return urlString;
    }
}
