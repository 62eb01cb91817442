/*
 * Stand-in for io.fabric.sdk.android.Fabric, the starter of the crash-reporting kits; the service
 * is not rebuilt. Own code written from the app's callers.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    /**
     * With no crash-reporting service here, each kit is only named in the log.
     */
    public static void with(Context context, Object... kits) {
        // Unlike Fabric's own with, which returns the Fabric instance, this stub returns nothing.
        for (Object kit : kits) {
            Log.i("Fabric", kit.getClass().getSimpleName() + " not started: no crash-reporting service");
        }
    }
}
