package ly.img.android.authorization;

import android.content.Context;

import ly.img.android.SdkEnvironment;

/**
 * What the SDK keeps of a checked licence between starts, in its own preferences.
 * AuthorizationManager invalidates it when the licence server refuses the licence, so nothing of it is trusted again.
 */
final class LicenseCache {
    private static final String preferencesName = SdkEnvironment.getPreferencesPrefix() + "_license_cache";

    private LicenseCache() {
    }

    static void invalidate() {
        SdkEnvironment.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
