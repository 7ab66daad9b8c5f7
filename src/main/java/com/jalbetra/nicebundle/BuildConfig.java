package com.jalbetra.nicebundle;

/**
 * Build constants. VERSION_NAME is the manifest's android:versionName: change both together.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.0.0";
}
