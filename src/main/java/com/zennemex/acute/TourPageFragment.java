package com.zennemex.acute;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class TourPageFragment extends Fragment {

    public static TourPageFragment newInstance(String filename, Integer pageNumber) {
        TourPageFragment fragment = new TourPageFragment();

        Bundle arguments = new Bundle();
        arguments.putString("filename", filename);
        // putInt unboxes the Integer, so pageNumber must not be null here.
        arguments.putInt("page_number", pageNumber);
        fragment.setArguments(arguments);

        return fragment;
    }

    private WebView webView;
    private String filename;
    private Integer pageNumber;

    public TourPageFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        this.filename = arguments.getString("filename");
        // getInt returns 0 for a missing key, so a fragment built without newInstance would report
        // page 0 instead of failing.
        this.pageNumber = arguments.getInt("page_number");
    }

    @Override @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_tour_page, container, false);

        this.webView = (WebView) mainView.findViewById(R.id.web_view);
        @SuppressLint("SetJavaScriptEnabled") WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        this.webView.loadUrl("file:///android_asset/" + this.filename);

        return mainView;
    }

    @Override
    public void onResume() {
        // Runs every time the fragment resumes, including on return from the background, so each
        // repeated view of a page is counted again.
        super.onResume();
        AcuteApplication app = (AcuteApplication) getActivity().getApplication();
        Tracker tracker = app.getTracker();

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("tour");
        event.setAction("view_page");
        // &el is the event label; page number 3 is sent as the label "3", and the same string is
        // the Answers content id.
        event.set("&el", this.pageNumber.toString());
        tracker.send(event.build());

        ContentViewEvent contentViewEvent = new ContentViewEvent()
                .putContentType("Tour Page")
                .putContentId(this.pageNumber.toString());
        Answers.getInstance().logContentView(contentViewEvent);
    }
}
