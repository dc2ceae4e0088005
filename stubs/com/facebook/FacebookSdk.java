// Stand-in for the Facebook Android SDK's com.facebook.FacebookSdk (only sdkInitialize is called).
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk(stub)";

    private FacebookSdk() {
    }

    /**
     * Nothing needs setting up in the stand-in; the call is only logged.
     */
    public static void sdkInitialize(Context applicationContext) {
        Log.d(TAG, "sdkInitialize " + applicationContext);
    }
}
