// Stand-in for the KISSmetrics SDK's com.kissmetrics.sdk.KISSmetricsAPI: logs what it is given.
// sharedAPI(key, context), record and set are for the model's LornefenAnalytics.
package com.kissmetrics.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class KISSmetricsAPI {

    private static final String TAG = "KISSmetricsAPI(stub)";

    private static KISSmetricsAPI sharedAPI;

    private KISSmetricsAPI() {
    }

    public static synchronized KISSmetricsAPI sharedAPI(String apiKey, Context context) {
        if (sharedAPI == null) {
            sharedAPI = new KISSmetricsAPI();
            Log.d(TAG, "sharedAPI created");
        }
        return sharedAPI;
    }

    /** The shared instance; made here too when nothing set it up before (e.g. logout first). */
    public static KISSmetricsAPI sharedAPI() {
        return sharedAPI(null, null);
    }

    public void record(String name) {
        Log.d(TAG, "record " + name);
    }

    public void record(String name, Map<String, String> properties) {
        Log.d(TAG, "record " + name + " " + properties);
    }

    public void set(Map<String, String> properties) {
        Log.d(TAG, "set " + properties);
    }

    public void clearIdentity() {
        Log.d(TAG, "clearIdentity");
    }
}
