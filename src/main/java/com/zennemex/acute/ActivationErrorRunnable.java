/*
 * Shows the server's failure text: ActivationCallback posts it when the reply's status is not "0",
 * and it copies the text of the reply's first message element into the fragment's status view.
 */
package com.zennemex.acute;

import org.w3c.dom.Document;

final class ActivationErrorRunnable implements Runnable {

    final ActivationFragment fragment;
    final Document document;

    ActivationErrorRunnable(ActivationFragment fragment, Document document) {
        this.fragment = fragment;
        this.document = document;
    }

    @Override
    public final void run() {
        // Error
        String message = document.getElementsByTagName("message").item(0).getTextContent();
        fragment.statusView.setText(message);
    }
}
