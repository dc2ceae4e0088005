/*
 * Background service started by the splash screen; it reads the push registration id from
 * Localytics and writes it to the log, storing or sending nothing else.
 */
package com.lornefen.app.training;

import android.app.IntentService;
import android.content.Intent;

import com.localytics.android.Localytics;
import com.lornefen.app.training.utils.LornefenLogger;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    /**
     * The constructor Android calls when the service is started.
     */
    public RegistrationIntentService() {
        this(TAG);
    }

    public RegistrationIntentService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(Intent intent) {

        LornefenLogger.log(TAG, "onHandleIntent");

        // Runs on the IntentService worker thread, one intent at a time.
        String pushRegId = Localytics.getPushRegistrationId();
        LornefenLogger.log(TAG, "pushRegId = " + pushRegId);
    }

}
