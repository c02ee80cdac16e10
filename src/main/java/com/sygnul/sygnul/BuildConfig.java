package com.sygnul.sygnul;

/** Build settings the code reads (the Android Gradle plugin would generate this class). */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    /** The server the app talks to: "local", "dev" or "prod" (read by ConclaveMainActivity.mode). */
    public static final String SERVER_MODE = "local";
}
