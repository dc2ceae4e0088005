package app.lornefen.com.lornefen.utils;

import android.util.Log;

import app.lornefen.com.lornefen.model.Constants;

public class Logger {
    public static void log(String key, String value) {
        // Nothing is logged unless DEVELOPMENT is set. Output always goes at error level.
        if(Constants.DEVELOPMENT)
            Log.e(key, value);
    }
}
