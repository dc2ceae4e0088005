// Stand-in for the Localytics SDK's com.localytics.android.Localytics (push calls only): it logs
// what it is given and keeps a registration id made from the sender id.
package com.localytics.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class Localytics {

    private static final String TAG = "Localytics(stub)";

    private static volatile String pushRegistrationId = null;

    private Localytics() {
    }

    public static void registerPush(String senderId) {
        pushRegistrationId = "stub-registration-" + senderId;
        Log.d(TAG, "registerPush " + senderId + " -> " + pushRegistrationId);
    }

    /** null until registerPush has been called. */
    public static String getPushRegistrationId() {
        return pushRegistrationId;
    }

    public static void handlePushNotificationOpened(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        Log.d(TAG, "handlePushNotificationOpened " + intent
                + (extras == null ? "" : " extras=" + extras.keySet()));
    }
}
