/*
 * Static helpers that the tests share. runUntil pumps the main looper and hands each intent the
 * app queued for a service to a new BundleService, so bundle work that chains services and
 * broadcasts runs to the end. reset clears static state that a new process would not have,
 * installBundle waits out the first install, and launch and texts start activities from intents
 * and read their views.
 */
package com.zennemex.acute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.zennemex.printviewer.BundleService;
import com.zennemex.printviewer.SearchIndexer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a device does and Robolectric does not: it runs each service intent that
 * the app starts through the real BundleService, and lets AsyncTask work and broadcasts finish.
 */
public final class Host {
    private Host() {
    }

    /** Runs started services and idles the main looper until done holds or the time is up. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Wall-clock deadline; the condition gets one last check after it passes.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Idling first delivers pending broadcasts and posted work, which may queue further
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = app.getNextStartedService();
            if (service != null) {
                // Each intent runs on a freshly created service, on this thread, to completion.
                Robolectric.buildIntentService(BundleService.class, service).create().handleIntent();
                // Loops again without checking done, so every queued service has run before the
                // condition is read.
                continue;
            }
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // A short pause, so work on other threads can progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait counts as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /**
     * A device starts each run in a new process; the host keeps static state between tests, so
     * what a process would start afresh is reset: the broadcast manager with its receivers, and
     * the search flag.
     */
    public static void reset() throws ReflectiveOperationException {
        // LocalBroadcastManager keeps one static instance; clearing the field makes the next
        // getInstance create a new one with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // This flag is static too; without the reset, a later test would see search as usable
        // before its own indexing.
        SearchIndexer.getInstance().searchUsable = false;
    }

    /** The first start: the bundle installed, usable, and its SEARCH_USABLE broadcast delivered. */
    public static void installBundle() {
        AcuteApplication app = (AcuteApplication) RuntimeEnvironment.getApplication();
        // If search is already usable, no new broadcast is expected, so only bundleUsable is
        // waited for.
        boolean wasIndexed = SearchIndexer.getInstance().searchUsable;
        // An array, so the anonymous receiver can set it; the receiver is registered before the
        // wait so the broadcast cannot be missed, and it stays registered until the next reset.
        boolean[] indexed = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                indexed[0] = true;
            }
        }, new IntentFilter("com.zennemex.dpc.action.SEARCH_USABLE"));
        runUntil(() -> app.bundleUsable && (wasIndexed || indexed[0]), 30000);
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static Activity followStartedActivity(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return launch(next).get();
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(Intent intent) throws ClassNotFoundException {
        // The intent must name its component, because the activity class is loaded by that name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume until it is visible.
        return (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
    }

    /** The texts that a view shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Subclasses such as EditText and Button count as TextViews; groups are walked depth-first
        // in child order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
