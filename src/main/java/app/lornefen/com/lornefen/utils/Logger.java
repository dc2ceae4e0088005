package app.lornefen.com.lornefen.utils;

import android.util.Log;

import com.lornefen.app.training.BuildConfig;

public class Logger {
    public static void log(String key, String value) {
        // Nothing is logged unless DEV_MODE is set. Output always goes at error level.
        if(BuildConfig.DEV_MODE)
            Log.e(key, value);
    }
}
