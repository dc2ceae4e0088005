// Stand-in for Fabric's io.fabric.sdk.android.Fabric: with() only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static final String TAG = "Fabric(stub)";

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        StringBuilder names = new StringBuilder();
        for (Kit kit : kits) {
            names.append(' ').append(kit.getClass().getSimpleName());
        }
        Log.d(TAG, "with" + names);
    }
}
