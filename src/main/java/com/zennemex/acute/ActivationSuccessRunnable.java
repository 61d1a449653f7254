/*
 * Posted by ActivationCallback once the reply's status is "0"; it passes the username to the
 * fragment's current listener and does nothing if there is no listener at that moment.
 */
package com.zennemex.acute;

final class ActivationSuccessRunnable implements Runnable {

    final ActivationFragment fragment;
    final String username;

    ActivationSuccessRunnable(ActivationFragment fragment, String username) {
        this.fragment = fragment;
        this.username = username;
    }

    @Override
    public final void run() {
        // Activation succeeded; let the listener handle it.
        if (fragment.listener != null) {
            fragment.listener.onActivated(username);
        }
    }
}
