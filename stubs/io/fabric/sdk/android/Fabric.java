/*
 * Stand-in for Fabric, which is not served: it only logs the kits it is started with and sends
 * nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {
    }

    /**
     * Stores no kits, unlike the real Fabric.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d("Fabric", "Starting kit " + kit.getClass().getSimpleName());
        }
    }
}
