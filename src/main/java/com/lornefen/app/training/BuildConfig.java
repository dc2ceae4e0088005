package com.lornefen.app.training;

/**
 * Build switches. DEV_MODE turns on logging and picks the development push sender id.
 */
public final class BuildConfig {
    public static final boolean DEV_MODE = true;
}
