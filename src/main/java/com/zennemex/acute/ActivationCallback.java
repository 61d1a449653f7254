/*
 * Handles the reply to the activation request sent by ActivationFragment. OkHttp calls it on a
 * background thread, so every outcome is posted through the fragment's handler to update views on
 * the thread that created that handler. A transport failure or a status outside 200–299 shows the
 * generic unknown-error text. A 2xx body is parsed as XML, and its first status element decides
 * the path: "0" passes the username to ActivationSuccessRunnable, and anything else passes the
 * parsed document to ActivationErrorRunnable. Parser setup or parse failures also fall back to the
 * unknown-error text.
 */
package com.zennemex.acute;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class ActivationCallback implements Callback {

    /**
     * Owner of the handler, status view and listener that all results are routed to.
     */
    final ActivationFragment fragment;
    /**
     * The entered username, passed on unchanged so the success path can report who was activated.
     */
    final String username;

    ActivationCallback(ActivationFragment fragment, String username) {
        this.fragment = fragment;
        this.username = username;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // Runs off the main thread, so the view change below is posted rather than done here.
        Log.d("ActivationFragment", "IOException: " + e);
        fragment.handler.post(new Runnable() {
            @Override
            public final void run() {
                fragment.statusView.setText(R.string.unknown_error);
            }
        });
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // 200-299
        boolean isSuccessful = response.code() >= 200 && response.code() < 300;
        // The body is never read on this path; for example, a 404 or a 500 goes straight to the
        // generic error text.
        if (!isSuccessful) {
            fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Unknown error
                    fragment.statusView.setText(R.string.unknown_error);
                }
            });
            return;
        }

        ResponseBody body = response.body();

        //Get response as String using charset
        String stringResponse = body.string();

        try {
            // Cast to Document object
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations so no external entities get resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(stringResponse)));
            // Normalizing merges adjacent text nodes, so getTextContent below returns each
            // element's text as one string.
            doc.getDocumentElement().normalize();

            // Only the first status element in document order counts, and its text must be exactly
            // "0" for success, so " 0" or "00" takes the error path.
            String status = doc.getElementsByTagName("status").item(0).getTextContent();
            boolean successful = status.equals("0");
            if (successful) {
                fragment.handler.post(new ActivationSuccessRunnable(fragment, username));
            } else {
                // The whole document is passed on so the error message is read later, on the
                // handler's thread.
                fragment.handler.post(new ActivationErrorRunnable(fragment, doc));
            }
        } catch (ParserConfigurationException e1) {
            // Unknown error
            fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Unknown error
                    fragment.statusView.setText(R.string.unknown_error);
                }
            });
        } catch (SAXException e) {
            // Malformed or non-XML bodies end here and show the same generic text as a network
            // failure.
            Log.d("ActivationFragment", "SAXException: " + e);
            fragment.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Unknown error
                    fragment.statusView.setText(R.string.unknown_error);
                }
            });
        }
    }
}
