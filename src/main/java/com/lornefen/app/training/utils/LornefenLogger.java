package com.lornefen.app.training.utils;

import android.util.Log;

import com.lornefen.app.training.BuildConfig;

/**
 * Custom logger when wanting to only print logs when in dev mode
 */
public class LornefenLogger {
    /**
     * Writes at error level, and only in builds where DEV_MODE is true.
     */
    public static void log(String key, String value) {
        if ( BuildConfig.DEV_MODE ) {
            Log.e(key, value);
        }
    }
}
