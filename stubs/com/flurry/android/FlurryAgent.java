// Stand-in for the Flurry SDK's com.flurry.android.FlurryAgent (session calls only): logs them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent(stub)";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession " + context);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession " + context);
    }
}
