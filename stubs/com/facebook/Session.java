// Stand-in for the Facebook Android SDK 3.x com.facebook.Session, as the older model
// (app.lornefen.com.lornefen.model.LornefenModel.logout) uses it.
package com.facebook;

import android.util.Log;

public class Session {

    private static final String TAG = "Session(stub)";

    private Session() {
    }

    /**
     * Nothing in this build opens a 3.x session (sign-in goes through LoginManager), so there is
     * never an active one: always null.
     */
    public static Session getActiveSession() {
        return null;
    }

    public boolean isOpened() {
        return false;
    }

    public void closeAndClearTokenInformation() {
        Log.d(TAG, "closeAndClearTokenInformation");
    }
}
