package com.lornefen.app.training.model;

import android.app.Application;
import android.content.Context;

import com.kissmetrics.sdk.KISSmetricsAPI;

import java.util.Map;

/**
 * Screen and event tracking, forwarded to KISSmetrics.
 */
public class LornefenAnalytics {
    private static final String API_KEY = "lornefen-training";

    private static LornefenAnalytics _instance;

    private final KISSmetricsAPI kissmetrics;

    private LornefenAnalytics(Context context) {
        kissmetrics = KISSmetricsAPI.sharedAPI(API_KEY, context);
    }

    public static LornefenAnalytics getInstance(Context context, Application application) {
        if (_instance == null) {
            _instance = new LornefenAnalytics(context);
        }
        return _instance;
    }

    public void trackScreen(String screenName) {
        kissmetrics.record("Viewed " + screenName);
    }

    public void trackEvent(String eventName) {
        kissmetrics.record(eventName);
    }

    /**
     * With setOnUser the properties are also stored on the user, not only on this event.
     */
    public void trackEventWithProperties(String eventName, Map<String, String> properties, boolean setOnUser) {
        kissmetrics.record(eventName, properties);
        if (setOnUser) {
            kissmetrics.set(properties);
        }
    }
}
