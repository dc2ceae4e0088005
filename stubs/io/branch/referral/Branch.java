// Stand-in for the Branch SDK's io.branch.referral.Branch: a session's referring parameters are
// the query parameters of the link the app was opened with, or none.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    private static final String TAG = "Branch(stub)";

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile JSONObject latestReferringParams = new JSONObject();

    private Branch() {
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static Branch getInstance(Context context) {
        return getInstance();
    }

    /**
     * Takes the link's query parameters (none when data is null or not hierarchical) as the
     * latest referring parameters, then calls back on the main thread with them and no error.
     */
    public void initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        if (data != null && data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                try {
                    params.put(name, data.getQueryParameter(name));
                } catch (JSONException e) {
                    Log.w(TAG, "skipping parameter " + name + ": " + e);
                }
            }
        }
        latestReferringParams = params;
        Log.d(TAG, "initSession " + data + " -> " + params);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onInitFinished(params, null);
                }
            }
        });
    }

    public JSONObject getLatestReferringParams() {
        return latestReferringParams;
    }

    public void logout() {
        Log.d(TAG, "logout");
    }
}
