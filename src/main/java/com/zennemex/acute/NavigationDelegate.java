/*
 * Routes action URIs received through OnActionUriListener either to app screens or to external
 * apps. A dpc URI whose path is action/<name> opens ChildActivity for a print object,
 * TourActivity, or ContactFormActivity, and logs analytics for the first two. Plain http, https,
 * tel and mailto URIs go to whatever app handles ACTION_VIEW; any other URI is ignored. The
 * activity, PrintBundle and AcuteApplication fetched in the constructor are held for the
 * delegate's lifetime.
 */
package com.zennemex.acute;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zennemex.printviewer.OnActionUriListener;
import com.zennemex.printviewer.PrintBundle;
import com.zennemex.printviewer.PrintObject;

import java.util.List;

public final class NavigationDelegate implements OnActionUriListener {
    private AcuteApplication app;
    private Activity activity;
    private PrintBundle printBundle;

    public NavigationDelegate(Activity activity, PrintBundle printBundle) {
        this.activity = activity;
        this.printBundle = printBundle;
        // The activity's Application must be an AcuteApplication, or this cast throws
        // ClassCastException during construction.
        this.app = (AcuteApplication) this.activity.getApplication();
    }

    @Override
    public void onActionUri(Uri uri) {
        String appScheme = "dpc";
        String scheme = uri.getScheme();
        if (scheme.equals(appScheme)) {
            List<String> pathSegments = uri.getPathSegments();
            // An empty path yields "" so the check below fails without indexing an empty list.
            String firstSegment = pathSegments.isEmpty() ? "" : pathSegments.get(0);
            if (pathSegments.size() == 2 && firstSegment.equals("action")) {
                String action = pathSegments.get(1);
                // Both action names take the same path and open the same ChildActivity with
                // identical extras.
                if (action.equals("displayObject") || action.equals("displayObjectModally")) {
                    String id = uri.getQueryParameter("id");
                    String searchQuery = uri.getQueryParameter("searchQuery");
                    String initialPageId = uri.getQueryParameter("initialPageId");
                    PrintObject printObject = printBundle.readObject(id);

                    Intent intent = new Intent(activity, ChildActivity.class);
                    // The child screen receives the whole bundle plus the chosen object. The
                    // optional extras are added only when the query parameter is present, so
                    // ChildActivity sees absent keys rather than null values.
                    intent.putExtra("bundle", printBundle);
                    intent.putExtra("object", printObject);

                    if (searchQuery != null) {
                        intent.putExtra("search_query", searchQuery);
                    }

                    if (initialPageId != null) {
                        intent.putExtra("initial_object_id", initialPageId);
                    }

                    activity.startActivity(intent);

                    // Google Analytics
                    Tracker tracker = this.app.getTracker();
                    // The tracker is shared, and a value set on it persists, so this screen name
                    // (&cd) also applies to later hits until it is set again.
                    tracker.set("&cd", id);
                    HitBuilders.ScreenViewBuilder event = new HitBuilders.ScreenViewBuilder();
                    tracker.send(event.build());

                    // Crashlytics
                    ContentViewEvent contentViewEvent = new ContentViewEvent()
                            .putContentType("Object")
                            .putContentId(id);
                    // The same object id is reported to Answers as a content view of type Object.
                    Answers.getInstance().logContentView(contentViewEvent);
                } else if (action.equals("showTour")) {
                    // Google Analytics
                    Tracker tracker = app.getTracker();
                    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
                    event.setCategory("tour");
                    event.setAction("take_about");
                    // The tour start is logged as category tour and action take_about, mirrored by
                    // an Answers custom event with Referer about, before the tour screen opens.
                    tracker.send(event.build());

                    // Crashlytics
                    CustomEvent customEvent = new CustomEvent("Tour Start")
                            .putCustomAttribute("Referer", "about");
                    Answers.getInstance().logCustom(customEvent);

                    // Start tour
                    Intent intent = new Intent(activity, TourActivity.class);
                    activity.startActivity(intent);
                } else if (action.equals("showContactForm")) {
                    Intent intent = new Intent(activity, ContactFormActivity.class);
                    activity.startActivity(intent);
                }
            }
        } else if (scheme.equals("http") || scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("https")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d("NavigationDelegate", "No handler found for scheme: " + uri.getScheme());
            }
        }
    }
}
