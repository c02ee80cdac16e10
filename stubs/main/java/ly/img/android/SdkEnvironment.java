// Stand-in for ly.img.android.SdkEnvironment (PhotoEditor SDK, not served by any registry).
// The SDK's environment: the application context PESDK.init was given and the SDK's shared preferences in it.
package ly.img.android;

import android.content.Context;
import android.content.SharedPreferences;

public final class SdkEnvironment {

    /** The version of this stand-in, sent where the SDK reports its own version. */
    private static final String VERSION = "stand-in";

    private SdkEnvironment() {
    }

    public static String getPreferencesPrefix() {
        return PESDK.class.getPackage().getName();
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return getAppContext().getSharedPreferences(name, mode);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static Context getAppContext() {
        return PESDK.getAppContext();
    }
}
