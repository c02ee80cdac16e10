package com.sygnul.sygnul;

/** Build settings the code reads (the Android Gradle plugin would generate this class). */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
