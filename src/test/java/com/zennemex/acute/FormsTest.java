/*
 * Exercises the activation, contact form, error report and first-run screens under Robolectric. It
 * drives views directly and reads the results from shared preferences, started-activity intents,
 * WebView loads and the log tags the app writes. Activities come up through Host.launch, and waits
 * on asynchronous work go through Host.runUntil.
 */
package com.zennemex.acute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** Activation against the stand-in, the forms, and the first-run notice. */
public class FormsTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Activity launch(Class<? extends Activity> type) throws Exception {
        // Fully set up, so views can be found and clicked at once.
        return Host.launch(new Intent(context, type)).get();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Fills both fields, taps the button and waits up to ten seconds for any status text; on a
     * timeout the empty text comes back, so the caller's comparison fails.
     */
    private static String activate(Activity activation) {
        ((EditText) activation.findViewById(R.id.username_edit_text)).setText("jan@example.org");
        ((EditText) activation.findViewById(R.id.password_edit_text)).setText("geheim");
        activation.findViewById(R.id.activation_button).performClick();
        TextView status = activation.findViewById(R.id.status_text_view);
        Host.runUntil(() -> status.getText().length() > 0, 10000);
        return status.getText().toString();
    }

    @Test
    public void activationIsRefusedByTheServiceAndUnknownErrorWithoutIt() throws Exception {
        Activity activation = launch(ActivationActivity.class);
        // Listens on the port the app reads from its resources, so the app's request reaches this
        // server.
        HttpServer server = StandInServer.start(context.getResources().getInteger(R.integer.activation_port));
        try {
            assertEquals("Het account jan@example.org kon niet worden geactiveerd.", activate(activation));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port taken for the next
            // test.
            server.stop(0);
        }
        ((TextView) activation.findViewById(R.id.status_text_view)).setText("");
        // With nothing listening the request fails, and the app shows its generic error.
        assertEquals(context.getString(R.string.unknown_error), activate(activation));
        assertFalse(context.getSharedPreferences("AcuteApplication", 0).getBoolean("completed", false));

        activation.findViewById(R.id.more_info_button).performClick();
        assertEquals(ContactFormActivity.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onActivatedRecordsTheUserAndOpensTheTabs() throws Exception {
        ActivationActivity activation = (ActivationActivity) launch(ActivationActivity.class);
        // Called directly, skipping the network, to check only what follows a successful
        // activation.
        activation.onActivated("jan@example.org");

        assertTrue(context.getSharedPreferences("AcuteApplication", 0).getBoolean("completed", false));
        assertEquals("jan@example.org", context.getSharedPreferences("AcuteApplication", 0).getString("user_id", null));
        assertTrue(logged("Tracker", "&ea=completed"));
        Intent main = shadowOf(activation).getNextStartedActivity();
        // The main screen is told to skip the first-run notice.
        assertTrue(main.getBooleanExtra("skip_first_run", false));
        assertTrue(activation.isFinishing());
    }

    @Test
    public void contactFormLoadsTheComponentAndClosesAsSubmittedOrDismissed() throws Exception {
        Activity form = launch(ContactFormActivity.class);
        ShadowWebView web = shadowOf((WebView) form.findViewById(R.id.web_view));
        assertEquals("http://127.0.0.1:8089/contact_form?app_version=free", web.getLastLoadedUrl());

        // Ordinary links leave the form open.
        web.getWebViewClient().shouldOverrideUrlLoading((WebView) form.findViewById(R.id.web_view), "https://example.org");
        assertFalse(form.isFinishing());
        // The acute dismiss action closes the form and logs the submission.
        web.getWebViewClient().shouldOverrideUrlLoading((WebView) form.findViewById(R.id.web_view), "acute:/actions/dismiss");
        assertTrue(form.isFinishing());
        assertTrue(logged("Answers", "Contact Form Submitted"));

        Activity done = launch(ContactFormActivity.class);
        ((Toolbar) done.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        assertTrue(done.isFinishing());
        Activity back = launch(ContactFormActivity.class);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        // Two Answers entries in all mention Dismissed, once the done action and Back have closed
        // the other two forms.
        assertEquals(2, ShadowLog.getLogsForTag("Answers").stream().filter(item -> item.msg.contains("Dismissed")).count());
    }

    @Test
    public void selectedTextIsReportedWithItsObject() throws Exception {
        // Launched with skip_first_run so the notice does not open instead; the bundle is
        // installed afterwards, before the object is opened.
        MainActivity main = (MainActivity) Host.launch(new Intent(context, MainActivity.class).putExtra("skip_first_run", true)).get();
        Host.installBundle();
        // The action URI makes the main screen start ChildActivity for the object, with chapter2
        // as its page.
        main.onActionUri(Uri.parse("dpc:/action/displayObject?id=flow&initialPageId=chapter2"));
        ChildActivity child = (ChildActivity) Host.launch(shadowOf(main).getNextStartedActivity()).get();
        // A selection that is not a JSON string starts nothing.
        assertNull(report(child, "{\"niet\": \"tekst\"}"));
        // The JavaScript result arrives JSON-encoded; the extra holds the decoded text.
        Intent report = report(child, "\"voel de pols & meet\"");
        assertEquals("voel de pols & meet", report.getStringExtra("text"));

        Activity form = Host.launch(report).get();
        WebView formView = form.findViewById(R.id.web_view);
        // The selection is form-encoded in the report URL, where spaces become "+" and "&" becomes
        // "%26", next to the object id.
        assertEquals("http://127.0.0.1:8089/report_error?selectedText=voel+de+pols+%26+meet&objectId=chapter2",
                shadowOf(formView).getLastLoadedUrl());
        shadowOf(formView).getWebViewClient().shouldOverrideUrlLoading(formView, "acute:/actions/dismiss");
        assertTrue(form.isFinishing());
        assertTrue(logged("Tracker", "&ea=submitted"));
        // The same intent again, closed with Back this time, logs skipped.
        Activity skipped = Host.launch(report).get();
        skipped.onBackPressed();
        assertTrue(skipped.isFinishing());
        assertTrue(logged("Tracker", "&ea=skipped"));

        // After a recreation, e.g. on rotation, the report still reaches the page shown
        main.onActionUri(Uri.parse("dpc:/action/displayObject?id=flow&initialPageId=chapter2"));
        ActivityController<Activity> turned = Host.launch(shadowOf(main).getNextStartedActivity());
        // recreate rebuilds the activity as a configuration change would; the report must still
        // name chapter2.
        turned.recreate();
        assertEquals("chapter2", report(turned.get(), "\"pols\"").getStringExtra("object_id"));
    }

    /** Selects text in the child screen's web page and taps the only action; returns what that started. */
    private static Intent report(Activity child, String selection) {
        WebView webView = child.findViewById(R.id.web_view);
        // The callback accepts the mode, so the menu checked is the one built for the web view's
        // selection.
        ActionMode mode = webView.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_PRIMARY);
        assertEquals(1, mode.getMenu().size());
        mode.getMenu().performIdentifierAction(R.id.action_report_error, 0);
        // Answers the JavaScript evaluation that the action started, as WebView would, with the
        // selection's JSON value.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(selection);
        // Null when the action started nothing.
        return shadowOf(child).getNextStartedActivity();
    }

    @Test
    public void expirationNoticeLeadsToTheTabsAndMoreInfoPagesShow() throws Exception {
        Activity notice = launch(FirstRunActivity.class);
        notice.findViewById(R.id.more_info_button).performClick();
        assertEquals(ContactFormActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        ((Toolbar) notice.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // After the done action the expiration notice no longer shows, and the tabs open with the
        // notice skipped.
        assertFalse(FirstRunFragment.shouldShowExpiration(context));
        assertTrue(shadowOf(notice).getNextStartedActivity().getBooleanExtra("skip_first_run", false));
        assertTrue(notice.isFinishing());
        Activity back = launch(FirstRunActivity.class);
        back.onBackPressed();
        // Back also opens the tabs with skip_first_run.
        assertTrue(shadowOf(back).getNextStartedActivity().getBooleanExtra("skip_first_run", false));

        Activity moreInfo = launch(ActivationMoreInfoActivity.class);
        // Host.texts collects every TextView's text, so the check finds the string anywhere in the
        // window.
        assertTrue(Host.texts(moreInfo.getWindow().getDecorView()).contains(context.getString(R.string.activation_more_info)));
    }
}
