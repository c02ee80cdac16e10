// Stand-in for ly.img.android.sdk.utils.Trace (PhotoEditor SDK, not served by any registry).
// Trace messages of the SDK, written to the Android log.
package ly.img.android.sdk.utils;

import android.util.Log;

public final class Trace {

    private Trace() {
    }

    public static void out(String tag, String message) {
        Log.v(tag, message);
    }
}
